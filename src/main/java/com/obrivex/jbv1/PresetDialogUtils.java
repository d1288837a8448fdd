/*
 * Builds and drives the preset editor for app preferences: for one preference it shows a dialog
 * with ten preset rows, lets the user add the preference to a row or remove it, and edits the
 * value each row stores. It also applies or reverts whole presets against the default
 * SharedPreferences. Stored preset entries carry a type code (0 boolean, 1 float, 2 int, 3 long, 4
 * string, 5 string set) with the value as text, and the compare, apply and restore routines all
 * switch on that code. showPresetDialog fills the static rowActive flags, which handleRowClick
 * then flips. activatePreset saves the values it overwrites as previous prefs so deactivatePreset
 * or deactivateConflicting can write them back and delete them, and dialog rows 0 to 9 map to
 * database preset numbers 1 to 10.
 */
package com.obrivex.jbv1;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Declared abstract so it cannot be instantiated directly; every member is static and shared by
 * all callers.
 */
public abstract class PresetDialogUtils {

    private static final String TAG = "PresetUtil";

    /**
     * Per-row flag telling whether the preference shown by the open dialog belongs to that row,
     * with index 0 to 9 standing for preset number 1 to 10. showPresetDialog overwrites all ten
     * entries when it opens and handleRowClick flips one entry per click, so a second dialog
     * replaces the first dialog's state.
     */
    static final boolean[] rowActive =
            {false, false, false, false, false, false, false, false, false, false};

    /**
     * Result callbacks for activation and deactivation. onActivated receives the preset number and
     * how many values were written, while onDeactivated receives, as used here, the number of
     * saved previous-value records deleted from the database rather than the number of values
     * restored.
     */
    interface PresetListener {
        void onActivated(int presetId, int numPrefs);
        void onActivateError(String msg);
        void onDeactivated(int numPrefs);
        void onDeactivateError(String msg);
    }

    /**
     * Toggles whether the preference is part of the preset in the given row.
     *
     * @param rowIndex  index of the preset row
     * @param prefKey   key of the preference
     * @param screenKey key of the preference screen holding the preference
     */
    public static void toggleRow(int rowIndex, String prefKey, TextView[] rows,
                                 Preference prePref, String screenKey, Context context,
                                 LinearLayout[] layouts, LinearLayout.LayoutParams lp, View v) {
        // rowIndex here is the zero-based dialog row, not the preset number; handleRowClick does
        // the conversion.
        handleRowClick(rowIndex, prefKey, rows, prePref, screenKey, context, layouts, lp, v);
    }

    /**
     * Builds an editable control for the preference's value inside one preset row and wires it so
     * every change is written straight to the database under this preset number, screen key and
     * preference key; rowIndex here is already the preset number 1 to 10. A non-null prefItem
     * seeds the control with the stored preset value, otherwise the live preference value is
     * shown. Unsupported preference types give null, and callers then add nothing.
     */
    static View createEditorView(Context context, String screenKey, Preference pref,
                                 final int rowIndex, PresetItem prefItem) {
        View view = null;
        try {
            final String prefKey = pref.getKey();
            if (pref instanceof SwitchPreferenceCompat) {
                final SwitchPreferenceCompat switchPref = (SwitchPreferenceCompat) pref;
                // Stored booleans are the text 'true' or 'false', so only an exact 'true' checks
                // the switch here.
                boolean checked = prefItem != null ? prefItem.value.equals("true") :
                        switchPref.isChecked();
                final SwitchCompat swc = new SwitchCompat(context);
                swc.setChecked(checked);
                // Each toggle stores the new state as type 0 for this preset row.
                swc.setOnCheckedChangeListener(
                        (buttonView, isChecked) -> onSwitchChanged(rowIndex, screenKey, prefKey,
                                buttonView, isChecked));
                view = swc;
            } else if (pref instanceof ListPreference) {
                final ListPreference listPref = (ListPreference) pref;
                String myPresetValue = "";
                if (prefItem != null) {
                    myPresetValue = prefItem.value;
                } else {
                    // With no stored item the live value is used; if the value matches no entry,
                    // findIndexOfValue gives -1 and the selection below falls back to the first
                    // entry.
                    myPresetValue = listPref.getValue();
                }
                int valueIndex = listPref.findIndexOfValue(myPresetValue);
                CharSequence[] entries = listPref.getEntries();
                final CharSequence[] entryValues = listPref.getEntryValues();
                // Entries (labels) and entryValues are parallel arrays: the spinner shows labels,
                // and the listener maps the selected position back to the value at that same
                // position.
                final ArrayList<String> entryList = new ArrayList<>(entries.length);
                for (final CharSequence entry : entries) {
                    entryList.add(entry.toString());
                }
                // MODE_DIALOG shows the choices in a popup dialog, titled by the prompt set
                // further down.
                Spinner spinner = new Spinner(context, Spinner.MODE_DIALOG);
                ArrayAdapter<String> spinArrayAdapter =
                        new ArrayAdapter<>(context,
                                R.layout.my_spinner_item_centered, entryList);
                spinArrayAdapter.setDropDownViewResource(R.layout.my_dropdown_item);
                spinner.setAdapter(spinArrayAdapter);
                spinner.setSelection(Math.max(valueIndex, 0));
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View v, int position,
                                               long id) {
                        String newValue = entryValues[position].toString();
                        // List choices are stored as type 4, the string code, using the entry
                        // value rather than its label.
                        JBV1App.primaryDatabase.updatePresetPref(4, rowIndex, screenKey, prefKey, newValue);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) { /* do nothing */ }
                });
                spinner.setPrompt(pref.getTitle());
                spinner.setBackgroundResource(R.drawable.spinner_my_underline);
                view = spinner;
            } else if (pref instanceof MySeekBarPreferenceInc) {
                final MySeekBarPreferenceInc seekPrefInc =
                        (MySeekBarPreferenceInc) pref;
                final int multiplier = seekPrefInc.getIncrement();
                int value = 0;
                try {
                    // A stored value that fails to parse falls back to the live seek bar value
                    // instead of aborting the editor.
                    value = prefItem != null ? Integer.parseInt(prefItem.value) :
                            seekPrefInc.getValue();
                } catch (Exception e) {
                    value = seekPrefInc.getValue();
                }
                final ArrayList<String> entryList = new ArrayList<String>();
                int valIdx = 0;
                int min = seekPrefInc.getMin();
                int max = seekPrefInc.getMax();
                // Lists every raw step from min to max, each shown multiplied by the increment,
                // and remembers the position of the current raw value. Example: min 1, max 5,
                // increment 10 gives '10' to '50'; a stored '3' selects index 2, showing '30'. A
                // value outside the range leaves index 0 selected.
                for (int intValIdx = min; intValIdx <= max; intValIdx += 1) {
                    entryList.add(String.valueOf(intValIdx * multiplier));
                    if (intValIdx == value) {
                        valIdx = entryList.size() - 1;
                    }
                }
                Spinner spinner = new Spinner(context, Spinner.MODE_DIALOG);
                ArrayAdapter<String> spinArrayAdapter =
                        new ArrayAdapter<>(context, R.layout.my_spinner_item_centered, entryList);
                spinArrayAdapter.setDropDownViewResource(R.layout.my_dropdown_item);
                spinner.setAdapter(spinArrayAdapter);
                spinner.setSelection(Math.max(valIdx, 0));
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View v, int position,
                                               long id) {
                        // Reverses the scaling before storing, so the database keeps the raw step
                        // as type 2: picking '40' with increment 10 stores '4'. The increment must
                        // be non-zero, since this integer division would otherwise throw inside
                        // the listener.
                        int newValue = Integer.parseInt(entryList.get(position));
                        newValue = newValue / multiplier;
                        JBV1App.primaryDatabase.updatePresetPref(2, rowIndex, screenKey, prefKey,
                                String.valueOf(newValue));
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) { /* do nothing */ }
                });
                spinner.setPrompt(pref.getTitle());
                spinner.setBackgroundResource(R.drawable.spinner_my_underline);
                view = spinner;
            } else if (pref instanceof MySeekBarPreference) {
                final MySeekBarPreference seekPref = (MySeekBarPreference) pref;
                int value = 0;
                try {
                    value = (prefItem != null) ? Integer.parseInt(prefItem.value) :
                            seekPref.getValue();
                } catch (Exception e) {
                    value = seekPref.getValue();
                }
                final ArrayList<String> entryList = new ArrayList<String>();
                int valIdx = 0;
                int min = seekPref.getMin();
                int max = seekPref.getMax();
                // Unscaled variant: labels are the raw values from min to max, so the chosen label
                // is stored as is under type 2, and a value outside the range leaves index 0
                // selected.
                for (int intValIdx = min; intValIdx <= max; intValIdx += 1) {
                    entryList.add(String.valueOf(intValIdx));
                    if (intValIdx == value) {
                        valIdx = entryList.size() - 1;
                    }
                }
                Spinner spinner = new Spinner(context, Spinner.MODE_DIALOG);
                ArrayAdapter<String> spinArrayAdapter =
                        new ArrayAdapter<>(context, R.layout.my_spinner_item_centered, entryList);
                spinArrayAdapter.setDropDownViewResource(R.layout.my_dropdown_item);
                spinner.setAdapter(spinArrayAdapter);
                spinner.setSelection(Math.max(valIdx, 0));
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View v, int position,
                                               long id) {
                        String newValue = entryList.get(position);
                        JBV1App.primaryDatabase.updatePresetPref(2, rowIndex, screenKey, prefKey, newValue);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) { /* ignore */ }
                });
                spinner.setPrompt(pref.getTitle());
                spinner.setBackgroundResource(R.drawable.spinner_my_underline);
                view = spinner;
            } else if (pref instanceof MySeekBarListPreference) {
                final MySeekBarListPreference seekPrefList =
                        (MySeekBarListPreference) pref;
                int value = 0;
                try {
                    // The stored value is matched against the preference's integer values, not
                    // against its labels.
                    value = (prefItem != null) ? Integer.parseInt(prefItem.value) :
                            seekPrefList.getCurrentValue();
                } catch (Exception e) {
                    value = seekPrefList.getCurrentValue();
                }
                final ArrayList<String> entryList = new ArrayList<String>();
                int valIdx = 0;
                CharSequence[] entries = seekPrefList.getEntries();
                int[] intEntries = seekPrefList.getIntValues();
                // getEntries and getIntValues are read as parallel arrays of equal length; if
                // several integers equal the value the last one wins, and no match leaves index 0.
                for (int entryIdx = 0; entryIdx < entries.length; entryIdx += 1) {
                    entryList.add(entries[entryIdx].toString());
                    if (intEntries[entryIdx] == value) {
                        valIdx = entryList.size() - 1;
                    }
                }
                Spinner spinner = new Spinner(context, Spinner.MODE_DIALOG);
                ArrayAdapter<String> spinArrayAdapter =
                        new ArrayAdapter<>(context, R.layout.my_spinner_item_centered, entryList);
                spinArrayAdapter.setDropDownViewResource(R.layout.my_dropdown_item);
                spinner.setAdapter(spinArrayAdapter);
                spinner.setSelection(valIdx);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View v, int position,
                                               long id) {
                        String listValue = entryList.get(position);
                        // Maps the chosen label back to its integer value, so the database holds a
                        // number as type 2 rather than display text.
                        String newValue = seekPrefList.getValueForEntry(listValue).toString();
                        JBV1App.primaryDatabase.updatePresetPref(2, rowIndex, screenKey, prefKey, newValue);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) { /* ignore */ }
                });
                spinner.setPrompt(pref.getTitle());
                spinner.setBackgroundResource(R.drawable.spinner_my_underline);
                view = spinner;
            }
        } catch (Exception e) {
            // view is assigned only at the end of each branch, so any failure while building a
            // control is logged and the method returns null.
            Log.e(TAG, "error", e);
        }
        return view;
    }

    /**
     * Picks the badge drawable for a preset: one set when on is true and another when false,
     * chosen by preset.number 1 to 10. Example: number 3 gives c03col when on and c03bw when off;
     * a null preset or any other number gives c00bw in both states.
     */
    static int getIconRes(Preset preset, boolean on) {
        if (preset == null) {
            return R.drawable.c00bw;
        }
        if (on) {
            switch (preset.number) {
                case 1:
                    return R.drawable.c01col;
                case 2:
                    return R.drawable.c02col;
                case 3:
                    return R.drawable.c03col;
                case 4:
                    return R.drawable.c04col;
                case 5:
                    return R.drawable.c05col;
                case 6:
                    return R.drawable.c06col;
                case 7:
                    return R.drawable.c07col;
                case 8:
                    return R.drawable.c08col;
                case 9:
                    return R.drawable.c09col;
                case 10:
                    return R.drawable.c10col;
                default:
                    return R.drawable.c00bw;
            }
        } else {
            switch (preset.number) {
                case 1:
                    return R.drawable.c01bw;
                case 2:
                    return R.drawable.c02bw;
                case 3:
                    return R.drawable.c03bw;
                case 4:
                    return R.drawable.c04bw;
                case 5:
                    return R.drawable.c05bw;
                case 6:
                    return R.drawable.c06bw;
                case 7:
                    return R.drawable.c07bw;
                case 8:
                    return R.drawable.c08bw;
                case 9:
                    return R.drawable.c09bw;
                case 10:
                    return R.drawable.c10bw;
                default:
                    return R.drawable.c00bw;
            }
        }
    }

    // Counts the preset's prefs that match the current values; returns 0 on the first mismatch.
    private static int countMatchingPrefs(int rowIndex) {
        // Loads the stored entries for this preset number; an empty list returns 0, the same as a
        // mismatch, so callers cannot tell 'no entries' from 'differs'.
        ArrayList<PresetItem> prefs = JBV1App.primaryDatabase.getPresetPrefs(rowIndex);
        boolean mismatch = false;
        int matches = 0;
        for (PresetItem presetPref : prefs) {
            // Keys absent from the live preferences are removed from the preset instead of being
            // compared, so the preset shrinks to preferences that still exist; such entries count
            // as neither match nor mismatch.
            if (JBV1App.defaultPrefs.contains(presetPref.key)) {
                try {
                    switch (presetPref.type) {
                        case 0: // boolean
                            boolean presetBool = false;
                            // Shared boolean decoding: a four-character value such as 'true' means
                            // true, while 'false' (five characters) means false.
                            presetBool = (presetPref.value.length() == 4);
                            boolean currentboolValue = false;
                            // The key was just checked to exist, so this reads the live value; the
                            // preset value passed as default only applies if the key is absent.
                            currentboolValue = JBV1App.defaultPrefs.getBoolean(presetPref.key, presetBool);
                            if (presetBool == currentboolValue) {
                                matches++;
                            } else {
                                mismatch = true;
                            }
                            break;
                        case 1: // float
                            float presetFloat = 0;
                            presetFloat = Float.parseFloat(presetPref.value);
                            float currentFloatValue = 0;
                            currentFloatValue = JBV1App.defaultPrefs.getFloat(presetPref.key, presetFloat);
                            // Floats are compared exactly, so text that parses to a slightly
                            // different float than the live value counts as a mismatch.
                            if (presetFloat == currentFloatValue) {
                                matches++;
                            } else {
                                mismatch = true;
                            }
                            break;
                        case 2: // int
                            int presetInt = 0;
                            presetInt = Integer.parseInt(presetPref.value);
                            int currentIntValue = 0;
                            currentIntValue = JBV1App.defaultPrefs.getInt(presetPref.key, presetInt);
                            if (presetInt == currentIntValue) {
                                matches++;
                            } else {
                                mismatch = true;
                            }
                            break;
                        case 3: // long
                            long presetLong = 0;
                            presetLong = Long.parseLong(presetPref.value);
                            long currentLongValue = 0;
                            currentLongValue = JBV1App.defaultPrefs.getLong(presetPref.key, presetLong);
                            if (presetLong == currentLongValue) {
                                matches++;
                            } else {
                                mismatch = true;
                            }
                            break;
                        case 4: // string
                            String presetStringValue = presetPref.value;
                            String currentStringValue = "";
                            // A string entry with no stored value counts as a mismatch.
                            if (presetStringValue == null) {
                                mismatch = true;
                            } else {
                                currentStringValue = JBV1App.defaultPrefs.getString(presetPref.key, presetStringValue);
                                if (presetStringValue.equals(currentStringValue)) {
                                    matches++;
                                } else {
                                    mismatch = true;
                                }
                            }
                            break;
                        case 5: // string set
                            Set<String> presetStringSetValue = null;
                            // String sets are stored joined as 'a, b' and split back here; the
                            // comparison is set equality, so element order in the stored text does
                            // not matter.
                            presetStringSetValue = splitToSet(presetPref.value);
                            Set<String> currentStringSetValue = presetStringSetValue;
                            currentStringSetValue = JBV1App.defaultPrefs.getStringSet(presetPref.key, presetStringSetValue);
                            if (presetStringSetValue.equals(currentStringSetValue)) {
                                matches++;
                            } else {
                                mismatch = true;
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "error", e);
                }
            } else {
                JBV1App.primaryDatabase.deletePresetOption(rowIndex, presetPref.key);
            }
            // Any mismatch resets the count and stops, so the result is either the number of
            // matching entries seen or 0. Example: entries A and B match and C differs gives 0; A
            // and B matching with C's key missing gives 2.
            if (mismatch) {
                matches = 0;
                break;
            }
        }
        return matches;
    }

    /**
     * Maps a preference widget to the type code its value is stored under: 0 for switches, 2 for
     * SeekBarPreference and MySeekBarListPreference, and 4 for lists and for anything else, so
     * unknown widgets are saved as strings.
     */
    static int getPrefType(Preference pref) {
        int prefType = 4;
        if (pref instanceof SwitchPreferenceCompat) {
            prefType = 0;
        } else if (pref instanceof ListPreference) {
            prefType = 4;
        } else if (pref instanceof SeekBarPreference) {
            prefType = 2;
        } else if (pref instanceof MySeekBarListPreference) {
            prefType = 2;
        }
        return prefType;
    }

    /**
     * Turns typed or spoken text into a preset number, with 0 meaning not recognized. Integers
     * pass through unless above 10, which become 0; other text goes through a table of number
     * words and sound-alikes, then through a preset label search. Examples: '7' gives 7, '12'
     * gives 0, 'ate' gives 8, and a label equal to 'Highway' in any case gives that preset's id.
     */
    static int parseLevelValue(String real) {
        if (real == null) return 0;
        String value = real.trim();
        if (value.isEmpty()) return 0;
        int intValue = 0;
        try {
            intValue = Integer.parseInt(value);
        } catch (Exception e) {
            intValue = 0;
        }
        // Zero here means the text was either not an integer or exactly '0', and both go on to the
        // word table.
        if (intValue == 0) {
            // The switch compares exact text, so 'Three' misses this table and can only be found
            // by the label search below.
            switch (value) {
                case "1":
                    intValue = 1;
                    break;
                case "2":
                    intValue = 2;
                    break;
                case "3":
                    intValue = 3;
                    break;
                case "4":
                    intValue = 4;
                    break;
                case "5":
                    intValue = 5;
                    break;
                case "6":
                    intValue = 6;
                    break;
                case "7":
                    intValue = 7;
                    break;
                case "8":
                    intValue = 8;
                    break;
                case "9":
                    intValue = 9;
                    break;
                case "10":
                    intValue = 10;
                    break;
                // number words and their homonyms
                case "one":
                    intValue = 1;
                    break;
                case "two":
                    intValue = 2;
                    break;
                case "tree":
                    intValue = 3;
                    break;
                case "three":
                    intValue = 3;
                    break;
                case "four":
                    intValue = 4;
                    break;
                case "for":
                    intValue = 4;
                    break;
                case "five":
                    intValue = 5;
                    break;
                case "six":
                    intValue = 6;
                    break;
                case "seven":
                    intValue = 7;
                    break;
                case "eight":
                    intValue = 8;
                    break;
                case "ate":
                    intValue = 8;
                    break;
                case "nine":
                    intValue = 9;
                    break;
                case "ten":
                    intValue = 10;
                    break;
                case "to":
                    intValue = 2;
                    break;
                case "won":
                    intValue = 1;
                    break;
                case "too":
                    intValue = 2;
                    break;
            }
            // if it's still not a number, it might be a preset name
            if (intValue == 0) {
                // Falls back to preset labels, compared trimmed and ignoring case, and returns
                // that preset's id; the first match wins, and a preset whose label throws on
                // access, such as a null label, is skipped.
                ArrayList<Preset> presets = JBV1App.primaryDatabase.getPresets();
                for (Preset preset : presets) {
                    try {
                        if (value.trim().equalsIgnoreCase(preset.label.trim())) {
                            intValue = preset.id;
                            break;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        } else {
            // Integers above 10 become 0 because only ten preset rows exist; integers at or below
            // 10 are returned unchanged.
            if (intValue > 10) {
                intValue = 0;
            }
        }
        return intValue;
    }

    /**
     * Reloads all presets and, for each with attempts above 0, puts into bytesDone how many of its
     * entries match the live preferences, or 0 on any mismatch. Presets with attempts 0 keep the
     * bytesDone read from the database, and the counting may delete entries whose preferences no
     * longer exist.
     */
    static ArrayList<Preset> refreshPresetConflicts() {
        ArrayList<Preset> numberedPresets = JBV1App.primaryDatabase.getPresets();
        for (Preset preset : numberedPresets) {
            if (preset.attempts > 0) {
                preset.bytesDone = countMatchingPrefs(preset.id);
            }
        }
        return numberedPresets;
    }

    /**
     * Same refreshed list as refreshPresetConflicts, as an array in the same order; an empty list
     * gives an empty array.
     */
    static Preset[] getPresetArray() {
        ArrayList<Preset> presets = refreshPresetConflicts();
        Preset[] outArray = presets.toArray(new Preset[0]);
        return outArray;
    }

    /**
     * Reads the preference's live value in the text form used for preset storage: 'true' or
     * 'false', the list value, or the integer in decimal. Other widget types give null, which
     * handleRowClick then passes on to insertPresetPref.
     */
    static String getPrefValueString(Preference pref) {
        String value = null;
        if (pref instanceof SwitchPreferenceCompat) {
            value = ((SwitchPreferenceCompat) pref).isChecked() ? "true" : "false";
        } else if (pref instanceof ListPreference) {
            value = ((ListPreference) pref).getValue();
        } else if (pref instanceof SeekBarPreference) {
            value = String.valueOf(((SeekBarPreference) pref).getValue());
        } else if (pref instanceof MySeekBarListPreference) {
            value = String.valueOf(((MySeekBarListPreference) pref).getCurrentValue());
        }
        return value;
    }

    /**
     * Builds a read-only view of the preference's current live value for the top of the dialog;
     * unsupported types give null, and showPresetDialog then shows no value.
     */
    static View createValueLabel(Context context, Preference pref) {
        if (pref instanceof SwitchPreferenceCompat) {
            final SwitchPreferenceCompat switchPref = (SwitchPreferenceCompat) pref;
            final boolean checked = switchPref.isChecked();
            final SwitchCompat swc = new SwitchCompat(context);
            swc.setChecked(checked);
            // Disabled so the switch cannot change anything; the click listener below puts the
            // captured state back should a click still reach it.
            swc.setEnabled(false);
            swc.setOnClickListener(v -> restoreChecked(swc, checked, v));
            return swc;
        } else if (pref instanceof ListPreference) {
            final ListPreference listPref = (ListPreference) pref;
            final String value = listPref.getValue();
            int valueIndex = listPref.findIndexOfValue(value);
            CharSequence entry = null;
            // Guards against a value not in the list (index -1) or an index past the entries,
            // leaving the text empty in both cases.
            if ((valueIndex >= 0) && (valueIndex < listPref.getEntries().length)) {
                entry = listPref.getEntries()[valueIndex];
            }
            final TextView tv = new TextView(context);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            tv.setTextColor(0xffb0b0b0);
            tv.setText(entry);
            return tv;
        } else if (pref instanceof MySeekBarPreferenceInc) {
            final MySeekBarPreferenceInc seekPrefInc =
                    (MySeekBarPreferenceInc) pref;
            final String value = String.valueOf(seekPrefInc.getDisplayValue());
            final TextView tv = new TextView(context);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            tv.setTextColor(0xffb0b0b0);
            tv.setText(value);
            return tv;
        } else if (pref instanceof MySeekBarPreference) {
            final MySeekBarPreference seekPref = (MySeekBarPreference) pref;
            final String value = String.valueOf(seekPref.getValue());
            final TextView tv = new TextView(context);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            tv.setTextColor(0xffb0b0b0);
            tv.setText(value);
            return tv;
        } else if (pref instanceof MySeekBarListPreference) {
            final MySeekBarListPreference seekPrefList =
                    (MySeekBarListPreference) pref;
            final CharSequence value =
                    seekPrefList.getEntry(seekPrefList.findIndexOfValue(seekPrefList.getCurrentValue()));
            final TextView tv = new TextView(context);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            tv.setTextColor(0xffb0b0b0);
            tv.setText(value);
            return tv;
        }
        return null;
    }

    /**
     * Persists a switch change for one preset row as type 0; isChecked alone carries the new
     * state.
     */
    private static void onSwitchChanged(int rowIndex, String screenKey, String prefKey,
            CompoundButton buttonView, boolean isChecked) {
        JBV1App.primaryDatabase.updatePresetPref(0, rowIndex, screenKey, prefKey, isChecked ? "true" : "false");
    }

    /**
     * Undoes any change to the read-only switch by forcing the state captured when the label was
     * built.
     */
    private static void restoreChecked(SwitchCompat swc, boolean checked, View v) {
        swc.setChecked(checked);
    }

    /**
     * Adds the preference to, or removes it from, the preset in dialog row rowIndex (0 to 9),
     * whose preset number is rowIndex + 1, keeping the row's editor view, text color and rowActive
     * entry in step with the database. Errors are logged and leave in place whatever steps already
     * ran.
     */
    private static void handleRowClick(int rowIndex, String prefKey, TextView[] rows,
            Preference prePref, String screenKey, Context context,
            LinearLayout[] layouts, LinearLayout.LayoutParams lp, View v) {
        try {
            if (rowActive[rowIndex]) {
                // Removing: the database entry goes first, then the editor view. The editor was
                // appended after the row's label, so child index 1 of the label's parent is
                // removed; with only the label present nothing is removed.
                JBV1App.primaryDatabase.deletePresetOption(rowIndex + 1, prefKey);
                ViewGroup vg = (ViewGroup) rows[rowIndex].getParent();
                if (vg != null) {
                    if (vg.getChildCount() > 1) {
                        vg.removeViewAt(1);
                    }
                }
                setRowColor(rows[rowIndex], false);
                rowActive[rowIndex] = false;
            } else {
                // Adding: the preference's live value is stored with its type code and then read
                // back, so the new editor is seeded from exactly what the database holds.
                JBV1App.primaryDatabase.insertPresetPref(getPrefType(prePref), rowIndex + 1, screenKey, prefKey,
                        getPrefValueString(prePref));
                PresetItem tr = JBV1App.primaryDatabase.getPresetPref(rowIndex + 1, prefKey);
                View editView = createEditorView(context, screenKey, prePref, rowIndex + 1, tr);
                if (editView != null) {
                    // Same 8 dp horizontal padding as the editors built when the dialog opens.
                    int dp8 = JBV1Util.dpToPx(8);
                    editView.setPadding(dp8, 0, dp8, 0);
                    layouts[rowIndex].addView(editView, lp);
                }
                setRowColor(rows[rowIndex], true);
                rowActive[rowIndex] = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }
    }

    /**
     * Applies a preset, here identified by its database number, to the default preferences. Each
     * stored entry whose key still exists is written with the typed put for its code, entries
     * whose key is gone are deleted from the preset, and all writes share one editor committed
     * once after the loop. With saveUndo, the value each entry replaces is captured first and
     * stored as previous prefs. numPrefs counts only successful writes; failures outside the
     * per-entry handlers go to onActivateError.
     */
    static void activatePreset(int rowIndex, boolean saveUndo, PresetListener listener) {
        ArrayList<PresetItem> prefs = null;
        ArrayList<SavedPref> prevPrefs = null;
        int numPrefs = 0;
        try {
            prefs = JBV1App.primaryDatabase.getPresetPrefs(rowIndex);
            if (saveUndo) {
                prevPrefs = new ArrayList<>();
            }
            // Reads below go to defaultPrefs directly and the editor is committed only after the
            // loop, so undo copies always see values from before this activation, even when a key
            // appears twice.
            SharedPreferences.Editor editor = JBV1App.defaultPrefs.edit();
            for (PresetItem presetPref : prefs) {
                try {
                    if (JBV1App.defaultPrefs.contains(presetPref.key)) {
                        switch (presetPref.type) {
                            case 0: // boolean
                                if (saveUndo) {
                                    try {
                                        // remember the current value so the preset can be undone
                                        boolean currentBool = false;
                                        // The key exists, so this returns the live value and the
                                        // preset value is only a default; it is saved as 'true' or
                                        // 'false' to match the four-character decoding used on
                                        // restore.
                                        currentBool = JBV1App.defaultPrefs.getBoolean(presetPref.key,
                                                presetPref.value.length() == 4);
                                        prevPrefs.add(new SavedPref(rowIndex,
                                                0, presetPref.key,
                                                String.valueOf(currentBool)));
                                    } catch (Exception e) {
                                        Log.e(TAG, "error", e);
                                    }
                                }
                                try {
                                    boolean presetBool = false;
                                    // Only a four-character value such as 'true' yields true;
                                    // 'false' and other lengths yield false.
                                    presetBool = (presetPref.value.length() == 4);
                                    editor.putBoolean(presetPref.key, presetBool);
                                    numPrefs++;
                                } catch (Exception e) {
                                    Log.e(TAG, "error", e);
                                }
                                break;
                            case 1: // float
                                if (saveUndo) {
                                    try {
                                        // remember the current value so the preset can be undone
                                        float currentFloat = 0;
                                        currentFloat = JBV1App.defaultPrefs.getFloat(presetPref.key,
                                                Float.parseFloat(presetPref.value));
                                        prevPrefs.add(new SavedPref(rowIndex,
                                                1, presetPref.key,
                                                String.valueOf(currentFloat)));
                                    } catch (Exception e) {
                                        Log.e(TAG, "error", e);
                                    }
                                }
                                try {
                                    // An unparsable value throws here, is logged, and the entry is
                                    // skipped without being counted; the int and long cases below
                                    // behave the same way.
                                    float presetFloat = Float.parseFloat(presetPref.value);
                                    editor.putFloat(presetPref.key, presetFloat);
                                    numPrefs++;
                                } catch (Exception e) {
                                    Log.e(TAG, "error", e);
                                }
                                break;
                            case 2: // int
                                if (saveUndo) {
                                    try {
                                        // remember the current value so the preset can be undone
                                        int currentInt = 0;
                                        currentInt = JBV1App.defaultPrefs.getInt(presetPref.key,
                                                Integer.parseInt(presetPref.value));
                                        prevPrefs.add(new SavedPref(rowIndex, 2,
                                                presetPref.key, String.valueOf(currentInt)));
                                    } catch (Exception e) {
                                        Log.e(TAG, "error", e);
                                    }
                                }
                                try {
                                    int presetInt = Integer.parseInt(presetPref.value);
                                    editor.putInt(presetPref.key, presetInt);
                                    numPrefs++;
                                } catch (Exception e) {
                                    Log.e(TAG, "error", e);
                                }
                                break;
                            case 3: // long
                                if (saveUndo) {
                                    try {
                                        // remember the current value so the preset can be undone
                                        long currentLong = 0;
                                        currentLong = JBV1App.defaultPrefs.getLong(presetPref.key,
                                                Long.parseLong(presetPref.value));
                                        prevPrefs.add(new SavedPref(rowIndex,
                                                3, presetPref.key,
                                                String.valueOf(currentLong)));
                                    } catch (Exception e) {
                                        Log.e(TAG, "error", e);
                                    }
                                }
                                try {
                                    long presetLong = Long.parseLong(presetPref.value);
                                    editor.putLong(presetPref.key, presetLong);
                                    numPrefs++;
                                } catch (Exception e) {
                                    Log.e(TAG, "error", e);
                                }
                                break;
                            case 4: // string
                                String presetStringValue = presetPref.value;
                                if (saveUndo) {
                                    try {
                                        // remember the current value so the preset can be undone
                                        String currentStringValue = "";
                                        currentStringValue = JBV1App.defaultPrefs.getString(presetPref.key,
                                                presetStringValue);
                                        prevPrefs.add(new SavedPref(rowIndex,
                                                4, presetPref.key,
                                                currentStringValue));
                                    } catch (Exception e) {
                                        Log.e(TAG, "error", e);
                                    }
                                }
                                try {
                                    editor.putString(presetPref.key, presetStringValue);
                                    numPrefs++;
                                    // mapRange is also mirrored into JBV1App.mapRange as a double;
                                    // if it fails to parse, the string is already in the editor
                                    // and counted, but the field keeps its old value.
                                    if ("mapRange".equals(presetPref.key)) {
                                        JBV1App.mapRange = Double.parseDouble(presetPref.value);
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "error", e);
                                }
                                break;
                            case 5: // string set
                                Set<String> presetStringSetValue = null;
                                try {
                                    // splitToSet returns an empty set instead of throwing, and
                                    // turns a null value into an empty set, so the set written
                                    // below is not null.
                                    presetStringSetValue = splitToSet(presetPref.value);
                                } catch (Exception e) {
                                    Log.e(TAG, "error", e);
                                }
                                if (saveUndo) {
                                    try {
                                        // remember the current value so the preset can be undone
                                        Set<String> currentStringSetValue = presetStringSetValue;
                                        currentStringSetValue = JBV1App.defaultPrefs.getStringSet(presetPref.key,
                                                presetStringSetValue);
                                        // The replaced set is saved as joined text, 'a, b' without
                                        // brackets, so deactivation can split it back.
                                        prevPrefs.add(new SavedPref(rowIndex,
                                                5, presetPref.key,
                                                joinSet(currentStringSetValue)));
                                    } catch (Exception e) {
                                        Log.e(TAG, "error", e);
                                    }
                                }
                                try {
                                    editor.putStringSet(presetPref.key, presetStringSetValue);
                                    numPrefs++;
                                } catch (Exception e) {
                                    Log.e(TAG, "error", e);
                                }
                                break;
                            default:
                                // Unknown type codes are logged and neither written nor counted.
                                Log.e(TAG, "unknown preset pref type: " + presetPref.type);
                                break;
                        }
                    } else {
                        // The preference no longer exists, so the entry is dropped from the preset
                        // rather than recreated.
                        JBV1App.primaryDatabase.deletePresetOption(rowIndex, presetPref.key);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "error", e);
                }
            }
            // commit writes synchronously, so the new values are in place before previous prefs
            // are saved and listeners run.
            editor.commit();
            Log.d(TAG, "preset loaded: prefs = " + prefs.size());
            if (saveUndo) {
                // Nothing is stored when no value was captured, for example when every key was
                // missing.
                if (!prevPrefs.isEmpty()) {
                    JBV1App.primaryDatabase.insertPreviousPrefs(rowIndex, prevPrefs);
                }
            }
            // The event is logged even when some entries failed, because per-entry errors are
            // caught inside the loop.
            JBV1Util.logEvent("preset", "activated", rowIndex);
            if (listener != null) {
                listener.onActivated(rowIndex, numPrefs);
            }
        } catch (Exception e) {
            Log.e(TAG, "error", e);
            JBV1Util.logEventWithDetail("preset error", "activate", rowIndex, e.getMessage());
            if (listener != null) {
                listener.onActivateError(e.getMessage());
            }
        }
    }

    /**
     * Opens a dialog for one preference, with its live value at the top and ten preset rows. Each
     * row shows its preset's description, is highlighted and gets an editor when the preference
     * already belongs to that preset, and gets a click listener for adding or removing it. A
     * failure while building is logged and no dialog appears, while a failure in show alone is
     * logged separately.
     */
    static void showPresetDialog(Context context, Preference prePref) {
        try {
            Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.preset_dialog);
            try {
                Window window = dialog.getWindow();
                Objects.requireNonNull(window);
                WindowManager.LayoutParams attributes = window.getAttributes();
                if (attributes != null) {
                    // Sets the window's width attribute to match the parent; a missing window is
                    // logged and the dialog keeps its default size.
                    attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
                }
            } catch (Exception e) {
                Log.e(TAG, "error", e);
            }
            TextView titleText = (TextView) dialog.findViewById(R.id.preset_dialog_title_id);
            titleText.setText(prePref.getTitle());
            LinearLayout valueLayout =
                    (LinearLayout) dialog.findViewById(R.id.preset_dialog_layout_value_id);
            if (valueLayout != null) {
                // Shows the live value, not any preset's value, so it can be compared with the row
                // editors below.
                View valueLabel = createValueLabel(context, prePref);
                if (valueLabel != null) {
                    valueLayout.addView(valueLabel);
                }
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            // Editors are placed to the right of each row's label using these shared params, which
            // handleRowClick reuses later.
            lp.gravity = Gravity.RIGHT;
            String prefKey = null;
            String screenKey = null;
            Preference pref = prePref;
            // find the key of the screen that holds the preference
            do {
                // The walk starts at the parent, so prePref itself is never taken as the screen;
                // if no ancestor is a PreferenceScreen, screenKey stays null and null is passed as
                // the screen key to every database call.
                pref = pref.getParent();
                if (pref instanceof PreferenceScreen) {
                    screenKey = pref.getKey();
                    break;
                }
            } while (pref != null);
            if (screenKey != null) {
                Log.e(TAG, "screen key = " + screenKey);
            }
            prefKey = prePref.getKey();
            LinearLayout[] layouts =
                    new LinearLayout[]{null, null, null, null, null, null, null, null, null, null};
            TextView[] rows =
                    new TextView[]{null, null, null, null, null, null, null, null, null, null};
            for (int rowIndex = 0; rowIndex < 10; rowIndex++) {
                // Each row has its own layout and label ids in the dialog layout, so they are
                // looked up case by case.
                switch (rowIndex) {
                    case 0:
                        layouts[rowIndex] = (LinearLayout) dialog.findViewById(R.id.preset_row01_id);
                        rows[rowIndex] = (TextView) layouts[rowIndex].findViewById(R.id.preset_row01_value_id);
                        break;
                    case 1:
                        layouts[rowIndex] = (LinearLayout) dialog.findViewById(R.id.preset_row02_id);
                        rows[rowIndex] = (TextView) layouts[rowIndex].findViewById(R.id.preset_row02_value_id);
                        break;
                    case 2:
                        layouts[rowIndex] = (LinearLayout) dialog.findViewById(R.id.preset_row03_id);
                        rows[rowIndex] = (TextView) layouts[rowIndex].findViewById(R.id.preset_row03_value_id);
                        break;
                    case 3:
                        layouts[rowIndex] = (LinearLayout) dialog.findViewById(R.id.preset_row04_id);
                        rows[rowIndex] = (TextView) layouts[rowIndex].findViewById(R.id.preset_row04_value_id);
                        break;
                    case 4:
                        layouts[rowIndex] = (LinearLayout) dialog.findViewById(R.id.preset_row05_id);
                        rows[rowIndex] = (TextView) layouts[rowIndex].findViewById(R.id.preset_row05_value_id);
                        break;
                    case 5:
                        layouts[rowIndex] = (LinearLayout) dialog.findViewById(R.id.preset_row06_id);
                        rows[rowIndex] = (TextView) layouts[rowIndex].findViewById(R.id.preset_row06_value_id);
                        break;
                    case 6:
                        layouts[rowIndex] = (LinearLayout) dialog.findViewById(R.id.preset_row07_id);
                        rows[rowIndex] = (TextView) layouts[rowIndex].findViewById(R.id.preset_row07_value_id);
                        break;
                    case 7:
                        layouts[rowIndex] = (LinearLayout) dialog.findViewById(R.id.preset_row08_id);
                        rows[rowIndex] = (TextView) layouts[rowIndex].findViewById(R.id.preset_row08_value_id);
                        break;
                    case 8:
                        layouts[rowIndex] = (LinearLayout) dialog.findViewById(R.id.preset_row09_id);
                        rows[rowIndex] = (TextView) layouts[rowIndex].findViewById(R.id.preset_row09_value_id);
                        break;
                    case 9:
                        layouts[rowIndex] = (LinearLayout) dialog.findViewById(R.id.preset_row10_id);
                        rows[rowIndex] = (TextView) layouts[rowIndex].findViewById(R.id.preset_row10_value_id);
                        break;
                    default:
                        break;
                }
                if (layouts[rowIndex] != null) {
                    // A number with no saved preset returns null; the label then keeps the text
                    // from the layout while the rest of the row is still set up.
                    Preset preset = JBV1App.primaryDatabase.getPreset(rowIndex + 1);
                    if (preset != null) {
                        rows[rowIndex].setText(preset.describe());
                    }
                    PresetItem tr = JBV1App.primaryDatabase.getPresetPref(rowIndex + 1, prefKey);
                    // The row is active exactly when the database holds an entry for this preset
                    // and preference key; this also resets any rowActive state left by an earlier
                    // dialog.
                    rowActive[rowIndex] = (tr != null);
                    setRowColor(rows[rowIndex], rowActive[rowIndex]);
                    if (rowActive[rowIndex]) {
                        View view =
                                createEditorView(context, screenKey, prePref, rowIndex + 1, tr);
                        if (view != null) {
                            int dp8 = JBV1Util.dpToPx(8);
                            view.setPadding(dp8, 0, dp8, 0);
                            layouts[rowIndex].addView(view, lp);
                        }
                    }
                    // The listener receives the same shared arrays and layout params, so later
                    // toggles act on the views created here.
                    rows[rowIndex].setOnClickListener(
                            new PreferenceRowClickListener(rowIndex, prefKey, rows, prePref,
                                    screenKey, context, layouts, lp));
                }
            }
            try {
                dialog.show();
            } catch (Exception e) {
                Log.e(TAG, "error showing dialog", e);
            }
        } catch (Exception e) {
            Log.e(TAG, "showMessage", e);
        }
    }

    /**
     * Green text marks a row whose preset includes the preference and dark grey one that does not;
     * a null row is ignored.
     */
    private static void setRowColor(TextView row, boolean active) {
        if (row != null) {
            row.setTextColor(active ? 0xff00ff00 : 0xff606060);
        }
    }

    /**
     * Flattens a set to its toString form without brackets, so {a, b} becomes 'a, b' in the set's
     * iteration order; an empty set gives an empty string and null gives null. Any '[' or ']'
     * inside an element is removed too.
     */
    static String joinSet(Set<String> set) {
        if (set == null) {
            return null;
        }
        String converted = set.toString().replace("[", "").replace("]", "");
        return converted;
    }

    /**
     * Inverse of joinSet: strips brackets when the text starts with '[', then splits on ', '. Null
     * or empty text gives an empty set and 'a, b' gives {a, b}; an element that itself contained
     * ', ' comes back as separate elements.
     */
    static Set<String> splitToSet(String joined) {
        Set<String> set = null;
        if ((joined == null) || (joined.isEmpty())) {
            return new HashSet<>();
        }
        try {
            String converted = joined;
            // Accepts both the bracketed toString form and the bare joined form.
            if (joined.charAt(0) == '[') {
                converted = joined.replace("[", "").replace("]", "");
            }
            try {
                set = new HashSet<>(Arrays.asList(converted.split(", ")));
            } catch (Exception e) {
                set = new HashSet<>();
            }
        } catch (Exception e) {
            set = new HashSet<>();
        }
        return set;
    }

    /**
     * Reverts a preset by writing back every saved previous value whose key still exists,
     * committing once, then deleting all of that preset's saved rows, including those whose key
     * was gone. It returns how many values were written back, while onDeactivated receives the
     * number of rows deleted. Failures outside the per-entry handlers go to onDeactivateError and
     * leave the saved rows in the database.
     */
    static int deactivatePreset(int rowIndex, PresetListener listener) {
        List<SavedPref> prevPrefs = null;
        int deleted = 0;
        int numPrefs = 0;
        try {
            SharedPreferences.Editor editor = JBV1App.defaultPrefs.edit();
            prevPrefs = JBV1App.primaryDatabase.getPreviousPrefs(rowIndex);
            // A preset with no saved values writes nothing, and the method then returns 0.
            Log.d(TAG, "preset unload: previous prefs retrieved = " + prevPrefs.size());
            for (SavedPref pref : prevPrefs) {
                try {
                    // Saved values for preferences that no longer exist are skipped, not
                    // recreated; they are still deleted below.
                    if (JBV1App.defaultPrefs.contains(pref.key)) {
                        switch (pref.type) {
                            case 0: // boolean
                                try {
                                    // Saved booleans were stored as 'true' or 'false', so a length
                                    // of 4 restores true.
                                    editor.putBoolean(pref.key, (pref.value.length() == 4));
                                    numPrefs++;
                                } catch (Exception e) {
                                    Log.e(TAG, "error", e);
                                }
                                break;
                            case 1: // float
                                try {
                                    editor.putFloat(pref.key, Float.parseFloat(pref.value));
                                    numPrefs++;
                                } catch (Exception e) {
                                    Log.e(TAG, "error", e);
                                }
                                break;
                            case 2: // int
                                try {
                                    editor.putInt(pref.key, Integer.parseInt(pref.value));
                                    numPrefs++;
                                } catch (Exception e) {
                                    Log.e(TAG, "error", e);
                                }
                                break;
                            case 3: // long
                                try {
                                    editor.putLong(pref.key, Long.parseLong(pref.value));
                                    numPrefs++;
                                } catch (Exception e) {
                                    Log.e(TAG, "error", e);
                                }
                                break;
                            case 4: // string
                                try {
                                    editor.putString(pref.key, pref.value);
                                    numPrefs++;
                                    if ("mapRange".equals(pref.key)) {
                                        // Keeps JBV1App.mapRange in step with the restored string,
                                        // as activation does.
                                        JBV1App.mapRange = Double.parseDouble(pref.value);
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "error", e);
                                }
                                break;
                            case 5: // string set
                                try {
                                    editor.putStringSet(pref.key, splitToSet(pref.value));
                                    numPrefs++;
                                } catch (Exception e) {
                                    Log.e(TAG, "error", e);
                                }
                                break;
                            default:
                                Log.e(TAG, "preset unload: unknown previous pref type: " + pref.type);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "preset unload error", e);
                }
            }
            editor.commit();
            // Deletion happens only after the commit, so a failure while committing leaves the
            // saved values for another attempt.
            deleted = JBV1App.primaryDatabase.deletePreviousPrefs(rowIndex);
            Log.d(TAG, "preset unload: previous prefs deleted = " + deleted);
            JBV1Util.logEvent("preset", "deactivated", rowIndex);
            if (listener != null) {
                listener.onDeactivated(deleted);
            }
        } catch (Exception e) {
            Log.e(TAG, "preset unload error", e);
            JBV1Util.logEventWithDetail("preset error", "deactivate", rowIndex, e.getMessage());
            if (listener != null) {
                listener.onDeactivateError(e.getMessage());
            }
        }
        return numPrefs;
    }

    /**
     * Reverts several presets in one pass: each preset's saved previous values go into one shared
     * editor, its saved rows are deleted, and its finished flag is cleared, with a single commit
     * after the loop. When two presets restore the same key, the later one in the list wins,
     * because each put overwrites the earlier one. A failure for one preset reports
     * onDeactivateError and moves on, and an empty list commits nothing and reports 0.
     */
    static int deactivateConflicting(ArrayList<Preset> presets, PresetListener listener) {
        List<SavedPref> prevPrefs = null;
        int numPrefs = 0;
        int deleted = 0;
        SharedPreferences.Editor editor = JBV1App.defaultPrefs.edit();
        for (Preset preset : presets) {
            try {
                // Each preset id has its own saved values, while the shared editor carries puts
                // across presets.
                prevPrefs = JBV1App.primaryDatabase.getPreviousPrefs(preset.id);
                Log.d(TAG, "preset unload (" + preset.id + "): previous prefs retrieved = " +
                        prevPrefs.size());
                for (SavedPref pref : prevPrefs) {
                    try {
                        if (JBV1App.defaultPrefs.contains(pref.key)) {
                            switch (pref.type) {
                                case 0: // boolean
                                    try {
                                        editor.putBoolean(pref.key, (pref.value.length() == 4));
                                        numPrefs++;
                                    } catch (Exception e) {
                                        Log.e(TAG, "error", e);
                                    }
                                    break;
                                case 1: // float
                                    try {
                                        editor.putFloat(pref.key, Float.parseFloat(pref.value));
                                        numPrefs++;
                                    } catch (Exception e) {
                                        Log.e(TAG, "error", e);
                                    }
                                    break;
                                case 2: // int
                                    try {
                                        editor.putInt(pref.key, Integer.parseInt(pref.value));
                                        numPrefs++;
                                    } catch (Exception e) {
                                        Log.e(TAG, "error", e);
                                    }
                                    break;
                                case 3: // long
                                    try {
                                        editor.putLong(pref.key, Long.parseLong(pref.value));
                                        numPrefs++;
                                    } catch (Exception e) {
                                        Log.e(TAG, "error", e);
                                    }
                                    break;
                                case 4: // string
                                    try {
                                        editor.putString(pref.key, pref.value);
                                        numPrefs++;
                                        if ("mapRange".equals(pref.key)) {
                                            JBV1App.mapRange = Double.parseDouble(pref.value);
                                        }
                                    } catch (Exception e) {
                                        Log.e(TAG, "error", e);
                                    }
                                    break;
                                case 5: // string set
                                    try {
                                        editor.putStringSet(pref.key, splitToSet(pref.value));
                                        numPrefs++;
                                    } catch (Exception e) {
                                        Log.e(TAG, "error", e);
                                    }
                                    break;
                                default:
                                    Log.e(TAG, "preset unload: unknown previous pref type: " +
                                            pref.type);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "preset unload error", e);
                    }
                }
                // Deletes this preset's saved rows even when some entries failed to restore;
                // unlike deactivatePreset, the rows are deleted before the final commit below.
                int presetDeleted = JBV1App.primaryDatabase.deletePreviousPrefs(preset.id);
                deleted += presetDeleted;
                Log.d(TAG, "preset unload (" + preset.id + "): previous prefs deleted = " +
                        presetDeleted);
                JBV1Util.logEventWithDetail("preset", "deactivated", preset.id, "was conflicting");
            } catch (Exception e) {
                Log.e(TAG, "preset unload error", e);
                JBV1Util.logEventWithDetail("preset error", "deactivate", preset.id,
                        "was conflicting: " + e.getMessage());
                if (listener != null) {
                    listener.onDeactivateError(e.getMessage());
                }
            }
            // Cleared for every preset in the list, including those whose restore failed.
            preset.finished = false;
        }
        // One commit applies the restored values of all presets together, and onDeactivated then
        // receives the total of rows deleted across them.
        editor.commit();
        if (listener != null) {
            listener.onDeactivated(deleted);
        }
        return numPrefs;
    }
}
