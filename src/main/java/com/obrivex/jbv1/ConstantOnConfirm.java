/*
 * Confirm handler used from the new-alert dialog's classification row. It classifies the alert
 * record as constant-on through the screen and then closes that dialog.
 */
package com.obrivex.jbv1;

import android.app.Dialog;

class ConstantOnConfirm implements MessageDialog.ConfirmListener {
    final V1Screen screen;
    final AlertRecord2 alert;
    final Dialog dialog;

    ConstantOnConfirm(V1Screen screen, AlertRecord2 alert, Dialog dialog) {
        this.screen = screen;
        this.alert = alert;
        this.dialog = dialog;
    }

    @Override
    public void onConfirm() {
        screen.classifyConstantOn(alert);
        dialog.dismiss();
    }

    @Override
    public void onCancel() {}
}
