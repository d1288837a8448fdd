/*
 * Confirm handler for the Lock Out prompt. It locks the alert record out through the screen and
 * then closes the new-alert dialog.
 */
package com.obrivex.jbv1;

import android.app.Dialog;

class LockoutConfirm implements MessageDialog.ConfirmListener {
    final V1Screen screen;
    final AlertRecord2 alert;
    final Dialog dialog;

    LockoutConfirm(V1Screen screen, AlertRecord2 alert, Dialog dialog) {
        this.screen = screen;
        this.alert = alert;
        this.dialog = dialog;
    }

    @Override
    public void onConfirm() {
        screen.lockOutAlert(alert);
        dialog.dismiss();
    }

    @Override
    public void onCancel() {}
}
