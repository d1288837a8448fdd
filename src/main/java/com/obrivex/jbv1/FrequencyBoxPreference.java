/*
 * A framework DialogPreference that edits one frequency box: a lower and an upper bound plus an
 * announce phrase, stored under the preference key with Lower, Upper or Announce appended.
 * onBindDialogView sets the allowed range from the key, wires the layout's fields and buttons,
 * fills the fields from the default shared preferences and starts text-to-speech. Save validates
 * the input, writes the three strings through the preference's editor, updates the summary and
 * dismisses. onPrepareDialogBuilder removes the AlertDialog's own buttons, and onDismiss shuts the
 * speech engine down.
 */
package com.obrivex.jbv1;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

public class FrequencyBoxPreference extends DialogPreference {

    /**
     * Log tag for speech setup errors, read through getTag().
     */
    private static String TAG = "FrequencyBoxPref";
    private String lowerKey;
    private String upperKey;
    private String announceKey;
    private String defaultLower;
    private String defaultUpper;
    private String defaultAnnounce;
    /**
     * Inclusive range a bound must lie in; set in onBindDialogView and left at 0 for keys the
     * switch does not list.
     */
    private double minFreq;
    private double maxFreq;
    private EditText lowerEdit;
    private EditText upperEdit;
    private EditText announceEdit;
    private Button testButton;
    private TextView errorText;
    private Button saveButton;
    private Button clearButton;
    private Button cancelButton;
    private TextToSpeech tts;
    private AudioAttributes audioAttributes;
    /**
     * Set by setupTts before initTts builds the audio attributes from it.
     */
    private int streamType;
    private float speechRate;

    static String getTag() {
        return TAG;
    }

    @SuppressLint("NewApi")
    protected void initTts(){
        audioAttributes = new AudioAttributes.Builder().setLegacyStreamType(streamType).build();
        tts = new TextToSpeech(getContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // onInit arrives asynchronously, and tts is null here if onDismiss has already
                // shut the engine down.
                if (status != TextToSpeech.ERROR && tts != null) {
                    try {
                        // Each fallback, first the device locale and then US, runs only when the
                        // previous call throws; an error code returned by setLanguage is not
                        // treated as a failure.
                        tts.setLanguage(tts.getDefaultVoice().getLocale());
                    } catch (Exception ex) {
                        try {
                            tts.setLanguage(Locale.getDefault());
                        } catch (Exception ex2) {
                            Log.e(getTag(), "Error setting tts language2", ex2);
                            try {
                                tts.setLanguage(Locale.US);
                            } catch (Exception ex3) {
                                Log.e(getTag(), "Error setting tts language3", ex3);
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
                    // Ties playback to the stream chosen in setupTts.
                    tts.setAudioAttributes(audioAttributes);
                }
            }
        });
    }

    protected void setupTts() {
        streamType = AudioManager.STREAM_MUSIC;
        // Keeps one engine per dialog; onDismiss clears the field so the next bind builds a new
        // one.
        if (tts == null) {
            initTts();
        }
    }

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // Example: key xbox1 gives xbox1Lower, xbox1Upper and xbox1Announce.
        lowerKey = getKey() + "Lower";
        upperKey = getKey() + "Upper";
        announceKey = getKey() + "Announce";
        // Per-box limits in GHz, the same as FreqBoxPreferenceDialogFragmentCompat's. An unknown key
        // leaves both at 0, so any nonzero bound is rejected.
        switch (getKey()) {
            case "kabox1": minFreq = 35.101; maxFreq = 36.0; break;
            case "kabox2": minFreq = 34.301; maxFreq = 35.1; break;
            case "kabox3": minFreq = 33.4; maxFreq = 34.3; break;
            case "kabox4": case "kabox5": minFreq = 33.4; maxFreq = 36.0; break;
            case "kbox1": case "kbox2": case "kbox3": case "kbox4": case "kbox5":
                minFreq = 23.9; maxFreq = 24.272; break;
            case "kubox1": minFreq = 13.394; maxFreq = 13.512; break;
            case "xbox1": case "xbox2": minFreq = 10.477; maxFreq = 10.566; break;
        }
        lowerEdit = (EditText) view.findViewById(R.id.lowerEdit);
        upperEdit = (EditText) view.findViewById(R.id.upperEdit);
        announceEdit = (EditText) view.findViewById(R.id.announceEdit);
        errorText = (TextView) view.findViewById(R.id.errorText);
        testButton = (Button) view.findViewById(R.id.testButton);
        saveButton = (Button) view.findViewById(R.id.saveButton);
        clearButton = (Button) view.findViewById(R.id.clearButton);
        cancelButton = (Button) view.findViewById(R.id.cancelButton);

        // On focus loss, text without a dot is read as thousandths. Example: 10550 becomes 10.55,
        // which lies in the xbox range 10.477 to 10.566, so the field becomes 10.550. Text that
        // fails to parse leaves the value at 0 and, for any listed box, the field as typed.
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
                        // Locale.US keeps a dot as the decimal mark, so Double.parseDouble can
                        // read it back.
                        freqString = String.format(Locale.US, "%.3f",freqValue);
                        lowerEdit.setText(freqString);
                    }

                }
            }
        });
        // Same rule for the upper field.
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
        // Queues the announce text after any speech in progress; exceptions are swallowed.
        testButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    String announceString = announceEdit.getText().toString().trim();
                    speakText(announceString, TextToSpeech.QUEUE_ADD);
                } catch (Exception ex){
                }

            }
        });
        // Accepts both bounds blank or both filled; one filled bound alone is an error.
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    String lower = lowerEdit.getText().toString().trim();
                    String upper = upperEdit.getText().toString().trim();
                    String announce = announceEdit.getText().toString().trim();
                    String error = "";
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
                        // Each failed check appends its message, and the order check uses the
                        // unrounded parsed values.
                        if (lowerVal < minFreq || lowerVal > maxFreq) {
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
                    errorText.setText(error.trim());
                    if (error.equals("")) {
                        String summary = "Not set";
                        if (!lower.equals("")) {
                            // Normalizes stored bounds to three decimals, so 24.1 is stored as
                            // 24.100; the thousandths rule from the focus listeners is not applied
                            // here.
                            lower = String.format(Locale.US, "%.3f", Double.parseDouble(lower));
                        }
                        if (!upper.equals("")) {
                            upper = String.format(Locale.US, "%.3f", Double.parseDouble(upper));
                        }

                        // Example: 10.500 and 10.550 without announce text give 10.500-10.550, Not
                        // announced; with both bounds blank the summary stays Not set.
                        if (!lower.equals("")) {
                            summary = lower + "-" + upper;
                            if (!announce.equals("")) {
                                summary += ", \"" + announce + "\"";
                            } else {
                                summary += ", Not announced";
                            }
                        }
                        setSummary(summary);

                        // Writes through the preference's own editor; commit() is synchronous, so
                        // the write finishes before the dialog closes.
                        SharedPreferences.Editor editor = getEditor();
                        editor.putString(lowerKey, lower);
                        editor.putString(upperKey, upper);
                        editor.putString(announceKey, announce);
                        editor.commit();
                        getDialog().dismiss();
                    }
                } catch (Exception ex){
                    // Any other error closes the dialog with nothing stored.
                    getDialog().dismiss();
                }
            }
        });
        // Only empties the fields; nothing changes in storage until Save.
        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                lowerEdit.setText("");
                upperEdit.setText("");
                announceEdit.setText("");
            }
        });
        // Closes without storing; onDismiss then releases the engine.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
        // Each field shows its stored value, or the matching default field when nothing is stored
        // for that key.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        lowerEdit.setText(prefs.getString(lowerKey, defaultLower));
        upperEdit.setText(prefs.getString(upperKey, defaultUpper));
        announceEdit.setText(prefs.getString(announceKey, defaultAnnounce));
        setupTts();
    }


    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        super.onClick(dialogInterface, i);
    }

    @Override
    public void onDialogClosed(boolean b) {
        super.onDialogClosed(b);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Shuts down speech before the superclass finishes dismissing; nulling the field makes a
        // late onInit skip and lets setupTts rebuild.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        super.onDismiss(dialog);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Replaces the button texts the preference set with null, so the dialog shows no buttons
        // of its own and the layout's save and cancel buttons take their place.
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null,null);
        super.onPrepareDialogBuilder(builder);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        super.onSetInitialValue(restorePersistedValue, defaultValue);
    }

    @Override
    public String onGetDefaultValue(TypedArray a, int index) {
        // Whatever default value the attributes carry is discarded; this always returns an empty
        // string.
        super.onGetDefaultValue(a, index);
        return "";
    }

    protected void speakText(String text, @SuppressWarnings("SameParameterValue") int mode) {
        // Throws if the engine is null; the Test handler catches it.
        tts.speak(text, mode, null, null);
    }

    /**
     * Inflated from preference XML, or built in code with null attrs; the key names the box.
     */
    public FrequencyBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This layout supplies every view id that onBindDialogView looks up.
        setDialogLayoutResource(R.layout.prefs_freq_box);
    }

}
