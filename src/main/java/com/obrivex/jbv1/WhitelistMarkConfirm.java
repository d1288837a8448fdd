/*
 * Confirm handler for the Whitelist prompt of a new alert. It whitelists the alert record through
 * the screen and then closes the alert dialog.
 */
package com.obrivex.jbv1;

import android.app.Dialog;

class WhitelistMarkConfirm implements MessageDialog.ConfirmListener {
    final V1Screen screen;
    final AlertRecord2 alert;
    final Dialog dialog;

    WhitelistMarkConfirm(V1Screen screen, AlertRecord2 alert, Dialog dialog) {
        this.screen = screen;
        this.alert = alert;
        this.dialog = dialog;
    }

    @Override
    public void onConfirm() {
        screen.whitelistAlert(alert);
        dialog.dismiss();
    }

    @Override
    public void onCancel() {}
}
