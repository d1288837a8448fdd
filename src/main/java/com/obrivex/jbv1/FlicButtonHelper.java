/*
 * Drives pairing, renaming and unpairing of numbered Flic 2 button slots from a settings screen.
 * bindButtonPrefs fills one slot's summaries and action lists from the default preferences. It
 * also wires the slot's address item to pair-or-forget and its name item to rename; each path
 * opens a dialog whose outcome reaches a FlicButtonCallback that updates the same preferences. The
 * scan path shares pendingButton between the scan callback and the dialog handlers: onComplete
 * stores a newly paired button, OK clears it before closing, and the cancel listener forgets
 * whatever is still there.
 */
package com.obrivex.jbv1;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.util.HashMap;

import io.flic.flic2libandroid.Flic2Button;
import io.flic.flic2libandroid.Flic2Manager;
import io.flic.flic2libandroid.Flic2ScanCallback;

public abstract class FlicButtonHelper {

    // pending Flic 2 button instance (not yet saved to preferences)
    static volatile Flic2Button pendingButton;

    // populates Flic 2 preference items based on current preference settings
    static void bindButtonPrefs(Context context, PreferenceFragmentCompat pm, int index) {
        // Keys are built from the slot index, so index 2 reads btFlic2Button2Name,
        // btFlic2Button2Address and the three btFlic2Button2Action lists; showScanDialog reads the
        // Address keys for slots 1 to 3.
        Preference prefName = pm.findPreference("btFlic2Button" + index + "Name");
        Preference prefAddr = pm.findPreference("btFlic2Button" + index + "Address");
        MyListPreference lpClick = (MyListPreference) pm.findPreference("btFlic2Button" + index + "ActionClick");
        MyListPreference lpDoubleClick = (MyListPreference) pm.findPreference("btFlic2Button" + index + "ActionDoubleClick");
        MyListPreference lpHold = (MyListPreference) pm.findPreference("btFlic2Button" + index + "ActionHold");
        // If any of the five items is missing from the fragment, the slot is left entirely
        // unbound, with no summaries and no click listeners.
        if (prefName != null && prefAddr != null && lpClick != null && lpDoubleClick != null && lpHold != null) {
            if (BitFlags.isPluginInstalled(context)) {
                lpClick.setEntries(R.array.detAlertButtonActionsPlugin);
                lpClick.setEntryValues(R.array.detAlertButtonActionsPluginValues);
                lpDoubleClick.setEntries(R.array.detAlertButtonActionsPlugin);
                lpDoubleClick.setEntryValues(R.array.detAlertButtonActionsPluginValues);
                lpHold.setEntries(R.array.detAlertButtonActionsPlugin);
                lpHold.setEntryValues(R.array.detAlertButtonActionsPluginValues);
            } else {
                // Without the plugin, a stored action value of 15 or more is reset to "0" in each
                // of the three lists. A value that does not parse, including null, throws inside
                // the try and is only logged, leaving that list's value as it was.
                try {
                    int item = Integer.parseInt(lpClick.getValue());
                    if (item >= 15) {
                        lpClick.setValue("0");
                    }
                } catch (Exception e) {
                    Log.e("ButtonDetectorFlic2", "error", e);
                }
                try {
                    int item = Integer.parseInt(lpDoubleClick.getValue());
                    if (item >= 15) {
                        lpDoubleClick.setValue("0");
                    }
                } catch (Exception e) {
                    Log.e("ButtonDetectorFlic2", "error", e);
                }
                try {
                    int item = Integer.parseInt(lpHold.getValue());
                    if (item >= 15) {
                        lpHold.setValue("0");
                    }
                } catch (Exception e) {
                    Log.e("ButtonDetectorFlic2", "error", e);
                }
            }
            // Summaries come from the stored preferences, not from the manager. An empty address
            // shows "Not set" for both items even if a name is stored, and an address with an
            // empty name shows "Unnamed".
            String name = JBV1App.defaultPrefs.getString(prefName.getKey(), "");
            String address = JBV1App.defaultPrefs.getString(prefAddr.getKey(), "");
            if (address.isEmpty()) {
                name = "Not set";
                address = "Not set";
            } else if (name.isEmpty()) {
                name = "Unnamed";
            }
            prefName.setSummary(name);
            prefAddr.setSummary(address);
            // The listeners hold only the Preference objects and read the stored address when
            // clicked, so a pair or unpair saved later is seen without rebinding.
            Preference.OnPreferenceClickListener pairListener = p -> onPairClick(prefAddr, context, prefName, p);
            Preference.OnPreferenceClickListener renameListener = p -> onRenameClick(prefAddr, context, prefName, p);
            prefAddr.setOnPreferenceClickListener(pairListener);
            prefName.setOnPreferenceClickListener(renameListener);
        }
    }

    /**
     * An empty or unknown stored address gives no button from the manager and opens the scan
     * dialog with a PairSaveCallback. A known button opens the forget dialog with an
     * UnpairCallback instead. Returning false leaves further click handling to the preference.
     */
    private static boolean onPairClick(Preference prefAddr, Context context, Preference prefName, Preference p) {
        Flic2Button button = Flic2Manager.getInstance().getButtonByBdAddr(JBV1App.defaultPrefs.getString(prefAddr.getKey(), ""));
        if (button == null) {
            showScanDialog(context, new PairSaveCallback(prefName, prefAddr));
        } else {
            showForgetDialog(context, button, new UnpairCallback(prefName, prefAddr));
        }
        return false;
    }

    private static boolean onRenameClick(Preference prefAddr, Context context, Preference prefName, Preference p) {
        // If the manager has no button for the stored address, the click does nothing.
        Flic2Button button = Flic2Manager.getInstance().getButtonByBdAddr(JBV1App.defaultPrefs.getString(prefAddr.getKey(), ""));
        if (button != null) {
            showRenameDialog(context, button, new RenameCallback(prefName));
        }
        return true;
    }

    /**
     * The typed name is sent to the button only when it differs from its current name.
     * pendingButton must be cleared before dialog.cancel(), because that call runs
     * onScanDismissed, which would otherwise hand the button to forgetButton. A failing onPaired is logged
     * and the dialog still closes.
     */
    private static void onScanConfirm(EditText name, FlicButtonCallback callback, TextView address, Dialog dialog, View v) {
        String buttonName = name.getText().toString();
        if (pendingButton != null) {
            if (!buttonName.equals(pendingButton.getName())) {
                pendingButton.setName(buttonName);
            }
            pendingButton = null;
        }

        try {
            // The address comes from the dialog's text field, which onComplete fills only when a
            // button is returned and otherwise leaves empty.
            callback.onPaired(address.getText().toString(), buttonName);
        } catch (Exception e) {
            Log.e("ButtonDetectorFlic2", "error", e);
        }
        dialog.cancel();
    }

    private static void onScanCancelClick(Dialog dialog, View view) {
        dialog.cancel();
    }

    /**
     * Runs on every way out of the scan dialog: OK, Cancel and Back. It calls stopScan, then passes any
     * paired but unconfirmed button to forgetButton, the same call the forget path uses.
     */
    private static void onScanDismissed(DialogInterface dialog) {
        // When getInstance returns null, the scan is not stopped and no pending button is
        // forgotten.
        Flic2Manager mgr = Flic2Manager.getInstance();
        if (mgr != null) {
            mgr.stopScan();
            if (pendingButton != null) {
                mgr.forgetButton(pendingButton);
                pendingButton = null;
            }
        }
    }

    /**
     * buttonNameCurrent is the name captured when the dialog opened. If the text is unchanged,
     * neither setName nor onRenamed runs, so nothing is saved.
     */
    private static void onRenameConfirm(EditText name, String buttonNameCurrent, Flic2Button button,
                                        FlicButtonCallback callback, Dialog dialog, View view1) {
        String buttonName = name.getText().toString();
        if (!buttonName.equals(buttonNameCurrent)) {
            button.setName(buttonName);
            callback.onRenamed(button.getBdAddr(), buttonName);
        }
        dialog.cancel();
    }

    private static void onRenameCancel(Dialog dialog, View view1) {
        dialog.cancel();
    }

    /**
     * Opens a second confirmation. ForgetConfirmListener unpairs and closes this dialog only on
     * confirm, so declining leaves the forget dialog open.
     */
    private static void onForgetClick(Dialog dialog, Flic2Button button, FlicButtonCallback callback, View v) {
        ConfirmDialogs.showDialog(dialog.getContext(), "Forget button?", "This button will be unpaired.", 30L, new ForgetConfirmListener(button, callback, dialog));
    }

    private static void onForgetCancel(Dialog dialog, View view) {
        dialog.cancel();
    }

    /**
     * The dialog is shown and its handlers registered before the scan starts, so the views that
     * onComplete writes to are already on screen.
     */
    static void showScanDialog(Context context, FlicButtonCallback callback) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
        }
        dialog.setContentView(R.layout.layoutfliccontrol);
        TextView text = dialog.findViewById(R.id.question);
        TextView subtext = dialog.findViewById(R.id.subtext);
        TextView error = dialog.findViewById(R.id.error);
        EditText name = dialog.findViewById(R.id.etext1);
        TextView address = dialog.findViewById(R.id.addrvalue);
        Button OK = dialog.findViewById(R.id.ok_button);
        Button cancel = dialog.findViewById(R.id.cancel_button);

        // Until onComplete reports a button, the name field stays hidden and the address is empty.
        name.setVisibility(View.GONE);
        address.setText(null);

        // The addresses of slots 1 to 3 are used only for the "button already used" log line in
        // onDiscoveredAlreadyPairedButton. Unset slots all map to the single empty-string key.
        HashMap<String, String> addressesCurrent = new HashMap<>();
        addressesCurrent.put(JBV1App.defaultPrefs.getString("btFlic2Button1Address", ""), "");
        addressesCurrent.put(JBV1App.defaultPrefs.getString("btFlic2Button2Address", ""), "");
        addressesCurrent.put(JBV1App.defaultPrefs.getString("btFlic2Button3Address", ""), "");

        OK.setOnClickListener(v -> onScanConfirm(name, callback, address, dialog, v));
        cancel.setOnClickListener(v -> onScanCancelClick(dialog, v));
        dialog.setOnCancelListener(DIalog -> onScanDismissed(DIalog));
        dialog.show();

        Log.d("ButtonDetectorFlic2", "scanning for Flic 2 button...");

        // start a scan / pair / connect attempt
        Flic2Manager.getInstance().stopScan(); // stop any running scan
        // The callbacks write to the dialog views captured above; only onComplete changes any
        // state, and the others just log.
        Flic2ScanCallback scanCallback = new Flic2ScanCallback() {

            @Override
            public void onDiscoveredAlreadyPairedButton(Flic2Button button) {
                Log.d("ButtonDetectorFlic2", "onDiscoveredAlreadyPairedButton");
                Log.d("ButtonDetectorFlic2", "button addr = " + button.getBdAddr());
                Log.d("ButtonDetectorFlic2", "button name = " + button.getName());
                Log.d("ButtonDetectorFlic2", "button uuid = " + button.getUuid());
                Log.d("ButtonDetectorFlic2", "button serial number = " + button.getSerialNumber());

                if (addressesCurrent.containsKey(button.getBdAddr())) {
                    Log.d("ButtonDetectorFlic2", "button already used");
                }
            }

            @Override
            public void onConnected() {
                Log.d("ButtonDetectorFlic2", "onConnected");
            }

            @Override
            public void onAskToAcceptPairRequest() {
                Log.d("ButtonDetectorFlic2", "onAskToAcceptPairRequest");
                // Logs, then keeps the interface's default handling of the pair request.
                Flic2ScanCallback.super.onAskToAcceptPairRequest();
            }

            @Override
            public void onComplete(int result, int subCode, Flic2Button button) {
                Log.d("ButtonDetectorFlic2", "onComplete");
                // The scan is stopped on every completion, successful or not, before the result is
                // shown.
                Flic2Manager.getInstance().stopScan(); // stop scan
                // show button name
                text.setText("Scan completed");
                subtext.setText(null);
                if (button != null) {
                    Log.d("ButtonDetectorFlic2", "button addr = " + button.getBdAddr());
                    Log.d("ButtonDetectorFlic2", "button name = " + button.getName());
                    Log.d("ButtonDetectorFlic2", "button uuid = " + button.getUuid());
                    Log.d("ButtonDetectorFlic2", "button serial number = " + button.getSerialNumber());
                    name.setText(button.getName());
                    name.setVisibility(View.VISIBLE);
                    address.setText(button.getBdAddr());
                } else {
                    Log.e("ButtonDetectorFlic2", "button is null");
                    name.setText(null);
                    address.setText(null);
                }

                // check result status
                switch (result) {
                    // Only result 0 with a non-null button enables OK and sets pendingButton.
                    // Every other result just writes a message into the error view.
                    case 0: {
                        Log.d("ButtonDetectorFlic2", "success: button is paired");
                        if (button != null) {
                            OK.setEnabled(true);
                            // With btFlic2BatterySaver on, which is the default when unset, the
                            // button is disconnected right after pairing, before the user
                            // confirms.
                            if (JBV1App.defaultPrefs.getBoolean("btFlic2BatterySaver", true)) {
                                button.disconnectOrAbortPendingConnection();
                            }
                            // Held until OK confirms it or onScanDismissed hands it to forgetButton.
                            pendingButton = button;
                        }
                        break;
                    }
                    case 1: {
                        Log.d("ButtonDetectorFlic2", "failed: scan is already running");
                        error.setText("Scan already running.  Please cancel and try again.");
                        break;
                    }
                    case 2: {
                        Log.d("ButtonDetectorFlic2", "failed: bluetooth is turned off");
                        error.setText("Enable Bluetooth and try again.");
                        break;
                    }
                    case 3: {
                        Log.d("ButtonDetectorFlic2", "failed: scan error (android error)");
                        error.setText("System scan error.");
                        break;
                    }
                    // A returned button here means the scan found one that is already paired
                    // rather than nothing at all, so the message differs.
                    case 4: {
                        Log.d("ButtonDetectorFlic2", "failed: no new buttons were found");
                        if (button != null) {
                            error.setText("This button is already paired to JBV1.");
                        } else {
                            error.setText("No buttons were found.");
                        }
                        break;
                    }
                    case 5: {
                        Log.d("ButtonDetectorFlic2", "failed: button is already connected to some other device");
                        error.setText("This button is connected to some other device.");
                        break;
                    }
                    case 6: {
                        Log.d("ButtonDetectorFlic2", "failed: connect timed out");
                        error.setText("Could not connect to this button.");
                        break;
                    }
                    case 7: {
                        Log.d("ButtonDetectorFlic2", "failed: after connecting to button, button verification timed out");
                        error.setText("Button verification timed out.");
                        break;
                    }
                    case 8: {
                        Log.d("ButtonDetectorFlic2", "failed: system pairing request was not accepted");
                        error.setText("The pairing request was not accepted.");
                        break;
                    }
                    // Unlisted codes show the raw values in the dialog: result 9 with subCode 3
                    // shows "unknown scan result: 9; subCode: 3".
                    default: {
                        String msg = "unknown scan result: " + result + "; subCode: " + subCode;
                        Log.d("ButtonDetectorFlic2", msg);
                        error.setText(msg);
                        break;
                    }
                }
            }

            @Override
            public void onDiscovered(String bdAddr) {
                Log.d("ButtonDetectorFlic2", "onDiscovered: bdAddr = " + bdAddr);
            }
        };
        // Any earlier scan was stopped above, before this one starts with the new callback.
        Flic2Manager.getInstance().startScan(scanCallback);
    }

    // displays the button rename dialog
    static void showRenameDialog(Context context, Flic2Button button, FlicButtonCallback callback) {
        // The name shown when the dialog opens is kept as buttonNameCurrent, and onRenameConfirm
        // compares against it rather than asking the button again.
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
        }
        dialog.setContentView(R.layout.layoutfliccontrol2);
        EditText name = dialog.findViewById(R.id.etext1);
        TextView address = dialog.findViewById(R.id.addrvalue);
        Button OK = dialog.findViewById(R.id.save_button);
        Button cancel = dialog.findViewById(R.id.cancel_button);

        String buttonNameCurrent = button.getName();
        name.setText(buttonNameCurrent);
        address.setText(button.getBdAddr());

        OK.setOnClickListener(view1 -> onRenameConfirm(name, buttonNameCurrent, button, callback, dialog, view1));
        cancel.setOnClickListener(view1 -> onRenameCancel(dialog, view1));
        dialog.show();
    }

    // displays the forget dialog
    static void showForgetDialog(Context context, Flic2Button button, FlicButtonCallback callback) {
        // Shows the name and address only. The cancel button closes the dialog, and Forget goes
        // through a further confirmation before anything is unpaired.
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
        }
        dialog.setContentView(R.layout.layoutfliccontrol3);
        TextView name = dialog.findViewById(R.id.label);
        TextView address = dialog.findViewById(R.id.addrvalue);
        Button forget = dialog.findViewById(R.id.forget_button);
        Button cancel = dialog.findViewById(R.id.cancel_button);

        String n = button.getName();
        name.setText(n == null || n.isEmpty() ? "Unnamed" : n);
        address.setText(button.getBdAddr());

        forget.setOnClickListener(v -> onForgetClick(dialog, button, callback, v));
        cancel.setOnClickListener(v -> onForgetCancel(dialog, v));
        dialog.show();
    }

    // callback interface for various button operations
    interface FlicButtonCallback {
        /**
         * Each implementation shown acts on only one of these methods and leaves the other two
         * empty, so a dialog must be given the callback type whose method it calls.
         */
        void onPaired(String address, String name);

        void onUnpaired(String address);

        void onRenamed(String address, String name);
    }
}
