/*
 * Closes a Dialog automatically after a timeout of at most 60 seconds by posting a dismiss task to
 * a Handler, and cancels that pending task whenever the dialog is dismissed in any way. The
 * one-argument constructor leaves the timeout at zero, so nothing is scheduled until
 * setTimeoutSeconds is called. The two-argument constructor clamps the timeout and starts the
 * timer at once. A null dialog leaves handler and task null, which turns every timer method into a
 * no-op.
 */
package com.obrivex.jbv1;

import android.app.Dialog;
import android.os.Handler;

public class DialogAutoDismiss {
    Handler handler = null;
    Runnable dismissTask = null;
    long timeoutSeconds = 0L;

    public DialogAutoDismiss(Dialog dialog) {
        if (dialog == null)
            return;
        handler = new Handler();
        // Exceptions from dismiss are swallowed so the posted task never throws on the handler's
        // thread.
        dismissTask = () -> {
            try {
                dialog.dismiss();
            } catch (Exception ignored) {
            }
        };
        dialog.setOnDismissListener(dialog1 -> {
            cancelTimer();
        });
    }

    public DialogAutoDismiss(Dialog dialog, long timeoutSeconds) {
        if (dialog == null)
            return;
        handler = new Handler();
        this.dismissTask = () -> {
            try {
                dialog.dismiss();
            } catch (Exception ignored) {
            }
        };
        // Timeout is capped at 60 seconds
        if (timeoutSeconds > 60L)
            timeoutSeconds = 60L;
        this.timeoutSeconds = timeoutSeconds;
        dialog.setOnDismissListener(dialog1 -> {
            cancelTimer();
        });
        if (this.timeoutSeconds > 0)
            resetTimer();
    }

    public void startTimer() {
        cancelTimer();
        // The task is posted only for 1 to 60 seconds, with a delay of seconds times 1000; for
        // example 15 gives 15000 ms. Cancelling first means repeated calls never queue two
        // dismissals.
        if (handler != null && dismissTask != null && timeoutSeconds > 0 && timeoutSeconds <= 60)
            handler.postDelayed(dismissTask, this.timeoutSeconds * 1000);
    }

    public void resetTimer() {
        cancelTimer();
        if (handler != null && dismissTask != null && timeoutSeconds > 0 && timeoutSeconds <= 60)
            handler.postDelayed(dismissTask, this.timeoutSeconds * 1000);
    }

    public void setTimeoutSeconds(long timeoutSeconds) {
        if (timeoutSeconds > 60L)
            return;
        this.timeoutSeconds = timeoutSeconds;
        resetTimer();
    }

    public void cancelTimer() {
        if (handler != null && dismissTask != null)
            handler.removeCallbacks(dismissTask);
    }

}
