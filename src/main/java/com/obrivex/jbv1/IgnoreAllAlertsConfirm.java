/*
 * Marks every alert in the screen's alert client stale once the user confirms. If iteration throws
 * part way, alerts already visited stay stale and the rest do not, and a failure message replaces
 * the success one. The row dialog closes in both cases.
 */
package com.obrivex.jbv1;

import android.app.Dialog;
import android.util.Log;

class IgnoreAllAlertsConfirm implements MessageDialog.ConfirmListener {
    final AlertRowClickListener outer;
    final V1Screen screen;
    final Dialog dialog;

    IgnoreAllAlertsConfirm(AlertRowClickListener outer, V1Screen screen, Dialog dialog) {
        this.outer = outer;
        this.screen = screen;
        this.dialog = dialog;
    }

    @Override
    public void onConfirm() {
        try {
            for (MapAlert entry : screen.alertClient.alerts) {
                    entry.isStale = true;
            }
            screen.statusBar.showMessage("ALL alerts IGNORED");
        } catch (Exception e) {
            Log.e("IgnoreAllAlertsConfirm", "Marking alerts stale failed", e);
            screen.statusBar.showMessage("Could not ignore all alerts");
        }
        dialog.dismiss();
    }

    @Override
    public void onCancel() {}
}
