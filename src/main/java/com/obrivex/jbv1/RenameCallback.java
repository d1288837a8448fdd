/*
 * Stores a new button name after the rename dialog confirms a change; only onRenamed acts.
 */
package com.obrivex.jbv1;

import android.util.Log;

import androidx.preference.Preference;

// After a successful rename, updates the button name.
class RenameCallback implements FlicButtonHelper.FlicButtonCallback {
    final Preference prefName;

    RenameCallback(Preference prefName) {
        this.prefName = prefName;
    }

    @Override
    public void onPaired(String address, String name) {
    }

    @Override
    public void onUnpaired(String address) {
    }

    @Override
    public void onRenamed(String address, String name) {
        // The summary shows "Unnamed" for a null or empty name, while the raw name is what goes
        // into the preference. A failed edit is only logged.
        String n = (name == null || name.isEmpty()) ? "Unnamed" : name;
        Log.d("ButtonDetectorFlic2", "button renamed: " + address + " = " + n);
        prefName.setSummary(n);
        try {
            JBV1App.defaultPrefs.edit()
                    .putString(prefName.getKey(), name)
                    .apply();
        } catch (Exception e) {
            Log.d("ButtonDetectorFlic2", "error", e);
        }
    }
}
