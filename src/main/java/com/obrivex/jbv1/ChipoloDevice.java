/*
 * Represents a BLE tracker found in a scan result, with fixed names, a drawable resource, and a
 * scan filter that matches on its service UUID.
 */
package com.obrivex.jbv1;

import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;

public class ChipoloDevice extends BleTracker {
    static final ParcelUuid serviceUuid = ParcelUuid.fromString("0000FE65-0000-1000-8000-00805F9B34FB");
    static final ParcelUuid altServiceUuid = ParcelUuid.fromString("0000FE33-0000-1000-8000-00805F9B34FB");

    public ChipoloDevice(ScanResult result) {
        super(result);
        this.name = "Chipolo";
        this.displayName = "Chipolo";
        // The drawable resource id is stored in priorityLevel.
        this.priorityLevel = R.drawable.tracker_chipolo;
    }

    /**
     * The filter is built on serviceUuid alone.
     */
    static ScanFilter createScanFilter() {
        ScanFilter.Builder builder = new ScanFilter.Builder();
        builder.setServiceUuid(serviceUuid);
        return builder.build();
    }

    @Override
    boolean isLegacy() {
        return false;
    }

    @Override
    String getTypeName() {
        return "Chipolo";
    }
}
