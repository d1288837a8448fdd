package com.obrivex.jbv1;

/** Unit conversion of BatteryMonitor. */
public abstract class DeviceSettings {

    static float celsiusToFahrenheit(float celsius) {
        return celsius * 9f / 5f + 32f;
    }
}
