/*
 * Forgets the paired switch device after confirmation by writing placeholder values back to the
 * preferences and restoring the disconnected layout, undoing what DeviceConnectListener shows on
 * ready.
 */
package com.obrivex.jbv1;

import androidx.preference.Preference;

class ResetDeviceCallback implements CancelableCallback {
    final MyPreferenceCategory disconnectedCategory;
    final PrefsActivity.DownloadProgressHelper helper;
    final Preference devicePreference;
    final Preference buttonsPreference;
    final MyButtonPreference connectButton;
    final MyPreferenceCategory connectedCategory;

    ResetDeviceCallback(final PrefsActivity.DownloadProgressHelper helper, final Preference devicePreference, final Preference buttonsPreference, final MyButtonPreference connectButton, final MyPreferenceCategory disconnectedCategory, final MyPreferenceCategory connectedCategory) {
        this.helper = helper;
        this.devicePreference = devicePreference;
        this.buttonsPreference = buttonsPreference;
        this.connectButton = connectButton;
        this.disconnectedCategory = disconnectedCategory;
        this.connectedCategory = connectedCategory;
    }

    @Override
    public void onFinished() {
        // The summaries below repeat the stored placeholder strings so the screen and the
        // preferences agree.
        JBV1App.defaultPrefs.edit().putString("switchDevice", "Not set").putString("switchNumButtons", "Not detected").apply();
        this.devicePreference.setSummary("Not set");
        this.buttonsPreference.setSummary("Not detected");
        // Clears the button's status summary and enables it so a new connection can be started.
        this.connectButton.setSummary(null);
        this.connectButton.setEnabled(true);
        // The reverse of the swap DeviceConnectListener makes when a device is ready.
        this.disconnectedCategory.setVisible(true);
        this.connectedCategory.setVisible(false);
    }

    @Override
    public void onCancel() {
    }
}
