/*
 * Holds one device entry: name, address, model string, active and muted flags, last-seen time, tag
 * and signal. It is built either from stored values or from a BluetoothDevice. In the
 * BluetoothDevice case the model is "V1C" for classic devices and "V1C-LE" otherwise, and isLe
 * tests for exactly that string.
 */
package com.obrivex.jbv1;

import android.bluetooth.BluetoothDevice;

public class V1Device {
    String name;
    String address;
    String model;
    boolean active;
    boolean muted = false;
    long lastSeen;
    String tag;
    /**
     * The second constructor never sets muted or signal, so those entries keep false and -1.
     */
    int signal = -1;

    public V1Device(String name, String address, String model, boolean active, boolean muted,
                    long lastSeen, String tag, int signal) {
        this.name = name;
        this.address = address;
        this.model = model;
        this.active = active;
        this.muted = muted;
        this.lastSeen = lastSeen;
        this.tag = tag;
        this.signal = signal;
    }

    public boolean isLe() {
        return "V1C-LE".equals(model);
    }

    public V1Device(BluetoothDevice device, boolean active, long lastSeen, String tag) {
        try {
            this.name = device.getName();
            this.address = device.getAddress();
            // A null or empty Bluetooth name is stored as "N/A", so name is never null on this
            // path.
            if (this.name == null || this.name.isEmpty()) {
                this.name = "N/A";
            }
            // Only DEVICE_TYPE_CLASSIC maps to "V1C"; LE, dual-mode and unknown types all become
            // "V1C-LE".
            this.model = device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC ? "V1C" : "V1C-LE";
            this.active = active;
            this.lastSeen = lastSeen;
            this.tag = tag;
        } catch (SecurityException ex) {
            this.name = "N/A";
            this.address = device.getAddress();
            this.model = "V1C-LE";  // assume
            this.active = active;
            this.lastSeen = lastSeen;
            this.tag = tag;
        }
    }
}
