// Stand-in for the detector's ESP client library (com.esplibrary), which no registry serves.
package com.esplibrary.bluetooth;

/** Connection state changes reported to a {@link ConnectionListener}. */
public enum ConnectionEvent {
    Connecting, Connected, Disconnecting, Disconnected, ConnectionFailed, ConnectionLost
}
