/*
 * Records a newly paired button for one preference slot. onPaired, called from the scan dialog's
 * OK, updates both summaries and stores the name and address under the same keys bindButtonPrefs
 * later reads. The other two methods do nothing.
 */
package com.obrivex.jbv1;

import android.util.Log;

import androidx.preference.Preference;

// After a successful pair, saves the new button configuration.
class PairSaveCallback implements FlicButtonHelper.FlicButtonCallback {
    final Preference prefName;
    final Preference prefAddr;

    PairSaveCallback(Preference prefName, Preference prefAddr) {
        this.prefName = prefName;
        this.prefAddr = prefAddr;
    }

    @Override
    public void onPaired(String address, String name) {
        Log.d("ButtonDetectorFlic2", "button name = " + name + ", address = " + address);
        // An empty name is stored as it is but shown as "Unnamed", matching what bindButtonPrefs
        // shows on the next bind.
        prefName.setSummary(name == null || name.isEmpty() ? "Unnamed" : name);
        prefAddr.setSummary(address);
        try {
            JBV1App.defaultPrefs.edit()
                    .putString(prefName.getKey(), name)
                    .putString(prefAddr.getKey(), address)
                    .apply();
        } catch (Exception e) {
            Log.d("ButtonDetectorFlic2", "error", e);
        }
    }

    @Override
    public void onUnpaired(String address) {
    }

    @Override
    public void onRenamed(String address, String name) {
    }
}
