/*
 * Confirm handler for the Un-Whitelist prompt, which ListenerUtil opens for a watched aircraft
 * when confirmAircraftActions is on. After the delete and the status message, the dialog the
 * prompt came from is dismissed whether or not the delete succeeded.
 */
package com.obrivex.jbv1;

import android.app.Dialog;
import android.util.Log;

/**
 * Removes the whitelist entry keyed by icao; watched is cleared only if the removal did not
 * throw.
 */
class UnwhitelistAircraftConfirm implements MessageDialog.ConfirmListener {
    final Aircraft aircraft;
    final V1Screen screen;
    final Dialog dialog;

    UnwhitelistAircraftConfirm(Aircraft aircraft, V1Screen screen, Dialog dialog) {
        this.aircraft = aircraft;
        this.screen = screen;
        this.dialog = dialog;
    }

    @Override
    public void onConfirm() {
        try {
            JBV1App.primaryDatabase.deleteAircraftListing(aircraft.icao);
            aircraft.watched = false;
            screen.statusBar.showMessage("Aircraft UN-WHITELISTED");
        } catch (Exception e) {
            Log.e("ListenerUtil", "error un-whitelisting aircraft", e);
        }
        dialog.dismiss();
    }

    @Override
    public void onCancel() {}
}
