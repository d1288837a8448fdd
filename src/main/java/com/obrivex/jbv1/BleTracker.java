package com.obrivex.jbv1;

import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.util.Log;
import android.view.View;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Follows one BLE device across scans. It keeps RSSI statistics and the distance the phone moved
 * while the device was being seen.
 */
public class BleTracker {
    long firstSeen;     // first scanResult seen
    long lastSeen;      // last scanResult seen
    long elapsed;       // elapsed time between first and last scan
    ScanResult scanResult;    // last scan/scanResult
    int firstRssi;      // first signal strength
    int lastRssi;       // last signal strength
    int rssiSum;        // sum of all signal strengths
    int rssiAverage;    // average signal strength for all scans
    int count;          // how many times the item was scanned
    long pendingTime;

    double lat;
    double lon;
    double prevLat;
    double prevLon;
    double distance;
    double speed;

    String address;

    String name = "Unknown";
    TrackerListener listener;   // receives messages from this tracker

    boolean alarmActive;
    boolean highlighted;
    boolean favorite;
    boolean handled;
    String displayName = "Unknown Tracker";
    int priorityLevel;
    long lastAlertTime;

    AlertRow alertData;
    AlertOverlayRow infoData;
    GridItem gridItem;
    View.OnClickListener clickListener;

    boolean isTrackable() {
        return true;
    }

    boolean isVisible() {
        return true;
    }

    /*
     * True when the tracker is shown in an alert row or a grid item.
     */
    boolean isLinked() {
        return alertData != null || gridItem != null;
    }


    boolean isLegacy() {
        return false;
    }

    boolean isFavorite() {
        return favorite;
    }

    String getTypeName() {
        return "Tracker";
    }

    /*
     * Ringing is not supported by the base tracker; the listener is told so.
     */
    void requestRing(Context context) {
        Log.w("Tracker", "ring not supported for this tracker");
        if (listener != null) {
            listener.onMessage("ring not supported for this tracker");
        }
    }


    /*
     * Update the Tracker with a new scan result.
     */
    void update(ScanResult scanResult) {
        this.scanResult = scanResult;
        this.lastSeen = JBV1Util.getElapsedRealtime();
        this.elapsed = lastSeen - firstSeen;
        this.lastRssi = scanResult.getRssi();
        rssiSum += lastRssi;
        count++;
        // Integer division truncates toward zero, e.g. a sum of -151 over 2 scans gives -75.
        rssiAverage = rssiSum / count;
        double lastLat = JBV1App.currentLatitude;
        double lastLon = JBV1App.currentLongitude;
        // A coordinate of exactly 0 is taken as no fix. Both the current and the previous position
        // must be non-zero.
        if ((lastLat != 0 && lastLon != 0) && (prevLat != 0 && prevLon != 0)) {
            // Distance builds up only from the third scan onward, and only once the device has
            // been seen for more than 5 s.
            if (elapsed > 5000 && count > 2) {
                double dis = AlertMarker.haversineMeters(prevLat, prevLon, lastLat, lastLon);

                this.distance += dis;
            }
        }
        // The previous position is updated on every call, even when the leg was not counted. Legs
        // that were skipped are never added later.
        prevLat = lastLat;
        prevLon = lastLon;
    }

    /*
     * Return a priority value for the strength of the signal
     */
    int getSignalPriority() {
        // Uses only the latest RSSI, not the average.
        return TrackerDetector.mapDistance(lastRssi);
    }

    void notifyChanged() {
        AlertTableUtil.clearSecondaryRow(this);
        AlertTableUtil.clearSecondaryGridItem(this);
    }

    @Override
    public String toString() {
        return "tracker: (" + count + ") " + scanResult.getRssi() + " " + getTypeName() + " " + scanResult.getDevice().getAddress();
    }

    public BleTracker(ScanResult result) {
        this.scanResult = result;
        // If the device address cannot be read, address becomes an empty string.
        try {
            this.address = result.getDevice().getAddress();
        }
        catch (Exception e) {
            this.address = "";
        }
        this.firstSeen = JBV1Util.getElapsedRealtime();
        this.lastSeen = this.firstSeen;
        this.elapsed = 0;
        this.firstRssi = result.getRssi();
        this.lastRssi = this.firstRssi;
        this.rssiSum = this.firstRssi;
        this.rssiAverage = this.firstRssi;
        this.count = 1;
        this.lat = JBV1App.currentLatitude;
        this.lon = JBV1App.currentLongitude;
        // Distance is measured from the position at the time the tracker was created.
        this.prevLat = this.lat;
        this.prevLon = this.lon;
        this.distance = 0;
        this.speed = 0;
    }

    void setListener(TrackerListener listener) {
        this.listener = listener;
    }

    interface TrackerListener {
        public void onMessage(String message);
        void onRinging();
        void onRingStopped();
        void onMuted();
        void onUnmuted();
        void onSelected();
        void onDeselected();
    }
    /**
     * Returns the SHA-256 digest of data as hex. Every Java platform must provide SHA-256, so the
     * wrapped exception is not expected.
     */
    public  static String sha256Hex(byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hashBytes = digest.digest(data);  // Hash the input, get bytes
            return JBV1Util.bytesToHex(hashBytes);  // Convert to hex string
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("SHA-256 algorithm not available", e);
        }
    }
}
