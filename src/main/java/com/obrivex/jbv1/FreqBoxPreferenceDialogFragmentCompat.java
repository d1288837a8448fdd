/*
 * Shows a dialog that edits one frequency box: a lower bound, an upper bound and a phrase to
 * announce, each stored under the preference key with a suffix. onBindDialogView picks the box's
 * allowed range and defaults from the key, wires the fields and buttons, loads the stored values
 * and starts a text-to-speech engine. Leaving a bound field rewrites an in-range entry with three
 * decimals. Save validates the bounds, writes all three strings and sets the summary, and Test
 * speaks the announce text. The engine lives from bind until onDialogClosed, which shuts it down
 * and clears the field.
 */
package com.obrivex.jbv1;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceDialogFragmentCompat;

import java.util.Locale;

public class FreqBoxPreferenceDialogFragmentCompat extends PreferenceDialogFragmentCompat {

    /**
     * Preference key of the box; the three storage keys below are this key with Lower, Upper or
     * Announce appended.
     */
    private String boxKey;
    private String lowerKey;
    private String upperKey;
    private String announceKey;
    /**
     * Inclusive limits a bound must fall in, set per box in onBindDialogView; both stay 0 for a
     * key the switch does not list.
     */
    private double minFreq;
    private double maxFreq;
    /**
     * Used when nothing is stored for the box; only some boxes set these, and the rest keep empty
     * strings.
     */
    private String defaultLower = "";
    private String defaultUpper = "";
    private String defaultAnnounce = "";
    private EditText lowerEdit;
    private EditText upperEdit;
    private EditText announceEdit;
    private TextView errorText;
    private Button testButton;
    private Button saveButton;
    private Button clearButton;
    private Button cancelButton;
    private TextToSpeech tts;
    private AudioAttributes audioAttributes;
    /**
     * Read from the speechRate preference before the engine is built, and applied later by the
     * engine's init callback.
     */
    private float speechRate = 0;
    /**
     * Legacy stream the audio attributes are built from; setupTts sets it before initTts reads it.
     */
    private int streamType;

    /**
     * Kept for the framework to recreate the fragment; build instances through newInstance so the
     * key argument is present.
     */
    public FreqBoxPreferenceDialogFragmentCompat() {
    }

    public static FreqBoxPreferenceDialogFragmentCompat
    newInstance(String key) {
        final FreqBoxPreferenceDialogFragmentCompat
                fragment = new FreqBoxPreferenceDialogFragmentCompat();

        final Bundle b = new Bundle(1);
        // The superclass looks the preference up by ARG_KEY, so getPreference() works only on
        // instances built here.
        b.putString(ARG_KEY, key);
        fragment.setArguments(b);

        return fragment;
    }


    @Override
    public void onBindDialogView(@NonNull View view) {
        super.onBindDialogView(view);

        boxKey = getPreference().getKey();
        // Example: key kbox1 gives kbox1Lower, kbox1Upper and kbox1Announce.
        lowerKey = boxKey + "Lower";
        upperKey = boxKey + "Upper";
        announceKey = boxKey + "Announce";
        // Only kabox1 to kabox3, kbox1 and xbox1 get default bounds, and only the kabox ones get a
        // default announce phrase; the other listed boxes start blank, and unlisted keys get
        // limits of 0 to 0.
        switch (boxKey){
            case "kabox1": {
                minFreq = 35.101;
                maxFreq = 36.0;
                defaultUpper = "35.600";
                defaultLower = "35.400";
                defaultAnnounce = "35 5";
                break;
            }
            case "kabox2": {
                minFreq = 34.301;
                maxFreq = 35.1;
                defaultUpper = "34.900";
                defaultLower = "34.600";
                defaultAnnounce = "34 7";
                break;
            }
            case "kabox3": {
                minFreq = 33.4;
                maxFreq = 34.3;
                defaultUpper = "33.900";
                defaultLower = "33.700";
                defaultAnnounce = "33 8";
                break;
            }
            case "kabox4": {
                minFreq = 33.4;
                maxFreq = 36.0;
                break;
            }
            case "kabox5": {
                minFreq = 33.4;
                maxFreq = 36.0;
                break;
            }
            case "kbox1": {
                minFreq = 23.9;
                maxFreq = 24.272;
                defaultUpper = "24.195";
                defaultLower = "24.095";
                break;
            }
            case "kbox2": {
                minFreq = 23.9;
                maxFreq = 24.272;
                break;
            }
            case "kbox3": {
                minFreq = 23.9;
                maxFreq = 24.272;
                break;
            }
            case "kbox4": {
                minFreq = 23.9;
                maxFreq = 24.272;
                break;
            }
            case "kbox5": {
                minFreq = 23.9;
                maxFreq = 24.272;
                break;
            }
            case "kubox1": {
                minFreq = 13.394;
                maxFreq = 13.512;
                break;
            }
            case "xbox1": {
                minFreq = 10.477;
                maxFreq = 10.566;
                defaultUpper = "10.550";
                defaultLower = "10.500";
                break;
            }
            case "xbox2": {
                minFreq = 10.477;
                maxFreq = 10.566;
                break;
            }
            default: {
                minFreq = 0;
                maxFreq = 0;
                break;
            }
        }
        lowerEdit = view.findViewById(R.id.lowerEdit);
        upperEdit = view.findViewById(R.id.upperEdit);
        announceEdit = view.findViewById(R.id.announceEdit);
        errorText = view.findViewById(R.id.errorText);
        testButton = view.findViewById(R.id.testButton);
        saveButton = view.findViewById(R.id.saveButton);
        clearButton = view.findViewById(R.id.clearButton);
        cancelButton = view.findViewById(R.id.cancelButton);

        // On focus loss, text with a dot is read as it stands and text without one as thousandths.
        // Example: 24150 becomes 24.150, which lies in the kbox range 23.9 to 24.272, so the field
        // is rewritten as 24.150. Text that fails to parse leaves the value at 0, below every
        // listed box's minimum, so it stays as typed, as does out-of-range text.
        lowerEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus){
                if (!hasFocus){
                    String freqString = lowerEdit.getText().toString().trim();
                    double freqValue = 0;
                    try {
                        if (freqString.contains(".")) {
                            freqValue = Double.parseDouble(freqString);
                        } else {
                            freqValue = (Double.parseDouble(freqString)/1000.0);
                        }
                    }
                    catch (Exception ex){

                    }

                    if (freqValue >= minFreq && freqValue <= maxFreq){
                        // Locale.US keeps a dot as the decimal mark, so the text parses again with
                        // Double.parseDouble.
                        freqString = String.format(Locale.US, "%.3f",freqValue);
                        lowerEdit.setText(freqString);
                    }

                }
            }
        });
        // Same rule as the lower field.
        upperEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus){
                if (!hasFocus){
                    String freqString = upperEdit.getText().toString().trim();
                    double freqValue = 0;
                    try {
                        if (freqString.contains(".")) {
                            freqValue = Double.parseDouble(freqString);
                        } else {
                            freqValue = (Double.parseDouble(freqString)/1000.0);
                        }
                    }
                    catch (Exception ex){

                    }

                    if (freqValue >= minFreq && freqValue <= maxFreq){
                        freqString = String.format(Locale.US, "%.3f",freqValue);
                        upperEdit.setText(freqString);
                    }

                }
            }
        });
        // Queues the announce text behind anything already being spoken; any exception is
        // swallowed, so a failed Test press shows nothing.
        testButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    String announceString = announceEdit.getText().toString().trim();
                    speakText(announceString, TextToSpeech.QUEUE_ADD);
                } catch (Exception ex){
                }

            }
        });
        // Save accepts both bounds blank, which clears the box, or both filled; a single filled
        // bound is an error.
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    String lower = lowerEdit.getText().toString().trim();
                    String upper = upperEdit.getText().toString().trim();
                    String announce = announceEdit.getText().toString().trim();
                    String error = "";
                    // Reached when at least one bound is blank; it is an error only if the other
                    // one is filled.
                    if (lower.equals("") || upper.equals("")) {
                        if (!lower.equals("") || !upper.equals("")) {
                            error = "Lower and upper bounds must both be provided or must both be blank.  ";
                        }
                    } else {
                        // Non-numeric text is reported in the error text and nothing is stored.
                        double lowerVal;
                        double upperVal;
                        try {
                            lowerVal = Double.parseDouble(lower);
                            upperVal = Double.parseDouble(upper);
                        } catch (NumberFormatException nfe) {
                            errorText.setText("Lower and upper bounds must be numbers.");
                            return;
                        }
                        // Failed checks are appended, so several messages can show at once; the
                        // order check compares the unrounded parsed values.
                        if (lowerVal < minFreq || lowerVal > maxFreq) {
                            // Limits in messages use the device locale, while stored values are
                            // always formatted with Locale.US.
                            error = "Lower bound must be between " +
                                    String.format(Locale.getDefault(), "%.3f", minFreq) +
                                    " and " + String.format(Locale.getDefault(), "%.3f", maxFreq) + ".  ";
                        }
                        if (upperVal < minFreq || upperVal > maxFreq) {
                            error += "Upper bound must be between " +
                                    String.format(Locale.getDefault(), "%.3f", minFreq) +
                                    " and " + String.format(Locale.getDefault(), "%.3f", maxFreq) + ".  ";
                        }
                        if (lowerVal > upperVal) {
                            error += "Upper bound must be greater than or equal to lower bound.  ";
                        }
                    }
                    // Also clears an earlier error when this attempt is valid.
                    errorText.setText(error.trim());
                    if (error.equals("")) {
                        String summary = "Not set";
                        if (!lower.equals("")) {
                            // Bounds are stored with three decimals and a dot, for example 24.1
                            // becomes 24.100. They are parsed as typed here, because the
                            // thousandths rule runs only on focus loss.
                            lower = String.format(Locale.US, "%.3f", Double.parseDouble(lower));
                        }
                        if (!upper.equals("")) {
                            upper = String.format(Locale.US, "%.3f", Double.parseDouble(upper));
                        }

                        // A filled lower bound implies a filled upper one at this point. Example:
                        // 24.100 and 24.200 with announce text speed give 24.100-24.200, "speed";
                        // with no announce text the summary ends in Not announced, and two blank
                        // bounds leave Not set.
                        if (!lower.equals("")) {
                            summary = lower + "-" + upper;
                            if (!announce.equals("")) {
                                summary += ", \"" + announce + "\"";
                            } else {
                                summary += ", Not announced";
                            }
                        }
                        getPreference().setSummary(summary);

                        // Empty strings are written as well, so after a clearing save the keys
                        // exist and the box defaults are no longer shown. apply() writes in the
                        // background.
                        SharedPreferences.Editor editor = JBV1App.defaultPrefs.edit();
                        editor.putString(lowerKey, lower);
                        editor.putString(upperKey, upper);
                        editor.putString(announceKey, announce);
                        editor.apply();
                        try {
                            getDialog().dismiss();
                        } catch (Exception ex){
                        }
                    }
                } catch (Exception ex){
                    // Any other exception closes the dialog, and if it came before the editor step
                    // nothing is stored.
                    try {
                        getDialog().dismiss();
                    } catch (Exception ex2){
                    }
                }
            }
        });
        // Only empties the fields; nothing is stored until Save.
        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                lowerEdit.setText("");
                upperEdit.setText("");
                announceEdit.setText("");
            }
        });
        // Closes without storing; onDialogClosed then releases the engine.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    getDialog().dismiss();
                } catch (Exception ex){
                }
            }
        });
        // Loaded after the listeners are set; a stored value, even an empty one, takes precedence
        // over the box default.
        lowerEdit.setText(JBV1App.defaultPrefs.getString(lowerKey, defaultLower));
        upperEdit.setText(JBV1App.defaultPrefs.getString(upperKey, defaultUpper));
        announceEdit.setText(JBV1App.defaultPrefs.getString(announceKey, defaultAnnounce));
        // Must come before setupTts, because the engine's init callback applies speechRate.
        speechRate = Float.parseFloat(JBV1App.defaultPrefs.getString("speechRate","1.5"));
        setupTts();
    }


    @Override
    public void onDialogClosed(boolean b) {
        // Nulling the field lets setupTts build a fresh engine on the next bind and makes a late
        // onInit skip its setup.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
    }

    @SuppressLint("NewApi")
    protected void initTts(){
        // Depends on streamType, so call this through setupTts.
        audioAttributes = new AudioAttributes.Builder().setLegacyStreamType(streamType).build();
        tts = new TextToSpeech(getContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // onInit runs asynchronously after construction, and the null check skips setup if
                // the dialog has closed in the meantime.
                if (status != TextToSpeech.ERROR && tts != null) {
                    try {
                        // Falls back to the device locale and then to US only when the previous
                        // call throws, for instance on a null default voice; an error code
                        // returned by setLanguage triggers no fallback.
                        tts.setLanguage(tts.getDefaultVoice().getLocale());
                    } catch (Exception ex) {
                        try {
                            tts.setLanguage(Locale.getDefault());
                        } catch (Exception ex2) {
                            Log.e("BoxDialogFrag", "Error setting tts language2", ex2);
                            try {
                                tts.setLanguage(Locale.US);
                            } catch (Exception ex3) {
                                Log.e("BoxDialogFrag", "Error setting tts language3", ex3);
                            }
                        }
                    }
                    try {
                        tts.setVoice(tts.getDefaultVoice());
                    } catch (Exception ignored) {
                    }
                    try {
                        tts.setSpeechRate(speechRate);
                    }catch (Exception ignored) {
                    }
                    // Routes speech through the stream set in setupTts.
                    tts.setAudioAttributes(audioAttributes);
                }
            }
        });
    }

    /**
     * Creates at most one engine for each bind, because onDialogClosed nulls the field.
     */
    protected void setupTts() {
        streamType = AudioManager.STREAM_MUSIC;
        if (tts == null) {
            initTts();
        }
    }

    /**
     * Passes no parameters and no utterance id, and throws if the engine is null, which the Test
     * handler catches.
     */
    protected void speakText(String text, @SuppressWarnings("SameParameterValue") int mode) {
        tts.speak(text, mode, null, null);
    }

}
