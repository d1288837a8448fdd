/*
 * Represents a detected BLE tracker of the Tile type, built from a scan result, and supplies the
 * scan filter used to find such devices; trackers of this type report that they are not trackable.
 */
package com.obrivex.jbv1;

import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;

/**
 * Tile device scanner.
 */
public class TileScanner extends BleTracker {
    static final ParcelUuid SERVICE_UUID_FEED = ParcelUuid.fromString("0000FEED-0000-1000-8000-00805F9B34FB");
    static final ParcelUuid SERVICE_UUID_FEEC = ParcelUuid.fromString("0000FEEC-0000-1000-8000-00805F9B34FB");

    public TileScanner(ScanResult scanResult) {
        super(scanResult);

        this.name = "Tile";
        this.displayName = "Tile";
        this.priorityLevel = R.drawable.tracker_tile;
    }

    // matches service data 02 00 under the 0xFEED service
    static ScanFilter createScanFilter() {
        ScanFilter.Builder builder = new ScanFilter.Builder();
        // A mask of 0xFF on both bytes makes each of them compare exactly.
        builder.setServiceData(SERVICE_UUID_FEED, new byte[] {0x02,0x00}, new byte[] {(byte)0xFF,(byte)0xFF});
        return builder.build();
    }

    @Override
    String getTypeName() {
        return "Tile";
    }

    @Override
    boolean isTrackable() {
        return false;
    }
}
