/*
 * A list preference whose choices are "Disabled" plus the names of paired Bluetooth headsets and
 * headphones, built once in the constructor. Each device name is used as both the label and the
 * stored value. Any Bluetooth failure degrades to fewer choices or to "Disabled" alone instead of
 * throwing. The preference is hidden whenever it is disabled, directly or through a dependency,
 * and a long press on its row opens a preset dialog.
 */
package com.obrivex.jbv1;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import java.util.ArrayList;
import java.util.Set;

public class VoiceHeadsetPreferenceX extends ListPreference {

    /**
     * Kept in a field so that the same listener instance is attached on every bind.
     */
    final View.OnLongClickListener longClickListener = this::showHeadsetChooser;

    /**
     * Returns true so that the long press is consumed and not treated as an ordinary click.
     */
    private boolean showHeadsetChooser(View v) {
        PresetDialogUtils.showPresetDialog(getContext(), this);
        return true;
    }
    public VoiceHeadsetPreferenceX(Context context)
    {
        this(context, null);
    }
    public VoiceHeadsetPreferenceX(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        CharSequence[] entries;
        CharSequence[] entryValues;

        // The adapter is null on devices without Bluetooth, which leads to the "Disabled"-only
        // list.
        BluetoothAdapter blueToothAdapter = BluetoothAdapter.getDefaultAdapter();

        Set<BluetoothDevice> pairedDevices = null;
        // Any exception here, such as a `SecurityException` when Bluetooth permission is missing,
        // leaves `pairedDevices` null.
        try {
            pairedDevices = blueToothAdapter == null ? null : blueToothAdapter.getBondedDevices();
        }
        catch (Exception ignored) {
        }

        if (pairedDevices != null)
        {
            ArrayList<BluetoothDevice> headsetDevices = new ArrayList<BluetoothDevice>();

            for(BluetoothDevice device: pairedDevices)
            {
                // The try is per device, so one device whose class cannot be read is skipped
                // without dropping the others.
                try {
                    BluetoothClass bluetoothClass = device.getBluetoothClass();
                    int deviceClass = bluetoothClass.getDeviceClass();

                    if(deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET
                            || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES)
                        headsetDevices.add(device);
                }
                catch(Exception ignored) {
                }
            }

            // One slot more than the headset count, to hold the "Disabled" entry at index 0.
            entries = new CharSequence[headsetDevices.size()+1];
            entryValues = new CharSequence[headsetDevices.size()+1];

            entries[0] = "Disabled";
            // An empty value stands for disabled.
            entryValues[0] = "";

            int i = 1;
            for (BluetoothDevice device: headsetDevices)
            {
                String name = "unknown";
                try
                {
                    String deviceName = device.getName();
                    if (deviceName != null)
                        name = deviceName;
                }
                catch (Exception ignored) {
                }

                entries[i] = name;
                // The name is stored as the value, so two headsets with the same name produce
                // duplicate values, and any renamed device no longer matches its saved value.
                entryValues[i] = name;
                i++;
            }
            setEntries(entries);
            setEntryValues(entryValues);
        }
        else {
            entries = new CharSequence[1];
            entryValues = new CharSequence[1];
            entries[0] = "Disabled";
            entryValues[0] = "";
            setEntries(entries);
            setEntryValues(entryValues);
        }
    }
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        holder.itemView.setOnLongClickListener(longClickListener);
    }

    @Override
    public void onDependencyChanged(Preference dependency, boolean disableDependent) {
        // Hides the row whenever the dependency disables it, and shows it again when it is
        // re-enabled.
        setVisible(!disableDependent);
        super.onDependencyChanged(dependency, disableDependent);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Visibility follows the enabled state, so a disabled preference is never shown greyed
        // out.
        setVisible(enabled);
        super.setEnabled(enabled);
    }
}
