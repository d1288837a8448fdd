// Stand-in for the detector's ESP client library (com.esplibrary), which no registry serves.
package com.esplibrary.bluetooth;

/** How the client reaches the detector: classic Bluetooth, Bluetooth LE or demo playback. */
public enum ConnectionType {
    SPP, LE, Demo, Invalid
}
