/*
 * A multi-select list of the devices in JBV1App.pairedDevices. Each label is the device name plus
 * the last four hex digits of its address, and each stored value is the full address. getSummary
 * fills a "%s" in the summary text with the labels of the selected devices from c2s, one per line.
 * The preference hides itself whenever it is disabled or its dependency disables it.
 */
package com.obrivex.jbv1;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;

import java.util.Set;

/**
 * Multi-select over the JBV1App.pairedDevices devices. It has no "Disabled" slot, so array indexes
 * follow iteration order.
 */
public class BluetoothDevicePreferenceMulti extends MultiSelectListPreference {
    public BluetoothDevicePreferenceMulti(Context context) {
        this(context, null);
    }

    public BluetoothDevicePreferenceMulti(Context context, AttributeSet attrs) {
        super(context, attrs);

        CharSequence entries[];
        CharSequence entryValues[];

        if (JBV1App.pairedDevices != null) {
            entries = new CharSequence[JBV1App.pairedDevices.size()];
            entryValues = new CharSequence[JBV1App.pairedDevices.size()];

            int i = 0;
            for (final BluetoothDevice o : JBV1App.pairedDevices) {
                String name;
                String mac = o.getAddress();
                try {
                    name = o.getName();
                    if (name == null)
                        name = "Unknown";
                } catch (SecurityException se) {
                    name = "NoPerm";
                } catch (Exception e) {
                    name = "Unknown";
                }
                // A Bluetooth address has the 17-character colon form, so substring(12) is the
                // final two octets. Removing the colon leaves four hex digits, appended after a
                // space.
                name = name + " " + mac.substring(12).replace(":", "");

                entries[i] = name;
                entryValues[i] = mac;
                i++;
            }
        } else {
            entries = new CharSequence[1];
            entryValues = new CharSequence[1];
        }

        setEntries(entries);
        setEntryValues(entryValues);
    }

    @Override
    public CharSequence getSummary() {
        String value = "";
        // A null summary is treated as empty. It then contains no "%s" and is returned unchanged.
        CharSequence currentValue = super.getSummary();
        if (currentValue == null)
            value = "";
        else
            value = currentValue.toString();
        try{
            if (value.contains("%s")) {
                // For a summary "Selected: %s" with two devices chosen, the result is "Selected: "
                // followed by both labels on separate lines. If formatting throws, the error is
                // logged and the unformatted summary is returned.
                value = String.format(value, c2s());
            } else {
                Log.d("BtDevicePrefMulti", "no string format!");
            }
        }catch (Exception e){
            Log.e("BtDevicePrefMulti", "error", e);
        }
        return value;
    }

    @Override
    public void onDependencyChanged(Preference preference, boolean disabled)
    {
        setVisible(!disabled);
        super.onDependencyChanged(preference, disabled);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        setVisible(enabled);
        super.setEnabled(enabled);
    }

    // Lists the entries of the selected values, one per line, or "None"
    private String c2s()
    {
        String selected = "None";
        StringBuilder addedCount = new StringBuilder();
        CharSequence entries[] = getEntries();
        if (entries.length > 0) {
            CharSequence entryValues[] = getEntryValues();
            Set<String> cv = getValues();
            int count = 0, index;
            // Each stored value is matched to its position in entryValues by linear search. Values
            // with no matching entry are skipped.
            for(String vs : cv){
                count++;
                index = -1;
                for(int i = 0; i < entryValues.length; i++){
                    if(vs.equals(entryValues[i])){
                        index = i;
                        break;
                    }
                }
                if(index >= 0){
                    addedCount.append(entries[index]);
                    // count includes every value visited, so a newline follows a matched label
                    // unless that label belongs to the last value in the set. For two matched
                    // values A and B this gives "labelA\nlabelB".
                    if(count < cv.size())
                        addedCount.append("\n");
                }
            }
            // If no value matched, including when nothing is selected, the result stays "None".
            if(addedCount.length() > 0)
                selected = addedCount.toString();
        }
        return selected;
    }
}
