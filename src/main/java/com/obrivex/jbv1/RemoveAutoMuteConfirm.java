/*
 * Ends an auto mute once the user confirms. cancelAutoMute receives the current updatedAtMillis,
 * and then updatedAtMillis is reloaded with getAutoMuteExpiry, so it reflects whatever expiry is
 * still stored rather than being forced to 0.
 */
package com.obrivex.jbv1;

import android.app.Dialog;

class RemoveAutoMuteConfirm implements MessageDialog.ConfirmListener {
    final AlertMarker marker;
    final Dialog dialog;

    RemoveAutoMuteConfirm(AlertMarker marker, Dialog dialog) {
        this.marker = marker;
        this.dialog = dialog;
    }

    @Override
    public void onConfirm() {
        JBV1App.primaryDatabase.cancelAutoMute(marker.updatedAtMillis);
        marker.updatedAtMillis = JBV1App.primaryDatabase.getAutoMuteExpiry(marker);
        dialog.dismiss();
    }

    @Override
    public void onCancel() {}
}
