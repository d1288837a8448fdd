// Stand-in for the detector's ESP client library (com.esplibrary), which no registry serves.
package com.esplibrary.bluetooth;

import android.bluetooth.BluetoothDevice;

/** Results of a {@link BluetoothScanner}, delivered on the main thread. */
public interface BTScanListener {
    void onDeviceScanned(BluetoothScanner scanner, BluetoothDevice device, ConnectionType type, int rssi);

    void onScanCompleted(BluetoothScanner scanner);
}
