/*
 * Clears one slot after the forget confirmation. onUnpaired sets both summaries to "Not set" and
 * empties the stored address and name.
 */
package com.obrivex.jbv1;

import android.util.Log;

import androidx.preference.Preference;

// After an "unpaired" result, reset the name and address prefs.
class UnpairCallback implements FlicButtonHelper.FlicButtonCallback {
    final Preference prefName;
    final Preference prefAddr;

    UnpairCallback(Preference prefName, Preference prefAddr) {
        this.prefName = prefName;
        this.prefAddr = prefAddr;
    }

    @Override
    public void onPaired(String address, String name) {
    }

    @Override
    public void onUnpaired(String address) {
        Log.d("ButtonDetectorFlic2", "button unpaired: " + address);
        prefName.setSummary("Not set");
        prefAddr.setSummary("Not set");
        try {
            // With the address empty, the next bindButtonPrefs shows "Not set", and the next
            // address click finds no button and opens the scan dialog.
            JBV1App.defaultPrefs.edit()
                    .putString(prefAddr.getKey(), "")
                    .putString(prefName.getKey(), "")
                    .apply();
        } catch (Exception e) {
            Log.d("ButtonDetectorFlic2", "error", e);
        }
    }

    @Override
    public void onRenamed(String address, String name) {
    }
}
