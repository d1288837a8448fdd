/*
 * Receives BLE scan-result broadcasts on Android O and later and hands the first found device to
 * ForegroundService. The first device forwarded is kept in lastDevice, and from then on this
 * receiver instance ignores further scan results. Error codes and callback types from the
 * broadcast are only logged. Any other action is logged and dropped.
 */
package com.obrivex.jbv1;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

/**
 * Takes scan-result broadcasts and passes the first found device to ForegroundService, which sees
 * it as a scanresult action.
 */
public class ScanReceiver extends BroadcastReceiver {

    final String tag = "ScanReceiver";

    /**
     * Once non-null, this blocks all later scan results for this instance; nothing in this class
     * resets it.
     */
    BluetoothDevice lastDevice = null;

    public ScanReceiver() { }

    private void forwardScanResult(final Context context, final BluetoothDevice device) {
        // A null device does nothing, and a failure to start the service is only logged.
        if (device != null) {
            try {
                final Intent mIntent = new Intent(context, ForegroundService.class);
                mIntent.setAction("com.obrivex.jbv1.action.scanresult");
                mIntent.putExtra("DEVICE_EXTRA", device);
                // From Android 8.0 onward, starting a service while the app may be in the
                // background requires startForegroundService.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(mIntent);
                } else {
                    context.startService(mIntent);
                }
            } catch (Exception e) {
                Log.e(tag, "setConnecting", e);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A null action is mapped to "" so the String switch does not throw and the broadcast
        // falls to the default branch.
        if (action==null) {
            action = "";
        }
        switch (action) {
            case "com.obrivex.jbv1.action.oreoscanresult":
                Log.d(tag, "scanReceiver received scanResult action");

                // The scan-result extras from BluetoothLeScanner pending-intent scans exist from
                // API 26, so earlier versions skip this branch.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && this.lastDevice==null) {
                    try {
                        Bundle extras = intent.getExtras();
                        if (extras!=null) {
                            Log.d(tag, "bundle = " + extras.toString());
                        }

                        // A missing error code reads as 0. A non-zero code is only logged, and the
                        // result list is still processed.
                        int errorCode = intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, 0);
                        if (errorCode != 0) {
                            // error code 1 = SCAN_FAILED_ALREADY_STARTED
                            Log.e(tag, "error code = " + errorCode);
                        }
                        // -1 stands for a missing callback type; the value is only logged.
                        int callbackType = intent.getIntExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, -1);
                        Log.d(tag, "callbackType=" + callbackType);

                        List<ScanResult> results = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
                        if (results == null) {
                            Log.w(tag, "results is null");
                        } else {
                            if (results.size()>0) {
                                // Only the first result is used; any other devices in the same
                                // batch are dropped.
                                ScanResult result = results.get(0);
                                // lastDevice is assigned before the null check, so a result with
                                // no device leaves it null and later broadcasts are still handled.
                                lastDevice = result.getDevice();
                                if (lastDevice != null) {
                                    Log.i(tag, "> > > > > > device = " + lastDevice.getName());
                                    forwardScanResult(context, lastDevice);
                                }
                            } else {
                                Log.w(tag, "no results");
                            }
                        }
                    } catch (Exception e) {
                        Log.e(tag, "onReceive error" , e);
                    }
                }
                break;
            default:
                Log.w(tag, "Unknown action = "+action);
                break;
        }
    }
}
