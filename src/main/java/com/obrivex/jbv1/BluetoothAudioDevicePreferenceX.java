/*
 * A single-choice list preference for picking one Bluetooth device from JBV1App.selectedItems. It
 * includes a "Disabled" choice whose value is the empty string. Each label is the device name plus
 * the last four hex digits of its address, and the stored value is the full address. A long press
 * on the row opens the preset dialog. The row is hidden whenever it is disabled or its dependency
 * disables it.
 */
package com.obrivex.jbv1;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class BluetoothAudioDevicePreferenceX extends ListPreference {
    /**
     * Held in a field so that every bind attaches the same listener instance.
     */
    final View.OnLongClickListener longClickListener = BluetoothAudioDevicePreferenceX.this::onPresetLongClick;

    public BluetoothAudioDevicePreferenceX(Context context) {
        this(context, null);
    }

    public BluetoothAudioDevicePreferenceX(Context context, AttributeSet attrs) {
        super(context, attrs);

        CharSequence entries[];
        CharSequence entryValues[];

        if (JBV1App.selectedItems != null) {
            // Index 0 holds the Disabled entry, so devices fill from index 1. Both arrays are one
            // longer than the device collection.
            int i = 1;
            entries = new CharSequence[JBV1App.selectedItems.size() + 1];
            entryValues = new CharSequence[JBV1App.selectedItems.size() + 1];
            entries[0] = "Disabled";
            entryValues[0] = "";
            for (final BluetoothDevice o : JBV1App.selectedItems) {
                String name = "Unknown";
                try{
                    name = o.getName();
                }catch (SecurityException se){
                    name = "NoPerm";
                }catch (Exception e){}
                entries[i] = name;
                if(entries[i] == null)
                    entries[i] = "Unknown";
                try {
                    // getAddress returns the 17-character colon form, so substring(12) keeps the
                    // last two octets. With the colon removed, four hex digits follow the name
                    // after a space. If this throws, the label is the bare name.
                    entries[i] = entries[i] + " " + o.getAddress().substring(12).replace(":", "");
                }catch (Exception e){
                    ;
                }
                entryValues[i] = o.getAddress();
                i = 1 + i;
            }
        } else {
            entries = new CharSequence[1];
            entryValues = new CharSequence[1];
            entries[0] = "Disabled";
            entryValues[0] = "";
        }

        setEntries(entries);
        setEntryValues(entryValues);
    }

    // Long press opens the preset dialog, except for keys that are preset devices themselves
    private boolean onPresetLongClick(View view) {
        String key = getKey();
        // A null key falls to the else branch and shows the toast, like a key starting with
        // "presetDevice".
        if(key != null && !key.startsWith("presetDevice"))
            PresetDialogUtils.showPresetDialog(getContext(), this);
        else
            Toast.makeText(getContext(),"Not eligible for presets", Toast.LENGTH_SHORT).show();
        return true;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        try {
            super.onBindViewHolder(holder);
            holder.itemView.setOnLongClickListener(longClickListener);
        }catch (Exception e){
            Log.e("JBV1", "error", e);
        }
    }

    @Override
    public void onDependencyChanged(Preference preference, boolean disabled)
    {
        // Visibility is set before the superclass handles the change, so a disabled dependency
        // hides the row instead of greying it out.
        setVisible(!disabled);
        super.onDependencyChanged(preference, disabled);
    }

    @Override
    public void setEnabled(boolean enabled) {
        setVisible(enabled);
        super.setEnabled(enabled);
    }
}
