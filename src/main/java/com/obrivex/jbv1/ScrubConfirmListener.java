/*
 * Performs the scrub once the user confirms the prompt. onFinished first locks the scrub dialog,
 * disabling both buttons, making it non-cancelable and spinning the progress bar, so the operation
 * cannot be restarted or dismissed midway. It then runs one of two database scrubs with the cutoff
 * and option flag captured at construction. In ScrubDialog, the supplied callback unlocks these
 * controls when the scrub reports a result or error.
 */
package com.obrivex.jbv1;

import android.app.Dialog;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

class ScrubConfirmListener implements CancelableCallback {
    final Button confirmButton;
    final Button cancelButton;
    final Dialog dialog;
    final ProgressBar progressBar;
    final TextView statusText;
    final RadioButton optionB;
    final long cutoff;
    final RadioButton optionA;
    final AlertDatabase.DialogCallback callback;
    final ScrubCallback owner;

    ScrubConfirmListener(ScrubCallback scrubCallback, Button button, Button button2, Dialog dialog, ProgressBar progressBar, TextView textView, RadioButton radioButton, long j, RadioButton radioButton2, AlertDatabase.DialogCallback dialogCallback) {
        this.owner = scrubCallback;
        this.confirmButton = button;
        this.cancelButton = button2;
        this.dialog = dialog;
        this.progressBar = progressBar;
        this.statusText = textView;
        this.optionB = radioButton;
        this.cutoff = j;
        this.optionA = radioButton2;
        this.callback = dialogCallback;
    }

    @Override
    public void onFinished() {
        this.confirmButton.setEnabled(false);
        this.cancelButton.setEnabled(false);
        this.dialog.setCancelable(false);
        this.dialog.setCanceledOnTouchOutside(false);
        this.progressBar.setIndeterminate(true);
        this.statusText.setText("Scrubbing...");
        // A checked optionB selects the alternate scrub, and optionA's state is passed as a flag
        // to whichever scrub runs.
        if (this.optionB.isChecked()) {
            JBV1App.primaryDatabase.scrubAlertsAlternate(this.cutoff, this.optionA.isChecked(), this.callback);
        } else {
            JBV1App.primaryDatabase.scrubAlerts(this.cutoff, this.optionA.isChecked(), this.callback);
        }
    }

    @Override
    public void onCancel() {
    }
}
