/*
 * Connects one Flic 2 button, found by its Bluetooth address through the Flic2Manager singleton,
 * and relays its events to a ButtonListener. The constructor does the lookup and reports a missing
 * manager or button through the listener. When the button is found, it registers a
 * Flic2ButtonListener that maps the library's callbacks onto ButtonListener methods, then starts
 * or reports the connection. disconnectButton undoes the registration and may drop the link.
 * Static helpers read the button's last known battery level, both for display and for a
 * low-voltage check.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.util.Log;

import java.util.Locale;

import io.flic.flic2libandroid.BatteryLevel;
import io.flic.flic2libandroid.Flic2Button;
import io.flic.flic2libandroid.Flic2ButtonListener;
import io.flic.flic2libandroid.Flic2Manager;

public class Flic2ButtonManager {

    private final Flic2Manager flicManager;
    private final Flic2Button button;
    /**
     * Must not be null, since the constructor calls it in every branch.
     */
    private final ButtonListener listener;    
    /**
     * Stays null when no button was found; disconnectButton only uses it when button is non-null.
     */
    private Flic2ButtonListener buttonCallback;

    /**
     * Safely extracts the Flic 2 battery level (complete with percentage equivalent).
     * @param button The `Button` instance.
     * @return A string representing the battery level (e.g. "3.04V (20%)"), or an empty string if unknown.
     */
    static String formatBatteryLevel(Flic2Button button) {
        BatteryLevel batteryLevel = (button == null) ? null : button.getLastKnownBatteryLevel();
        if (batteryLevel == null) {
            return "";
        }
        
        int pct = batteryLevel.getEstimatedPercentage();
        float volts = batteryLevel.getVoltage();
        
        // The default locale also sets the decimal mark, so 3.04 volts may print as 3,04V in some
        // locales.
        return String.format(Locale.getDefault(), "%.2fV (%d%%)", volts, pct);
    }
    
    /**
     * Safely handles battery/Flic status.
     * @param button The `Button` instance.
     * @return 0 if the battery voltage is fine, 1 if it is low, -1 if unknown.
     * */
    static int getBatteryState(Flic2Button button) {
        BatteryLevel batteryLevel = (button == null) ? null : button.getLastKnownBatteryLevel();
        if (batteryLevel == null) {
            return -1;
        }
        
        final float FLIC2_VOLTAGE_LOW = 2.9f;
        float volts = batteryLevel.getVoltage();
        // Exactly 2.9 V counts as fine and returns 0, while 2.85 V returns 1.
        return (volts >= FLIC2_VOLTAGE_LOW) ? 0 : 1;
    }
    
    static boolean isBatteryLow(Flic2Button button) {
        // An unknown level (-1) does not count as low.
        return getBatteryState(button) == 1;
    }

    public Flic2ButtonManager(Context context, String macAddress, ButtonListener listener) {
        this.listener = listener;          
        this.flicManager = Flic2Manager.getInstance();
        // A null manager leaves button null as well, and the branch below tells that case apart
        // from an unknown address.
        this.button = (this.flicManager == null) ? null : this.flicManager.getButtonByBdAddr(macAddress);

        if (this.button == null) {
            if (this.flicManager == null) {
                this.listener.onManagerUnavailable();
            } else {
                this.listener.onButtonNotFound();
            }
        } else {
            // Each override calls the base method first, then forwards to the listener passed to
            // this constructor.
            buttonCallback = new Flic2ButtonListener() {
                @Override
                public void onBatteryLevelUpdated(Flic2Button button, BatteryLevel batteryLevel) {
                    super.onBatteryLevelUpdated(button, batteryLevel);
                    listener.onBatteryUpdated();
                }

                @Override
                public void onButtonSingleOrDoubleClickOrHold(Flic2Button button, boolean wasQueued, boolean lastQueued, long timestamp, boolean isSingleClick, boolean isDoubleClick, boolean isHold) {
                    super.onButtonSingleOrDoubleClickOrHold(button, wasQueued, lastQueued, timestamp, isSingleClick, isDoubleClick, isHold);
                    // Events with wasQueued set are dropped, so queued clicks never reach the
                    // listener; the flags are tested in single, double, hold order and only the
                    // first true one is reported.
                    if (!wasQueued) {
                        if (isSingleClick) {
                            listener.onSingleClick();
                        } else if (isDoubleClick) {
                            listener.onDoubleClick();
                        } else if (isHold) {
                            listener.onHold();
                        }
                    }
                }

                @Override
                public void onConnect(Flic2Button button) {
                    super.onConnect(button);
                    listener.onConnected();
                }

                @Override
                public void onDisconnect(Flic2Button button) {
                    super.onDisconnect(button);
                    listener.onConnectionLost();
                }

                @Override
                public void onFailure(Flic2Button button, int errorCode, int subCode) {
                    // Failures and name changes go only to the base class, because ButtonListener
                    // has no method for them.
                    super.onFailure(button, errorCode, subCode);
                }

                @Override
                public void onNameUpdated(Flic2Button button, String deviceName) {
                    super.onNameUpdated(button, deviceName);
                }

                @Override
                public void onReady(Flic2Button button, long timestamp) {
                    super.onReady(button, timestamp);
                    listener.onReady(button);
                }

                @Override
                public void onUnpaired(Flic2Button button) {
                    super.onUnpaired(button);
                    // Unpairing maps to onDisconnected, while a dropped link maps to
                    // onConnectionLost.
                    listener.onDisconnected();
                }
            };
            
            // Registering before reading the state means any change after the read still reaches
            // the callback.
            this.button.addListener(buttonCallback);
            int status = this.button.getConnectionState();
            // Status 3 reports ready. Any other status reports connecting, and only status 0 also
            // calls connect().
            if (status == 3) {
                // Here button is the field holding the found Flic2Button.
                listener.onReady(button);
            } else {
                Log.d("Flic2ButtonManager", "connecting to button with address " + macAddress);
                this.listener.onConnecting(button);
                if (status == 0) {
                    this.button.connect();
                }
            }
        }
    }

    /**
     * Removes the callback. disconnectOrAbortPendingConnection() is called only when btFlic2BatterySaver is true, and that
     * preference defaults to true. This does nothing when no button was found.
     */
    void disconnectButton() {
        if (button != null) {
            button.removeListener(buttonCallback);

            // The preference is read on each call, so a change takes effect at the next
            // disconnect.
            if (JBV1App.defaultPrefs.getBoolean("btFlic2BatterySaver", true)) {
                button.disconnectOrAbortPendingConnection();
            }
        }
    }

    /**
     * Lookup results arrive from the constructor, and the other callbacks arrive from the button's
     * events.
     */
    interface ButtonListener {
        void onButtonNotFound();
        void onManagerUnavailable();
        void onConnecting(Flic2Button b);
        void onReady(Flic2Button b);
        void onDisconnected();
        void onConnectionLost();
        void onConnected();
        void onSingleClick();
        void onDoubleClick();
        void onHold();
        void onBatteryUpdated();
    }
}
