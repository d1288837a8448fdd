/*
 * Confirm handler used from the dialog for an existing lockout, snooze or whitelist entry. It
 * classifies the alert record as instant-on through the screen and then closes that dialog.
 */
package com.obrivex.jbv1;

import android.app.Dialog;

class InstantOnConfirm implements MessageDialog.ConfirmListener {
    final V1Screen screen;
    final AlertRecord2 alert;
    final Dialog dialog;

    InstantOnConfirm(V1Screen screen, AlertRecord2 alert, Dialog dialog) {
        this.screen = screen;
        this.alert = alert;
        this.dialog = dialog;
    }

    @Override
    public void onConfirm() {
        screen.classifyInstantOn(alert);
        dialog.dismiss();
    }

    @Override
    public void onCancel() {}
}
