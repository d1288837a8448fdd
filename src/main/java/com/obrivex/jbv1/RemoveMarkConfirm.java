/*
 * Removes a user mark once the user confirms. The mark's cluster item, if any, is first taken off
 * the cluster manager and unlinked. Failures there are swallowed, so removeUserMark, the status
 * message (label "X" gives "X mark REMOVED") and the dismissal still run.
 */
package com.obrivex.jbv1;

import android.app.Dialog;

class RemoveMarkConfirm implements MessageDialog.ConfirmListener {
    final AlertMarker marker;
    final V1Screen screen;
    final String label;
    final Dialog dialog;

    RemoveMarkConfirm(AlertMarker marker, V1Screen screen, String label, Dialog dialog) {
        this.marker = marker;
        this.screen = screen;
        this.label = label;
        this.dialog = dialog;
    }

    @Override
    public void onConfirm() {
        try {
            MapMarkerItem item = marker.dataSource;
            if (item != null) {
                screen.clusterManager.removeItem(item);
                marker.dataSource = null;
            }
        } catch (Exception ignored) {}
        marker.removeUserMark();
        screen.statusBar.showMessage(label + " mark REMOVED");
        dialog.dismiss();
    }

    @Override
    public void onCancel() {}
}
