/*
 * Confirm handler for starting an auto mute on a mark. startAutoMute is called with 25, and a
 * positive returned expiry is stored in updatedAtMillis; otherwise the field is left unchanged.
 * The mark dialog is closed either way.
 */
package com.obrivex.jbv1;

import android.app.Dialog;

class AutoMuteConfirm implements MessageDialog.ConfirmListener {
    final AlertMarker marker;
    final Dialog dialog;

    AutoMuteConfirm(AlertMarker marker, Dialog dialog) {
        this.marker = marker;
        this.dialog = dialog;
    }

    @Override
    public void onConfirm() {
        long expiry = JBV1App.primaryDatabase.startAutoMute(marker, 25);
        if (expiry > 0) {
            marker.updatedAtMillis = expiry;
        }
        dialog.dismiss();
    }

    @Override
    public void onCancel() {}
}
