/*
 * Fills a multi-select preference once, at construction, from the bonded Bluetooth devices that
 * JBV1Util.getBondedDevices returns, keeping those that pass an address prefix test. Each kept
 * device is shown by name and stored by address, after a leading "Any" choice. With no device set
 * it offers only "None paired". Its visibility follows its enabled state and its dependency.
 */
package com.obrivex.jbv1;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;

import java.util.ArrayList;
import java.util.Set;

/**
 * Using MultiSelectListPreference with value array
 */
public class TmgDevicePreferenceMulti extends MultiSelectListPreference {
	public TmgDevicePreferenceMulti(Context context, AttributeSet attrs) {
		super(context, attrs);
		final Set<BluetoothDevice> pairedDevices = JBV1Util
				.getBondedDevices();
		if (pairedDevices != null) {
			ArrayList<BluetoothDevice> matchingDevices = new ArrayList<>();
			for (BluetoothDevice d : pairedDevices) {
				if (d.getAddress().startsWith("") || d.getAddress().startsWith("")) {
					matchingDevices.add(d);
				}
			}
			// One extra slot holds "Any" at index 0, so devices fill from index 1; two matches
			// give arrays of length 3.
			CharSequence[] devEntries = new CharSequence[matchingDevices.size() + 1];
			CharSequence[] devValues = new CharSequence[matchingDevices.size() + 1];
			int i = 1;
			devEntries[0] = "Any";
			devValues[0] = "";
			for (BluetoothDevice d : matchingDevices) {
				String name = null;
				try {
					name = d.getName();
				} catch (SecurityException se) {
					// don't use device name
				}
				// A name that could not be read, because permission is missing or the result is
				// null, is replaced by a label built from the address.
				if (name == null)
					name = "Unknown (" + d.getAddress() + ")";
				else {
					if ("".equals(name) || "Defender".equals(name)) {
						name = name + "\n" + d.getAddress();
					}
				}
				devEntries[i] = name;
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

	/**
	 * Hides the preference while the dependency says dependents should be disabled, and shows it
	 * otherwise.
	 */
	@Override
	public void onDependencyChanged(Preference p, boolean b) {
        setVisible(!b);
		super.onDependencyChanged(p, b);
	}

	/**
	 * Ties visibility to the enabled state, so disabling hides the row instead of greying it.
	 */
	@Override
	public void setEnabled(boolean enabled) {
        setVisible(enabled);
		super.setEnabled(enabled);
	}
}
