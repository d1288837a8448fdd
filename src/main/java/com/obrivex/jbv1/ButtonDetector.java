/*
 * Lets the user assign a hardware button to a numbered slot by pressing that button while a dialog
 * is open, then stores the device and key in default preferences. setupButtonPreferences makes a
 * slot's two summary preferences open showButtonDialog. onKeyEvent records each key-down into the
 * static fields, Save passes those fields to the callback, and saveButtonPreference updates the
 * summaries and writes four preference keys. The static fields are shared by every dialog and keep
 * the last key pressed until it is overwritten.
 */
package com.obrivex.jbv1;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.util.Locale;

 public abstract class ButtonDetector {
    /**
     * Holds the last detected button; onKeyEvent writes it and onConfirmClicked reads it, and it
     * is shared across all dialogs and slots.
     */
    private static String deviceName = null;
    private static String keyName = null;
    private static String deviceDescriptor = null;
    private static int keyCode = 0;

    /**
     * Returns without changes if any of the slot's three preferences is missing, e.g. for a slot
     * number with no matching keys.
     */
    static void setupButtonPreferences(Context ctx, PreferenceFragmentCompat pf, int x) {
        Preference device = pf.findPreference("btButton" + x + "Device");
        Preference key = pf.findPreference("btButton" + x + "KeyName");
        ListPreference action = (MyListPreference) pf.findPreference("btButton" + x + "Action");
        if (device == null || key == null || action == null)
            return;

        // With the plugin installed, the action list is replaced by the plugin variant. Otherwise
        // a stored action of 15 or more is reset to "0", and a non-numeric or missing value is
        // logged and left as it is.
        if (BitFlags.isPluginInstalled(ctx)) {
            action.setEntries(R.array.detAlertButtonActionsPlugin);
            action.setEntryValues(R.array.detAlertButtonActionsPluginValues);
        } else {
            try {
                int actionValue = Integer.parseInt(action.getValue());
                if (actionValue >= 15)
                    action.setValue("0");
            } catch (Exception ex) {
                Log.e("ButtonDetector", "error", ex);
            }
        }

        // called when one of the above preferences is clicked
        Preference.OnPreferenceClickListener listener = preference -> onPreferenceClicked(ctx, device, key, x, preference);

        String deviceName = JBV1App.defaultPrefs.getString("btButton" + x + "Device", "Not detected");
        String keyName = JBV1App.defaultPrefs.getString("btButton" + x + "KeyName", "Not detected");

        // An empty stored string is shown the same way as a missing one.
        if (deviceName.isEmpty())
            deviceName = "Not detected";

        if (keyName.isEmpty())
            keyName = "Not detected";

        device.setSummary(deviceName);
        key.setSummary(keyName);

        device.setOnPreferenceClickListener(listener);
        key.setOnPreferenceClickListener(listener);
    }

    static void showButtonDialog(Context ctx, DeviceCallback callback) {
        final Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = dialog.getWindow();

        if (window != null) {
            window.setGravity(Gravity.CENTER);
        }

        dialog.setContentView(R.layout.button_detect_dialog);

        TextView descText = (TextView) dialog.findViewById(R.id.descriptionText);
        TextView deviceNameText = (TextView) dialog.findViewById(R.id.deviceNameText);
        TextView keyNameText = (TextView) dialog.findViewById(R.id.keyNameText);

        Button saveButton = (Button) dialog.findViewById(R.id.ok);
        Button resetButton = (Button) dialog.findViewById(R.id.reset);
        Button cancelButton = (Button) dialog.findViewById(R.id.cancel);

        saveButton.setOnClickListener(v1 -> onConfirmClicked(callback, dialog, v1));
        resetButton.setOnClickListener(v1 -> onClearClicked(callback, dialog, v1));
        cancelButton.setOnClickListener(v1 -> onDialogCancelClicked(dialog, v1));
        // Save, Clear and Cancel all call dialog.cancel and so reach this listener, which removes
        // the key listener whichever way the dialog closes.
        dialog.setOnCancelListener(dialog1 -> onDialogCancelled(dialog, dialog1));

        dialog.show();

        // Attached after show; it consumes every key, so any pressed button is captured instead of
        // acting on the dialog.
        dialog.setOnKeyListener((dialog1, kc, event) -> onKeyEvent(deviceNameText, keyNameText, saveButton, dialog1, kc, event));
    }

    // shows the detected button on the preferences and saves it
    private static void saveButtonPreference(Preference devicePref, Preference keyNamePref, int button, String deviceDescriptor, String deviceName, int keyCode, String keyName) {
        // The key code is stored as text, e.g. 24 becomes "24".
        String keyCodeString = String.valueOf(keyCode);

        Log.d("ButtonDetector", "device name = " + deviceName + ", key code = " + keyCodeString + ", key name = " + keyName);

        devicePref.setSummary(deviceName);
        keyNamePref.setSummary(keyName);

        try {
            // apply writes in the background, and any failure is only logged.
            JBV1App.defaultPrefs.edit()
                    .putString("btButton" + button + "Device", deviceName)
                    .putString("btButton" + button + "Descriptor", deviceDescriptor)
                    .putString("btButton" + button + "KeyCode", keyCodeString)
                    .putString("btButton" + button + "KeyName", keyName).apply();
        } catch (Exception ex) {
            Log.d("ButtonDetector", "error", ex);
        }
    }

    private static boolean onPreferenceClicked(Context ctx, Preference devicePref, Preference keyNamePref, int button, Preference preference) {
        showButtonDialog(ctx, (deviceDescriptor, deviceName, keyCode, keyName) -> saveButtonPreference(devicePref, keyNamePref, button, deviceDescriptor, deviceName, keyCode, keyName));
        // Returning false leaves the click unhandled, so the preference's default click handling
        // still runs.
        return false;
    }

    private static void onConfirmClicked(DeviceCallback callback, Dialog dialog, View v1) {
        callback.onButtonSelected(deviceDescriptor, deviceName, keyCode, keyName);
        dialog.cancel();
    }

    private static void onClearClicked(DeviceCallback callback, Dialog dialog, View v1) {
        // Clear stores an empty descriptor, key code 0 and "Not detected" for both names, and
        // setupButtonPreferences later shows those names as they are.
        callback.onButtonSelected("", "Not detected", 0, "Not detected");
        dialog.cancel();
    }

    private static void onDialogCancelClicked(Dialog dialog, View v1) {
        dialog.cancel();
    }

    private static void onDialogCancelled(Dialog dialog, DialogInterface dialog1) {
        dialog.setOnKeyListener(null);
    }

    private static boolean onKeyEvent(TextView deviceNameText, TextView keyNameText, Button saveButton, DialogInterface dialog1, int kc, KeyEvent event) {
        int keyAction = event.getAction();

        Log.d("ButtonDetector", "keyAction");
        if (keyAction == KeyEvent.ACTION_DOWN) {
            // Only key-down events that have an input device are recorded; key-up events and
            // events without a device are ignored but still consumed.
            InputDevice device = event.getDevice();      // can be null
            if (device != null) {
                Log.d("ButtonDetector", "descriptor = " + device.getDescriptor());
                deviceDescriptor = device.getDescriptor();
                deviceName = device.getName();

                keyCode = event.getKeyCode();
                // For example, KEYCODE_VOLUME_UP becomes "volume_up"; lowercasing uses the default
                // locale.
                keyName = KeyEvent.keyCodeToString(event.getKeyCode()).replace("KEYCODE_", "").toLowerCase(Locale.getDefault());

                Log.d("ButtonDetector", "device = " + deviceName + ", key = " + keyName);

                deviceNameText.setText(deviceName);
                keyNameText.setText(keyName);

                // Save becomes usable once a button has been captured.
                saveButton.setEnabled(true);
            }
        }

        return true;
    }

    interface DeviceCallback {
        void onButtonSelected(String deviceDescriptor, String deviceName, int keyCode, String keyName);
    }
}
