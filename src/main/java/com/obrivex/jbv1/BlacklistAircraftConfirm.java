/*
 * Carries out a confirmed aircraft blacklist. It writes status 0 for the aircraft, shows a warning
 * on the status bar, hides the aircraft through the aircraft client and refreshes its marker if it
 * has one. The steps share one try, so a failure stops the later steps, but the dialog is
 * dismissed in every case.
 */
package com.obrivex.jbv1;

import android.app.Dialog;
import android.util.Log;

class BlacklistAircraftConfirm implements MessageDialog.ConfirmListener {
    final Aircraft aircraft;
    final V1Screen screen;
    final Dialog dialog;

    BlacklistAircraftConfirm(Aircraft aircraft, V1Screen screen, Dialog dialog) {
        this.aircraft = aircraft;
        this.screen = screen;
        this.dialog = dialog;
    }

    @Override
    public void onConfirm() {
        try {
            JBV1App.primaryDatabase.setAircraftStatus(aircraft, 0);
            screen.statusBar.showWarning("Aircraft BLACKLISTED");
            screen.aircraftClient.setAircraftHidden(aircraft, true);
            if (aircraft.hasMarker()) {
                aircraft.refresh();
            }
        } catch (Exception e) {
            Log.e("ListenerUtil", "error blacklisting aircraft", e);
        }
        dialog.dismiss();
    }

    @Override
    public void onCancel() {}
}
