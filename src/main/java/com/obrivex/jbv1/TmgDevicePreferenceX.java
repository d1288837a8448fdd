/*
 * Builds a single-choice preference once, at construction, from the device set in
 * JBV1App.selectedItems, listing matching devices after a leading "Any" choice that has an empty
 * value. Each entry shows the device name plus the tail of its address, and its value is the full
 * address. A long press on the row opens the preset dialog from PresetDialogUtils. Visibility
 * follows the enabled state and the dependency, as in the multi-select variant.
 */
package com.obrivex.jbv1;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import java.util.ArrayList;
import java.util.Set;

/**
 * Using ListPreference with text array
 */
public class TmgDevicePreferenceX extends ListPreference {
    public TmgDevicePreferenceX(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The shared set is read only here, so devices added to it later appear only in a
        // preference built afterward.
        final Set<BluetoothDevice> pairedDevices = JBV1App.selectedItems;
        if (pairedDevices != null) {
            ArrayList<BluetoothDevice> matchingDevices = new ArrayList<>();
            for (BluetoothDevice d : pairedDevices) {
                if (d.getAddress().startsWith("") || d.getAddress().startsWith("")) {
                    matchingDevices.add(d);
                }
            }
            CharSequence[] devEntries = new CharSequence[matchingDevices.size() + 1];
            CharSequence[] devValues = new CharSequence[matchingDevices.size() + 1];
            int i = 1;
            devEntries[0] = "Any";
            devValues[0] = "";
            for (BluetoothDevice d : matchingDevices) {
                String name;
                // Any exception from getName yields "NoPerm", and a null name becomes "Unknown".
                try {
                    name = d.getName();
                    if(name == null) name = "Unknown";
                } catch (Exception se) {
                    // don't use device name
                    name = "NoPerm";
                }
                // For an address such as AA:BB:CC:DD:EE:FF, substring(12) keeps "EE:FF" and
                // removing the colons leaves "EEFF", so the entry reads "name EEFF".
                String addr = d.getAddress().substring(12);
                addr = addr.replace(":","");
                devEntries[i] = name + " " + addr;
                devValues[i] = d.getAddress();
                i++;
            }
            setEntries(devEntries);
            setEntryValues(devValues);
        } else {
            CharSequence[] devEntries = new CharSequence[] { "None paired" };
            CharSequence[] devValues = new CharSequence[] { "" };
            setEntries(devEntries);
            setEntryValues(devValues);
        }
    }

    public TmgDevicePreferenceX(Context context) {
        this(context, null);
    }

    /*
     * Called when the user long clicks the item.
     */
    final View.OnLongClickListener longClickListener = this::onItemLongClick;

    /**
     * Returning true marks the long click as handled, so no ordinary click follows it.
     */
    private boolean onItemLongClick(View v) {
        PresetDialogUtils.showPresetDialog(getContext(), this);
        return true;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The listener is set on every bind because the preference may be bound to a new or reused
        // row view.
        holder.itemView.setOnLongClickListener(longClickListener);
    }

    @Override
    public void onDependencyChanged(Preference p, boolean b) {
        setVisible(!b);
        super.onDependencyChanged(p, b);
    }

    @Override
    public void setEnabled(boolean enabled) {
        setVisible(enabled);
        super.setEnabled(enabled);
    }
}
