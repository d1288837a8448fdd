/*
 * A multi-select list preference whose summary lists the display names of the selected values,
 * sorted and one per line, or "Not set" when none of them match. getSummary maps each stored value
 * to its entry by its index in the entry values array. onBindViewHolder lets the summary grow to
 * 80 lines. Like the other preferences here, it hides itself while it is disabled or while its
 * dependency disables it.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

public class MyMultiSelectListPreference extends MultiSelectListPreference {

    private int selectedIndex = -1;

    public MyMultiSelectListPreference(Context context, AttributeSet attrs, int defStyleAttr,
                                       int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public MyMultiSelectListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MyMultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyMultiSelectListPreference(Context context) {
        super(context);
    }

    @Override
    public CharSequence getSummary() {
        CharSequence result = super.getSummary();

        // This fallback is returned if anything below throws: the superclass summary as text, or
        // empty if there is none.
        result = (result == null) ? "" : result.toString();
        ArrayList<String> list = new ArrayList<String>();

        try {
            StringBuilder summary = new StringBuilder();

            CharSequence[] entries = getEntries();

            // An empty entries array leaves nothing to name, so the summary becomes "Not set".
            if (entries.length > 0) {
                CharSequence[] entryValues = getEntryValues();
                Set<String> values = getValues();

                for (String value : values) {
                    int index = -1;

                    // Linear search for the value's index; entries and entryValues are read as
                    // parallel arrays, so the same index gives the display name.
                    for (int i = 0; i < entryValues.length; i++) {
                        CharSequence entryValue = entryValues[i];

                        if (entryValue.equals(value)) {
                            index = i;
                            break;
                        }
                    }
                    // A stored value that is missing from entryValues is skipped and never shown
                    // raw.
                    if (index >= 0) {
                        CharSequence entry = entries[index];

                        list.add(entry.toString());
                    }
                }
                if (list.size() > 1) {
                    // Sorted by display name in String's natural order, so uppercase letters come
                    // before lowercase.
                    Collections.sort(list);
                }
                if (!list.isEmpty()) {
                    for (String str : list) {
                        // Each name is preceded by a newline; the first newline is cut off below.
                        summary.append("\n");
                        summary.append(str);
                    }
                }
                if (summary.length() > 0) {
                    // Example: the selected entries "Red" and "Blue" build "\nBlue\nRed", and
                    // substring(1) leaves "Blue" and "Red" on two lines.
                    result = summary.toString().substring(1);
                } else {
                    // Reached when nothing is selected or when no stored value matches an entry
                    // value.
                    result = "Not set";
                }
            } else {
                Log.d("MyMultiSelectListPref", "no entries");
                result = "Not set";
            }
        } catch (Exception e) {
            Log.e("MyMultiSelectListPref", "error", e);
        }
        return result;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView summary = (TextView) holder.findViewById(android.R.id.summary);

        if (summary != null) {
            // Allows up to 80 lines, one per selected entry, before the summary is cut off.
            summary.setMaxLines(80);
        }
    }

    @Override
    public void onDependencyChanged(Preference dependency, boolean disableDependent) {
        setVisible(!disableDependent);
        super.onDependencyChanged(dependency, disableDependent);
    }

    @Override
    public void setEnabled(boolean enabled) {
        setVisible(enabled);
        super.setEnabled(enabled);
    }
}
