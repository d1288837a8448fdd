/*
 * Tracks the device battery by reading the sticky ACTION_BATTERY_CHANGED broadcast once in the
 * constructor and then receiving later broadcasts through a registered receiver. Each intent's
 * extras are copied into package-visible fields, and the optional listener is told after every
 * update. Callers read the fields or the temperature helpers and call unregister to drop both the
 * receiver and the listener.
 */
package com.obrivex.jbv1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatteryMonitor {
    boolean charging = false;
    boolean pluggedUsb = false;
    boolean pluggedAc = false;
    boolean pluggedWireless = false;
    float level = 0;  // 0-1
    float temperature = 0;  // Celsius
    int health = 0;

    Context context;
    BatteryListener listener = null;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // Fields are refreshed before the listener runs, so onChanged always sees the new
            // values.
            updateFromIntent(intent);
            if (listener != null) {
                listener.onChanged();
            }
        }
    };

    BatteryMonitor(Context context) {
        this.context = context;

        IntentFilter batteryStatus = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver only returns the current sticky intent and registers nothing,
        // which gives the initial values at once.
        Intent intent = context.registerReceiver(null, batteryStatus);
        if (intent != null) {
            // initial status
            updateFromIntent(intent);
            // The receiver is registered only when a sticky intent was returned; otherwise the
            // fields keep their defaults and no further updates arrive.
            context.registerReceiver(receiver, batteryStatus);
        }
    }

    private void updateFromIntent(Intent intent) {
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery still counts as charging, so charging stays true while the device sits
        // plugged in at 100%.
        charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;

        // A missing extra gives -1, which matches no plug constant, so all three plug flags end up
        // false.
        int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        pluggedUsb = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        pluggedAc = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
        pluggedWireless = chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS;
        // Level is level divided by scale, for example 80 / 100 = 0.8; if both extras are missing,
        // -1 / -1 yields 1.0.
        level = (float) intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) /
                (float) intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
        // The extra is in tenths of a degree Celsius, so 253 becomes 25.3.
        temperature = (float) intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0f;
    }

    void unregister() {
        // The listener is cleared before the receiver is removed, so no callback runs during
        // teardown.
        this.listener = null;
        context.unregisterReceiver(receiver);
    }

    // return one of BatteryManager.BATTERY_HEALTH_*  (val 2 is good)
    int getHealth() {
        return health;
    }

    // temperature in Celsius or Fahrenheit
    int getTemperature(boolean useCelsius) {
        if (useCelsius)
            return Math.round(temperature);
        return Math.round(DeviceSettings.celsiusToFahrenheit(temperature));
    }

    String getTemperatureText(boolean useCelsius){
        int temp = getTemperature(useCelsius);
        // Readings up to 99 get a degree sign, for example "98°"; three-digit readings such as 104
        // are returned bare as "104".
        if (temp < 100) {
            return String.valueOf(temp) + '\u00B0';  // degree symbol
        }
        return  String.valueOf(temp);
    }

    // get notified of battery changes
    void setListener(BatteryListener listener) {
        this.listener = listener;
    }

    interface BatteryListener {
        void onChanged();
    }
}
