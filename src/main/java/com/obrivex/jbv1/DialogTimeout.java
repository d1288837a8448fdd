/*
 * Cancels an Android dialog after a delay of up to 60 seconds, and tells a callback whenever the
 * dialog is cancelled, whether by timeout or otherwise. A Handler made on the constructing thread,
 * which needs a Looper, posts a task that calls dialog.cancel(). The dialog's cancel listener then
 * removes any pending task and calls onCancel. armTimeout, startTimeout and setTimeout restart the
 * countdown, and stopTimeout removes it. cancelTimeout drops the handler and task so later timer
 * calls do nothing. With a null dialog no handler is made and every method is a no-op.
 */
package com.obrivex.jbv1;

import android.app.Dialog;

public class DialogTimeout {
    private android.os.Handler handler = null;
    private Runnable timeoutTask = null;
    private long timeoutSeconds = 0;
    private CancelCallback listener = null;

    interface CancelCallback {
        void onCancel();
    }

    /**
     * Sets no delay, so no countdown runs until setTimeout is given a value from 1 to 60.
     */
    public DialogTimeout(Dialog dialog, CancelCallback cancelListener) {
        if (dialog != null) {
            this.listener = cancelListener;
            handler = new android.os.Handler();
            timeoutTask = () -> cancelDialog(dialog);
            
            // Dialog.cancel() calls this listener, so a timeout and a user cancel both end in
            // onCancel.
            dialog.setOnCancelListener(dialogInterface -> handleCancel(dialogInterface));
        }
    }

    /**
     * Delays above 60 are capped, so 90 becomes 60 and arms a 60000 ms countdown; 0 or less arms
     * nothing.
     */
    public DialogTimeout(Dialog dialog, long timeoutInSeconds, CancelCallback cancelListener) {
        if (dialog != null) {
            this.listener = cancelListener;
            handler = new android.os.Handler();
            timeoutTask = () -> cancelDialogSilently(dialog);
            
            // Set timeout (max 60 seconds)
            if (timeoutInSeconds > 60) {
                this.timeoutSeconds = 60;
            } else {
                this.timeoutSeconds = timeoutInSeconds;
            }
            
            dialog.setOnCancelListener(dialogInterface -> handleCancelWithTimeout(dialogInterface));
            
            // Start timeout if specified
            if (this.timeoutSeconds > 0) {
                armTimeout();
            }
        }
    }

    /**
     * Clearing first keeps at most one task pending, so re-arming restarts the full delay instead
     * of queuing a second cancel.
     */
    public void armTimeout() {
        stopTimeout();
        if ((handler != null) && (timeoutTask != null)) {
            // Values outside 1 to 60 only clear the timer, which is how setTimeout(0) stops it.
            if ((timeoutSeconds > 0) && (timeoutSeconds <= 60)) {
                handler.postDelayed(timeoutTask, timeoutSeconds * 1000);
            }
        }
    }

    /**
     * Does the same as armTimeout.
     */
    public void startTimeout() {
        stopTimeout();
        if ((handler != null) && (timeoutTask != null)) {
            if ((timeoutSeconds > 0) && (timeoutSeconds <= 60)) {
                handler.postDelayed(timeoutTask, timeoutSeconds * 1000);
            }
        }
    }

    public void cancelTimeout() {
        stopTimeout();
        // With both fields null, the null checks in armTimeout and stopTimeout skip all work, so
        // the countdown cannot be restarted.
        timeoutTask = null;
        handler = null;
    }

    public void stopTimeout() {
        if ((handler != null) && (timeoutTask != null)) {
            handler.removeCallbacks(timeoutTask);
        }
    }

    public void setTimeout(long timeoutInSeconds) {
        // Values above 60 are ignored and leave the current countdown running; 60 or less replace
        // the delay and restart it.
        if (timeoutInSeconds <= 60) {
            timeoutSeconds = timeoutInSeconds;
            armTimeout();
        }
    }

    // Private helper methods
    private void handleCancel(android.content.DialogInterface dialogInterface) {
        // Removes the pending task so no timer stays posted after the dialog is cancelled.
        stopTimeout();
        if (listener != null) {
            listener.onCancel();
        }
    }

    private void handleCancelWithTimeout(android.content.DialogInterface dialogInterface) {
        stopTimeout();
        if (listener != null) {
            listener.onCancel();
        }
    }

    private static void cancelDialog(Dialog dialog) {
        // An Exception from cancel() is dropped, so it does not escape the posted task on the
        // handler's thread.
        try {
            dialog.cancel();
        } catch (Exception e) {
        }
    }

    private static void cancelDialogSilently(Dialog dialog) {
        try {
            dialog.cancel();
        } catch (Exception e) {
        }
    }
}
