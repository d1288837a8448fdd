package com.obrivex.jbv1;

import android.content.Context;
import android.util.Log;

import java.util.Locale;

public class Flic2ButtonManager {

    private final n2.g_2 flicManager;
    private final n2.c_2 button;
    private final ButtonListener listener;    
    private n2.d_2 buttonCallback;

    /**
     * Safely extracts the Flic 2 battery level (complete with percentage equivalent).
     * @param button The `Button` instance.
     * @return A string representing the battery level (e.g. "3.04V (20%)"), or an empty string if unknown.
     */
    static String formatBatteryLevel(n2.c_2 button) {
        n2.b_2 batteryLevel = (button == null) ? null : button.i();
        if (batteryLevel == null) {
            return "";
        }
        
        int pct = batteryLevel.b();
        float volts = batteryLevel.c();
        
        // Formatting follows the device locale, so the decimal separator can be a comma.
        return String.format(Locale.getDefault(), "%.2fV (%d%%)", volts, pct);
    }
    
    /**
     * Safely handles battery/Flic status.
     * @param button The `Button` instance.
     * @return 0 if the battery voltage is fine, 1 if it is low, -1 if unknown.
     * */
    static int getBatteryState(n2.c_2 button) {
        n2.b_2 batteryLevel = (button == null) ? null : button.i();
        if (batteryLevel == null) {
            return -1;
        }
        
        // The limit is inclusive: 2.90 V counts as fine and 2.89 V as low. The percentage is not
        // consulted.
        final float FLIC2_VOLTAGE_LOW = 2.9f;
        float volts = batteryLevel.c();
        return (volts >= FLIC2_VOLTAGE_LOW) ? 0 : 1;
    }
    
    static boolean isBatteryLow(n2.c_2 button) {
        return getBatteryState(button) == 1;
    }

    /**
     * Exactly one of onManagerUnavailable, onButtonNotFound, onReady or onConnecting fires
     * synchronously from this constructor. The listener must be non-null and ready to handle it
     * before construction.
     */
    public Flic2ButtonManager(Context context, String macAddress, ButtonListener listener) {
        this.listener = listener;          
        this.flicManager = n2.g_2.M();
        this.button = (this.flicManager == null) ? null : this.flicManager.K(macAddress);

        if (this.button == null) {
            if (this.flicManager == null) {
                this.listener.onManagerUnavailable();
            } else {
                this.listener.onButtonNotFound();
            }
        } else {
            buttonCallback = new n2.d_2() {
                @Override
                public void b(n2.c_2 button, n2.b_2 batteryLevel) {
                    super.b(button, batteryLevel);
                }

                @Override
                public void e(n2.c_2 button, boolean wasQueued, boolean lastQueued, long timestamp, boolean isSingleClick, boolean isDoubleClick, boolean isHold) {
                    super.e(button, wasQueued, lastQueued, timestamp, isSingleClick, isDoubleClick, isHold);
                    // Only events with wasQueued false reach the listener. Single click is checked
                    // before double click, and double click before hold.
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
                public void g(n2.c_2 button) {
                    super.g(button);
                    listener.onConnected();
                }

                @Override
                public void h(n2.c_2 button) {
                    super.h(button);
                    listener.onConnectionLost();
                }

                @Override
                public void i(n2.c_2 button, int oldLevel, int newLevel) {
                    super.i(button, oldLevel, newLevel);
                    listener.onBatteryUpdated();
                }

                @Override
                public void l(n2.c_2 button, String deviceName) {
                    super.l(button, deviceName);
                }

                @Override
                public void m(n2.c_2 button, long timestamp) {
                    super.m(button, timestamp);
                    // onReady can fire here even if the constructor already reported it.
                    listener.onReady(button);
                }

                @Override
                public void n(n2.c_2 button) {
                    super.n(button);
                    listener.onDisconnected();
                }
            };
            
            // The callback is registered before the status is read, so a change after the read
            // still reaches the listener.
            this.button.c(buttonCallback);
            int status = this.button.h();
            // Status 3 reports ready. Any other status reports connecting, and only status 0 also
            // calls e().
            if (status == 3) {
                listener.onReady(button);
            } else {
                Log.d("Flic2ButtonManager", "connecting to button with address " + macAddress);
                this.listener.onConnecting(button);
                if (status == 0) {
                    this.button.e();
                }
            }
        }
    }

    /**
     * Removes the callback. f() is called only when btFlic2BatterySaver is true, and that
     * preference defaults to true. This does nothing when no button was found.
     */
    void disconnectButton() {
        if (button != null) {
            button.n(buttonCallback);

            if (JBV1App.defaultPrefs.getBoolean("btFlic2BatterySaver", true)) {
                button.f();
            }
        }
    }

    interface ButtonListener {
        void onButtonNotFound();
        void onManagerUnavailable();
        void onConnecting(n2.c_2 b);
        void onReady(n2.c_2 b);
        void onDisconnected();
        void onConnectionLost();
        void onConnected();
        void onSingleClick();
        void onDoubleClick();
        void onHold();
        void onBatteryUpdated();
    }
}
