/*
 * Listens to the device's accelerometer and gravity sensors through one shared listener. It
 * removes the latest gravity reading from each acceleration sample, smooths the result with an
 * exponential low-pass filter and keeps the last five filtered samples. getSmoothedAverage
 * averages those samples for callers, isAvailable tells whether registration happened, and destroy
 * unregisters the listener. Gravity and acceleration arrive as separate events, so each
 * acceleration sample uses whichever gravity vector arrived last.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

public class Accelerometer {
    private Context context;
    private SensorManager sensorManager;
    /**
     * Weight kept from the previous filter output, so each new sample contributes 1 - 0.8 = 0.2.
     */
    private final float smoothing = 0.8f;
    private float[] gravity = {0.0f, 0.0f, 0.0f};
    private float[] acceleration = {0.0f, 0.0f, 0.0f};
    private float[] filtered = {0.0f, 0.0f, 0.0f};
    /**
     * Last five filtered samples, newest at index 0; they stay all zeros until five samples have
     * arrived.
     */
    private float[][] history = {new float[3], new float[3], new float[3], new float[3], new float[3]};
    /**
     * Type of the registered accelerometer, used to route events; -1 means the sensors could not
     * be set up.
     */
    private int sensorType = -1;
    private Sensor gravitySensor = null;
    private float lastValue = 0.0f;

    public Accelerometer(Context context) {
        this.context = context;
        try {
            SensorManager sensorService = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            this.sensorManager = sensorService;
            if (sensorService != null) {
                gravitySensor = sensorService.getDefaultSensor(Sensor.TYPE_GRAVITY);
                Sensor accelerometer = sensorService.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                // Both sensors are required; if either is missing, nothing is registered and
                // isAvailable() returns false.
                if (gravitySensor != null && accelerometer != null) {
                    sensorType = accelerometer.getType();
                    // One listener serves both sensors and tells them apart by the event's sensor
                    // type.
                    sensorService.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
                    sensorService.registerListener(sensorListener, gravitySensor, SensorManager.SENSOR_DELAY_GAME);
                } else sensorType = -1;
            } else {
                sensorType = -1;
                Log.d("Accelerometer", "no sensor service");
            }
        } catch (Exception e) {
            sensorType = -1;
            Log.e("Accelerometer", "error creating accelerometer", e);
        }
    }

    /**
     * Updates gravity by low-passing the input, then writes the input minus that estimate to
     * output.
     */
    private void subtractGravity(float[] output, float[] input) {
        lowPass(gravity, input);
        output[0] = input[0] - gravity[0];
        output[1] = input[1] - gravity[1];
        output[2] = input[2] - gravity[2];
    }

    /**
     * Exponential smoothing in place: with an output of 0 and an input of 10, a component becomes
     * 2.0, then 3.6 after a second input of 10.
     */
    private void lowPass(float[] output, float[] input) {
        output[0] = (output[0] * smoothing) + (input[0] * (1.0f - smoothing));
        output[1] = (output[1] * smoothing) + (input[1] * (1.0f - smoothing));
        output[2] = (output[2] * smoothing) + (input[2] * (1.0f - smoothing));
    }

    public void destroy() {
        try {
            // Fetches the service again if the constructor did not get it; unregistering without
            // naming a sensor removes the listener from every sensor.
            if (this.sensorManager == null)  this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            if (this.sensorManager != null) this.sensorManager.unregisterListener(sensorListener);
        } catch (Exception e) {
            Log.e("Accelerometer", "error destroying accelerometer",e);
        }
    }

    float[] getSmoothedAverage() {
        // Mean of each axis over the five history slots, so early calls include the zero-filled
        // slots.
        float x = (history[0][0] + history[1][0] + history[2][0] + history[3][0] + history[4][0]) / 5.0f;
        float y = (history[0][1] + history[1][1] + history[2][1] + history[3][1] + history[4][1]) / 5.0f;
        float z = (history[0][2] + history[1][2] + history[2][2] + history[3][2] + history[4][2]) / 5.0f;
        // Returns the scaled z mean and the scaled length of the mean vector; for example, z
        // values of 1 to 5 give a mean of 3, and 3 × 0.1019716 = 0.3059148.
        float zZero = z * 0.1019716f;
        float g = (float) Math.sqrt((x * x) + (y * y) + (z * z)) * 0.1019716f;
        return new float[] {zZero, g};
    }

    private final SensorEventListener sensorListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                // Acceleration events subtract the latest gravity vector, which is all zeros until
                // the first gravity event, then feed the low-pass filter.
                if (event.sensor.getType() == Accelerometer.this.sensorType) {
                    Accelerometer.this.acceleration = event.values;
                    if (Accelerometer.this.gravitySensor != null) {
                        for (int i = 0; i < Accelerometer.this.acceleration.length; i++) {
                            Accelerometer.this.acceleration[i] = Accelerometer.this.acceleration[i] - Accelerometer.this.gravity[i];
                        }
                        Accelerometer.this.lowPass(Accelerometer.this.filtered, Accelerometer.this.acceleration);
                    } else {
                        Accelerometer.this.subtractGravity(Accelerometer.this.filtered, Accelerometer.this.acceleration);
                    }
                    // Shifts history references down one slot, dropping the oldest.
                    for (int i2 = Accelerometer.this.history.length - 1; i2 > 0; i2--) {
                        Accelerometer.this.history[i2] = Accelerometer.this.history[i2 - 1];
                    }
                    // Cloned because filtered is updated in place on every event; storing it
                    // directly would make the slots share one array.
                    Accelerometer.this.history[0] = Accelerometer.this.filtered.clone();
                } else if (event.sensor.getType() == Sensor.TYPE_GRAVITY) Accelerometer.this.gravity = event.values;
                else Accelerometer.this.lastValue = event.values[2];
            } catch (Exception e) {
                Log.e("Accelerometer", "onSensorChanged error",e);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * True only when both sensors were found and registered.
     */
    boolean isAvailable() {
        return sensorType != -1;
    }
}
