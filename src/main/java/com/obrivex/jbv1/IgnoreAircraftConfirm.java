/*
 * Carries out a confirmed aircraft ignore. It hides the aircraft through the aircraft client,
 * shows a status message and refreshes the marker when there is one. Unlike blacklisting, it makes
 * no database write. Errors are logged, and the dialog is dismissed either way.
 */
package com.obrivex.jbv1;

import android.app.Dialog;
import android.util.Log;

class IgnoreAircraftConfirm implements MessageDialog.ConfirmListener {
    final V1Screen screen;
    final Aircraft aircraft;
    final Dialog dialog;

    IgnoreAircraftConfirm(V1Screen screen, Aircraft aircraft, Dialog dialog) {
        this.screen = screen;
        this.aircraft = aircraft;
        this.dialog = dialog;
    }

    @Override
    public void onConfirm() {
        try {
            screen.aircraftClient.setAircraftHidden(aircraft, true);
            screen.statusBar.showMessage("Aircraft IGNORED");
            if (aircraft.hasMarker()) {
                aircraft.refresh();
            }
        } catch (Exception e) {
            Log.e("ListenerUtil", "error dismissing aircraft", e);
        }
        dialog.dismiss();
    }

    @Override
    public void onCancel() {}
}
