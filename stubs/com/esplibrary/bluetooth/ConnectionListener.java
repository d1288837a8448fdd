// Stand-in for the detector's ESP client library (com.esplibrary), which no registry serves.
package com.esplibrary.bluetooth;

/** Receives connection events on the main thread. */
public interface ConnectionListener {
    void onConnectionEvent(ConnectionEvent event, boolean willRetry);
}
