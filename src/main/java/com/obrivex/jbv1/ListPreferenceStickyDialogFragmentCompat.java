/*
 * Dialog for ListPreferenceSticky that applies each tap at once: picking an entry writes the value
 * and calls the change listener. OK keeps the last picked value, while the negative button writes
 * back the value that was current when the dialog was built. onPrepareDialogBuilder must run
 * first, because it sets the preference and both indexes that the other methods read.
 */
package com.obrivex.jbv1;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreferenceDialogFragmentCompat;

public class ListPreferenceStickyDialogFragmentCompat extends ListPreferenceDialogFragmentCompat {

    private int originalIndex;
    private int selectedIndex;
    private ListPreferenceSticky preference;

    private ListPreferenceSticky getStickyPreference() {
        return (ListPreferenceSticky) getPreference();
    }

    /**
     * findIndexOfValue returns -1 when the value is not among the entry values, and a null value
     * becomes the string "null". An index of -1 makes both revert and OK write nothing.
     */
    private int findValueIndex() {
        // Index of the current value among the entry values
        return preference.findIndexOfValue("" + preference.getValue());
    }

    private void onSelectionChanged(DialogInterface dialog, int which) {
        // Keep track of the intermediate selection for save on OK
        this.selectedIndex = which;
        String value1 = "" + preference.getEntryValues()[this.selectedIndex];
        preference.setValue(value1);
        preference.callChangeListener(value1);
    }

    /**
     * The key is stored under "key", the argument the base dialog fragment uses to look up its
     * preference.
     */
    public static ListPreferenceStickyDialogFragmentCompat newInstance(String key) {
        ListPreferenceStickyDialogFragmentCompat fragment = new ListPreferenceStickyDialogFragmentCompat();
        Bundle bundle = new Bundle(1);
        bundle.putString("key", key);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        this.preference = this.getStickyPreference();
        this.originalIndex = this.findValueIndex();
        this.selectedIndex = this.findValueIndex();
        builder.setSingleChoiceItems(this.preference.getEntries(), this.selectedIndex, this::onSelectionChanged);
        String buttonLabel = "OK";
        builder.setPositiveButton(buttonLabel, this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            // Revert to the old value
            if (this.originalIndex >= 0) {
                String original = "" + this.preference.getEntryValues()[this.originalIndex];
                this.preference.setValue(original);
                this.preference.callChangeListener(original);
            }
        } else if (this.selectedIndex >= 0) {
            // Otherwise keep the selected value
            String value = "" + this.preference.getEntryValues()[this.selectedIndex];
            // No change listener call here, because the tap that made this selection already sent
            // it.
            this.preference.setValue(value);
        }
    }
}
