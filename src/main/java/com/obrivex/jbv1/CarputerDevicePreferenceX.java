/*
 * Builds a list preference whose choices are a "DISABLED" entry plus the bonded Bluetooth devices
 * whose address or name starts with one of a fixed set of prefixes. Each device choice stores the
 * device's address as its value, and "DISABLED" stores an empty string. The list is built once, in
 * the constructor. Disabling the preference, either directly or through a dependency, also hides
 * it. A long click on its row opens the preset dialog.
 */
package com.obrivex.jbv1;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import java.util.ArrayList;
import java.util.Set;

public class CarputerDevicePreferenceX extends ListPreference {

    public CarputerDevicePreferenceX(Context context) {
        this(context, null);
    }

    /**
     * Entry 0 is "DISABLED" with value "" on every path, so index 0 is the off choice whether or
     * not any devices were found.
     */
    public CarputerDevicePreferenceX(Context context, AttributeSet attrs) {
        super(context, attrs);
        ArrayList<BluetoothDevice> devices = new ArrayList<>();
        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bondedDevices = null;
        if (ba != null) {
            try {
                // A failure here is treated the same as a missing adapter, so only "DISABLED" is
                // offered.
                bondedDevices = ba.getBondedDevices();
            } catch (Exception e) {
                bondedDevices = null;
            }
        }
        if (bondedDevices == null) {
            CharSequence listEntries[] = {
                "DISABLED"
            };
            CharSequence listEntryValues[] = {
                ""
            };
            this.setEntries(listEntries);
            this.setEntryValues(listEntryValues);
            return;
        }
        // Keep bonded devices that look like a Raspberry Pi or a carputer
        for (BluetoothDevice bd : bondedDevices) {
            try {
                if (bd == null) continue;
                if (bd.getAddress() == null) continue;
                // The address prefixes are tested before the names, and || stops at the first
                // match. A device with a matching address is kept even if getName() returns null.
                // A non-matching address with a null name throws inside the try, so that device is
                // skipped.
                if (!(false
                        || bd.getAddress().startsWith("DC:A6:32")
                        || bd.getAddress().startsWith("B8:27:EB")
                        || bd.getAddress().startsWith("E4:5F:01")
                        || bd.getAddress().startsWith("3A:35:41")
                        || bd.getName().startsWith("raspb")
                        || bd.getName().startsWith("carpu")
                )) continue;
                devices.add(bd);
            } catch (Exception e) {

            }
        }
        // Both arrays are one longer than the device list to make room for "DISABLED" at index 0,
        // which keeps each entry at the same index as its value.
        CharSequence listEntries[] = new CharSequence[devices.size() + 1];
        CharSequence listEntryValues[] = new CharSequence[devices.size() + 1];
        listEntries[0] = "DISABLED";
        listEntryValues[0] = "";
        int ln = 1;
        for (BluetoothDevice bd : devices) {
            try {
                listEntries[ln] = bd.getName();
            } catch (Exception e) {
                listEntries[ln] = "NoPerm";
            }
            if (listEntries[ln] == null) {
                listEntries[ln] = "Unknown";
            }
            // The label is the name plus the last two address octets without the colon. For
            // example, address DC:A6:32:12:34:56 named raspberrypi gives "raspberrypi 3456".
            // getAddress() cannot be null here because the filter loop skipped such devices.
            listEntries[ln] = listEntries[ln] + " " + bd.getAddress().substring(12).replace(":", "");
            listEntryValues[ln] = bd.getAddress();
            ln++;
        }
        setEntries(listEntries);
        setEntryValues(listEntryValues);
    }

    // Attached to the bound item view
    final View.OnLongClickListener longClickListener = v -> onDeviceLongClick(v);

    // Shows the preset dialog on a long click
    private boolean onDeviceLongClick(View v) {
        PresetDialogUtils.showPresetDialog(this.getContext(), this);
        // Returning true consumes the long press, so the normal click handling does not also run.
        return true;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The listener is set again on every bind because the row view comes from a holder that
        // may be reused.
        holder.itemView.setOnLongClickListener(longClickListener);
    }

    @Override
    public void onDependencyChanged(Preference preference, boolean disable) {
        // Visibility follows the dependency: a dependency that disables the preference hides the
        // row, and re-enabling shows it again.
        this.setVisible(!disable);
        super.onDependencyChanged(preference, disable);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Enabled state and visibility are kept together, so setEnabled(false) also removes the
        // row from view.
        this.setVisible(enabled);
        super.setEnabled(enabled);
    }
}
