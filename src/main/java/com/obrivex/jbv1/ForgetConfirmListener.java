package com.obrivex.jbv1;

import android.app.Dialog;

import n2.c_2;
import n2.g_2;

/**
 * Runs only when the forget confirmation finishes. It calls H, clears this slot through the
 * callback, then closes the forget dialog.
 */
class ForgetConfirmListener implements CancelableCallback {
    final c_2 button;
    final FlicButtonHelper.FlicButtonCallback callback;
    final Dialog dialog;

    ForgetConfirmListener(c_2 button, FlicButtonHelper.FlicButtonCallback callback, Dialog dialog) {
        this.button = button;
        this.callback = callback;
        this.dialog = dialog;
    }

    @Override
    public void onFinished() {
        g_2.M().H(button);
        callback.onUnpaired(button.g());
        dialog.cancel();
    }

    @Override
    public void onCancel() {
        // Intentionally empty
    }
}
