/*
 * Builds and drives a dialog for scrubbing stored alerts older than a chosen age. showScrubDialog
 * inflates the layout and wires the scrub button to a ConfirmDialogClickListener and the cancel
 * button to cancelScrub. It also creates a DialogCallback that moves every database report onto
 * the main thread. runScrub turns the entered age into a cutoff timestamp and asks the database
 * for a preview. That preview flows through ScrubCallback and ScrubConfirmListener before the real
 * scrub reports back through the same callback.
 */
package com.obrivex.jbv1;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

public abstract class ScrubDialog {

    public static void startScrub(EditText editText, RadioButton radioButton, RadioButton radioButton2, Button button, Context context, Button button2, Dialog dialog, ProgressBar progressBar, TextView textView, AlertDatabase.DialogCallback dialogCallback, View view) {
        runScrub(editText, radioButton, radioButton2, button, context, button2, dialog, progressBar, textView, dialogCallback, view);
    }

    static void showScrubDialog(Context context, CancelableCallback listener) {
        Dialog dialog = new Dialog(context);
        // Feature 1 is Window.FEATURE_NO_TITLE and must be requested before setContentView;
        // gravity 17 is Gravity.CENTER.
        dialog.requestWindowFeature(1);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(17);
        }
        // The handler is bound to the main looper so the callback below can update views whichever
        // thread the database reports from.
        Handler handler = new Handler(context.getMainLooper());
        dialog.setContentView(R.layout.scrub_view);
        Button button = (Button) dialog.findViewById(R.id.scrubbutton);
        Button button2 = (Button) dialog.findViewById(R.id.cancel_button);
        RadioButton radioButton = (RadioButton) dialog.findViewById(R.id.scrub_grey);
        RadioButton radioButton2 = (RadioButton) dialog.findViewById(R.id.scrub_mute);
        RadioButton radioButton3 = (RadioButton) dialog.findViewById(R.id.rb_95);
        RadioButton radioButton4 = (RadioButton) dialog.findViewById(R.id.radioButton1);
        EditText editText = (EditText) dialog.findViewById(R.id.et_age);
        ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.progress);
        TextView textView = (TextView) dialog.findViewById(R.id.reportbox);
        textView.setText(null);
        // Input type 2 is InputType.TYPE_CLASS_NUMBER, which gives a numeric keyboard for the age
        // in days.
        editText.setInputType(2);
        AlertDatabase.DialogCallback callback = new AlertDatabase.DialogCallback() {
            // On success this shows the message and tells the caller's listener the scrub
            // finished. It then unlocks the controls ScrubConfirmListener disabled and fills the
            // bar to 100.
            private void showResult(TextView statusView, String message, CancelableCallback finishedListener, Button cancelButton, Button scrubButton, Dialog scrubDialog, ProgressBar bar) {
                statusView.setText(message);
                finishedListener.onFinished();
                cancelButton.setEnabled(true);
                scrubButton.setEnabled(true);
                scrubDialog.setCancelable(true);
                scrubDialog.setCanceledOnTouchOutside(true);
                bar.setIndeterminate(false);
                bar.setProgress(100);
            }

            // After an error this unlocks the same controls but empties the bar, so a failure
            // looks different from a success.
            private void showFailure(TextView statusView, Button cancelButton, Button scrubButton, Dialog scrubDialog, ProgressBar bar) {
                statusView.setText("Scrub failed.");
                cancelButton.setEnabled(true);
                scrubButton.setEnabled(true);
                scrubDialog.setCancelable(true);
                scrubDialog.setCanceledOnTouchOutside(true);
                bar.setIndeterminate(false);
                bar.setProgress(0);
            }

            private void showProgress(TextView statusView, String message) {
                statusView.setText(message);
            }

            @Override
            public void onResult(String str) {
                handler.post(() -> showResult(textView, str, listener, button2, button, dialog, progressBar));
            }

            @Override
            public void onProgress(String str) {
                handler.post(() -> showProgress(textView, str));
            }

            @Override
            public void onError(Exception exc) {
                handler.post(() -> showFailure(textView, button2, button, dialog, progressBar));
            }
        };
        button.setOnClickListener(new ConfirmDialogClickListener(editText, radioButton3, radioButton, button, context, button2, dialog, progressBar, textView, callback));
        button2.setOnClickListener(view -> cancelScrub(listener, dialog, view));
        dialog.show();
    }

    private static void runScrub(EditText editText, RadioButton radioButton, RadioButton radioButton2, Button button, Context context, Button button2, Dialog dialog, ProgressBar progressBar, TextView textView, AlertDatabase.DialogCallback dialogCallback, View view) {
        // The cutoff stays 0 when the field is empty. Entering 7 gives now minus 7 × 86400000 =
        // 604800000 ms, one week earlier.
        long cutoff = 0;
        try {
            if (!editText.getText().toString().equals("")) {
                // entered value is an age in days
                cutoff = System.currentTimeMillis() - Long.parseLong(editText.getText().toString()) * 86400000L;
            }
            JBV1App.primaryDatabase.previewScrub(cutoff, radioButton.isChecked(), radioButton2.isChecked(), new ScrubCallback(button, context, button2, dialog, progressBar, textView, radioButton2, cutoff, radioButton, dialogCallback));
        } catch (Exception e) {
            Log.e("ScrubAlertLog", "error", e);
            Toast.makeText(context, "Input error", 0).show();
        }
    }

    private static void cancelScrub(CancelableCallback onCancel, Dialog dialog, View arg) {
        try {
            onCancel.onCancel();
        } catch (Exception e) {
            Log.e("ScrubAlertLog", "error", e);
        }
        // The dialog is cancelled even when the listener's onCancel throws, so the user can always
        // close it.
        dialog.cancel();
    }
}
