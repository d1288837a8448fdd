/*
 * Confirm handler for the Remove prompt of an existing lockout, snooze or whitelist entry. It
 * removes the alert record through the screen and then closes that dialog.
 */
package com.obrivex.jbv1;

import android.app.Dialog;

class RemoveAlertConfirm implements MessageDialog.ConfirmListener {
    final V1Screen screen;
    final AlertRecord2 alert;
    final Dialog dialog;

    RemoveAlertConfirm(V1Screen screen, AlertRecord2 alert, Dialog dialog) {
        this.screen = screen;
        this.alert = alert;
        this.dialog = dialog;
    }

    @Override
    public void onConfirm() {
        screen.removeAlert(alert);
        dialog.dismiss();
    }

    @Override
    public void onCancel() {}
}
