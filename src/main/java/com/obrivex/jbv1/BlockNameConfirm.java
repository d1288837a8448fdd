/*
 * Receives the remember flag from the Block Name prompt and stores a block filter on the alert
 * source's description. A true flag passes geofenceId as the expiry argument and false passes 0;
 * with geofence id 12, true gives addFilterWithExpiry(filter, 12). A linked carputer is then told
 * to update.
 */
package com.obrivex.jbv1;

import android.app.Dialog;
import android.util.Log;

class BlockNameConfirm implements MessageDialog.CheckListener {
    final long geofenceId;
    final AlertRecord2 alert;
    final V1Screen screen;
    final Dialog dialog;

    BlockNameConfirm(long geofenceId, AlertRecord2 alert, V1Screen screen, Dialog dialog) {
        this.geofenceId = geofenceId;
        this.alert = alert;
        this.screen = screen;
        this.dialog = dialog;
    }

    @Override
    public void onConfirmed(boolean remember) {
        try {
            long expiry = remember ? geofenceId : 0;
            JBV1App.primaryDatabase.addFilterWithExpiry(AlertFilter.create("name", alert.previousSource.getDescription(), true, "block"), expiry);
            if (screen.carputerLink != null) {
                screen.carputerLink.pushUpdate();
            }
        } catch (Exception e) {
            Log.e("ListenerUtil", "error", e);
        }
        dialog.dismiss();
    }

    @Override
    public void onCancel() {}
}
