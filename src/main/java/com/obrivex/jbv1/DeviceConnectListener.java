/*
 * Receives connection events from a SwitchPanel while the switch settings screen pairs a device.
 * Each status change is posted to the UI thread through the helper's activity and written into the
 * status preference summary. When the panel reports ready, the device address and button count are
 * saved to the default preferences and shown, and the connected category replaces the disconnected
 * one. The panel is then disconnected again, so this listener only reads device details.
 * ResetDeviceCallback undoes the saved values and the category swap.
 */
package com.obrivex.jbv1;

import android.bluetooth.BluetoothDevice;
import android.util.Log;
import android.widget.Toast;

import androidx.preference.Preference;

class DeviceConnectListener implements SwitchPanel.PanelListener {
    final Preference countPreference;
    final MyPreferenceCategory disconnectedCategory;
    final PrefsActivity.DownloadProgressHelper helper;
    final Preference addressPreference;
    final MyPreferenceCategory connectedCategory;
    final MyButtonPreference statusPreference;

    DeviceConnectListener(final PrefsActivity.DownloadProgressHelper helper, final MyButtonPreference statusPreference, final Preference addressPreference, final Preference countPreference, final MyPreferenceCategory disconnectedCategory, final MyPreferenceCategory connectedCategory) {
        this.helper = helper;
        this.statusPreference = statusPreference;
        this.addressPreference = addressPreference;
        this.countPreference = countPreference;
        this.disconnectedCategory = disconnectedCategory;
        this.connectedCategory = connectedCategory;
    }

    private static void setConnectedStatus(MyButtonPreference statusPreference) {
        statusPreference.setSummary("Connected");
    }

    private static void setConnectingStatus(MyButtonPreference statusPreference) {
        statusPreference.setSummary("Connecting...");
    }

    /**
     * The toast carries the detail text while the summary only says Error.
     */
    private void showError(String message, MyButtonPreference statusPreference) {
        Toast.makeText(this.helper.context, message, Toast.LENGTH_LONG).show();
        statusPreference.setSummary("Error");
    }

    /**
     * Mirrors what onReady just saved, then swaps categories: the disconnected one is hidden and
     * the connected one shown, the reverse of ResetDeviceCallback.
     */
    private static void updateDeviceSummaries(Preference addressPreference, String address, Preference countPreference, String countText, MyPreferenceCategory disconnectedCategory, MyPreferenceCategory connectedCategory) {
        addressPreference.setSummary(address);
        countPreference.setSummary(countText);
        disconnectedCategory.setVisible(false);
        connectedCategory.setVisible(true);
    }

    @Override
    public void onError(String error) {
        helper.activity.runOnUiThread(() -> showError(error, statusPreference));
    }

    /**
     * Empty: closing, disconnecting and state or K9 changes leave the screen untouched here.
     */
    @Override
    public void onClosed() {
    }

    @Override
    public void onReady(SwitchPanel panel, BluetoothDevice device, int maxButtons, char[] buttons) {
        // A null device skips saving and the UI update, but the pending callbacks are still
        // removed and the panel still disconnected below.
        if (device != null) {
            try {
                String deviceAddress = device.getAddress();
                // Stored as text, for example maxButtons 4 is saved and shown as "4"; the buttons
                // array is not used.
                String buttonCountText = Integer.toString(maxButtons);
                // apply() writes the preferences asynchronously; the summaries are updated on the
                // UI thread independently of that write.
                JBV1App.defaultPrefs.edit().putString("switchDevice", deviceAddress).putString("switchNumButtons", buttonCountText).apply();
                helper.activity.runOnUiThread(() -> updateDeviceSummaries(addressPreference, deviceAddress, countPreference, buttonCountText, disconnectedCategory, connectedCategory));
            } catch (SecurityException e) {
                Log.e("PrefsActivity.PrefsFrag", "security", e);
            } catch (Exception e) {
                Log.e("PrefsActivity.PrefsFrag", "error", e);
            }
        }
        // Device details are known now: cancel pending callbacks and release the connection
        this.helper.handler.removeCallbacksAndMessages(null);
        panel.disconnect();
    }

    @Override
    public void onDisconnected(SwitchPanel panel) {
    }

    @Override
    public void onConnecting(SwitchPanel panel, BluetoothDevice device) {
        this.helper.activity.runOnUiThread(() -> setConnectingStatus(statusPreference));
    }

    @Override
    public void onReconnected(SwitchPanel panel, BluetoothDevice device, int maxButtons) {
        this.helper.activity.runOnUiThread(() -> setConnectedStatus(statusPreference));
    }

    @Override
    public void onStateChanged(final int value, final char[] previous, final char[] current) {
    }

    @Override
    public void onConnectFailed(SwitchPanel panel, BluetoothDevice device, int maxButtons) {
        this.helper.activity.runOnUiThread(() -> setFailedStatus(statusPreference));
    }

    private static void setFailedStatus(MyButtonPreference statusPreference) {
        statusPreference.setSummary("Connect failed");
    }

    @Override
    public void onK9Changed(final int value, final char[] previous, final char[] current) {
    }
}
