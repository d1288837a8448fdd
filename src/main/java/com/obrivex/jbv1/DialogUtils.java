package com.obrivex.jbv1;

import android.content.Context;

/** Confirmation dialog of the permission screens; hands on to ConfirmDialogs. */
public abstract class DialogUtils {

    /** positive calls onFinished, negative and the timeout (secs above 0) call onCancel. */
    static void showConfirm(Context context, String title, String message, String positive, String negative,
                            long secs, CancelableCallback callback) {
        ConfirmDialogs.showDialogWithButtons(context, title, message, positive, negative, secs, callback);
    }
}
