// Stand-in for the Flic 2 Android library (io.flic.flic2libandroid), which no registry serves: a
// battery reading of a Flic 2 button.
package io.flic.flic2libandroid;

public class BatteryLevel {

    private final float voltage;

    public BatteryLevel(float voltage) {
        this.voltage = voltage;
    }

    public float getVoltage() {
        return voltage;
    }

    /** Rough charge left, from the voltage of the coin cell: 2.6 V or less is 0%, 3.0 V is 100%. */
    public int getEstimatedPercentage() {
        float pct = (voltage - 2.6f) / (3.0f - 2.6f) * 100f;
        return Math.round(Math.max(0f, Math.min(100f, pct)));
    }
}
