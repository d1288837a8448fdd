package com.obrivex.jbv1;

import android.app.Dialog;

/**
 * Confirmed blacklist: sets handled and reloads lastAlertTime from the database before closing.
 */
class BlacklistTrackerConfirm implements MessageDialog.ConfirmListener {
    final BleTracker tracker;
    final Dialog dialog;

    BlacklistTrackerConfirm(BleTracker tracker, Dialog dialog) {
        this.tracker = tracker;
        this.dialog = dialog;
    }

    @Override
    public void onConfirm() {
        tracker.handled = true;
        tracker.lastAlertTime = JBV1App.primaryDatabase.getTrackerAlertTime(tracker);
        dialog.dismiss();
    }

    @Override
    public void onCancel() {}
}
