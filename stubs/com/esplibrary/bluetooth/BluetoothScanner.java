// Stand-in for the detector's ESP client library (com.esplibrary), which no registry serves.
// With no radio on this host, a scan finds the simulated detector (client.SimulatedV1).
package com.esplibrary.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.esplibrary.client.SimulatedV1;

/**
 * Scans for detectors of one connection type. While scanning, the simulated detector is reported once
 * a second if it uses that type (in range, answering or not); after the timeout the scan stops and
 * onScanCompleted is called.
 */
public class BluetoothScanner {
    private static final int REPORT_INTERVAL_MS = 1000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable report = this::report;
    private final Runnable timeout = this::onTimeout;
    private final BluetoothAdapter adapter;
    private BTScanListener callback;
    private long timeoutMs = 10000;
    private boolean scanning;
    private ConnectionType type;

    public BluetoothScanner(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager != null ? manager.getAdapter() : null;
    }

    /** True for the advertised names of detector adapters (V1connection, V1C-LE..., V1G2...). */
    public static boolean isV1Connection(String name) {
        return name != null && (name.startsWith("V1C") || name.startsWith("V1G2") || name.startsWith("V1connection"));
    }

    public void setScanCallback(BTScanListener callback) {
        this.callback = callback;
    }

    public void setTimeout(long timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    /** Kept for callers; a simulated scan has no power modes. */
    public void setScanMode(int scanMode) {
    }

    public boolean scanForType(ConnectionType type) {
        stopScan();
        this.type = type;
        scanning = true;
        handler.post(report);
        handler.postDelayed(timeout, timeoutMs);
        return true;
    }

    public void stopScan() {
        scanning = false;
        handler.removeCallbacks(report);
        handler.removeCallbacks(timeout);
    }

    public boolean isScanning() {
        return scanning;
    }

    private void report() {
        if (!scanning) return;
        if (adapter != null && callback != null && type == SimulatedV1.TYPE) {
            callback.onDeviceScanned(this, adapter.getRemoteDevice(SimulatedV1.ADDRESS), type, SimulatedV1.get().getRssi());
        }
        if (scanning) handler.postDelayed(report, REPORT_INTERVAL_MS);
    }

    private void onTimeout() {
        stopScan();
        if (callback != null) callback.onScanCompleted(this);
    }
}
