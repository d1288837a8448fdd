// Stand-in for the detector's ESP client library (com.esplibrary), which no registry serves.
package com.esplibrary.bluetooth;

/** Receives the signal strength (dBm) of the connected detector. */
public interface RSSICallback {
    void onRssiRead(int rssi);
}
