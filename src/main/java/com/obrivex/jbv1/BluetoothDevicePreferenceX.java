/*
 * List preference for choosing one paired Bluetooth device, built once from JBV1App.pairedDevices
 * when constructed. Entry 0 is Disabled with an empty value. Each device follows, labelled with
 * its name plus the tail of its address and stored under its full address. A long press on the
 * bound row opens the preset dialog, and the preference hides itself whenever it is disabled or
 * its dependency disables it.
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

public class BluetoothDevicePreferenceX extends ListPreference {
    final View.OnLongClickListener longClickListener;

    public BluetoothDevicePreferenceX(Context context) {
        this(context, null);
    }

    /**
     * The device list is read only here, so devices paired later appear only in preferences
     * constructed after that.
     */
    public BluetoothDevicePreferenceX(Context context, AttributeSet attrs) {
        super(context, attrs);
        longClickListener = this::showDeviceMenu;
        CharSequence[] entries;
        CharSequence[] entryValues;
        ArrayList list = JBV1App.pairedDevices;
        if (list != null) {
            // Sized one past the device count so index 0 can hold the Disabled entry.
            entries = new CharSequence[list.size() + 1];
            entryValues = new CharSequence[list.size() + 1];
            entries[0] = "Disabled";
            entryValues[0] = "";
            int i = 1;
            for (BluetoothDevice device : (ArrayList<BluetoothDevice>) list) {
                String name = JBV1Util.getDeviceName(device);
                if (name == null) {
                    try {
                        name = "unknown";
                    } catch (SecurityException se) {
                    } catch (Exception e) {
                    }
                }
                entries[i] = name;
                try {
                    // substring(12) keeps the last two octets of a 17-character colon-separated
                    // address, shown without the colon; if this throws, the label is just the
                    // name.
                    entries[i] = entries[i] + " " + device.getAddress().substring(12).replace(":", "");
                } catch (Exception e) {
                }
                // The persisted value is the full address, not the label.
                entryValues[i] = device.getAddress();
                ++i;
            }
        } else {
            entries = new CharSequence[1];
            entryValues = new CharSequence[1];
            entries[0] = "Disabled";
            entryValues[0] = "";
        }
        this.setEntries(entries);
        this.setEntryValues(entryValues);
    }

    /**
     * Returning true consumes the long press so it doesn't also fire as a click.
     */
    private boolean showDeviceMenu(View view) {
        PresetDialogUtils.showPresetDialog(getContext(), this);
        return true;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Attach long click listener to the preference view
        holder.itemView.setOnLongClickListener(longClickListener);
    }

    @Override
    public void onDependencyChanged(Preference preference, boolean shouldDisableBasedOnDependency) {
        // Hides the row instead of greying it out, here and in setEnabled.
        this.setVisible(!shouldDisableBasedOnDependency);
        super.onDependencyChanged(preference, shouldDisableBasedOnDependency);
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.setVisible(enabled);
        super.setEnabled(enabled);
    }

}
