/*
 * Confirm handler for discarding a map alert report. It calls screen.discardReport and closes the
 * row dialog only when that returns true. A false result, or an exception (which is logged),
 * leaves the row dialog open.
 */
package com.obrivex.jbv1;

import android.app.Dialog;
import android.util.Log;

class DiscardReportCallback implements MessageDialog.ConfirmListener {
    final AlertRowClickListener outer;
    final V1Screen screen;
    final MapAlert beacon;
    final Dialog dialog;

    DiscardReportCallback(AlertRowClickListener outer, V1Screen screen,
                          MapAlert beacon, Dialog dialog) {
        this.outer = outer;
        this.screen = screen;
        this.beacon = beacon;
        this.dialog = dialog;
    }

    @Override
    public void onConfirm() {
        try {
            if (screen.discardReport(beacon)) {
                dialog.dismiss();
            }
        } catch (Exception ex) {
            Log.e("ListenerUtil", "error discarding report", ex);
        }
    }

    @Override
    public void onCancel() {}
}
