/*
 * Receives the result of a scrub preview and passes it to the UI thread so the user can confirm
 * the scrub. The scrub dialog's buttons, radio buttons, progress views, cutoff time and final
 * callback are captured at construction. onResult passes them unchanged to a ProgressUpdater
 * posted to the confirm button's thread. showConfirmDialog then opens an "Are you sure?" prompt
 * whose confirm listener receives the same values. Only onResult acts; progress and error reports
 * from the preview are ignored.
 */
package com.obrivex.jbv1;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

class ScrubCallback implements AlertDatabase.DialogCallback {
    final Button confirmButton;
    final long cutoff;
    final Dialog dialog;
    final AlertDatabase.DialogCallback callback;
    final Button cancelButton;
    final RadioButton optionB;
    final Context context;
    final RadioButton optionA;
    final TextView statusText;
    final ProgressBar progressBar;

    /**
     * The seventh argument becomes optionB and the ninth becomes optionA. ScrubDialog.runScrub
     * passes its second radio button first, so keep this order when adding callers.
     */
    ScrubCallback(Button button, Context context, Button button2, Dialog dialog, ProgressBar progressBar, TextView textView, RadioButton radioButton, long j, RadioButton radioButton2, AlertDatabase.DialogCallback dialogCallback) {
        this.confirmButton = button;
        this.context = context;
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
    public void onResult(String str) {
        Button button = confirmButton;
        Context context = this.context;
        Button button2 = cancelButton;
        Dialog dialog = this.dialog;
        ProgressBar progressBar = this.progressBar;
        TextView textView = this.statusText;
        RadioButton radioButton = this.optionB;
        long j = this.cutoff;
        RadioButton radioButton2 = this.optionA;
        AlertDatabase.DialogCallback dialogCallback = this.callback;
        // Posting to the confirm button's queue makes the UI work run on the thread that owns the
        // button's views, not on the thread that reported the result.
        button.post(new ProgressUpdater(this, context, str, button, button2, dialog, progressBar, textView, radioButton, j, radioButton2, dialogCallback));
    }

    @Override
    public void onProgress(String str) {
    }

    @Override
    public void onError(Exception exc) {
    }

    /**
     * The preview text becomes the prompt's subtitle. On confirmation, ScrubConfirmListener locks
     * the dialog and runs the scrub with the same cutoff and options the preview used.
     */
    private void showConfirmDialog(Context context2, String str, Button button, Button button2, Dialog dialog2, ProgressBar progressBar2, TextView textView, RadioButton radioButton, long j, RadioButton radioButton2, AlertDatabase.DialogCallback dialogCallback) {
        ConfirmDialogs.showDialogWithSubtitle(context2, "Are you sure?", str, "SCRUB", 15L, new ScrubConfirmListener(this, button, button2, dialog2, progressBar2, textView, radioButton, j, radioButton2, dialogCallback));
    }

    /**
     * This static wrapper lets code that holds a ScrubCallback open its private confirmation
     * prompt.
     */
    public static void confirmScrub(ScrubCallback scrubCallback, Context context2, String str, Button button, Button button2, Dialog dialog2, ProgressBar progressBar2, TextView textView, RadioButton radioButton, long j, RadioButton radioButton2, AlertDatabase.DialogCallback dialogCallback) {
        scrubCallback.showConfirmDialog(context2, str, button, button2, dialog2, progressBar2, textView, radioButton, j, radioButton2, dialogCallback);
    }
}
