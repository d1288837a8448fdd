/*
 * Runs a sticky foreground service that waits for auto-start triggers and then opens the alert
 * screen. onStartCommand maps each action string to a code, replaces the single notification with
 * id 101, and then records a running session, shuts down, or enters waiting, where it registers
 * actionReceiver and may restart the BLE and SPP scans. Scan results, ACL, power, wi-fi,
 * car-connection and TMG events lead to connectDevice or beginProximityCheck, and most of them
 * first win the synchronized tryClaimStart gate, which sets the shared starting flag that later
 * onStartCommand cases clear. beginProximityCheck stops scanning, may read the proximity sensor to
 * choose whether to wake the screen, and starts V1Screen. Event logging and saved actions go to a
 * background HandlerThread, and each start command waits, in two-second retries up to a limit, for
 * the database to be ready.
 */
package com.obrivex.jbv1;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.car.app.connection.CarConnection;
import androidx.core.app.NotificationCompat;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.esplibrary.bluetooth.BTUtil;
import com.esplibrary.bluetooth.BluetoothScanner;
import com.esplibrary.bluetooth.ConnectionEvent;
import com.esplibrary.bluetooth.ConnectionType;
import com.esplibrary.packets.InfDisplayData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Fields below are shared between the main thread, the SPP scan thread, short-lived save threads
 * and the database HandlerThread; only starting, scanningFlag and androidAutoActive are volatile.
 * Every startForeground and notify call uses notification id 101, so each state change replaces
 * the one foreground notice rather than adding another.
 */
public class ForegroundService extends Service {
    /**
     * Default SharedPreferences, set in onCreate; actionReceiver and loadPreferences fall back to
     * fetching it themselves when it is still null.
     */
    SharedPreferences prefs = null;
    /**
     * Listener handed to the radar manager by connectDevice for non-TMG devices. It is built only
     * when null and set back to null by onDisplayData, so the null check there lets only the first
     * display packet after a connect start the launch.
     */
    V1Manager.V1Listener connectionListener = null;
    /**
     * Milliseconds to wait after a Connecting event before connectTimeoutRunnable gives up; every
     * later connection event cancels the pending timeout first, so it fires only when no further
     * event arrives within 20 s.
     */
    long connectTimeoutMs = 20000;
    /**
     * On timeout it logs the event with the RSSI of the scan result that chose the device,
     * disconnects the radar manager with flag false, and schedules the disconnected action so the
     * service goes back to waiting and rebuilds its scan.
     */
    Runnable connectTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                recordEvent("v1 connecting", JBV1App.v1DeviceName, rssi, "timed out waiting for connection");
                JBV1App.radarManager.disconnectWithFlag(false);
                scheduleDisconnectRestart();
            } catch (Exception e) {
                Log.e("ForegroundService", "error", e);
            }
        }
    };

    /**
     * stopServiceDelayed compares the current elapsed time against this, so a stop arriving within
     * 3000 ms of a start is postponed by another 3000 ms.
     */
    long lastStartTime = 0;             // last call to onStartCommand
    /**
     * Posted 10000 ms after each launch and 1500 ms after a failed startDelayed; it drops both the
     * screen and the proximity wake lock, and because each lock is nulled after release, the next
     * acquire builds a new lock.
     */
    private final Runnable releaseLocksRunnable = () -> releaseWakeLocks();
    private void releaseWakeLocks() {
        setScreenWakeLock(false);
        setProximityWakeLock(false);
    }
    /**
     * restartScan removes any pending copy before posting it again, so several restarts within a
     * second end in a single startScan; the start-foreground case also removes it.
     */
    private final Runnable startScanRunnable = () -> startScanSafely();
    /**
     * Used by the show*Notice helpers to replace notification 101 without calling startForeground
     * again, and by onDestroy to cancel it.
     */
    NotificationManager notificationManager = null;
    Notification notification = null;
    /**
     * Both locks are created lazily on first acquire and nulled after release; acquiring the
     * screen lock releases the proximity lock first, so the two are not held together through
     * setScreenWakeLock.
     */
    private PowerManager.WakeLock screenWakeLock = null;
    private PowerManager.WakeLock proximityWakeLock = null;
    /**
     * Carries the TMG connection events that tmgReceiver listens for, and the wi-fi auto-quit
     * shutdown intent; obtained once in onCreate.
     */
    private LocalBroadcastManager localBroadcastManager = null;
    /**
     * Action matched by tmgReceiver; the receiver is registered against it only between a TMG
     * connect request and its first event.
     */
    private final IntentFilter tmgBroadcastFilter =
            new IntentFilter("com.obrivex.jbv1.tmg.broadcast.filter");
    /**
     * Saved devices from getDongles, reloaded by each startScan; null if the query failed.
     */
    private ArrayList dongles = null;
    /**
     * Counted by startScan from dongles: LE entries raise leDongleCount, others raise
     * nonV1DongleCount. Both stay 0 when TMG filters were added, LE filtering is disabled, V1 auto
     * start is off or the saved list is empty, because the counting loop is skipped then.
     */
    int leDongleCount = 0;
    int nonV1DongleCount = 0;
    /**
     * A nonzero value makes startDelayed skip the delay and launchRunnable send MODE 1 instead of
     * device extras; launchRunnable and the startDelayed error path reset it to 0.
     */
    int launchMode = 0;
    Context context;
    /**
     * Built once in onCreate with FLAG_IMMUTABLE: the activity intent opens V1Screen from a
     * notification tap, while the shutdown and disconnected intents re-deliver those actions to
     * onStartCommand from the SUSPEND and RESUME notification buttons.
     */
    PendingIntent activityPendingIntent, shutdownPendingIntent, disconnectPendingIntent;
    /**
     * Recomputed by each startScan; true only when a bonded, allowed V1 device exists and either a
     * non-LE saved device was counted or no LE saved device was.
     */
    boolean sppScanRequired = false;
    /**
     * Set by the connecting, connected, background, connection-lost and start-foreground cases and
     * cleared by the stop, shutdown, disconnected-family, btoff and unexpected cases; the
     * scanresult case, restartScan, the car-mode branch and power-disconnect handling read it so
     * they do not start or stop scans during a session.
     */
    boolean running = false;
    /**
     * Set only by tryClaimStart and the scanresult case, and cleared by most onStartCommand cases
     * (not restart, offline mode or scanresult). It is volatile because the SPP scan thread also
     * reads and writes it through connectDevice and tryClaimStart.
     */
    volatile boolean starting = false;

    /**
     * Mirror of the autoStartWaiting database setting: reread in onCreate, resetService and every
     * onStartCommand, and written through setAutoStartWaiting; logged events pass it as the signal
     * value 1 or 0.
     */
    boolean autoStartWaiting = false;
    /**
     * Tracks charger state from the power broadcasts; the disconnected-family cases refresh it
     * from BatteryMonitor only when a power precondition or power auto start is enabled, and count
     * a BatteryMonitor failure as plugged in.
     */
    boolean powerConnected = false;
    /**
     * True while the precondition device is connected. ACL events set and clear it; the
     * disconnected-family cases set it from the bonded device's reported connection, or to true
     * when the device is unset or not bonded, so an unusable setting does not block scans.
     */
    boolean autoStartDeviceConnected = false;

    // Broadcasts arriving within a few seconds of registering the receiver are ignored.
    long receiverRegisteredAt = 0;
    /**
     * Elapsed-realtime milliseconds of the last LE scan start; onScanFailed restarts the scan only
     * when more than 15000 ms have passed since then.
     */
    long lastScanTime = 0;
    String lastAction = "";

    /**
     * mainHandler and sensorHandler are created in onCreate without a looper argument, so they run
     * on the thread that ran onCreate; dbHandler runs on FgDbHandlerThread; proximityHandler is
     * non-null only between a far proximity reading and finishProximityCheck.
     */
    Handler mainHandler = null;
    HandlerThread dbThread = null;
    Handler dbHandler = null;
    Handler sensorHandler = null;
    Handler proximityHandler = null;

    /**
     * Fetched lazily by beginProximityCheck the first time a proximity check runs.
     */
    SensorManager sensorManager;

    PowerManager powerManager;
    /**
     * Partial wake lock created in onCreate; startSppScan acquires it when the wakeLock preference
     * is on, and releaseScanResources releases it when scanning ends.
     */
    PowerManager.WakeLock wakeLock;

    /**
     * Receives LE results when startLeScan uses the callback form, which on O and later happens
     * only with TMG or switch auto start; otherwise results go through scanPendingIntent to
     * ScanReceiver and come back as the scanresult action.
     */
    private final ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onBatchScanResults(List results) {
            // Results in a batch are handled in order; once a match clears scanningFlag the rest
            // are skipped, so one batch can start at most one connect.
            for (Object o : results) {
                ScanResult result = (ScanResult) o;
                handleScanResult(result);
                if (!scanningFlag) {
                    break;
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A restart reuses the stored filters and settings through scanCallback, but at most
            // once per 15000 ms since the last start: a failure 10 s after starting is only
            // logged, one 20 s after restarts the scan and resets lastScanTime.
            Log.e("ForegroundService", "Scan Failed, Error Code = " + errorCode);
            long secs = JBV1Util.getElapsedRealtime();
            recordStateEvent("service", "scan failed", errorCode);
            if (secs - lastScanTime > 15000) {
                Log.d("ForegroundService", "restarting scan");
                lastScanTime = JBV1Util.getElapsedRealtime();
                try {
                    leScanner.startScan(scanFilters, scanSettings, scanCallback);
                } catch (SecurityException se) {
                    Log.e("ForegroundService", "security", se);
                } catch (Exception e) {
                    Log.e("ForegroundService", "scan restart failed", e);
                }
            }
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            handleScanResult(result);
        }

        // Drops results once a device was chosen or scanning stopped, because the batch loop and
        // later callbacks can still deliver results after a match; otherwise a result either
        // connects, starts the launch for the switch panel, or is only logged.
        private void handleScanResult(ScanResult result) {
            // Check if a device was found or the scan has been stopped already.
            if (connectedDevice != null) {
                return;
            }
            if (!scanningFlag) {
                return;
            }
            try {
                BluetoothDevice device = result.getDevice();
                // Results without a device or address are ignored rather than matched against the
                // saved lists.
                if ((device == null) || (device.getAddress() == null)) {
                    return;
                }
                String name = JBV1Util.getDeviceName(device);
                String address = device.getAddress();
                Log.d("ForegroundService", "result = " + name);
                // A TMG LE result is taken only when a bonded counterpart exists. Otherwise its
                // address must be in the saved device list, which isAllowedDevice matches ignoring
                // case.
                if ((JBV1Util.isV1Device(device) && (JBV1Util.getPairedCounterpart(device) != null)) || (!address.equals(switchDeviceAddress) && isAllowedDevice(address))) {
                    // Clearing scanningFlag and setting connectedDevice before stopLeScan makes
                    // every later result return at the top; it also means stopLeScan sees the scan
                    // as already inactive and logs no stop event.
                    scanningFlag = false;
                    connectedDevice = device;
                    rssi = result.getRssi();
                    Log.d("ForegroundService", "mDevice = " + name + " " + address);
                    stopLeScan();
                    connectDevice(device);
                }
                else if (address.equals(switchDeviceAddress)) {
                    Log.d("ForegroundService", "result = switch panel " + address);
                    scanningFlag = false;
                    stopLeScan();
                    startDelayMs = getStartDelay(null);
                    if (tryClaimStart(true)) {
                        recordEvent("auto start", "switch panel", result.getRssi(), name + " - " + address);
                        mainHandler.postDelayed(() -> beginProximityCheck(), startDelayMs);
                    }
                }
                else {
                    // Only logged; the scan keeps running for the other filtered devices.
                    Log.d("ForegroundService", "auto start not enabled for device " + name + " " + address);
                }
            } catch (Exception e) {
                Log.e("ForegroundService", "error", e);
            }
        }
    };

    boolean autoStartPending = false;
    boolean tmgScanPending = false;
    boolean autoStartEnabled = false;   // v1 auto start
    boolean switchAutoStart = false;    // switch auto start
    String switchDeviceAddress = "";
    boolean tmgAutoStart = false;
    boolean autoStartPoweredOnly = false;
    boolean autoStartWhileConnected = false;    // device in list must be connected
    String autoStartWhileConnectedDevice = null;
    boolean wifiStartPending = false;
    boolean wakeLockEnabled = false;
    boolean wakeDisplay = true;
    boolean leDisabled = false;     // disable use of BLE
    boolean leCallbackAllMatches = false;
    boolean leMatchModeAggressive = false;
    boolean leFilterDisabled = false;
    boolean leFilterByName = true;
    boolean leFilterByMac = true;
    boolean leScanRestartDisabled = false;
    int startDelayMs = 3000;
    boolean preferencesLoaded = false;
    boolean legacyIcons = false;

    private ScanSettings scanSettings;
    private List scanFilters;
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothLeScanner leScanner = null;
    private BluetoothGatt gatt = null;
    private UUID sppUuid = BTUtil.SPP_UUID;
    private BluetoothDevice connectedDevice = null, sppDevice;
    private BluetoothSocket sppSocket;
    private int rssi = 0;
    Thread sppScanThread = null;
    volatile boolean scanningFlag = false;
    private Intent pendingStartIntent = null;
    private int delayedStartCount = 0;
    private boolean wakeScreen = wakeDisplay;
    private Thread auxiliaryThread = null;

    /**
     * Posts the save to the database thread; before onCreate has created dbHandler, the action is
     * saved directly on the calling thread.
     */
    private void saveAction(String action) {
        if (dbHandler != null) {
            dbHandler.post(() -> { saveActionNow(action); });
        }
        else {
            Log.i("ForegroundService", "saveAction direct");
            JBV1Util.saveAction(context, action);
        }
    }

    /**
     * Kept as a field so onStartCommand can remove exactly the instance that onCreate posted.
     */
    private Runnable resetServiceRunnable = () -> resetService();

    /**
     * Handles auto-start and auto-quit broadcasts while the service waits; each branch handles one
     * action and returns or ends. Settings are re-read on every delivery, so decisions use the
     * current preferences rather than those loaded by the last start command.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long secs = JBV1Util.getElapsedRealtime();
            // Example: with the receiver registered at 100000 ms, a broadcast at 102500 ms gives
            // 100000 > 99500 and is dropped, while one at 103500 ms is handled.
            if (receiverRegisteredAt > secs - 3000) {
                return;
            }
            if (prefs == null) {
                prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            }
            String action = intent.getAction();
            Log.i("ForegroundService", "mReceiver called for action " + action);
            BluetoothDevice device = null;
            String deviceName = "Unknown";
            // Each read is guarded: SharedPreferences throws ClassCastException when a key holds
            // another type, and such a value turns that option off.
            try {
                autoStartEnabled = prefs.getBoolean("autoStart", false);
            } catch (Exception e) {
                autoStartEnabled = false;
            }
            try {
                switchAutoStart = prefs.getBoolean("autoStartSwitch", false) &&
                        prefs.getBoolean("switchEnabled", false);
            } catch (Exception e) {
                switchAutoStart = false;
            }
            try {
                switchDeviceAddress = prefs.getString("switchDevice","");
                // A MAC string such as AA:BB:CC:DD:EE:FF is 17 characters; any other length,
                // including the empty default, disables switch auto start so no bad address
                // reaches a scan filter.
                if (switchDeviceAddress.length() != 17) {
                    switchAutoStart = false;
                }
            } catch (Exception e) {
                switchAutoStart = false;
            }
            try {
                tmgAutoStart = prefs.getBoolean("autoStartTmg", false);
            } catch (Exception e) {
                tmgAutoStart = false;
            }
            try {
                // The power-only and while-connected preconditions count only when at least one
                // device auto start (V1, switch or TMG) is on; with none on, both stay false.
                autoStartPoweredOnly = (autoStartEnabled || switchAutoStart || tmgAutoStart) && prefs.getBoolean("autoStartPoweredOnly", false);
            } catch (Exception e) {
                autoStartPoweredOnly = false;
            }
            try {
                autoStartWhileConnectedDevice = prefs.getString("autoStartWhileConnectedDevice", "");
                autoStartWhileConnected = (autoStartEnabled || switchAutoStart || tmgAutoStart) && !autoStartWhileConnectedDevice.isEmpty();
            } catch (Exception e) {
                autoStartWhileConnected = false;
            }
            try {
                // Car-mode intents are acted on only while idle with Android Auto start enabled;
                // both car-mode branches return, so no other action handling runs for them.
                if (!running && !starting && JBV1Util.isAndroidAutoStartEnabled()) {
                    if (UiModeManager.ACTION_ENTER_CAR_MODE.equals(action)) {
                        if (tryClaimStart(true)) {
                            try {
                                Log.i("ForegroundService", "Android auto connected (auto start)");
                                recordStateEvent("auto start", "android auto", 1);
                                beginProximityCheck();
                            }
                            catch (Exception e) {
                                Log.e("ForegroundService", "v1 start error", e);
                            }
                        }
                        else {
                            recordEvent("auto start", "android auto", 1, "ignored because already starting or started");
                        }
                        return;
                    }
                    else if (UiModeManager.ACTION_EXIT_CAR_MODE.equals(action)) {
                        // Leaving car mode quits only while JBV1App.alertScreenRunning is set.
                        if (JBV1App.alertScreenRunning) {
                            recordStateEvent("auto quit", "android auto", 1);
                            Log.i("ForegroundService", "Android auto disconnected (auto stop)");
                            Intent quitIntent = new Intent("com.obrivex.jbv1.intent.action.SHUTDOWN");
                            context.sendBroadcast(quitIntent);
                        }
                        return;
                    }
                }
                // While idle and not starting, power auto start claims a start at once; otherwise,
                // when scanning waits on power, plugging in starts the scan provided the
                // while-connected precondition is off or already met.
                if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
                    powerConnected = true;
                    if (!JBV1App.bluetoothConnected && !JBV1App.alertScreenRunning && !starting) {
                        if (prefs.getBoolean("autoStartPowerEnabled", false)) {
                            recordStateEvent("service", "pwr connected", autoStartWaiting ? 1 : 0);
                            if (tryClaimStart(true)) {
                                recordStateEvent("auto start", "power", 0);
                                beginProximityCheck();
                            } else {
                                recordEvent("auto start", "power", 0, "ignored because already starting or started");
                            }
                        }
                        else if (autoStartPoweredOnly && (!autoStartWhileConnected || autoStartDeviceConnected)) {
                            startScan();
                        }
                    }
                    return;
                }
                else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                    // Unplugging stops the scan only when scanning depends on power and no session
                    // is running or starting.
                    powerConnected = false;
                    if (!JBV1App.bluetoothConnected && !JBV1App.alertScreenRunning) {
                        if (autoStartPoweredOnly && !running && !starting) {
                            stopScanning();
                        }
                    }
                    return;
                }
                else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    Log.i("ForegroundService", "Bluetooth state change caught by foreground service");
                    if (!JBV1App.bluetoothConnected && !JBV1App.alertScreenRunning && JBV1Util.isAutoStartEnabled()) {
                        try {
                            int newState;
                            newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                            intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
                            if (newState == BluetoothAdapter.STATE_ON) {
                                Log.i("ForegroundService", "Bluetooth state ON");
                                recordStateEvent("service", "bt turned on", autoStartWaiting ? 1 : 0);
                                startForegroundForAction("com.obrivex.jbv1.action.disconnected");
                            }
                            else if (newState == BluetoothAdapter.STATE_OFF && !JBV1Util.isWifiStartEnabled()) {
                                // With wi-fi start enabled, a BT off state is ignored.
                                Log.i("ForegroundService", "Bluetooth state OFF");
                                recordStateEvent("service", "bt turned off", autoStartWaiting ? 1 : 0);
                                startForegroundForAction("com.obrivex.jbv1.action.btoff");
                            }
                        } catch (Exception e) {
                            Log.e("ForegroundService", "AutoStart error trying to start fg service", e);
                        }
                    }
                    return;
                }
                else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                    // On any failure here the name stays "Unknown" and the address null, and both
                    // fall through to the checks below.
                    String btAddress = null;
                    try {
                        device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        deviceName = getDeviceName(device);
                        if (device != null) {
                            btAddress = device.getAddress();
                        }
                        Log.d("ForegroundService", "ACL_CONNECTED: " + deviceName);
                    }
                    catch (Exception e) {
                        Log.e("ForegroundService", "error",  e);
                    }
                    try {
                        // V1 devices are recognised by the "V1c" name prefix; they never trigger a
                        // start in this branch, because they return after the precondition step
                        // and are left to the scans.
                        boolean isV1 = deviceName.startsWith("V1c");
                        boolean isAutoStartDevice;
                        boolean isAutoStartForPreconditionDevice;
                        // The address is matched against the three btStartDevice slots, the
                        // routing and preset slots and the precondition device; only a match
                        // writes an "acl connected" event.
                        if ((btAddress != null) && (!btAddress.isEmpty())) {
                            isAutoStartDevice = btAddress.equals(prefs.getString("btStartDevice1","")) ||
                                    btAddress.equals(prefs.getString("btStartDevice2","")) ||
                                    btAddress.equals(prefs.getString("btStartDevice3",""));
                            boolean isRoutingDevice = (btAddress.equals(prefs.getString("routingDevice1",""))) ||
                                    (btAddress.equals(prefs.getString("routingDevice2",""))) ||
                                    (btAddress.equals(prefs.getString("routingDevice3",""))) ||
                                    (btAddress.equals(prefs.getString("presetDevice1",""))) ||
                                    (btAddress.equals(prefs.getString("presetDevice2",""))) ||
                                    (btAddress.equals(prefs.getString("presetDevice3","")));
                            isAutoStartForPreconditionDevice = (btAddress.equals(autoStartWhileConnectedDevice));
                            if (isAutoStartDevice || isRoutingDevice || isAutoStartForPreconditionDevice) {
                                StringBuilder eventInfo = new StringBuilder();
                                if (isAutoStartDevice) {
                                    eventInfo.append(", is auto start device");
                                }
                                if (isRoutingDevice) {
                                    eventInfo.append(", is routing/preset device");
                                }
                                if (isAutoStartForPreconditionDevice) {
                                    eventInfo.append(", is precondition");
                                }
                                String eventDetails = eventInfo.toString();
                                // Drops the leading ", ": for an auto start device that is also
                                // the precondition, ", is auto start device, is precondition"
                                // becomes "is auto start device, is precondition".
                                if (eventDetails.length() > 2) {
                                    eventDetails = eventDetails.substring(2);
                                }
                                recordEvent("acl connected", deviceName, autoStartWaiting ? 1 : 0, eventDetails);
                            }
                        }
                        else {
                            isAutoStartDevice = false;
                            isAutoStartForPreconditionDevice = false;
                        }
                        // ignore while starting, running or while another BT device is connecting or connected
                        try {
                            // Returns while starting, while a V1 or Bluetooth connection is
                            // flagged, while the alert screen runs, or while a TMG connection is
                            // up or in progress, so a second device cannot begin a second session;
                            // the event above is still logged first.
                            if (starting || JBV1App.v1Connected || JBV1App.bluetoothConnected || JBV1App.alertScreenRunning) {
                                return;
                            }
                            if ((JBV1App.tmgManager != null) &&
                                    (JBV1App.tmgManager.isConnected() || JBV1App.tmgManager.isConnecting())) {
                                return;
                            }
                        }
                        catch (Exception e) {
                            Log.e("ForegroundService", "error", e);
                        }
                        // The first connection of the precondition device (not a V1 name) sets the
                        // flag and starts scanning when power is connected or not required and no
                        // scan is already running.
                        if (!autoStartDeviceConnected && !isV1 && isAutoStartForPreconditionDevice) {
                            autoStartDeviceConnected = true;
                            if (autoStartWhileConnected && (powerConnected || !autoStartPoweredOnly) && !scanningFlag) {
                                startScan();
                            }
                        }
                        if (device != null) {
                            try {
                                Log.d("ForegroundService", "device = " + deviceName);
                                if (isV1) {
                                    return;
                                }
                            } catch (Exception e) {
                                // ignore
                            }
                            if ((btAddress != null) && (!btAddress.isEmpty())) {
                                if (autoStartWhileConnected && isAutoStartForPreconditionDevice) {
                                    autoStartDeviceConnected = true;
                                }
                                // An auto start device claims the start and goes straight to the
                                // proximity check; it neither scans nor connects a V1 itself.
                                if (isAutoStartDevice) {
                                    if (tryClaimStart(true)) {
                                        Log.i("ForegroundService", "BT device connected: " + deviceName);
                                        try {
                                            recordEvent("auto start", "bt device", 0, deviceName + " - " + btAddress);
                                            beginProximityCheck();
                                        }
                                        catch (Exception e) {
                                            Log.e("ForegroundService", "v1 start error", e);
                                        }
                                    }
                                    else {
                                        recordEvent("auto start", "bt device", 0, deviceName + " - " + btAddress + " - ignored because already starting or started");
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("ForegroundService", "error", e);
                        recordStateEvent("acl error", deviceName, autoStartWaiting ? 1 : 0);
                    }
                }
                else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    String btAddress = null;
                    try {
                        device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        deviceName = getDeviceName(device);
                        if (device != null) {
                            btAddress = device.getAddress();
                        }
                        Log.d("ForegroundService", "ACL_DISCONNECTED: " + deviceName);
                    }
                    catch (Exception e) {
                        Log.e("ForegroundService", "error",  e);
                    }
                    try {
                        boolean isV1 = deviceName.startsWith("V1c");
                        boolean writeEvent = false;
                        boolean isAutoStartDevice = false;
                        if ((btAddress != null) && (!btAddress.isEmpty())) {
                            isAutoStartDevice = btAddress.equals(prefs.getString("btStartDevice1","")) ||
                                    btAddress.equals(prefs.getString("btStartDevice2","")) ||
                                    btAddress.equals(prefs.getString("btStartDevice3",""));
                            boolean isRoutingDevice = (btAddress.equals(prefs.getString("routingDevice1",""))) ||
                                    (btAddress.equals(prefs.getString("routingDevice2",""))) ||
                                    (btAddress.equals(prefs.getString("routingDevice3",""))) ||
                                    (btAddress.equals(prefs.getString("presetDevice1",""))) ||
                                    (btAddress.equals(prefs.getString("presetDevice2",""))) ||
                                    (btAddress.equals(prefs.getString("presetDevice3","")));
                            boolean isAutoStartForPreconditionDevice = (btAddress.equals(autoStartWhileConnectedDevice));
                            if (isAutoStartDevice || isRoutingDevice || isAutoStartForPreconditionDevice) {
                                writeEvent = true;
                                StringBuilder eventInfo = new StringBuilder();
                                if (isAutoStartDevice) {
                                    eventInfo.append(", is auto start device");
                                }
                                if (isRoutingDevice) {
                                    eventInfo.append(", is routing/preset device");
                                }
                                if (isAutoStartForPreconditionDevice) {
                                    eventInfo.append(", is precondition");
                                }
                                String eventDetails = eventInfo.toString();
                                if (eventDetails.length() > 2) {
                                    eventDetails = eventDetails.substring(2);
                                }
                                recordEvent("acl disconn", deviceName, autoStartWaiting ? 1 : 0, eventDetails);
                            }
                        }
                        if (!JBV1App.alertScreenRunning && !JBV1App.bluetoothConnected) {
                            // An empty precondition device matches any disconnecting non-V1
                            // device; otherwise only the configured address clears the flag. The
                            // scan stops only when the precondition applies and a scan is active,
                            // and the disconnect is logged once, either above or here.
                            if (autoStartDeviceConnected && !isV1 && ("".equals(autoStartWhileConnectedDevice) || ((btAddress != null) && btAddress.equals(autoStartWhileConnectedDevice)))) {
                                autoStartDeviceConnected = false;
                                if (autoStartWhileConnected && scanningFlag) {
                                    if (!writeEvent) {
                                        recordStateEvent("acl disconn", deviceName, autoStartWaiting ? 1 : 0);
                                    }
                                    stopScanning();
                                }
                            }
                        }
                        // Auto quit: while JBV1App.alertScreenRunning is set, the disconnect of a
                        // btStartDevice sends the shutdown broadcast.
                        if (JBV1App.alertScreenRunning && (device != null)) {
                            Log.i("ForegroundService", "BT device disconnected: " + deviceName);
                            // Only the btStartDevice slots trigger the quit; routing, preset and
                            // precondition devices do not.
                            if ((btAddress != null) && (!btAddress.isEmpty()) && isAutoStartDevice) {
                                try {
                                    Log.i("ForegroundService", "BT device disconnected (auto quit): " + deviceName);
                                    recordStateEvent("auto quit", deviceName, 0);
                                    Intent quitIntent = new Intent("com.obrivex.jbv1.intent.action.SHUTDOWN");
                                    context.sendBroadcast(quitIntent);
                                } catch (Exception e) {
                                    Log.e("ForegroundService", "v1 start error", e);
                                }
                            }
                        }
                    }
                    catch (Exception e) {
                        Log.e("ForegroundService", "error", e);
                        recordStateEvent("acl error", deviceName, autoStartWaiting ? 1 : 0);
                    }
                }
                else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                    // Wi-fi changes are ignored while a V1 is connected.
                    if (!JBV1App.v1Connected) {
                        Log.d("ForegroundService", "wifi state change");
                        NetworkInfo wifiNetwork = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                        if (wifiNetwork != null) {
                            if (wifiNetwork.isConnected()) {
                                Log.d("ForegroundService", "wifi connected");
                                if (prefs.getBoolean("wifiStartEnabled", false)) {
                                    recordStateEvent("service","wi-fi connected", autoStartWaiting ? 1 : 0);
                                    try {
                                        WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(WIFI_SERVICE);
                                        if (wifiMgr != null) {
                                            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                                            if (wifiInfo != null) {
                                                String ssid = wifiInfo.getSSID();
                                                String wifiStartSsid = prefs.getString("wifiStartNetworkSSID", "");
                                                if (wifiStartSsid != null) {
                                                    // getSSID returns the name in double quotes when it
                                                    // decodes as UTF-8, so both forms are compared: a
                                                    // setting of Home matches the quoted "Home" and the
                                                    // bare Home, and an empty setting matches any
                                                    // network.
                                                    if ("".equals(wifiStartSsid) ||
                                                            ("\"" + wifiStartSsid + "\"").equalsIgnoreCase(ssid) ||
                                                            wifiStartSsid.equalsIgnoreCase(ssid)) {
                                                        if (tryClaimStart(true)) {
                                                            try {
                                                                Log.d("ForegroundService", "auto starting on wifi");
                                                                recordEvent("auto start", "wi-fi", 0, "ssid = " + ssid + ", start ssid = " + wifiStartSsid);
                                                                beginProximityCheck();
                                                            }
                                                            catch (Exception e) {
                                                                Log.e("ForegroundService", "wifi start error", e);
                                                            }
                                                        }
                                                        else {
                                                            recordEvent("auto start", "wi-fi", 0, "ssid = " + ssid + ", start ssid = " + wifiStartSsid + ", ignored because already starting or started");
                                                        }
                                                    }
                                                }
                                            } else {
                                                Log.w("ForegroundService", "wifiInfo is null");
                                            }
                                        } else {
                                            Log.w("ForegroundService", "wifiManager is null");
                                        }
                                    } catch (Exception e) {
                                        Log.e("ForegroundService", "error", e);
                                    }
                                }
                            } else {
                                // On a wi-fi disconnect with wi-fi start on, the alert screen is
                                // shut down only when neither the V1 flag nor the radar manager
                                // shows a connection; unlike the other auto-quit paths, the
                                // shutdown intent goes through the local broadcast manager.
                                if (prefs.getBoolean("wifiStartEnabled", false)) {
                                    recordStateEvent("service","wifi disconnected", autoStartWaiting ? 1 : 0);
                                    if (JBV1App.alertScreenRunning && !JBV1App.v1Connected && !JBV1App.radarManager.isConnected()) {
                                        recordStateEvent("auto quit", "wifi", 0);
                                        Intent quitIntent = new Intent("com.obrivex.jbv1.intent.action.SHUTDOWN");
                                        try {
                                            localBroadcastManager.sendBroadcast(quitIntent);
                                        } catch (Exception e) {
                                            Log.e("ForegroundService", "error", e);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                Log.e("ForegroundService", "error", e);
            }
        }
    };

    /**
     * Built once per start command from the current preferences; low-power mode is fixed, and the
     * callback type and match mode change only when their options are on.
     */
    private ScanSettings getScanSettings() {
        ScanSettings.Builder builder = new ScanSettings.Builder();
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
        if (leCallbackAllMatches) {
            builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
        }
        if (leMatchModeAggressive) {
            builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
        }
        return builder.build();
    }

    /**
     * Replaces notification 101 with a wait message, then re-delivers the pending intent's action,
     * or the saved action when none is pending, after the given delay, so onStartCommand can count
     * another retry. Only the action string is re-sent; extras such as DEVICE_EXTRA are not
     * carried.
     */
    private void showDatabaseWaitNotice(int delay) {
        Log.e("ForegroundService", "fg service waiting for database ready, delay count = " + delayedStartCount);
        String msg;
        // State 4 selects the upgrade message; onStartCommand also raises its retry limit from 10
        // to 20 for this state.
        if (JBV1App.getDatabaseState() == 4) {
            msg = "(" + delayedStartCount + ") Database is upgrading, please wait...";
        }
        else {
            msg = "(" + delayedStartCount + ") Waiting for database to be ready";
        }
        NotificationCompat.Builder builder =
                new androidx.core.app.NotificationCompat.Builder(context, "JBV1_CHANNEL")
                        .setContentTitle(msg)
                        .setSmallIcon(((legacyIcons) ? R.drawable.notif_idle_legacy : R.drawable.notif_idle))
                        .setOngoing(false);
        try {
            startForeground(101, builder.build());
        }
        catch (Exception e) {
            Log.e("ForegroundService", "error", e);
        }
        String action = null;
        if (pendingStartIntent != null) {
            action = pendingStartIntent.getAction();
        }
        else {
            action = JBV1Util.readSavedAction(context, true, null);
        }
        if ((action != null) && (!action.isEmpty())) {
            String actionToStart = action;
            mainHandler.postDelayed(() -> restartAfterDbWait(actionToStart), delay);
        }
    }

    /**
     * Posted 3000 ms after onCreate on O and later and removed by the next onStartCommand, and
     * also called when a start command ended without reaching a case; startForeground here keeps a
     * foreground notice, which startForegroundService expects soon after. If the database is ready
     * and the stored waiting flag is set, waiting is rebuilt a second later.
     */
    private void resetService() {
        NotificationCompat.Builder builder =
                new androidx.core.app.NotificationCompat.Builder(context, "JBV1_CHANNEL")
                        .setContentTitle("Service resetting")
                        .setSmallIcon(((legacyIcons) ? R.drawable.notif_idle_legacy : R.drawable.notif_idle))
                        .setOngoing(false);
        try {
            startForeground(101, builder.build());
        }
        catch (Exception e) {
            Log.e("ForegroundService", "error", e);
        }
        if (JBV1App.isPrimaryDatabaseReady()) {
            autoStartWaiting = readAutoStartWaiting();
            if (autoStartWaiting) {
                scheduleDisconnectRestart();
            }
        }
    }

    /**
     * A null intent means the system restarted this START_STICKY service; the last saved action is
     * replayed after 2000 ms so the service returns to the state it was in.
     */
    private void replayRestartedAction() {
        Log.e("ForegroundService", "fg service restarted, replaying saved action");
        NotificationCompat.Builder builder =
                new androidx.core.app.NotificationCompat.Builder(context, "JBV1_CHANNEL")
                        .setContentTitle("Service restarted...")
                        .setSmallIcon(((legacyIcons) ? R.drawable.notif_idle_legacy : R.drawable.notif_idle))
                        .setOngoing(false);
        try {
            startForeground(101, builder.build());
        }
        catch (Exception e) {
            Log.e("ForegroundService", "error", e);
        }
        String action = JBV1Util.readSavedAction(context, true, null);
        if ((action != null) && (!action.isEmpty())) {
            String actionToStart = action;
            mainHandler.postDelayed(() -> restartAfterReplay(actionToStart), 2000);
        }
    }

    /**
     * A saved device that is active and has signal other than -1 supplies its own delay: signal
     * 5000 gives 5000 ms. Otherwise the startDelay preference string is parsed, default "3000"; a
     * non-numeric value is logged and gives 3000.
     */
    private int getStartDelay(V1Device v1) {
        if ((v1 != null) && (v1.active) && (v1.signal != -1)) {
            return v1.signal;
        }
        try {
            return Integer.parseInt(prefs.getString("startDelay", "3000"));
        } catch (Exception e) {
            Log.e("ForegroundService", "error", e);
            return 3000;
        }
    }

    /**
     * A null address skips the database lookup and uses the preference delay through
     * getStartDelay.
     */
    private int getStartDelayForDevice(String address) {
        V1Device v1 = null;
        if (address != null) {
            v1 = JBV1App.primaryDatabase.getV1Record(address);
        }
        return getStartDelay(v1);
    }

    /**
     * Does nothing unless the adapter exists and is on. Otherwise it stops earlier scans, reloads
     * the saved devices, builds one filter list shared by TMG, switch and V1 auto start and starts
     * the LE scan, then may start the SPP probe thread for bonded classic devices.
     */
    private void startScan() {
        if ((bluetoothAdapter != null) && (bluetoothAdapter.isEnabled())) {
            // Stopping first interrupts an earlier SPP thread and the old LE scan, so only one
            // scan of each kind runs.
            stopScanning();
            Log.d("ForegroundService", "startScan");
            try {
                dongles = JBV1App.primaryDatabase.getDongles();
            }
            catch (Exception e) {
                Log.e("ForegroundService", "error getting dongles for auto start", e);
                // A failed query leaves dongles null, which isAllowedDevice treats like an empty
                // list for non-V1 names.
                dongles = null;
            }
            String deviceName;
            int tmgCount;
            leDongleCount = 0;
            nonV1DongleCount = 0;
            // Reset before any result arrives, because handleScanResult ignores results while
            // connectedDevice is set or scanningFlag is clear.
            connectedDevice = null;
            scanningFlag = true;

            if (!leDisabled) {
                scanFilters = new ArrayList();

                tmgCount = 0;
                // TMG filters come from the tmgDevice setting through buildScanFilters; a nonzero
                // count also keeps the per-device V1 filters out below.
                if (tmgAutoStart) {
                    List tmgScanFilters = JBV1Util.buildScanFilters(prefs.getString("tmgDevice",""));
                    tmgCount = tmgScanFilters.size();
                    if (tmgCount > 0) {
                        scanFilters.addAll(tmgScanFilters);
                        Log.d("ForegroundService", "added MAC filter(s) for TMG " + tmgScanFilters);
                    }
                }
                if (switchAutoStart) {
                    if (switchDeviceAddress.length() == 17) {
                        ScanFilter.Builder builder = new ScanFilter.Builder();
                        builder.setDeviceAddress(switchDeviceAddress);
                        scanFilters.add(builder.build());
                        Log.d("ForegroundService", "added MAC filter for switch device " + switchDeviceAddress);
                    } else {
                        Log.d("ForegroundService", "switch device not valid: " + switchDeviceAddress);
                    }
                }
                if (autoStartEnabled) {
                    int leFilterCount = 0;
                    // Per-device V1 filters are added only without TMG filters, with LE filtering
                    // enabled and a non-empty saved list; LE entries get a MAC filter, a name
                    // filter or both by preference, and non-LE entries are only counted.
                    if ((tmgCount == 0) && (!leFilterDisabled) && (dongles != null) && (!dongles.isEmpty())) {
                        for (V1Device v1 : (ArrayList<V1Device>) dongles) {
                            if (!v1.isLe()) {
                                Log.d("ForegroundService", v1.address + " is type " + v1.model);
                                nonV1DongleCount++;
                            }
                            else {
                                leDongleCount++;
                                Log.d("ForegroundService", "LE dongle: " + v1.address);
                                if (leFilterByMac) {
                                    scanFilters.add(new ScanFilter.Builder().setDeviceAddress(v1.address).build());
                                    Log.d("ForegroundService", "added MAC filter for V1 "  + v1.address + " (" + v1.name + ")");
                                    leFilterCount++;
                                }
                                if (leFilterByName) {
                                    scanFilters.add(new ScanFilter.Builder().setDeviceName(v1.name).build());
                                    Log.d("ForegroundService", "added NAME filter for V1 " + v1.name + " (" + v1.address + ")");
                                    leFilterCount++;
                                }
                            }
                        }
                    }
                    // Example: with a TMG filter present the loop above is skipped, both counts
                    // stay 0, and this service-UUID filter is added next to the TMG filter; with
                    // one non-LE saved device and no LE filters, no UUID filter is added.
                    if ((leFilterCount == 0) && (nonV1DongleCount == 0)) {
                        ScanFilter.Builder builder = new ScanFilter.Builder();
                        builder.setServiceUuid(new ParcelUuid(JBV1Util.LE_SERVICE_UUID));
                        scanFilters.add(builder.build());
                        Log.d("ForegroundService", "added UUID scan filter for V1");
                    }
                }
                // An empty list, e.g. V1 auto start off, no valid switch address and no TMG
                // filter, skips the LE scan and logs the abort.
                if (!scanFilters.isEmpty()) {
                    startLeScan();
                }
                else {
                    recordEvent("service", "v1 scan aborted", autoStartWaiting ? 1 : 0, "no LE filters");
                    Log.d("ForegroundService", "scan aborted for LE, no filters");
                }
            }
            // This bonded-device pass only decides whether an SPP probe is worth starting;
            // startSppScan walks the bonded devices again to choose the device.
            boolean hasV1PairedDevice = false;
            try {
                for (BluetoothDevice bluetoothDevice : bluetoothAdapter.getBondedDevices()) {
                    deviceName = JBV1Util.getDeviceName(bluetoothDevice);
                    if (BluetoothScanner.isV1Connection(deviceName) && isAllowedDevice(deviceName)) {
                        hasV1PairedDevice = true;
                        break;
                    }
                }
            }
            catch(Exception e) {
                Log.e("ForegroundService", "error", e);
            }
            // Example: one LE saved device and nothing else gives true && (0 > 0 || 1 == 0) =
            // false, so no SPP probe; an empty saved list with a bonded allowed V1 gives true &&
            // (false || true) = true.
            sppScanRequired = hasV1PairedDevice && ((nonV1DongleCount > 0) || (leDongleCount == 0));
            if (sppScanRequired) {
                Log.d("ForegroundService", "starting spp scan");
                startSppScan();
            }
            else {
                Log.d("ForegroundService", "spp scan not required");
            }
        }
    }

    /**
     * The reference is cleared even when close throws, so every caller can treat null as no open
     * socket.
     */
    private void closeSppSocket() {
        if (sppSocket != null) {
            try {
                sppSocket.close();
                sppSocket = null;
            }
            catch (Exception e) {
                sppSocket = null;
            }
        }
    }

    /**
     * Picks bonded devices whose names pass isV1Connection and isAllowedDevice; sppDevice ends as
     * the last match. With exactly one match a socket to the fixed SPP UUID is prepared here; with
     * several, sppSocket stays null and the probe loop instead tries each device with its first
     * reported UUID.
     */
    private void startSppScan() {
        closeSppSocket();
        String deviceName;
        int deviceCount = 0;
        try {
            for (BluetoothDevice bluetoothDevice : bluetoothAdapter.getBondedDevices()) {
                deviceName = bluetoothDevice.getName();
                if (BluetoothScanner.isV1Connection(deviceName) && isAllowedDevice(bluetoothDevice.getName())) {
                    deviceCount++;
                    sppDevice = bluetoothDevice;
                    Log.e("ForegroundService", "found SPP device " + bluetoothDevice.getName());
                }
            }
        }
        catch (Exception e) {
            Log.e("ForegroundService", "error", e);
        }
        if (deviceCount == 1) {
            if (sppDevice != null) {
                if (sppUuid != null) {
                    try {
                        sppSocket =
                                sppDevice.createRfcommSocketToServiceRecord(sppUuid);
                    }
                    catch (Exception e) {
                        // ignore
                    }
                }
                else {
                    Log.e("ForegroundService", "spp uuid is null");
                }
            }
            else {
                Log.e("ForegroundService", "spp device is null");
            }
        }
        // Any match starts the probe thread and, when the wakeLock preference is on, holds the
        // partial wake lock until releaseScanResources lets it go.
        if (deviceCount > 0) {
            scanningFlag = true;
            startSppScanThread();
            if (wakeLock != null) {
                if (wakeLockEnabled && !wakeLock.isHeld()) {
                    try {
                        wakeLock.acquire();
                    }
                    catch (Exception e) {
                        Log.e("ForegroundService", e.getMessage(), e);
                    }
                }
            }
            else {
                Log.e("ForegroundService", "wakeLock reference is null");
            }
        }
    }

    /**
     * Single gate for every auto-start trigger. It is synchronized so two triggers cannot both see
     * starting as false and both proceed. It returns true only when nothing is starting and
     * JBV1App.alertScreenRunning is false. With acquire, the caller holds the start until an
     * onStartCommand case clears starting.
     */
    private synchronized boolean tryClaimStart(boolean acquire) {
        Log.d("ForegroundService", "starting = " + starting + ", running = " + JBV1App.alertScreenRunning);
        // Example: starting false and alertScreenRunning false give true and, with acquire, set
        // starting; a second trigger then sees starting true and gets false until an
        // onStartCommand case clears it.
        boolean readyToStart = !starting && !JBV1App.alertScreenRunning;
        Log.d("ForegroundService", "readyToStart = " + readyToStart);
        if (readyToStart && acquire) {
            starting = true;
        }
        return readyToStart;
    }

    private void startSppScanThread() {
        // A new probe thread is made only once the field has been cleared, either by
        // releaseScanResources or by the old thread exiting, so at most one thread from this
        // method runs at a time.
        if (sppScanThread == null) {
            sppScanThread = new Thread(() -> runSppScanLoop());
            sppScanThread.setPriority(Thread.MIN_PRIORITY);
            sppScanThread.start();
        }
    }

    /**
     * Probes every 10 s while scanningFlag stays set. A successful blocking connect clears
     * scanningFlag, closes the probe socket and hands the device to connectDevice. An interrupt
     * from releaseScanResources ends the loop at the next check or during the sleep.
     */
    private void runSppScanLoop() {
        String deviceName;
        boolean connected;
        Log.d("ForegroundService", "sppScanThread started");
        do {
            try {
                if (!scanningFlag) {
                    break;
                }
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
                Log.d("sppScanThread", " > > > > > > > > Scanning");
                // With a prepared socket (one device) each pass retries it; a failure closes and
                // clears it, so later passes use the bonded-device branch and create insecure
                // sockets instead.
                if (sppSocket != null) {
                    try {
                        sppSocket.connect();
                        Log.e("ForegroundService", "trying SPP device " + sppDevice.getName());
                        scanningFlag = false;
                        sppSocket.close();
                        connectedDevice = sppDevice;
                        connectDevice(connectedDevice);
                    }
                    catch (SecurityException se) {
                        Log.e("ForegroundService", "security", se);
                        closeSppSocket();
                    }
                    catch (Exception e) {
                        closeSppSocket();
                    }
                }
                else {
                    connected = false;
                    try {
                        for (BluetoothDevice bluetoothDevice : bluetoothAdapter.getBondedDevices()) {
                            deviceName = bluetoothDevice.getName();
                            if (BluetoothScanner.isV1Connection(deviceName) && isAllowedDevice(bluetoothDevice.getName())) {
                                // Uses the device's first reported service UUID for an insecure
                                // RFCOMM socket.
                                UUID check = bluetoothDevice.getUuids()[0].getUuid();
                                sppSocket =
                                            bluetoothDevice.createInsecureRfcommSocketToServiceRecord(check);
                                if (check != null) {
                                    try {
                                        Log.e("ForegroundService", "trying device " + bluetoothDevice.getName());
                                        sppSocket.connect();
                                        connected = true;
                                        scanningFlag = false;
                                        sppSocket.close();
                                        sppSocket = null;
                                        connectedDevice = bluetoothDevice;
                                        connectDevice(bluetoothDevice);
                                    }
                                    catch (Exception e) {
                                        closeSppSocket();
                                    }
                                }
                            }
                            // Stops walking the bonded devices once one connected or scanning was
                            // stopped elsewhere.
                            if ((connected) || (!scanningFlag)) {
                                break;
                            }
                        }
                    } catch (SecurityException se) {
                        Log.e("ForegroundService", "security", se);
                    }
                    catch (Exception e) {
                        Log.e("ForegroundService", "Error in sppScanThread scanning for SPP device", e);
                    }
                }
                // Sleeps only while still scanning; an interrupt during the sleep lands in the
                // InterruptedException branch and exits the loop.
                if (scanningFlag) {
                    Thread.sleep(10000);
                }
            } catch (InterruptedException e) {
                break;
            } catch (Exception e) {
                Log.e("ForegroundService", "sppScanThread error", e);
                break;
            }
        } while (true);
        // Clears the field only if it still refers to this thread, so a newer probe thread started
        // after an interrupt keeps its reference.
        if (sppScanThread == Thread.currentThread()) {
            sppScanThread = null;
        }
    }

    /**
     * Takes a device name or an address: a saved device matches when its name equals the value
     * exactly or its address equals it ignoring case, so "aa:bb:cc:dd:ee:ff" matches a stored
     * "AA:BB:CC:DD:EE:FF".
     */
    private boolean isAllowedDevice(String name) {
        // Without a dongle list, any device is allowed unless it is a V1 connection
        if (!BluetoothScanner.isV1Connection(name) && ((dongles == null) || (dongles.isEmpty()))) {
            return true;
        }
        for (V1Device v1 : (ArrayList<V1Device>) dongles) {
            if ((v1.name.equals(name)) || (v1.address.equalsIgnoreCase(name))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Synchronized on the service, the same lock as tryClaimStart. The DEVICE_EXTRA device becomes
     * connectedDevice for the launch extras; without it the launch goes ahead only if the radar
     * manager already reports a connection, and otherwise the call only logs.
     */
    private synchronized void startupWithIntent(Intent intent) {
        if (intent.hasExtra("DEVICE_EXTRA")) {
            connectedDevice = (BluetoothDevice) intent.getParcelableExtra("DEVICE_EXTRA");
            Log.i("ForegroundService", "startup with intent");
            startDelayed();
        }
        else if (JBV1App.radarManager.isConnected()) {
            startDelayed();
        }
        else {
            Log.w("ForegroundService", "startup with intent but no device extra");
        }
    }

    private void startDelayed() {
        try {
            // Immediate launch when launchMode is nonzero or the delay is at most 2000 ms.
            // Otherwise the post is scheduled 3000 ms earlier than the delay: startDelayMs 5000
            // posts at 2000 ms, wakeAndLaunch adds 1500 ms, so the activity opens about 3500 ms
            // after this call.
            if ((launchMode != 0) || (startDelayMs <= 2000)) {
                Log.i("ForegroundService", "starting without delay");
                mainHandler.post(wakeAndLaunchRunnable);
                return;
            }
        }
        catch (Exception e) {
            // Reached only if the immediate post throws; launchMode is reset and any held wake
            // lock is released 1500 ms later.
            Log.e("ForegroundService", "startUp", e);
            launchMode = 0;
            try {
                if (isWakeLockHeld()) {
                    mainHandler.postDelayed(releaseLocksRunnable, 1500);
                }
            }
            catch (Exception e2) {
                // ignore
            }
            return;
        }
        try {
            Log.i("ForegroundService", "Delayed start to MainActivity = " + startDelayMs);
            mainHandler.postDelayed(wakeAndLaunchRunnable, startDelayMs - 3000);
        }
        catch (Exception e) {
            // ignore
        }
    }

    /**
     * Claims the start, then connects one of two ways. A TMG LE device connects its bonded classic
     * counterpart through the location provider; any other device connects through the radar
     * manager. A start delay above 0 is waited on the main handler first. A failure ends in
     * scheduleDisconnectRestart, which returns to the waiting state.
     */
    private void connectDevice(BluetoothDevice device) {
        if (device == null) {
            Log.e("ForegroundService", "connectDevice: device is null");
            return;
        }
        if (!tryClaimStart(true)) {
            Log.e("ForegroundService", "connectDevice: not ready to start");
            recordEvent("auto start", "connectDevice", 0, "connect to device " + JBV1Util.getDeviceName(device) + " aborted because already starting or started");
            return;
        }
        Log.d("ForegroundService", "connectDevice:  will connect");
        // Stops ACL, power and wi-fi broadcasts from triggering while this connection is in
        // progress; launchV1Screen also unregisters it, and the waiting, shutdown and standalone
        // cases register it again.
        unregisterActionReceiver();
        // The delay comes from the saved record for this address when it has a usable one, else
        // from the preference.
        startDelayMs = getStartDelayForDevice(device.getAddress());
        if (JBV1Util.isV1Device(device)) {
            Log.d("ForegroundService", "connectDevice:  device is tmg ble");
            // A TMG LE device is not connected over LE: its bonded classic counterpart goes to the
            // TMG manager, and tmgReceiver waits for the outcome.
            BluetoothDevice sppDevice = JBV1Util.getPairedCounterpart(device);
            if (sppDevice != null) {
                Log.d("ForegroundService", "connectDevice:  found matching and bonded spp device");
                String tmgName = JBV1Util.getDeviceName(sppDevice);
                if (startDelayMs > 0) {
                    showConnectingDelayNotice(tmgName);
                    mainHandler.postDelayed(() -> connectSppAfterDelay(tmgName, sppDevice), startDelayMs);
                }
                else {
                    showConnectingNotice(tmgName);
                    registerTmgReceiver();
                    JBV1App.tmgManager.connect(sppDevice, 1);
                }
            }
            else {
                scheduleDisconnectRestart();
            }
        }
        else {
            JBV1App.setV1DeviceDetectType(device);
            if (connectionListener == null) {
                connectionListener = new V1Manager.V1Listener() {
                    @Override
                    public void onConnectionChanged(ConnectionEvent connEvent) {
                        // Any connection event cancels the 20 s timeout; a Connecting event then
                        // posts a fresh one.
                        mainHandler.removeCallbacks(connectTimeoutRunnable);
                        switch (connEvent) {
                            case Connected:
                                Log.d("ForegroundService", "connectDevice:  connected");
                                recordEvent("v1 connected", JBV1App.v1DeviceName, rssi, JBV1App.v1DeviceAddress);
                                showConnectedNotice(JBV1App.v1DeviceName);
                                long dateTime = System.currentTimeMillis();
                                try {
                                    // Updates the most-recently-used record; a 0 result builds a
                                    // new V1Device from JBV1App.v1Device and inserts it. Database
                                    // errors are logged or ignored so the connect flow carries on.
                                    int result = JBV1App.primaryDatabase.setV1Mru(JBV1App.v1DeviceName, dateTime, JBV1App.v1DeviceAddress);
                                    if (result == 0) {
                                        V1Device v1 = new V1Device(JBV1App.v1Device, false, dateTime, null);
                                        JBV1App.primaryDatabase.insertV1(v1);
                                    }
                                }
                                catch (SecurityException se) {
                                    Log.e("ForegroundService", "security", se);
                                }
                                catch (Exception e) {
                                    // ignore
                                }
                                break;
                            case Connecting:
                                Log.d("ForegroundService", "connectDevice:  connecting");
                                recordEvent("v1 connecting", JBV1App.v1DeviceName, rssi, JBV1App.v1DeviceAddress);
                                mainHandler.postDelayed(connectTimeoutRunnable, connectTimeoutMs);
                                break;
                            case ConnectionFailed:
                                // A failed connect shows the failed notice, disconnects and
                                // returns to waiting; a lost connection returns to waiting without
                                // the explicit disconnect.
                                Log.d("ForegroundService", "connectDevice:  connection failed");
                                recordEvent("v1 conn failed", JBV1App.v1DeviceName, rssi, JBV1App.v1DeviceAddress);
                                showConnectionFailedNotice(JBV1App.v1DeviceName);
                                JBV1App.radarManager.disconnect();
                                scheduleDisconnectRestart();
                                break;
                            case ConnectionLost:
                                Log.d("ForegroundService", "connectDevice:  connection lost");
                                recordEvent("v1 conn lost", JBV1App.v1DeviceName, rssi, JBV1App.v1DeviceAddress);
                                scheduleDisconnectRestart();
                                break;
                            case Disconnected:
                                Log.d("ForegroundService", "connectDevice:  disconnected");
                                break;
                            case Disconnecting:
                                Log.d("ForegroundService", "connectDevice:  disconnecting");
                                break;
                            default:
                                Log.e("ForegroundService", "connectDevice:  event ignored");
                                break;
                        }
                    }

                    @Override
                    public void onAlertTableReceived(List list) {
                    }

                    @Override
                    public void onDisplayData(InfDisplayData v1DisplayData) {
                        // The first display packet finishes the start: the listener is detached
                        // from the radar manager and the field nulled, so a packet already in
                        // flight sees null and does nothing.
                        JBV1App.radarManager.setV1Listener(null);
                        if (connectionListener != null) {
                            Log.d("ForegroundService", "connectDevice:  onDisplayData");
                            connectionListener = null;
                            Log.d("ForegroundService", "connectDevice:  start");
                            recordEvent("auto start", "v1", rssi, JBV1App.v1DeviceName + " - " + JBV1App.v1DeviceAddress);
                            beginProximityCheck();
                        }
                    }
                };
            }
            ConnectionType connType;
            try {
                // Classic-only devices use SPP; LE, dual-mode and unknown types, and a
                // SecurityException while reading the type, use LE.
                if (device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                    connType = ConnectionType.SPP;
                }
                else {
                    connType = ConnectionType.LE;
                }
            }
            catch (SecurityException se) {
                connType = ConnectionType.LE;
            }
            final ConnectionType connectionDeviceType = connType;

            // With a positive delay the delay notice is shown now and the connect runs on the main
            // handler after startDelayMs; in both branches a false return from connect2 sends the
            // service back to waiting.
            if (startDelayMs > 0) {
                showConnectingDelayNotice(JBV1App.v1DeviceName);
                mainHandler.postDelayed(() -> connectAfterDelay(device, connectionDeviceType), startDelayMs);
            }
            else {
                showConnectingNotice(JBV1App.v1DeviceName);
                JBV1App.radarManager.setV1Listener(connectionListener);
                if (!JBV1App.radarManager.connect2(context, device, connectionDeviceType)) {
                    scheduleDisconnectRestart();
                }
            }
        }
    }

    private void connectAfterDelay(BluetoothDevice device, ConnectionType connectionDeviceType) {
        // Same steps as the undelayed branch, run after the delay; it passes whatever
        // connectionListener holds at that moment.
        showConnectingNotice(JBV1App.v1DeviceName);
        JBV1App.radarManager.setV1Listener(connectionListener);
        if (!JBV1App.radarManager.connect2(context, device, connectionDeviceType)) {
            scheduleDisconnectRestart();
        }
    }

    private void connectSppAfterDelay(String tmgName, BluetoothDevice sppDevice) {
        // Delayed form of the TMG branch: the receiver is registered just before the connect so
        // its events are caught.
        showConnectingNotice(tmgName);
        registerTmgReceiver();
        JBV1App.tmgManager.connect(sppDevice, 1);
    }

    private void registerTmgReceiver() {
        // Unregistering first keeps a single registration, so the receiver gets each local
        // broadcast once.
        unregisterTmgReceiver();
        localBroadcastManager.registerReceiver(tmgReceiver, tmgBroadcastFilter);
    }

    private BroadcastReceiver tmgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts to the first local broadcast carrying a non-null event by unregistering
            // itself, whatever the event; connected continues to the proximity check, since
            // connectDevice already claimed the start, aborted returns to waiting, and mode or
            // disconnected do nothing more.
            if ((intent != null) && (intent.hasExtra("event"))) {
                String event = intent.getStringExtra("event");
                if (event != null) {
                    try {
                        unregisterTmgReceiver();
                        switch (event) {
                            case "event_mode":
                                break;
                            case "event_connected":
                                Log.i("ForegroundService", "TMG connected");
                                recordStateEvent("auto start", "tmg", 0);
                                beginProximityCheck();
                                break;
                            case "event_aborted":
                                Log.i("ForegroundService", "TMG aborted");
                                scheduleDisconnectRestart();
                                break;
                            case "event_disconnected":
                                Log.d("ForegroundService", "TMG disconnected");
                                break;
                        }
                    }
                    catch (Exception e) {
                        Log.e("ForegroundService", "tmg event receiver", e);
                    }
                }
            }
        }
    };

    private void unregisterTmgReceiver() {
        // Called before each registration and when the alert screen launches; exceptions,
        // including one for a receiver that is not registered, are ignored.
        try {
            localBroadcastManager.unregisterReceiver(tmgReceiver);
        }
        catch (Exception e) {
            // ignore
        }
    }

    private boolean isDeviceConnected(BluetoothDevice device) {
        try {
             // Calls isConnected on the device by reflection; any failure, including a missing
             // method, returns false, so the precondition counts as not met.
             return (Boolean) device.getClass().getMethod("isConnected").invoke(device);
        }
        catch (Exception e) {
            Log.e("ForegroundService", "error", e);
            return false;
        }
    }

    /**
     * Returns to waiting by re-running the disconnected action after 1000, which rebuilds the
     * scan. Skipped while JBV1App.bluetoothConnected or alertScreenRunning is set.
     */
    private void scheduleDisconnectRestart() {
        if ((!JBV1App.bluetoothConnected) && (!JBV1App.alertScreenRunning)) {
            mainHandler.postDelayed(() -> restartAfterDisconnect(), 1000);
        }
    }

    private boolean isWakeLockHeld() {
        // True if either the screen or the proximity wake lock is currently held.
        if ((screenWakeLock != null) && (screenWakeLock.isHeld())) {
            return true;
        }
        if ((proximityWakeLock != null) && (proximityWakeLock.isHeld())) {
            return true;
        }
        return false;
    }

    private void setScreenWakeLock(boolean acquire) {
        // The "screen" lock is a PARTIAL_WAKE_LOCK, which keeps the CPU running but does not turn
        // the screen on. Acquiring drops the proximity lock first and times out after startDelayMs
        // + 45000, e.g. 48000 ms with the default 3000; releasing nulls the field even if release
        // throws.
        if (acquire) {
            try {
                if (powerManager != null) {
                    if (screenWakeLock == null) {
                        screenWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "JBV1:fgscreenwaketag");
                        Log.d("ForegroundService", "screen wake lock created");
                    }
                    if (screenWakeLock != null) {
                        if (!screenWakeLock.isHeld()) {
                            setProximityWakeLock(false);
                            // timed acquire, so the lock is released even if never released explicitly
                            screenWakeLock.acquire(startDelayMs + 45000);
                            Log.d("ForegroundService", "screen wake lock acquired");
                        } else {
                            Log.d("ForegroundService", "screen wake lock is held");
                        }
                    } else {
                        Log.d("ForegroundService", "screen wake lock is null");
                    }
                }
            } catch (Exception e) {
                // A failure discards the lock so the next acquire creates a new one.
                screenWakeLock = null;
                Log.e("ForegroundService", "screen wake lock error", e);
            }
        }
        else if (screenWakeLock != null) {
            try {
                screenWakeLock.release();
                Log.d("ForegroundService", "screen wake lock released");
            }
            catch (Exception e) {
                Log.e("ForegroundService", "screen wake lock release error", e);
            }
            screenWakeLock = null;
        }
    }

    private void stopScanning() {
        // Stops the LE scan, then the SPP thread, socket and partial wake lock; any exception is
        // swallowed so callers continue regardless.
        try {
            stopLeScan();
            releaseScanResources();
        }
        catch (Exception e) {
            // ignore
        }
    }

    private void setProximityWakeLock(boolean acquire) {
        // PROXIMITY_SCREEN_OFF_WAKE_LOCK turns the screen off while the proximity sensor reports
        // something near; it uses the same startDelayMs + 45000 timeout as the screen lock.
        if (acquire) {
            try {
                if (powerManager != null) {
                    if (proximityWakeLock == null) {
                        proximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "JBV1:fgproximitywaketag");
                        Log.d("ForegroundService", "proximity wake lock created");
                    }
                    if (proximityWakeLock != null) {
                        if (!proximityWakeLock.isHeld()) {
                            // timed acquire, so the lock is released even if never released explicitly
                            proximityWakeLock.acquire(startDelayMs + 45000);
                            Log.d("ForegroundService", "proximity wake lock acquired");
                        } else {
                            Log.d("ForegroundService", "proximity wake lock is held");
                        }
                    } else {
                        Log.d("ForegroundService", "proximity wake lock is null");
                    }
                }
            } catch (Exception e) {
                proximityWakeLock = null;
                Log.e("ForegroundService", "proximity wake lock error", e);
            }
        }
        else if (proximityWakeLock != null) {
            try {
                proximityWakeLock.release();
                Log.d("ForegroundService", "proximity wake lock released");
            }
            catch (Exception e) {
                Log.e("ForegroundService", "proximity wake lock release error", e);
            }
            proximityWakeLock = null;
        }
    }

    private void stopLeScan() {
        // scanningFlag is cleared first so callbacks and the SPP loop stop acting; both the
        // callback scan and, on O and later, the PendingIntent scan are stopped because
        // startLeScan may have used either. The stop event is logged only if a scan was flagged
        // active.
        boolean wasActive = scanningFlag;
        scanningFlag = false;
        try {
            if (leScanner != null) {
                Log.i("ForegroundService", "stopping LE scanner");
                leScanner.stopScan(scanCallback);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    leScanner.stopScan(scanPendingIntent());
                }
                if (wasActive) {
                    recordStateEvent("service", "v1 scan stopped", autoStartWaiting ? 1 : 0);
                }
            }
        }
        catch (Exception e) {
            // ignore
        }
    }

    private void startLeScan() {
        Log.d("ForegroundService", "startScanning3");
        // leScanner is taken in onCreate and stays null if Bluetooth was off then; the scan is
        // skipped with a logged event.
        if (leScanner == null) {
            Log.e("ForegroundService", "leScanner is null");
            recordStateEvent("service", "v1 scanner is null", autoStartWaiting ? 1 : 0);
        }
        else {
            if (scanFilters.isEmpty()) {
                recordEvent("service", "v1 scan aborted", autoStartWaiting ? 1 : 0, "no LE filters");
                Log.d("ForegroundService", "scan aborted, no LE filters");
                return;
            }
            Log.i("ForegroundService", "starting LE scan");
            try {
                lastScanTime = JBV1Util.getElapsedRealtime();
                // On O and later a V1 scan reports to ScanReceiver through a PendingIntent. TMG and
                // switch panel results need handleScanResult, so their scans keep the callback.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !tmgAutoStart && !switchAutoStart) {
                    leScanner.startScan(scanFilters, scanSettings, scanPendingIntent());
                } else {
                    leScanner.startScan(scanFilters, scanSettings, scanCallback);
                }
                recordStateEvent("service", "v1 scan started", autoStartWaiting ? 1 : 0);
            }
            catch (Exception e) {
                recordEvent("service", "v1 scan error", autoStartWaiting ? 1 : 0, e.getMessage());
                Log.e("ForegroundService", "error startng BLE scan", e);
            }
        }
    }

    /** ScanReceiver gets the results of the V1 scan and hands the device back as a scanresult action. */
    private PendingIntent scanPendingIntent() {
        // Same class, action and request code on every call, so later calls yield a PendingIntent
        // equal to the one given to startScan, which stopScan needs in order to match it.
        // FLAG_MUTABLE lets the system add the result extras.
        Intent intent = new Intent(context, ScanReceiver.class).setAction("com.obrivex.jbv1.action.oreoscanresult");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    private void releaseScanResources() {
        // Clears scanningFlag, closes the probe socket, interrupts and forgets the SPP thread, and
        // releases the partial wake lock if it is held.
        scanningFlag = false;
        closeSppSocket();
        try {
            if (sppScanThread != null) {
                sppScanThread.interrupt();
                sppScanThread = null;
            }
        }
        catch (Exception e) {
            // Ignore
        }
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                try {
                    wakeLock.release();
                } catch (Exception e) {
                    Log.e("ForegroundService", "wakeLock release error", e);
                }
            }
        }
        else {
            Log.e("ForegroundService", "wakeLock reference is null");
        }
    }

    private boolean readAutoStartWaiting() {
        // An error while reading the setting counts as not waiting.
        try {
            return JBV1App.primaryDatabase.getBooleanSetting("autoStartWaiting", false);
        } catch (Exception e) {
            Log.e("ForegroundService", "error", e);
            return false;
        }
    }

    private void setAutoStartWaiting(boolean isWaiting) {
        // The field changes at once; the database write runs on a new thread for each call rather
        // than on dbHandler.
        autoStartWaiting = isWaiting;
        new Thread(() -> saveAutoStartWaiting(isWaiting)).start();
    }

    private void startForegroundForAction(String action) {
        // Sends the action to this same service class so it arrives again in onStartCommand; on O
        // and later that needs startForegroundService, which expects startForeground soon after,
        // and each handled case posts notification 101 through it.
        try {
            Log.e("ForegroundService", "(re)start fg service for action " + action);
            if ((action != null) && (!action.isEmpty())) {
                Intent intent = new Intent(context, ForegroundService.class);
                intent.setAction(action);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
            }
        }
        catch (Exception e) {
            Log.e("ForegroundService", "error trying to (re)start fg service for action " + action, e);
        }
    }

    private Runnable wakeAndLaunchRunnable = () -> wakeAndLaunch();
    /**
     * Acquires the partial wake lock, then opens MainActivity 1500 ms later.
     */
    private void wakeAndLaunch() {
        setScreenWakeLock(true);
        mainHandler.postDelayed(launchRunnable, 1500);
    }

    /**
     * Announces AUTO_START and opens MainActivity; in mode 0 it passes the scanned device and
     * RSSI, or MODE 0 when there is none, plus WAKE_SCREEN when the radar manager is connected.
     * The finally block resets launchMode and schedules lock release 10000 ms later even if the
     * launch failed.
     */
    private Runnable launchRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                JBV1Util.sendBroadcastSafely(getApplicationContext(), "com.obrivex.jbv1.broadcast.action.AUTO_START", null);
                Intent intent = new Intent(ForegroundService.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (launchMode == 0) {
                    if (JBV1App.radarManager.isConnected()) {
                        intent.putExtra("WAKE_SCREEN", wakeScreen);
                    }
                    if (connectedDevice != null) {
                        intent.putExtra("DEVICE_EXTRA", connectedDevice);
                        intent.putExtra("RSSI_EXTRA", rssi);
                    }
                    else {
                        intent.putExtra("MODE", 0);
                    }
                }
                else {
                    intent.putExtra("MODE", 1);
                }
                Log.i("ForegroundService", "starting activity");
                startActivity(intent);
            } catch (Exception e) {
                Log.e("ForegroundService", "launch error", e);
                recordEvent("exception", "launch", 0, e.getMessage());
            }
            finally {
                launchMode = 0;
                try {
                    if (isWakeLockHeld()) {
                        mainHandler.postDelayed(releaseLocksRunnable, 10000);
                    }
                }
                catch (Exception e) {
                    // ignore
                }
            }
        }
    };

    private void beginProximityCheck() {
        // Stops scanning, then decides wakeScreen. The condition copies wakeDisplay into
        // wakeScreen and tests it, so with wakeDisplay off the sensor is skipped and the launch
        // proceeds without waking. With the sensor present a listener is registered and a 3000 ms
        // timeout launches anyway; every failure path launches too.
        stopScanning();
        if (wakeScreen = wakeDisplay) {
            boolean pocketDetectionEnabled = true;
            try {
                pocketDetectionEnabled = prefs.getBoolean("pocketDetection", true);
            }
            catch (Exception ex2) {
                // ignore
            }
            if (pocketDetectionEnabled && getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY)) {
                try {
                    if (sensorManager == null) {
                        sensorManager = (SensorManager) getApplicationContext().getSystemService(SENSOR_SERVICE);
                    }
                    Sensor proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                    if (proximitySensor != null) {
                        Log.e("ForegroundService", "registering proximity sensor listener");
                        boolean result = sensorManager.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_FASTEST);
                        if (!result) {
                            recordEvent("auto start", "pocket detection", -1, "proximity sensor listener registration failed");
                            launchAfterSensor();
                        }
                        else {
                            // Clears any earlier timeout so only this check's 3000 ms timeout is
                            // pending; the first sensor event cancels it.
                            sensorHandler.removeCallbacksAndMessages(null);
                            sensorHandler.postDelayed(() -> onProximityTimeout(), 3000);
                        }
                    }
                    else {
                        recordEvent("auto start", "pocket detection", 0, "proximity sensor is null");
                        launchAfterSensor();
                    }
                } catch (Exception e) {
                    Log.e("ForegroundService", "error registering proximity sensor listener", e);
                    recordEvent("auto start", "pocket detection", -1, e.getMessage());
                    launchAfterSensor();
                }
            }
            else {
                if (!pocketDetectionEnabled) {
                    Log.d("ForegroundService", "pocket detection not enabled for proximity check");
                }
                else {
                    recordEvent("auto start", "pocket detection", 0, "proximity sensor not present");
                    Log.d("ForegroundService", "proximity sensor feature not detected for pocket detection");
                }
                launchAfterSensor();
            }
        }
        else {
            launchAfterSensor();
        }
    }

    private void launchAfterSensor() {
        // Single exit of the proximity check; each path of the check ends by calling this.
        launchV1Screen();
    }

    private void onProximityTimeout() {
        // No reading within 3000 ms: the listener is removed and the launch goes on with
        // wakeScreen still equal to wakeDisplay.
        try {
            sensorManager.unregisterListener(proximityListener);
        }
        catch (Exception e) {
            Log.e("ForegroundService", "error", e);
        }
        recordEvent("auto start", "pocket detection", -1, "timed out waiting for proximity sensor data");
        launchAfterSensor();
    }

    /**
     * Latest proximity reading, kept so finishProximityCheck can judge the value one second after
     * the first far reading.
     */
    private float proximityValue = 0;
    long lastEventTime = 0;

    private final SensorEventListener proximityListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                // A reading counts as far when its rounded value equals the sensor's rounded
                // maximum range. Example with max 5.0: 5.0 is far and schedules
                // finishProximityCheck in 1000 ms; 0.0 as the first reading is near, so wakeScreen
                // becomes false and the launch happens at once. A near reading after a far one
                // only updates proximityValue for the scheduled finish.
                if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                    sensorHandler.removeCallbacksAndMessages(null);
                    proximityValue = event.values[0];
                    float max_value = event.sensor.getMaximumRange();
                    JBV1Util.getElapsedRealtime();
                    Log.d("ForegroundService", "proximity sensor value = " + event.values[0]);
                    if (Math.round(proximityValue) == Math.round(max_value)) {
                        Log.d("ForegroundService", "proximity: far");
                        if (proximityHandler == null) {
                            // Created without a looper argument; registerListener was given no
                            // handler, so sensor events, and this handler, run on the main looper.
                            proximityHandler = new Handler();
                            proximityHandler.postDelayed(() -> finishProximityCheck(max_value), 1000);
                        }
                    } else if (proximityHandler == null) {
                        wakeScreen = false;
                        Log.e("ForegroundService", "proximity: will NOT wake screen, from first event");
                        sensorManager.unregisterListener(proximityListener);
                        recordEvent("auto start", "pocket detection", Math.round(proximityValue), "pocket = true, from first event, wake screen = false");
                        launchAfterSensor();
                    }
                }
            }
            catch (Exception e) {
                Log.e("ForegroundService", "proximity: onSensorChanged error", e);
                // launch anyway
                wakeScreen = true;
                try {
                    sensorManager.unregisterListener(proximityListener);
                }
                catch (Exception ex2) {
                    // ignore
                }
                recordEvent("auto start", "pocket detection", 0, "exception: " + e.getMessage());
                launchAfterSensor();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        // Judges the last reading taken during the one-second wait, then removes the listener and
        // the handler so a later check can schedule again, and launches.
        private void finishProximityCheck(float maxValue) {
            try {
                if (Math.round(proximityValue) != Math.round(maxValue)) {
                    wakeScreen = false;
                    Log.e("ForegroundService", "proximity: will NOT wake screen");
                    recordEvent("auto start", "pocket detection", Math.round(proximityValue), "pocket = true, wake screen = false");
                } else {
                    Log.d("ForegroundService", "proximity: will wake screen");
                    recordEvent("auto start", "pocket detection", Math.round(proximityValue), "pocket = false, wake screen = true");
                }
            }
            catch (Exception e) {
                Log.e("ForegroundService", "proximity error", e);
            }
            sensorManager.unregisterListener(proximityListener);
            Log.d("ForegroundService", "proximity: launching");
            proximityHandler.removeCallbacksAndMessages(null);
            proximityHandler = null;
            launchAfterSensor();
        }
    };

    private void launchV1Screen() {
        // Unregisters both receivers so no further trigger runs while the alert screen opens,
        // announces AUTO_START, starts V1Screen with MODE 1 and the wakeScreen decision, and drops
        // the wake locks 10000 ms later.
        unregisterActionReceiver();
        unregisterTmgReceiver();
        JBV1Util.sendBroadcastSafely(getApplicationContext(), "com.obrivex.jbv1.broadcast.action.AUTO_START", null);
        Intent intent = new Intent(ForegroundService.this, V1Screen.class);
        intent.putExtra("WAKE_SCREEN", wakeScreen);
        intent.putExtra("MODE", 1);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        mainHandler.postDelayed(releaseLocksRunnable, 10000);
    }

    private void loadPreferences() {
        // Reloads every option on each start command. leFilterName defaults to false here,
        // replacing the field's initial true, and leDisabled is also set when the device lacks
        // Bluetooth LE; startDelay falls back to 3000 ms when not numeric.
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }
        leDisabled = prefs.getBoolean("leDisabled", false) || !JBV1App.hasBluetoothLe;
        leCallbackAllMatches = prefs.getBoolean("leCallbackTypeAllMatches", false);
        leMatchModeAggressive = prefs.getBoolean("leMatchModeAggressive", false);
        leFilterDisabled = prefs.getBoolean("leFilterDisabled", false);
        leFilterByName = prefs.getBoolean("leFilterName", false);
        leFilterByMac = prefs.getBoolean("leFilterMac", true);
        leScanRestartDisabled = prefs.getBoolean("leScanRestartDisabled", false);
        autoStartEnabled = prefs.getBoolean("autoStart", false);
        switchAutoStart = prefs.getBoolean("autoStartSwitch", false) &&
                prefs.getBoolean("switchEnabled", false);
        try {
            switchDeviceAddress = prefs.getString("switchDevice", "");
            if (switchDeviceAddress.length() != 17) {
                switchAutoStart = false;
            }
        }
        catch (Exception e) {
            switchAutoStart = false;
        }
        tmgAutoStart = prefs.getBoolean("autoStartTmg", false);
        autoStartPoweredOnly = (autoStartEnabled || switchAutoStart || tmgAutoStart) && prefs.getBoolean("autoStartPoweredOnly", false);
        autoStartWhileConnectedDevice  = prefs.getString("autoStartWhileConnectedDevice", "");
        autoStartWhileConnected = (autoStartEnabled || switchAutoStart || tmgAutoStart) && !autoStartWhileConnectedDevice.isEmpty();
        preferencesLoaded = false;
        legacyIcons = prefs.getBoolean("legacyNotificationIcons", false);
        try {
            startDelayMs = Integer.parseInt(prefs.getString("startDelay", "3000"));
        }
        catch (Exception e) {
            startDelayMs = 3000;
        }
        wakeLockEnabled = prefs.getBoolean("wakeLock", false);
        wakeDisplay = prefs.getBoolean("wakeDisplay", true);
    }

    private void startScanSafely() {
        // Wrapper for the posted scan start so an exception is logged instead of reaching the main
        // looper.
        try {
            startScan();
        }
        catch (Exception e) {
            Log.e("ForegroundService", "error", e);
        }
    }

    private void restartScan() {
        // Logs a restart only when a scan is active, then returns without touching the current
        // scan when restarts are disabled, a session is running or starting, or scanning must wait
        // for power. Otherwise it stops scanning and starts a new scan 1000 ms later.
        Log.d("ForegroundService", "restartScan");
        mainHandler.removeCallbacks(startScanRunnable);
        if (scanningFlag) {
            recordStateEvent("service", "v1 scan restarting", autoStartWaiting ? 1 : 0);
        }
        if (leScanRestartDisabled || running || starting || ((!powerConnected) && (autoStartPoweredOnly))) {
            return;
        }
        stopScanning();
        mainHandler.postDelayed(startScanRunnable, 1000);
    }

    private void registerActionReceiver() {
        // Unregistering first prevents a duplicate registration, which would deliver each
        // broadcast twice.
        unregisterActionReceiver();
        IntentFilter filter = new IntentFilter();
        // Only the actions enabled options need are added: with no device auto start, no
        // isAutoStartEnabled and only power auto start, just the two power actions are added, and
        // with no option at all nothing is registered. The registration time lets the receiver
        // ignore its first 3000 ms.
        if (autoStartEnabled || switchAutoStart || tmgAutoStart || JBV1Util.isWifiStartEnabled()) {
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        }
        if (JBV1Util.isAutoStartEnabled()) {
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filter.addAction(Intent.ACTION_POWER_CONNECTED);
            filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        }
        else if (autoStartEnabled || switchAutoStart || tmgAutoStart) {
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filter.addAction(Intent.ACTION_POWER_CONNECTED);
            filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        }
        else if (JBV1Util.isAutoStartPowerEnabled()) {
            filter.addAction(Intent.ACTION_POWER_CONNECTED);
            filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        }
        if (filter.countActions() > 0) {
            receiverRegisteredAt = JBV1Util.getElapsedRealtime();
            registerReceiver(actionReceiver, filter);
        }
        else {
            Log.i("ForegroundService", "receiver filter actions count = 0");
        }
    }

    String getDeviceName(BluetoothDevice device) {
        // Returns "Unknown" for a null device, a null or empty name, or a SecurityException from
        // getName.
        String name = "Unknown";
        if (device != null) {
            try {
                String deviceName;
                deviceName = device.getName();
                if ((deviceName != null) && (!deviceName.isEmpty())) {
                    name = deviceName;
                }
            }
            catch (SecurityException se) {
                Log.e("ForegroundService", "error", se);
            }
        }
        return name;
    }

    private void unregisterActionReceiver() {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // catching it lets this be called at any time.
        try {
            unregisterReceiver(actionReceiver);
        }
        catch (Exception e) {
            // Ignore
        }
    }

    private void showConnectedNotice(String connectedTo) {
        // The notice helpers post with id 101 through notify, replacing the foreground
        // notification without another startForeground call.
        NotificationCompat.Builder builder =
                new androidx.core.app.NotificationCompat.Builder(context, "JBV1_CHANNEL")
                        .setContentTitle("Connected, starting")
                        .setTicker("Connected, starting")
                        .setContentText(connectedTo)
                        .setSmallIcon(((legacyIcons) ? R.drawable.notif_connected_legacy : R.drawable.notif_connected))
                        .setOngoing(true);
        notificationManager.notify(101, builder.build());
    }

    private void showConnectingNotice(String connectingTo) {
        NotificationCompat.Builder builder =
                new androidx.core.app.NotificationCompat.Builder(context, "JBV1_CHANNEL")
                        .setContentTitle("Connecting")
                        .setTicker("Connecting")
                        .setContentText(connectingTo)
                        .setSmallIcon(((legacyIcons) ? R.drawable.notif_connecting_legacy : R.drawable.notif_connecting))
                        .setOngoing(true);
        notificationManager.notify(101, builder.build());
    }

    private void showConnectionFailedNotice(String connectingTo) {
        NotificationCompat.Builder builder =
                new androidx.core.app.NotificationCompat.Builder(context, "JBV1_CHANNEL")
                        .setContentTitle("Connection failed")
                        .setTicker("Connection failed")
                        .setContentText(connectingTo)
                        .setSmallIcon(((legacyIcons) ? R.drawable.notif_idle_legacy : R.drawable.notif_idle))
                        .setOngoing(true);
        notificationManager.notify(101, builder.build());
    }

    private void showConnectingDelayNotice(String connectingTo) {
        // Whole seconds by integer division: 5000 shows "Connecting after 5-second delay", 2500
        // shows a 2-second delay, and 0 shows just "Connecting".
        String msg = "Connecting" + ((startDelayMs > 0) ? " after " + (startDelayMs / 1000) + "-second delay" : "");
        NotificationCompat.Builder builder =
                new androidx.core.app.NotificationCompat.Builder(context, "JBV1_CHANNEL")
                        .setContentTitle(msg)
                        .setTicker(msg)
                        .setContentText(connectingTo)
                        .setSmallIcon(((legacyIcons) ? R.drawable.notif_connecting_legacy : R.drawable.notif_connect_delayed))
                        .setOngoing(true);
        notificationManager.notify(101, builder.build());
    }

    private void stopServiceDelayed() {
        // Example: a stop arriving 1000 ms after the last start command is carried out 3000 ms
        // later through stopServiceNow; one arriving 5000 ms after stops at once.
        long eTime = JBV1Util.getElapsedRealtime();
        if (((eTime - lastStartTime) < 3000) && (mainHandler != null)) {
            // stopping right after a start is delayed
            Log.d("ForegroundService", "stopping service with delay");
            mainHandler.postDelayed(() -> stopServiceNow(), 3000);
        } else {
            Log.d("ForegroundService", "stopping service immediately");
            try {
                stopForeground(true);
                stopSelf();
            } catch (Exception e) {
                // ignore
            } catch (OutOfMemoryError e) {
                // ignore
            }
        }
    }

    private void restartAfterDisconnect() {
        // Re-delivers the disconnected action, whose case rebuilds the waiting state.
        startForegroundForAction("com.obrivex.jbv1.action.disconnected");
    }

    private void restartAfterDbWait(String action) {
        // Re-delivers the action being waited on, so onStartCommand counts another database retry.
        try {
            startForegroundForAction(action);
        }
        catch (Exception e) {
            Log.e("ForegroundService", "error", e);
        }
    }

    private void restartAfterReplay(String action) {
        try {
            startForegroundForAction(action);
        }
        catch (Exception e) {
            Log.e("ForegroundService", "error", e);
        }
    }

    private void stopServiceNow() {
        try {
            stopForeground(true);
            stopSelf();
        }
        catch (Exception e) {
            // ignore
        }
        catch (OutOfMemoryError e) {
            // ignore
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // Handlers and the database thread are created first so recordStateEvent can post to them.
        // On O and later resetServiceRunnable runs in 3000 ms unless a start command cancels it.
        // The LE scanner is obtained only if Bluetooth is on at this point, and the car-connection
        // observer stays registered until onDestroy.
        super.onCreate();
        Log.d("ForegroundService", "onCreate");
        JBV1App.scanningActive = true;
        context = getApplicationContext();

        mainHandler = new Handler();
        sensorHandler = new Handler();
        dbThread = new HandlerThread("FgDbHandlerThread");
        dbThread.start();
        dbHandler = new Handler(dbThread.getLooper());

        // The waiting flag is read only when the database is ready; otherwise the read in
        // onStartCommand supplies it.
        if (JBV1App.isPrimaryDatabaseReady()) {
            Log.d("ForegroundService", "database was ready");
            recordStateEvent("service", "starting", 0);
            autoStartWaiting = readAutoStartWaiting();
        } else {
            Log.w("ForegroundService", "database is not ready!");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mainHandler.postDelayed(resetServiceRunnable, 3000);
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        localBroadcastManager = LocalBroadcastManager.getInstance(context);

        try {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null) {
                bluetoothAdapter = bluetoothManager.getAdapter();
            }
            else {
                bluetoothAdapter = null;
            }
            if ((bluetoothAdapter == null) || (!bluetoothAdapter.isEnabled())) {
                Log.e("ForegroundService", " > > > > > > > > bluetoothAdapter is null or disabled");
            } else {
                leScanner = bluetoothAdapter.getBluetoothLeScanner();
            }
        } catch (Exception e) {
            Log.e("ForegroundService", " > > > > > > > > no bluetoothAdapter");
            bluetoothAdapter = null;
        }
        try {
            powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        }
        catch (Exception e) {
            Log.e("ForegroundService", "ForegroundService1", e);
        }
        if (powerManager != null) {
            try {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "JBV1:wakelocktag");
            }
            catch (Exception e) {
                Log.e("ForegroundService", "ForegroundService2", e);
            }
        }
        else {
            Log.e("ForegroundService", "pm reference is null");
        }

        // A tap opens V1Screen; the two service intents differ by action and request code.
        Intent activityIntent = new Intent(context, V1Screen.class);
        activityPendingIntent = PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_IMMUTABLE);

        Intent shutdownIntent = new Intent(context, ForegroundService.class);
        shutdownIntent.setAction("com.obrivex.jbv1.action.shutdown");
        shutdownPendingIntent = PendingIntent.getService(this, 0, shutdownIntent, PendingIntent.FLAG_IMMUTABLE);

        Intent disconnectIntent = new Intent(context, ForegroundService.class);
        disconnectIntent.setAction("com.obrivex.jbv1.action.disconnected");
        disconnectPendingIntent = PendingIntent.getService(this, 1, disconnectIntent, PendingIntent.FLAG_IMMUTABLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            try {
                new CarConnection(getApplicationContext()).getType().observeForever(carConnectionObserver);
            }
            catch (Exception e) {
                Log.e("ForegroundService", "error observing carConnection type", e);
            }
        }
        Log.d("ForegroundService", "onCreate completed");
    }

    private Observer<Integer> carConnectionObserver =
            connectionType -> onCarConnectionChanged(connectionType);

    @Override
    public void onDestroy() {
        // Stops scans and the receiver, removes the car-connection observer, cancels notification
        // 101 and quits the database thread; scanningActive is cleared last.
        Log.i("ForegroundService", "onDestroy");
        recordStateEvent("service", "stopping", autoStartWaiting ? 1 : 0);
        stopScanning();
        unregisterActionReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            try {
                new CarConnection(getApplicationContext()).getType().removeObserver(carConnectionObserver);
            }
            catch (Exception e) {
                Log.e("ForegroundService", "error removing carConnection type observer", e);
            }
        }
        try {
            notificationManager.cancel(101);
        }
        catch (Exception e) {
            Log.e("ForegroundService", "Error canceling notification", e);
        }
        if (dbThread != null) {
            // quitSafely lets already-queued event writes finish, while posts made after it are
            // dropped by the handler.
            dbThread.quitSafely();
        }
        super.onDestroy();
        JBV1App.scanningActive = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each call first checks the database: while it is not ready the intent is parked and
        // replayed every 2 s until a retry limit of 10 (20 while upgrading) is reached; then the
        // databases are started and handling continues. Example with limit 10: calls 1 to 9 wait,
        // call 10 proceeds. Settings and scan settings are then reloaded and the action chooses a
        // case.
        super.onStartCommand(intent, flags, startId);
        String startAction;
        boolean started = false;
        int action_code = -1, delayCheckLimit = 10;
        // This command will post its own foreground notice, so the pending reset is no longer
        // needed.
        mainHandler.removeCallbacks(resetServiceRunnable);
        int dbState = JBV1App.getDatabaseState();
        boolean dbReady = JBV1App.isPrimaryDatabaseReady();
        if (dbState == 4) {
            // database upgrading
            delayCheckLimit = 20;
        }
        if (delayedStartCount == 0) {
            if (!dbReady) {
                // Only the first delayed intent is parked; later retries replay its action.
                pendingStartIntent = intent;
                delayedStartCount++;
                Log.d("ForegroundService", "db not ready, delayed start #" + delayedStartCount);
                showDatabaseWaitNotice(2000);
                return Service.START_STICKY;
            }
        }
        else {
            if (!dbReady) {
                delayedStartCount++;
                Log.d("ForegroundService", "db not ready, delayed start #" + delayedStartCount);
                if (delayedStartCount < delayCheckLimit) {
                    showDatabaseWaitNotice(2000);
                    return Service.START_STICKY;
                }
                pendingStartIntent = null;
                delayedStartCount = 0;
                Log.d("ForegroundService", "db not ready, trying to start it");
                JBV1App.startDatabases(getApplication(), false);
            }
            else {
                pendingStartIntent = null;
                Log.d("ForegroundService", "db ready, starting delayed");
                recordStateEvent("service", "starting delayed", delayedStartCount);
                delayedStartCount = 0;
            }
        }

        // Read after the database wait so it reflects the stored value.
        autoStartWaiting = readAutoStartWaiting();

        // Marks this start for stopServiceDelayed.
        lastStartTime = JBV1Util.getElapsedRealtime();
        Log.d("ForegroundService", "onStartCommand");
        loadPreferences();
        scanSettings = getScanSettings();
        NotificationCompat.Builder builder =
                new androidx.core.app.NotificationCompat.Builder(context, "JBV1_CHANNEL");
        try {
            if (intent == null) {
                Log.e("ForegroundService", "service restarted with null intent");
                recordEvent("service", "onStartCommand", 0, "null intent");
                replayRestartedAction();
                return Service.START_STICKY;
            }
            startAction = intent.getAction();
            if (startAction == null) {
                startAction = "";
            }

            if (!startAction.isEmpty()) {
                // Stored for replay after a null-intent restart or a database wait.
                saveAction(startAction);
            }

            // Unknown and empty action strings map to -1 and reach the default case, which stops
            // the service.
            switch (startAction) {
                case "com.obrivex.jbv1.action.startforeground":
                    action_code = 2;
                    break;
                case "com.obrivex.jbv1.action.stopforeground":
                    action_code = 3;
                    break;
                case "com.obrivex.jbv1.action.scanresult":
                    action_code = 4;
                    break;
                case "com.obrivex.jbv1.action.connecting":
                    action_code = 5;
                    break;
                case "com.obrivex.jbv1.action.connected":
                    action_code = 6;
                    break;
                case "com.obrivex.jbv1.action.connectedstart":
                    action_code = 7;
                    break;
                case "com.obrivex.jbv1.action.background":
                    action_code = 8;
                    break;
                case "com.obrivex.jbv1.action.connectionlost":
                    action_code = 9;
                    break;
                case "com.obrivex.jbv1.action.package_replaced":
                    action_code = 11;
                    break;
                case "com.obrivex.jbv1.action.disconnected":
                    action_code = 12;
                    break;
                case "com.obrivex.jbv1.action.shutdown":
                    action_code = 13;
                    break;
                case "com.obrivex.jbv1.action.btoff":
                    action_code = 14;
                    break;
                case "com.obrivex.jbv1.action.restart":
                    action_code = 0;
                    break;
                case "com.obrivex.jbv1.action.boot_completed":
                    action_code = 10;
                    break;
                case "com.obrivex.jbv1.action.offlinemode":
                    action_code = 1;
                    break;
                default:
                    action_code = -1;
                    break;
            }
            switch (action_code) {
                case 0:
                    // Restart posts the foreground notice and clears waiting; scans and the
                    // receiver are left as they are.
                    Log.i("ForegroundService", "> > > > > RESTART_ACTION");
                    notification = builder
                            .setContentTitle("Restarting")
                            .setSmallIcon(((legacyIcons) ? R.drawable.notif_restart_legacy : R.drawable.notif_restart))
                            .setOngoing(true)
                            .build();
                    startForeground(101, notification);
                    started = true;
                    setAutoStartWaiting(false);
                    break;
                case 1:
                    // Standalone mode stops scanning but registers the action receiver, so ACL,
                    // power and wi-fi triggers still apply.
                    Log.i("ForegroundService", "> > > > > OFFLINEMODE_ACTION");
                    builder.setContentTitle("Standalone mode")
                            .setTicker("Standalone mode")
                            .setSmallIcon(((legacyIcons) ? R.drawable.notif_standalone_legacy : R.drawable.notif_standalone))
                            .setOngoing(true)
                            .setContentIntent(activityPendingIntent)
                            .setContentText("Tap to return to JBV1");
                    startForeground(101, builder.build());
                    started = true;
                    setAutoStartWaiting(false);
                    stopScanning();
                    registerActionReceiver();
                    break;
                case 2:
                    // A running session takes over the start: the claim is released, pending scan
                    // starts are cancelled and scanning stops.
                    starting = false;
                    running = true;
                    mainHandler.removeCallbacks(startScanRunnable);
                    stopScanning();
                    Log.i("ForegroundService", "> > > > > STARTFOREGROUND_ACTION");
                    builder.setContentTitle("Not connected")
                            .setTicker("Not connected")
                            .setSmallIcon(((legacyIcons) ? R.drawable.notif_standalone_legacy : R.drawable.notif_standalone))
                            .setOngoing(true);
                    startForeground(101, builder.build());
                    started = true;
                    setAutoStartWaiting(false);
                    break;
                case 3:
                    // Stop clears both flags, drops wake locks, shows a non-ongoing notice, then
                    // stops the service, postponed when the last start was under 3 s ago.
                    running = false;
                    starting = false;
                    Log.i("ForegroundService", "> > > > > STOPFOREGROUND_ACTION");
                    releaseWakeLocks();
                    builder.setContentTitle("Not connected")
                            .setTicker("Not connected")
                            .setSmallIcon(((legacyIcons) ? R.drawable.notif_standalone_legacy : R.drawable.notif_standalone))
                            .setOngoing(false);
                    startForeground(101, builder.build());
                    started = true;
                    setAutoStartWaiting(false);
                    stopScanning();
                    stopServiceDelayed();
                    break;
                case 4:
                    Log.i("ForegroundService", "> > > > > SCANRESULT_ACTION");
                    // Scan result delivered as an action: the receiver is dropped, and without
                    // overlay permission any radar connection is closed and nothing starts.
                    unregisterActionReceiver();
                    if (showOverlayPermissionNotice()) {
                        if (JBV1App.radarManager.isConnected()) {
                            JBV1App.radarManager.disconnect();
                        }
                        return Service.START_STICKY;
                    }
                    builder.setOngoing(true);
                    if (JBV1App.radarManager.isConnected()) {
                        builder.setSmallIcon(((legacyIcons) ? R.drawable.notif_connected_legacy : R.drawable.notif_connected)).setContentTitle("Connected");
                    } else {
                        builder.setSmallIcon(((legacyIcons) ? R.drawable.notif_connecting_legacy : R.drawable.notif_connecting_retry)).setContentTitle("Connecting" + ((startDelayMs > 0) ? " after " + (startDelayMs / 1000) + "-second delay" : ""));
                    }
                    try {
                        if (intent.hasExtra("DEVICE_EXTRA")) {
                            BluetoothDevice extraDevice = (BluetoothDevice) intent.getParcelableExtra("DEVICE_EXTRA");
                            if ((extraDevice == null) || (extraDevice.getName() == null)) {
                                builder.setContentText("Device unknown!");
                            } else {
                                builder.setContentText(extraDevice.getName());
                            }
                        } else {
                            builder.setContentText("Device unknown!");
                        }
                    } catch (Exception ex) {
                        builder.setContentText("Device unknown!");
                    }
                    startForeground(101, builder.build());
                    started = true;
                    // The claim is taken here directly rather than through tryClaimStart, and only
                    // when nothing is running or starting.
                    if ((!running) && (!starting)) {
                        starting = true;
                        startupWithIntent(intent);
                    }
                    break;
                case 5:
                    // Cases 5 to 9 record a running session and release the claim; they differ in
                    // their notice, and connecting also stops scanning while connectedstart also
                    // opens the alert screen.
                    running = true;
                    starting = false;
                    Log.i("ForegroundService", "> > > > > CONNECTING_ACTION");
                    builder.setContentTitle("Connecting")
                            .setTicker("Connecting")
                            .setSmallIcon(((legacyIcons) ? R.drawable.notif_connecting_legacy : R.drawable.notif_connecting_retry))
                            .setOngoing(true);
                    startForeground(101, builder.build());
                    started = true;
                    setAutoStartWaiting(false);
                    stopScanning();
                    break;
                case 6:
                    running = true;
                    starting = false;
                    Log.i("ForegroundService", "> > > > > CONNECTED_ACTION");
                    builder.setContentTitle("Connected")
                            .setTicker("Connected")
                            .setSmallIcon(((legacyIcons) ? R.drawable.notif_connected_legacy : R.drawable.notif_connected))
                            .setOngoing(true)
                            .setContentIntent(activityPendingIntent)
                            .setContentText("Tap to return to JBV1");
                    startForeground(101, builder.build());
                    started = true;
                    setAutoStartWaiting(false);
                    break;
                case 7:
                    running = true;
                    starting = false;
                    Log.i("ForegroundService", "> > > > > CONNECTED_START_ACTION");
                    builder.setContentTitle("Connected")
                            .setTicker("Connected")
                            .setSmallIcon(((legacyIcons) ? R.drawable.notif_connected_legacy : R.drawable.notif_connected))
                            .setOngoing(true);
                    startForeground(101, builder.build());
                    started = true;
                    setAutoStartWaiting(false);
                    launchV1Screen();
                    break;
                case 8:
                    running = true;
                    starting = false;
                    Log.i("ForegroundService", "> > > > > BACKGROUND_ACTION");
                    builder.setContentTitle("Connected (background)")
                            .setTicker("Connected (background)")
                            .setSmallIcon(((legacyIcons) ? R.drawable.notif_connected_legacy : R.drawable.notif_connected))
                            .setOngoing(true)
                            .setContentIntent(activityPendingIntent)
                            .setContentText("Tap to return to JBV1");
                    startForeground(101, builder.build());
                    started = true;
                    setAutoStartWaiting(false);
                    break;
                case 9:
                    running = true;
                    starting = false;
                    Log.i("ForegroundService", "> > > > > CONNECTIONLOST_ACTION");
                    builder.setContentTitle("Connection failed")
                            .setTicker("Connection failed")
                            .setSmallIcon(((legacyIcons) ? R.drawable.notif_standalone_legacy : R.drawable.notif_standalone))
                            .setOngoing(false)
                            .setPriority(Notification.PRIORITY_MAX);
                    startForeground(101, builder.build());
                    started = true;
                    setAutoStartWaiting(false);
                    break;
                case 13: {
                    // Shutdown suspends device auto start: waiting is cleared and scanning
                    // stopped, yet the receiver is registered again. With device auto start on and
                    // Bluetooth on, the notice gets a RESUME button that re-delivers the
                    // disconnected action.
                    running = false;
                    starting = false;
                    androidAutoActive = false;
                    Log.i("ForegroundService", "> > > > > SHUTDOWN_ACTION");
                    String shutdownMsg;
                    String shutdownDetail;
                    if (!autoStartEnabled && !switchAutoStart && !tmgAutoStart) {
                        shutdownMsg = "Shutting down";
                        shutdownDetail = null;
                    }
                    else {
                        shutdownDetail = "Press start button to enable";
                        shutdownMsg = "Device auto start suspended";
                    }
                    builder.setContentTitle(shutdownMsg)
                            .setTicker(shutdownMsg)
                            .setSmallIcon(((legacyIcons) ? R.drawable.notif_suspended_legacy : R.drawable.notif_suspended))
                            .setOngoing(true);
                    if (autoStartEnabled || switchAutoStart || tmgAutoStart) {
                        BluetoothAdapter ba = bluetoothAdapter;
                        if ((ba != null) && (ba.isEnabled())) {
                            builder.setContentText(shutdownDetail)
                                    .addAction(R.drawable.ic_action_resume, "RESUME DEVICE AUTO START", disconnectPendingIntent)
                                    .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                                            .setShowActionsInCompactView(0));
                        }
                    }
                    startForeground(101, builder.build());
                    started = true;
                    setAutoStartWaiting(false);
                    stopScanning();
                    registerActionReceiver();
                    break;
                }
                case 10:
                case 11:
                case 12: {
                    // Boot, package-replaced and disconnected all enter waiting: refresh the
                    // preconditions, build a notice listing the active triggers, then maybe start
                    // a scan, register the receiver and mark waiting.
                    running = false;
                    starting = false;
                    androidAutoActive = false;
                    Log.d("ForegroundService", "action = " + startAction);
                    Log.i("ForegroundService", "> > > > > DISCONNECTED_ACTION");
                    releaseWakeLocks();
                    // Without overlay permission, waiting is not entered and the permission notice
                    // stays.
                    if (showOverlayPermissionNotice()) {
                        return Service.START_STICKY;
                    }
                    String sourceSymbols = "";
                    // BatteryMonitor is read once and unregistered at once; a failure counts as
                    // plugged in so it does not block power-gated starts.
                    if ((autoStartPoweredOnly) || (JBV1Util.isAutoStartPowerEnabled())) {
                        try {
                            BatteryMonitor bm = new BatteryMonitor(context);
                            powerConnected = bm.pluggedAc || bm.pluggedUsb || bm.pluggedWireless;
                            bm.unregister();
                        } catch (Exception e) {
                            powerConnected = true;
                        }
                        if (autoStartPoweredOnly) {
                            sourceSymbols += "+pwr";
                            Log.e("ForegroundService", "auto start precondition: connected to power");
                        }
                    }
                    if (autoStartWhileConnected) {
                        if (!"".equals(autoStartWhileConnectedDevice)) {
                            // A precondition device that is not bonded is logged as a config error
                            // and treated as connected, so it does not block scanning.
                            BluetoothDevice connDevice = JBV1Util.getBondedDevice(autoStartWhileConnectedDevice);
                            if (connDevice != null) {
                                autoStartDeviceConnected = isDeviceConnected(connDevice);
                                Log.e("ForegroundService", "auto start precondition: device connected = " + autoStartDeviceConnected);
                                sourceSymbols += "+dev";
                            } else {
                                Log.e("ForegroundService", "auto start precondition: device not bonded, ignoring");
                                recordEvent("service", "config error", 0, "auto start precondition: while device connected;  ignored because device is not paired");
                                autoStartDeviceConnected = true;
                            }
                        }
                        else {
                            autoStartDeviceConnected = true;
                        }
                    }
                    String warnSymbols = "";
                    if (!Permissions.isIgnoringBatteryOptimizations(context)) {
                        warnSymbols += " (warning: batt opt)";
                    }
                    boolean waitingForBtAutoStart = false;
                    BluetoothAdapter adapter = bluetoothAdapter;
                    // Device auto start can only run with the adapter on; this also decides
                    // whether the SUSPEND button is offered.
                    if ((adapter != null) && (adapter.isEnabled()) && (autoStartEnabled || tmgAutoStart || switchAutoStart)) {
                        waitingForBtAutoStart = true;
                    }
                    String msg = "";
                    try {
                        BluetoothAdapter ba = bluetoothAdapter;
                        if ((ba != null) && (ba.isEnabled())) {
                            // Example: V1 auto start with both preconditions, Dev1 set and wi-fi
                            // start on gives ", V1 (w/pwr+dev), Dev1, Wi-Fi", which becomes "V1
                            // (w/pwr+dev), Dev1, Wi-Fi" once the first two characters are removed.
                            if (autoStartEnabled) {
                                msg += ", V1";
                            }
                            if (switchAutoStart) {
                                msg += ", SP";
                            }
                            if (tmgAutoStart) {
                                msg += ", TMG";
                            }
                            if (((autoStartEnabled || switchAutoStart || tmgAutoStart)) && (!sourceSymbols.isEmpty())) {
                                msg += " (w/" + sourceSymbols.substring(1) + ")";
                            }
                            if (JBV1Util.isAndroidAutoStartEnabled()) {
                                msg += ", AA";
                            }
                            if (!prefs.getString("btStartDevice1", "").isEmpty()) {
                                msg += ", Dev1";
                            }
                            if (!prefs.getString("btStartDevice2", "").isEmpty()) {
                                msg += ", Dev2";
                            }
                            if (!prefs.getString("btStartDevice3", "").isEmpty()) {
                                msg += ", Dev3";
                            }
                        }
                        if (JBV1Util.isAutoStartPowerEnabled()) {
                            msg += ", Power";
                        }
                        if (prefs.getBoolean("wifiStartEnabled", false)) {
                            msg += ", Wi-Fi";
                        }
                    } catch (Exception ex) {
                        Log.e("ForegroundService", "error", ex);
                    }
                    // A message of 2 characters or fewer means no trigger was listed, and the else
                    // branch shows a shutdown notice instead.
                    if (msg.length() > 2) {
                        msg = msg.substring(2);
                        msg += warnSymbols;
                        builder.setContentTitle("Waiting for auto start")
                                .setTicker("Waiting for auto start")
                                .setContentText(msg)
                                .setOngoing(true)
                                .setPriority(Notification.PRIORITY_MIN)
                                .setSmallIcon(((legacyIcons) ? R.drawable.notif_waiting_legacy : R.drawable.notif_waiting));
                        if (waitingForBtAutoStart) {
                            // The SUSPEND button re-delivers the shutdown action to this service.
                            builder.addAction(R.drawable.ic_action_suspend, "SUSPEND DEVICE AUTO START", shutdownPendingIntent)
                                    .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                                            .setShowActionsInCompactView(0));
                        }
                        startForeground(101, builder.build());
                        started = true;
                        // On boot with power already connected and power auto start on, the start
                        // is claimed at once and the method returns before registering the
                        // receiver or marking waiting.
                        if (startAction.equals("com.obrivex.jbv1.action.boot_completed")) {
                            if ((powerConnected) && (JBV1Util.isAutoStartPowerEnabled())) {
                                recordStateEvent("service", "pwr connected (boot)", 0);
                                if (tryClaimStart(true)) {
                                    recordStateEvent("auto start", "power", 0);
                                    beginProximityCheck();
                                } else {
                                    recordEvent("auto start", "power", 0, "ignored because already starting or started");
                                }
                                return Service.START_STICKY;
                            }
                        }
                        // Scans only when device auto start can run and both preconditions hold;
                        // restartScan then applies its own checks.
                        if (waitingForBtAutoStart && (!autoStartPoweredOnly || powerConnected) && ((!autoStartWhileConnected) || autoStartDeviceConnected)) {
                            restartScan();
                        }
                    } else {
                        // Reaching here with device auto start enabled means the adapter is off or
                        // missing, since an enabled one would have listed V1, SP or TMG.
                        msg = "Shutting down";
                        if (autoStartEnabled || switchAutoStart || tmgAutoStart) {
                            msg = "Auto start suspended until Bluetooth re-enabled";
                        }
                        builder.setContentTitle(msg)
                                .setTicker(msg)
                                .setSmallIcon(((legacyIcons) ? R.drawable.notif_shutdown_legacy : R.drawable.notif_idle))
                                .setOngoing(true);
                        startForeground(101, builder.build());
                        started = true;
                    }
                    // Both branches register the receiver and mark waiting.
                    registerActionReceiver();
                    setAutoStartWaiting(true);
                    break;
                }
                case 14: {
                    // Bluetooth off: only the notice changes and waiting is cleared; the receiver
                    // stays as registered.
                    running = false;
                    starting = false;
                    Log.i("ForegroundService", "> > > > > BTOFF_ACTION");
                    String msg2 = "Shutting down";
                    if (autoStartEnabled || switchAutoStart || tmgAutoStart) {
                        msg2 = "Auto start suspended until Bluetooth re-enabled";
                    }
                    builder.setContentTitle(msg2)
                            .setTicker(msg2)
                            .setSmallIcon(((legacyIcons) ? R.drawable.notif_shutdown_legacy : R.drawable.notif_idle))
                            .setOngoing(true);
                    startForeground(101, builder.build());
                    started = true;
                    setAutoStartWaiting(false);
                    break;
                }
                default:
                    // Unexpected action: the notice reads "Stopping" and the service stops,
                    // postponed if it started less than 3 s ago.
                    running = false;
                    starting = false;
                    Log.i("ForegroundService", "> > > > > unexpected action");
                    builder.setContentTitle("Not connected")
                            .setContentText("Stopping")
                            .setTicker("Not connected")
                            .setSmallIcon(((legacyIcons) ? R.drawable.notif_standalone_legacy : R.drawable.notif_standalone))
                            .setOngoing(false);
                    startForeground(101, builder.build());
                    started = true;
                    stopScanning();
                    stopServiceDelayed();
                    break;
            }
            lastAction = startAction;
            // Any case that completes the switch counts as started; only an exception before this
            // point leaves started false.
            started = true;
        }
        catch (Exception ex) {
            Log.e("ForegroundService", "onStartCommand", ex);
            recordEvent("service", "onStartCommand", 0, ex.getMessage());
        }
        // An exception mid-command falls back to resetService so a foreground notice is still
        // posted.
        if (!started) {
            Log.e("ForegroundService", "service started but start not called");
            if (intent != null) {
                Log.e("ForegroundService", "intent action that did not call start = " + intent.getAction());
                recordEvent("service", "onStartCommand", 0, "no start for action " + intent.getAction());
            } else {
                recordEvent("service", "onStartCommand", 0, "no intent, no start");
            }
            resetService();
        }
        return Service.START_STICKY;
    }

    private boolean showOverlayPermissionNotice() {
        // Android 10 limits activity starts from the background, and holding the overlay
        // permission is one of the exemptions; without it auto start could not open the alert
        // screen, so a notice that opens settings is posted and true is returned.
        try {
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) &&
                    (!Settings.canDrawOverlays(context))) {
                Intent intent = new Intent(context, PrefsActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                NotificationCompat.Builder builder =
                        new androidx.core.app.NotificationCompat.Builder(context, "JBV1_CHANNEL")
                                .setContentTitle("Missing 'Display over other apps' permission")
                                .setTicker("Auto start disabled")
                                .setContentText("Tap to launch JBV1 settings, then resolve")
                                .setOngoing(true).setContentIntent(pendingIntent)
                                .setSmallIcon(
                                        ((legacyIcons) ? R.drawable.notif_shutdown_legacy : R.drawable.notif_idle));
                startForeground(101, builder.build());
                return true;
            }
        } catch (Exception e) {
            Log.e("ForegroundService", "error", e);
        }
        return false;
    }

    private void onCarConnectionChanged(Integer carConnectionType) {
        // Type 2 claims a start and marks androidAutoActive after the proximity check begins; any
        // other type quits the alert screen only when it was started this way. Example: projection
        // ends while the alert screen runs from an ACL start, androidAutoActive is false and no
        // shutdown is sent.
        if (JBV1Util.isAndroidAutoStartEnabled() && (carConnectionType != null)) {
            // 2 = projection (Android Auto)
            if (carConnectionType.intValue() == 2) {
                if (tryClaimStart(true)) {
                    try {
                        Log.i("ForegroundService", "Android auto connected (auto start)");
                        recordStateEvent("auto start", "android auto", 0);
                        beginProximityCheck();
                        androidAutoActive = true;
                    }
                    catch (Exception e) {
                        Log.e("ForegroundService", "v1 start error", e);
                    }
                }
                else {
                    recordEvent("auto start", "android auto", 0, "ignored because already starting or started");
                }
            }
            else {
                if (JBV1App.alertScreenRunning && androidAutoActive) {
                    androidAutoActive = false;
                    recordStateEvent("auto quit", "android auto", 0);
                    Log.i("ForegroundService", "Android auto disconnected (auto stop)");
                    Intent quitIntent = new Intent("com.obrivex.jbv1.intent.action.SHUTDOWN");
                    getApplicationContext().sendBroadcast(quitIntent);
                }
            }
        }
    }

    /**
     * Set only by a car-connection start and cleared by shutdown, the disconnected-family cases
     * and the car-disconnect quit.
     */
    volatile boolean androidAutoActive = false;

    /**
     * Runs on the thread started by setAutoStartWaiting; database errors are only logged.
     */
    private static void saveAutoStartWaiting(boolean isWaiting) {
        try {
            JBV1App.primaryDatabase.setBooleanSetting("autoStartWaiting", isWaiting);
        } catch (Exception e) {
            Log.e("ForegroundService", "error", e);
        }
    }

    private void saveActionNow(String action) {
        // Runs on the database thread when posted by saveAction.
        JBV1Util.saveAction(context, action);
    }

    private static void recordStateEventDirect(String category, String event, int signal) {
        JBV1Util.logEvent(category, event, signal);
    }

    /**
     * Events are queued in order on FgDbHandlerThread so logging stays off the calling thread;
     * before onCreate creates the handler they are written directly on the caller.
     */
    private void recordStateEvent(String category, String event, int signal) {
        if (dbHandler != null) {
            dbHandler.post(() -> { recordStateEventDirect(category, event, signal); });
        }
        else {
            JBV1Util.logEvent(category, event, signal);
        }
    }

    private static void recordEventDirect(String category, String event, int signal, String details) {
        JBV1Util.logEventWithDetail(category, event, signal, details);
    }

    /**
     * Same queuing as recordStateEvent, with a detail string added to the logged event.
     */
    private void recordEvent(String category, String event, int signal, String details) {
        if (dbHandler != null) {
            dbHandler.post(() -> { recordEventDirect(category, event, signal, details); });
        }
        else {
            JBV1Util.logEventWithDetail(category, event, signal, details);
        }
    }
}
