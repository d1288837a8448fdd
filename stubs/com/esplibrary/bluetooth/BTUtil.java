// Stand-in for the detector's ESP client library (com.esplibrary), which no registry serves.
package com.esplibrary.bluetooth;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.UUID;

/** Bluetooth helpers of the ESP library. */
public class BTUtil {
    /** The standard Serial Port Profile UUID that classic (SPP) detector adapters serve. */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static boolean isBluetoothSupported(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null && manager.getAdapter() != null;
    }
}
