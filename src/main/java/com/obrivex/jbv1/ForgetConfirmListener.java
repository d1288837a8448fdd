/*
 * Runs the unpair step behind the forget confirmation. onFinished removes the button from
 * Flic2Manager, reports its address to the callback and closes the forget dialog; onCancel leaves
 * all three untouched.
 */
package com.obrivex.jbv1;

import android.app.Dialog;

import io.flic.flic2libandroid.Flic2Button;
import io.flic.flic2libandroid.Flic2Manager;

class ForgetConfirmListener implements CancelableCallback {
    final Flic2Button button;
    final FlicButtonHelper.FlicButtonCallback callback;
    final Dialog dialog;

    ForgetConfirmListener(Flic2Button button, FlicButtonHelper.FlicButtonCallback callback, Dialog dialog) {
        this.button = button;
        this.callback = callback;
        this.dialog = dialog;
    }

    @Override
    public void onFinished() {
        Flic2Manager.getInstance().forgetButton(button);
        callback.onUnpaired(button.getBdAddr());
        dialog.cancel();
    }

    @Override
    public void onCancel() {
        // Intentionally empty
    }
}
