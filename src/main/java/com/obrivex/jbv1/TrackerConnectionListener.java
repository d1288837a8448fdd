/*
 * Relays connection events from a BleTracker to the screen. Each callback writes a status text to
 * the status bar, and some also refresh or show the tracker panel. onMessage and onUnmuted
 * re-enable the connect button so another attempt can be made. Panel calls are wrapped, so a panel
 * failure is logged and does not undo a status text already shown.
 */
package com.obrivex.jbv1;

import android.util.Log;
import android.widget.Button;

class TrackerConnectionListener implements BleTracker.TrackerListener {
    final V1Screen screen;
    final Button button;

    TrackerConnectionListener(V1Screen screen, Button button) {
        this.screen = screen;
        this.button = button;
    }

    @Override
    public void onMessage(String message) {
        button.setEnabled(true);
        // The error text embeds the message: message "X" shows "Error X: Try again".
        screen.statusBar.showError("Error " + message + ": Try again");
        try {
            screen.trackerPanel.refreshPanel();
        } catch (Exception e) {
            Log.e("ListenerUtil", "error", e);
        }
    }

    @Override
    public void onRinging() {
        screen.statusBar.showStatus("Connected");
        try {
            screen.trackerPanel.refreshPanel();
        } catch (Exception e) {
            Log.e("ListenerUtil", "error", e);
        }
    }

    @Override
    public void onRingStopped() {
        screen.statusBar.showStatus("Connecting...");
    }

    @Override
    public void onMuted() {
        screen.statusBar.showStatus("Ringing...");
    }

    @Override
    public void onUnmuted() {
        button.setEnabled(true);
        screen.statusBar.showStatus("Disconnected");
        try {
            screen.trackerPanel.refreshPanel();
        } catch (Exception e) {
            Log.e("ListenerUtil", "error", e);
        }
    }

    @Override
    public void onSelected() {
        try {
            screen.trackerPanel.showPanel();
        } catch (Exception e) {
            Log.e("ListenerUtil", "error", e);
        }
    }

    @Override
    public void onDeselected() {
        screen.statusBar.showStatus("Finished");
    }
}
