/*
 * Confirm handler for reporting a map alert. It calls screen.confirmReport and closes the row
 * dialog only when that returns true. A false result, or an exception (which is logged), leaves
 * the row dialog open.
 */
package com.obrivex.jbv1;

import android.app.Dialog;
import android.util.Log;

class ConfirmReportCallback implements MessageDialog.ConfirmListener {
    final AlertRowClickListener outer;
    final V1Screen screen;
    final MapAlert beacon;
    final Dialog dialog;

    ConfirmReportCallback(AlertRowClickListener outer, V1Screen screen,
                          MapAlert beacon, Dialog dialog) {
        this.outer = outer;
        this.screen = screen;
        this.beacon = beacon;
        this.dialog = dialog;
    }

    @Override
    public void onConfirm() {
        try {
            if (screen.confirmReport(beacon)) {
                dialog.dismiss();
            }
        } catch (Exception ex) {
            Log.e("ListenerUtil", "error confirming report", ex);
        }
    }

    @Override
    public void onCancel() {}
}
