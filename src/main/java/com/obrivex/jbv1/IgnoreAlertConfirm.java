/*
 * Confirm handler for ignoring one map alert. It sets isStale, reports this on the status bar and
 * closes the row dialog. This matches the direct path taken when confirmation is off or the alert
 * is already stale.
 */
package com.obrivex.jbv1;

import android.app.Dialog;

class IgnoreAlertConfirm implements MessageDialog.ConfirmListener {
    final AlertRowClickListener outer;
    final MapAlert beacon;
    final V1Screen screen;
    final Dialog dialog;

    IgnoreAlertConfirm(AlertRowClickListener outer, MapAlert beacon,
                               V1Screen screen, Dialog dialog) {
        this.outer = outer;
        this.beacon = beacon;
        this.screen = screen;
        this.dialog = dialog;
    }

    @Override
    public void onConfirm() {
        beacon.isStale = true;
        screen.statusBar.showMessage("Alert IGNORED");
        dialog.dismiss();
    }

    @Override
    public void onCancel() {}
}
