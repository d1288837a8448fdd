package com.obrivex.jbv1;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * BLE-based tracker scanner.
 *
 * Scans for Bluetooth LE advertisements matching the tracker types enabled in
 * preferences (AirTag, SmartTag, Chipolo, Tile).  Each device is wrapped in a
 * {@link BleTracker} (or subclass) and kept in a map keyed by device address.
 *
 * The detector stops itself when the user has travelled far enough without an
 * alerting tracker, or when no trackers have been seen after some distance or time.
 */
public class TrackerDetector {

    /** Package-internal setter for test mode. */
    void setTrackerTestMode(boolean testMode) {
        // Read at each auto-stop check and alert test, so it applies without a restart.
        trackerTestMode = testMode;
    }

    /** Package-internal setter for the alert distance limit. */
    void setDistanceLimit(int limitMeters) {
        // Takes effect at the next isAlerting or auto-stop check.
        distanceLimit = limitMeters;
    }

    /**
     * Callback interface for scan lifecycle events.
     */
    interface ScanListener {

        /** Called after the BLE scan has been started successfully. */
        void onScanStarted();

        /** Called after auto-stop triggers ({@code auto} true) or explicit {@link #stop()} finishes cleanup. */
        void onAutoStop(boolean auto);

        /** Called after the BLE scan is paused. */
        void onScanPaused();

        /** Called after a paused BLE scan is resumed. */
        void onScanResumed();
    }

    /* ---- Configuration ---- */
    private final Context context;
    /**
     * Keys are device address strings and values are BleTracker or a subclass; raw types, so every
     * read is cast.
     */
    private final ConcurrentMap trackers;
    private final Handler handler;
    ScanListener listener;
    private final long scanTimeout;
    private ScanSettings scanSettings;
    private List scanFilters;

    /* ---- Alert threshold ---- */
    /** Distance (metres) a tracker must reach before it triggers an alert. */
    private int distanceLimit;

    /* ---- Auto-stop / cleanup timestamps ---- */
    /** Time when scanning last started; used by auto-stop logic. */
    private long lastScanTime = 0;

    /* ---- Auto-stop state ---- */
    private int retryCount = 0;
    /** True while the detector should keep scanning; flipped to false by stop/pause. */
    private boolean scanActive = true;
    /** Set when stopped to suppress re-scheduling of lost-contact checks. */
    private boolean stopRequested = false;
    /** True once scanner.startScan() has been called successfully. */
    private boolean scannerStarted = false;
    /** True while the scan is paused but not stopped. */
    private boolean scanPaused = false;

    /* ---- RSSI / position tracking ---- */
    private int lastRssi = -99;
    /**
     * A zero value means no fix yet, matching the zero test in checkAutoStop.
     */
    private double lastLatitude = 0.0;
    private double lastLongitude = 0.0;
    /** Approximate metres travelled this session, accumulated between GPS updates. */
    private double distanceTravelled = 0;

    /** Runnable that checks auto-stop conditions. */
    private Runnable autoStopCheck;

    /** Runnable that periodically prunes stale BLE peripherals from the tracker map. */
    private Runnable lostContactCheck;

    /* ---- Test / debug ---- */
    /** When true, auto-stop is suppressed and every visible tracker triggers an alert. */
    private boolean trackerTestMode = false;

    /** Android BLE scanner; obtained from {@link android.bluetooth.BluetoothAdapter#getBluetoothLeScanner()}. */
    private BluetoothLeScanner scanner;

    /**
     * BLE scan callback.  Delegates every result to
     * {@link #handleScanResult(ScanResult)} for tracker identification.
     */
    private final ScanCallback scanCallback;

    {
        // The instance initializer runs before the constructor body, so the callback exists before
        // start is posted.
        scanCallback = new ScanCallback() {
            @Override
            public void onBatchScanResults(List list) {
                for (Object aList : list) {
                    ScanResult scanResult = (ScanResult) aList;
                    handleScanResult(scanResult);

                    // stop once scanning has been stopped or paused
                    if (!scanActive)
                        break;
                }
            }

            @Override
            public void onScanFailed(int i) {
                Log.e(TAG, "Scan Failed, Error Code = " + i);
                long now = JBV1Util.getElapsedRealtime();
                // Restarts at most once per 15 s after the last start; scannerStarted is cleared
                // first, since startScan returns at once while it is true.
                if (now - lastScanTime > 15000L) {
                    Log.d(TAG, "restarting scan");
                    scannerStarted = false;
                    startScan();
                }
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                handleScanResult(result);
            }
        };
    }

    /** Log tag. */
    private static final String TAG = "TrackerDetector";

    /**
     * Multiplier applied to {@link #distanceLimit} to decide when the scanner
     * should auto-stop when no tracker is alerting.
     */
    private static final double AUTO_STOP_FACTOR = 1.5;

    /**
     * Construct the detector and build the scan settings and filter set based
     * on which device types the user has enabled in preferences.
     *
     * <p>Scanning is started after a 15 second delay.
     *
     * @param context  application context
     * @param listener lifecycle callback, may be {@code null}
     */
    public TrackerDetector(Context context, ScanListener listener) {

        this.context = context;
        this.listener = listener;

        trackers = new ConcurrentHashMap();
        handler = new Handler(Looper.getMainLooper());
        autoStopCheck = () -> checkAutoStop();
        lostContactCheck = () -> pruneLostTrackers();

        // Period of the auto-stop check; being positive, the check is always scheduled.
        scanTimeout = 2500L;

        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // Preferences are read before the adapter check, so test mode and the limit are set
            // even when Bluetooth is off.
            trackerTestMode = JBV1App.defaultPrefs.getBoolean("trackerTest", false);
            distanceLimit = JBV1App.defaultPrefs.getInt("trackerDistance", 1600);
            // Returning here, or at 197, leaves scanner null; the scanner calls in startScan,
            // stopScan, pauseScan and resumeScan then throw into their catch blocks.
            if (adapter == null || !adapter.isEnabled()) {
                Log.e(TAG, "bt adapter is null or not enabled");
                return;
            }
            scanner = adapter.getBluetoothLeScanner();
            if (scanner == null) {
                Log.e(TAG, "scanner is null");
                return;
            }
            ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
            settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
            settingsBuilder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
            // A zero report delay delivers results one at a time through onScanResult instead of
            // batching them.
            settingsBuilder.setReportDelay(0);

            scanSettings = settingsBuilder.build();
            scanFilters = new ArrayList();
            // AirTag is on by default and the other types are off; Android reports a result that
            // matches any one filter in the list.
            if (JBV1App.defaultPrefs.getBoolean("trackerAirTag", true)) {
                scanFilters.add(AirTagDevice.createAppleFilter());
            }
            if (JBV1App.defaultPrefs.getBoolean("trackerSmartTag", false)) {
                scanFilters.add(SmartTagTracker.buildScanFilter());
            }
            if (JBV1App.defaultPrefs.getBoolean("trackerChipolo", false)) {
                scanFilters.add(ChipoloDevice.createScanFilter());
            }
            if (JBV1App.defaultPrefs.getBoolean("trackerTile", false)) {
                scanFilters.add(TileScanner.createScanFilter());
            }

            // do not proceed if the user has no filters enabled
            if (scanFilters.isEmpty())
                return;

            // delay scanning
            handler.postDelayed(this::start, 15000L);

        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }
    }

    /**
     * Periodic callback that decides whether the detector should stop itself.
     *
     * <p>Two stop conditions are evaluated:
     * <ol>
     *   <li><b>Distance exceeded:</b> the user has travelled more than
     *       {@code AUTO_STOP_FACTOR × distanceLimit} metres and no tracker
     *       is alerting.</li>
     *   <li><b>Idle:</b> no trackers are known AND the user has either moved
     *       more than 800 m or 90 s have elapsed since scanning started.</li>
     * </ol>
     *
     * <p>Auto-stop is suppressed in test mode.  If the detector keeps running,
     * the check reschedules itself after {@link #scanTimeout} milliseconds.
     */
    private void checkAutoStop() {
        // Drops any queued copy first so that only one check is ever pending.
        handler.removeCallbacks(autoStopCheck);
        // Distance only accumulates while autoMute is set; otherwise distanceTravelled holds its
        // value and only the 90 s idle rule can newly trigger a stop.
        if (JBV1App.autoMute) {
            double latitude = JBV1App.currentLatitude;
            double longitude = JBV1App.currentLongitude;
            // Zero coordinates count as no fix; the first valid fix only seeds the last position,
            // so distance counts from the second.
            if (latitude != 0 && longitude != 0) {
                if (lastLatitude != 0 && lastLongitude != 0)
                    distanceTravelled += AlertMarker.haversineMeters(latitude, longitude, lastLatitude, lastLongitude);
                lastLatitude = latitude;
                lastLongitude = longitude;
            }
        }
        long elapsedMs = JBV1Util.getElapsedRealtime() - lastScanTime;

        // With the default limit of 1600 m this fires after 2400 m travelled with no alerting
        // tracker.
        boolean distanceExceeded = distanceTravelled > distanceLimit * AUTO_STOP_FACTOR && !hasAlert();

        // idle if trackers empty and user moved more than 800m or 90 seconds have elapsed
        boolean idle = trackers.isEmpty() && (distanceTravelled > 800 || elapsedMs > 90000L);

        // In test mode the check reschedules forever and never stops the scan.
        if (!trackerTestMode && (distanceExceeded || idle)) {
            Log.d(TAG, "autoStop");
            // Set before stopScan so a prune already running will not re-post itself.
            stopRequested = true;
            stopScan();
            if (listener != null)
                listener.onAutoStop(true);
        } else if (scanTimeout > 0) {
            handler.postDelayed(autoStopCheck, scanTimeout);
        }

    }

    /**
     * Factory that inspects raw BLE scan data and returns the most specific
     * {@link BleTracker} subclass for the advertising device.
     *
     * <p>Detection order:
     * <ol>
     *   <li><b>AirTag</b> — manufacturer ID 0x004C with payload bytes
     *       {@code [0]=0x1E, [4]=0x12, [5]=0x19, [6]=0x10}.</li>
     *   <li><b>Samsung SmartTag</b> — SmartTag service data present.</li>
     *   <li><b>Tile</b> — Tile service data present.</li>
     *   <li><b>Chipolo</b> — Chipolo service data present.</li>
     *   <li><b>BleTracker</b> — generic fallback.</li>
     * </ol>
     *
     * @param result the raw BLE advertisement that triggered the callback
     * @return a {@link BleTracker} or subclass (never {@code null})
     */
    static BleTracker createTracker(ScanResult result) {
        // Create a BleTracker subclass based on device type
        ScanRecord scanRecord = result.getScanRecord();

        if (scanRecord != null) {
            try {
                // getBytes() is the whole raw advertisement, so these fixed offsets only match
                // when that layout comes first; an array shorter than 7 bytes throws, is caught
                // below and yields the generic tracker.
                byte[] data = scanRecord.getBytes();
                String mfg = "";

                // manufacturer ID, stored little-endian in bytes 2 and 3
                mfg += String.format("%02X", data[3]);
                mfg += String.format("%02X", data[2]);

                // An Apple ID whose bytes fail the test below skips the SmartTag, Tile and Chipolo
                // checks and falls through to the generic BleTracker.
                if (mfg.equals("004C")) {
                    // check bytes 0, 4, 5 and 6 for 1E 12 19 10
                    if (data[0] == 0x1E && data[4] == 0x12 && data[5] == 0x19 && data[6] == 0x10)
                        return new AirTagDevice(result);
                }
                // SmartTag
                else if (null != (scanRecord.getServiceData(SmartTagTracker.smartTagUuid)))
                    return new SmartTagTracker(result);
                // Tile
                else if (null != (scanRecord.getServiceData(TileScanner.SERVICE_UUID_FEED)))
                    return new TileScanner(result);
                // Chipolo
                else if (null != (scanRecord.getServiceData(ChipoloDevice.altServiceUuid)))
                    return new ChipoloDevice(result);

            } catch (Exception e) {
                Log.e(TAG, "error", e);
            }
        }

        // generic tracker
        return new BleTracker(result);

    }

    /**
     * Periodic callback that removes trackers whose {@link BleTracker#lastSeen}
     * timestamp is older than 120 seconds.
     *
     * <p>Reschedules itself every 5 seconds while scanning and not stopped.
     * Trackers with {@link BleTracker#handled} set are kept.
     */
    private void pruneLostTrackers() {
        handler.removeCallbacksAndMessages(lostContactCheck);

        // Entries unseen for over 120 s are dropped; handled entries survive until stopScan clears
        // the map.
        long threshold = JBV1Util.getElapsedRealtime() - 120000L;
        Iterator iterator = trackers.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            BleTracker tracker = (BleTracker) entry.getValue();

            // do not delete if lastSeen was recent, or the tracker was handled
            if (tracker.lastSeen >= threshold || tracker.handled)
                continue;

            Log.d(TAG, "lost contact with " + tracker);
            // The ConcurrentHashMap iterator is weakly consistent, so removing through the map
            // mid-iteration throws no ConcurrentModificationException.
            trackers.remove(entry.getKey());
        }

        // reschedule if still scanning
        if (scanActive && !stopRequested)
            handler.postDelayed(lostContactCheck, 5000L);
    }

    /**
     * Process a single BLE scan result.
     *
     * <p>Called from both {@code onScanResult} (single) and
     * {@code onBatchScanResults} (each item).
     *
     * <h3>Flow</h3>
     * <ol>
     *   <li>If {@link #trackers} already contains the address, update the
     *       existing {@link BleTracker} (only if not flagged and not yet
     *       alerted).</li>
     *   <li>Otherwise create a new tracker via {@link #createTracker},
     *       record the current distance travelled, check the blacklist
     *       and add it to the map.</li>
     * </ol>
     *
     * @param result a scan result matching the configured filters
     */
    private void handleScanResult(ScanResult result) {
        // Results delivered after a pause or stop are dropped.
        if (!scanActive)
            return;

        try {
            // ScanRecord holds raw advertisement bytes (manufacturer data, services, etc.)
            ScanRecord record = result.getScanRecord();
            if (record != null) {
                Map serviceData = record.getServiceData();
                // 0x0075 = Samsung manufacturer ID
                byte[] samsungData = record.getManufacturerSpecificData(0x75);
            }

            // device address is used as the map key
            BluetoothDevice device = result.getDevice();
            if (device == null)
                return;

            String address = device.getAddress();
            if (address == null)
                return;

            BleTracker tracker = (BleTracker) trackers.get(address);
            if (tracker != null) {
                // skip updates for flagged or already alerted devices
                if (tracker.handled || tracker.lastAlertTime > 0)
                    return;

                tracker.update(result);
                Log.e(TAG, tracker.toString());
            } else {
                JBV1App.primaryDatabase.getBlacklistedTime(address);

                tracker = createTracker(result);
                Log.e(TAG, "(NEW) " + tracker);
                tracker.speed = distanceTravelled;

                // Only trackable devices get the blacklist lookup; a nonzero time sets handled,
                // which blocks alerts and further updates and exempts the entry from pruning.
                if (tracker.isTrackable()) {
                    tracker.lastAlertTime = JBV1App.primaryDatabase.getBlacklistedTime(address);

                    if (tracker.lastAlertTime > 0) {
                        Log.d(TAG, "blacklisted: " + tracker);
                        tracker.handled = true;
                    }
                }
                // Untrackable devices are stored too, so any matching advertisement keeps the map
                // non-empty and blocks the idle auto-stop.
                trackers.put(address, tracker);
            }
        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }
    }

    /** Converts a signal value to a percentage. */
    static int mapDistance(int rssiPercent) {
        return JBV1Util.signalToPercent(rssiPercent);
    }

    /**
     * Start (or restart) the BLE scan.
     *
     * <p>If scanning is already running ({@link #scannerStarted} is true),
     * returns early.
     *
     * <p>On success schedules:
     * <ul>
     *   <li>{@link #autoStopCheck} after {@link #scanTimeout} ms.</li>
     *   <li>{@link #lostContactCheck} after 5 seconds.</li>
     * </ul>
     */
    private void startScan() {
        // This guard makes repeated start calls harmless; onScanFailed clears the flag to restart.
        if (scannerStarted)
            return;
        // Set before the try, so even a failed start resets the 15 s restart throttle and the 90 s
        // idle timer.
        lastScanTime = JBV1Util.getElapsedRealtime();

        try {
            scanActive = true;
            // scanActive is set before startScan so results arriving right away are not discarded.
            scanner.startScan(scanFilters, scanSettings, scanCallback);
            scannerStarted = true;

            Log.d(TAG, "scanner started");

            if (listener != null)
                listener.onScanStarted();

            // start auto stop and lost contact intervals
            handler.postDelayed(lostContactCheck, 5000L);
            if (scanTimeout > 0)
                handler.postDelayed(autoStopCheck, scanTimeout);

        } catch (SecurityException se) {
            scanActive = false;
            Log.e(TAG, "security", se);
        } catch (Exception e) {
            scanActive = false;
            Log.e(TAG, "scan restart failed", e);
        }

    }

    private void stopScan() { // Internal method for full stop/cleanup

        scanActive = false; // stops callback processing

        // Clear any pending callbacks on our handler
        handler.removeCallbacksAndMessages(null);

        // Stop BLE scanner
        try {
            scanner.stopScan(scanCallback);
        } catch (SecurityException se) {
            Log.e(TAG, "security", se);
        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }

        scannerStarted = false;

        Log.d(TAG, "scanner stopped");

        // clear all tracked devices
        trackers.clear();
    }

    /**
     * Returns the list of trackers currently alerting.
     *
     * @return list of alerting trackers, or {@code null} if there are none
     */
    ArrayList getAlertTrackers() {
        if (trackers.isEmpty())
            return null;

        // Stays null rather than empty when nothing alerts, so callers must check for null.
        ArrayList results = null;
        Iterator iterator = trackers.values().iterator();

        while (iterator.hasNext()) {
            BleTracker tracker = (BleTracker) iterator.next();
            if (isAlerting(tracker)) {
                if (results == null)
                    results = new ArrayList();

                results.add(tracker);
            }
        }

        return results;
    }

    /**
     * Decide whether a tracker should trigger an alert.
     *
     * <p>Criteria:
     * <ol>
     *   <li>The tracker must be visible ({@link BleTracker#isVisible()}).</li>
     *   <li>{@link BleTracker#handled} must be false.</li>
     *   <li>{@code lastAlertTime} must be 0.</li>
     *   <li>The tracker's distance must be at least {@link #distanceLimit}, OR
     *       {@link #trackerTestMode} is enabled.</li>
     * </ol>
     *
     * @param tracker the candidate tracker to evaluate
     * @return true if this tracker should alert
     */
    boolean isAlerting(BleTracker tracker) {

        // Blacklisted entries have handled or lastAlertTime set and so never alert; test mode skips
        // only the distance test, and visibility is still required.
        return tracker != null && tracker.isVisible() && !tracker.handled && tracker.lastAlertTime == 0 && (trackerTestMode || tracker.distance >= distanceLimit);
    }

    /**
     * True if <em>any</em> tracker in the map is currently alerting.
     */
    boolean hasAlert() {
        if (trackers.isEmpty())
            return false;

        Iterator iterator = trackers.values().iterator();
        while (iterator.hasNext())
            if (isAlerting((BleTracker) iterator.next()))
                return true;

        return false;
    }

    /**
     * Begin BLE scanning.
     */
    public void start() {
        Log.d(TAG, "start");
        stopRequested = false;
        startScan();
    }

    /**
     * Stop the BLE scan, clear the tracker map and notify the listener.
     */
    public void stop() {
        Log.d(TAG, "stop");
        stopRequested = true;
        stopScan();
        if (listener != null)
            listener.onAutoStop(false);
    }

    /**
     * Pause the BLE scan without clearing the tracker map.
     *
     * <p>Pending auto-stop and lost-contact callbacks are removed; they are
     * scheduled again by {@link #resumeScan()}.
     */
    void pauseScan() {
        if (scanPaused)
            return;
        // scannerStarted stays true while paused, so start() returns early in startScan; only
        // resumeScan restarts a paused scan.
        scanActive = false;

        // pause auto stop and lost contact intervals
        handler.removeCallbacksAndMessages(null);

        try {
            scanner.stopScan(scanCallback);
        } catch (SecurityException se) {
            Log.e(TAG, "security", se);
        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }

        // Set even if stopScan threw.
        scanPaused = true;

        Log.d(TAG, "scanner paused");

        if (listener != null)
            listener.onScanPaused();
    }

    void resumeScan() {
        if (!scanPaused)
            return;

        try {
            scanActive = true;
            scanner.startScan(scanFilters, scanSettings, scanCallback);
            // Cleared only after startScan succeeds, so a failed resume can be retried;
            // lastScanTime is not reset, so the 90 s idle clock keeps running from the original
            // start.
            scanPaused = false;
            scannerStarted = true;

            Log.d(TAG, "scanner resumed");

            if (listener != null)
                listener.onScanResumed();

            // resume auto stop and lost contact intervals
            handler.postDelayed(lostContactCheck, 5000L);
            if (scanTimeout > 0)
                handler.postDelayed(autoStopCheck, scanTimeout);

        } catch (SecurityException se) {
            scanActive = false;
            Log.e(TAG, "security", se);
        } catch (Exception e) {
            scanActive = false;
            Log.e(TAG, "scan resume failed", e);
        }
    }
}
