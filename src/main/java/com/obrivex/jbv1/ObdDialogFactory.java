/*
 * Builds a dialog that sends a typed OBD command through an ObdMonitor and displays the reply.
 * `createDialog` wires the views, pauses the monitor and shows the dialog. Send trims the input,
 * marks the result pending, disables itself and queues the command with a listener. The listener
 * hands each reply to the main thread, where `showResult` colors the result, sets a hint from the
 * reply prefix and re-enables Send. Cancelling the dialog resumes the monitor.
 */
package com.obrivex.jbv1;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Factory for creating OBD direct command dialogs.
 */
public abstract class ObdDialogFactory {

    /**
     * Create and configure the OBD direct command dialog.
     * Pauses the monitor when showing and resumes it when cancelled.
     */
    static Dialog createDialog(Context context, ObdMonitor monitor) {
        Dialog dialog = new Dialog(context);
        Window w = dialog.getWindow();
        // The window can be null, and any failure while setting the resize mode is ignored.
        if (w != null) {
            try {
                w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            } catch (Exception ignored) {
            }
        }

        // Android requires `requestWindowFeature` to be called before `setContentView`.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_obd_command);

        EditText commandInput = (EditText) dialog.findViewById(R.id.obdCommandInput);
        ImageView clearButton = (ImageView) dialog.findViewById(R.id.clearCommandButton);
        final TextView resultText = (TextView) dialog.findViewById(R.id.obdResultText);
        final TextView errorHint = (TextView) dialog.findViewById(R.id.obdErrorHint);
        final Button sendButton = (Button) dialog.findViewById(R.id.obdSendButton);
        Button cancelButton = (Button) dialog.findViewById(R.id.obdCancelButton);

        commandInput.setText("");
        resultText.setText("");
        errorHint.setText("");

        // Wire up UI listeners
        clearButton.setOnClickListener(v -> clearInput(commandInput, v));
        cancelButton.setOnClickListener(v -> cancelDialog(dialog, v));

        // Replies are posted through a main-looper handler, so the views are updated on the main
        // thread whichever thread the monitor calls back on.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final ObdMonitor.CommandResponseListener responseListener =
                (response, isReset) -> postResult(mainHandler, resultText, errorHint, sendButton, response, isReset);
        sendButton.setOnClickListener(
                v -> sendCommand(commandInput, resultText, errorHint, sendButton, monitor, responseListener, v)
        );

        // Ensure monitor is resumed when dialog is cancelled
        dialog.setOnCancelListener(di -> onDialogCancel(monitor, di));

        // The monitor is paused before the dialog appears and stays paused until the dialog is
        // cancelled.
        monitor.pause();
        dialog.show();

        commandInput.requestFocus();

        return dialog;
    }

    private static void clearInput(EditText input, View v) {
        input.setText("");
    }

    private static void cancelDialog(Dialog dialog, View v) {
        dialog.cancel();
    }

    /**
     * A reset reply shows in red and any other reply in green. A reply starting with "7F", "NO" or
     * "?" gets a matching hint, and any other reply keeps the hint that `sendCommand` cleared.
     */
    private static void showResult(boolean isReset, TextView resultText, String response, TextView errorHint, Button sendButton) {
        if (isReset) {
            resultText.setBackgroundResource(R.drawable.obd_led_background_red);
            resultText.setTextColor(0xFFFF2222);
        } else {
            resultText.setBackgroundResource(R.drawable.obd_led_background);
            resultText.setTextColor(0xFF00F000);
        }
        resultText.setText(response);
        if (response.startsWith("7F")) {
            errorHint.setText("* error response from vehicle");
        } else if (response.startsWith("NO")) {
            errorHint.setText("* data not available on vehicle");
        } else if (response.startsWith("?")) {
            errorHint.setText("* error response from interface");
        }
        // Send is re-enabled here, which closes the pending state that `sendCommand` began.
        sendButton.setEnabled(true);
    }

    private static void postResult(Handler mainHandler, TextView resultText, TextView errorHint, Button sendButton, String response, boolean isError) {
        // The listener's reset flag arrives here as `isError` and is passed on unchanged.
        mainHandler.post(() -> showResult(isError, resultText, response, errorHint, sendButton));
    }

    private static void sendCommand(EditText commandInput, TextView resultText, TextView errorHint, Button sendButton, ObdMonitor monitor, ObdMonitor.CommandResponseListener responseListener, View v) {
        try {
            String command = commandInput.getText().toString().trim();
            // Input that is empty or only whitespace is ignored and leaves the dialog unchanged.
            if (!command.isEmpty()) {
                resultText.setText("");
                errorHint.setText("");
                resultText.setBackgroundResource(R.drawable.obd_led_background_amber);
                // Disabling Send means no second command can be queued until `showResult`
                // re-enables it.
                sendButton.setEnabled(false);
                monitor.queueUserCommand(command, responseListener);
            }
        } catch (Exception e) {
            Log.e("ObdCommandDialog", "error", e);
        }
    }

    private static void onDialogCancel(ObdMonitor monitor, DialogInterface dialog) {
        monitor.resume();
    }
}
