/*
 * Confirm handler for the Whitelist prompt, which ListenerUtil opens for an unwatched aircraft
 * when confirmAircraftActions is on. Errors are logged and shown nowhere else, and the aircraft
 * dialog is dismissed in every case.
 */
package com.obrivex.jbv1;

import android.app.Dialog;
import android.util.Log;

/**
 * Confirmed whitelist: status 1 is written first, so watched turns true only if that write did
 * not throw.
 */
class WhitelistAircraftConfirm implements MessageDialog.ConfirmListener {
    final Aircraft aircraft;
    final V1Screen screen;
    final Dialog dialog;

    WhitelistAircraftConfirm(Aircraft aircraft, V1Screen screen, Dialog dialog) {
        this.aircraft = aircraft;
        this.screen = screen;
        this.dialog = dialog;
    }

    @Override
    public void onConfirm() {
        try {
            JBV1App.primaryDatabase.setAircraftStatus(aircraft, 1);
            aircraft.watched = true;
            screen.statusBar.showMessage("Aircraft WHITELISTED");
        } catch (Exception e) {
            Log.e("ListenerUtil", "error whitelisting aircraft", e);
        }
        dialog.dismiss();
    }

    @Override
    public void onCancel() {}
}
