/*
 * Runs the app's services under Robolectric and checks what each one starts, broadcasts, writes or
 * performs. The services covered are ForegroundService (for V1, TMG, power and scan-result
 * starts), TmgController on its own, BackupService and MyAccessibilityService. setUp points
 * JBV1App's prefs and database at the test application and grants Bluetooth and overlay access.
 * tearDown destroys the ForegroundService the test started and releases JBV1App.radarManager.
 * Because work happens on other threads, the tests poll: each round sleeps in real time, then runs
 * the main looper so that posted work runs, and gives up after a fixed number of rounds.
 */
package com.obrivex.jbv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import com.esplibrary.client.SimulatedV1;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** The app's services, run with the real JBV1App on data each test makes. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    /**
     * Holds the last ForegroundService started through start. tearDown destroys only that one, and
     * the field stays null in tests that never call start.
     */
    private ServiceController<ForegroundService> service;

    @Before
    public void setUp() throws Exception {
        useAppOf(app);
        JBV1App.hasBluetoothLe = true;   // a phone with Bluetooth LE (the app reads the feature at start)
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        JBV1App.radarManager.release();
        // Runs what the destroy and release posted to the main looper before the next test begins.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Points JBV1App's settings and database at this test's app. JBV1App.onCreate opens JBV1.db on
     * its own thread when there is none yet (statics outlive a test): that is waited for first.
     */
    static void useAppOf(Application app) throws InterruptedException {
        JBV1App.defaultPrefs = PreferenceManager.getDefaultSharedPreferences(app);
        JBV1App.privatePrefs = app.getSharedPreferences("jbv1PrivatePrefFile", Context.MODE_PRIVATE);
        // Waits up to 200 rounds of 50 ms, about 10 s, for the app's own open to finish. The
        // database is then replaced by one bound to this app whether or not the wait ran out.
        for (int i = 0; i < 200 && JBV1App.primaryDatabase == null; i++) Thread.sleep(50);
        JBV1App.primaryDatabase = new AlertDatabase(app);
    }

    private ForegroundService start(Intent intent) {
        // startCommand(0, 1) delivers the intent after create, with no flags and start id 1.
        service = Robolectric.buildService(ForegroundService.class, intent).create().startCommand(0, 1);
        return service.get();
    }

    private static String title(Notification n) {
        // String.valueOf turns a missing title into the text null, so callers can use startsWith
        // without a null check.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void autoStartReachesTheBondedClassicV1OverSpp() throws Exception {
        JBV1App.defaultPrefs.edit().putBoolean("autoStart", true).commit();
        BluetoothDevice v1 = ShadowBluetoothDevice.newInstance("00:0A:5E:00:00:03");
        shadowOf(v1).setName("V1connection-0003");
        shadowOf(v1).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(v1));
        JBV1App.primaryDatabase.insertV1(new V1Device(v1, true, 1L, null));   // as MainActivity saves it
        start(new Intent(app, ForegroundService.class).setAction("com.obrivex.jbv1.action.disconnected"));
        // Runs up to 100 rounds of 50 ms sleep and 100 ms of looper time. peekNextStartedActivity
        // leaves the start in place for the assertion below to pop.
        for (int i = 0; i < 100 && shadowOf(app).peekNextStartedActivity() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertEquals(V1Screen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // SPP is the expected link for a device marked DEVICE_TYPE_CLASSIC above.
        assertEquals(com.esplibrary.bluetooth.ConnectionType.SPP, JBV1App.radarManager.getConnectionType());
    }

    @Test
    public void autoStartConnectsTheTmgUnitAndPassesOnItsAlerts() throws Exception {
        String address = "1E:03:00:00:00:01";
        JBV1App.defaultPrefs.edit().putBoolean("autoStartTmg", true).putString("tmgDevice", address)
                .putString("startDelay", "0").commit();
        BluetoothDevice tmg = ShadowBluetoothDevice.newInstance(address);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(tmg));
        List<String> events = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records each broadcast as its event and gun type, so an event without a gun type
                // reads as event_connected null.
                events.add(intent.getStringExtra("event") + " " + intent.getStringExtra("extra_gun_type"));
            }
        }, new android.content.IntentFilter("com.obrivex.jbv1.tmg.broadcast.filter"));
        start(new Intent(app, ForegroundService.class).setAction("com.obrivex.jbv1.action.disconnected"));
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // The scan callback is read after 1.5 s of looper time. iterator().next() takes the first
        // registered callback and throws if the service has registered none by then.
        scanner.getScanCallbacks().iterator().next().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(tmg, null, -60, 0));

        // the unit answers on its serial port, then reports a front laser alert
        android.bluetooth.BluetoothSocket socket = tmg.createRfcommSocketToServiceRecord(java.util.UUID.randomUUID());
        // Waits for V1Screen's start without popping it, before any bytes are fed.
        for (int i = 0; i < 100 && shadowOf(app).peekNextStartedActivity() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        shadowOf(socket).getInputStreamFeeder().write(new byte[]{(byte) 0xAA, 0x58, (byte) 0xA6});
        // Sleeps for up to about 5 s until both the connected broadcast and the alert broadcast
        // have arrived.
        for (int i = 0; i < 100 && events.size() < 2; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(V1Screen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("event_connected null", events.get(0));
        assertTrue(events.get(1), events.get(1).startsWith("event_alert "));
        // tearDown does not touch tmgManager, so the test destroys it itself.
        JBV1App.tmgManager.destroy();
    }

    @Test
    public void tmgLongStatusFrameSetsTheUnitsState() throws Exception {
        BluetoothDevice tmg = ShadowBluetoothDevice.newInstance("1E:03:00:00:00:02");
        TmgController controller = new TmgController(app, tmg);
        controller.connect();
        android.bluetooth.BluetoothSocket socket = tmg.createRfcommSocketToServiceRecord(java.util.UUID.randomUUID());
        // "A55A05E301" and two more bytes: the unit went to sleep
        shadowOf(socket).getInputStreamFeeder().write(new byte[]{(byte) 0xA5, 0x5A, 0x05, (byte) 0xE3, 0x01, 0x00, 0x00});
        // Polls in real time only, up to 100 rounds of 50 ms; the main looper is not run during
        // this wait.
        for (int i = 0; i < 100 && !controller.isSleeping(); i++) Thread.sleep(50);
        // shutdown comes before the assertion so the controller stops even when isSleeping is
        // still false.
        controller.shutdown();
        assertTrue(controller.isSleeping());
    }

    @Test
    public void pluggingInPowerStartsTheAppThroughTheServicesReceiver() {
        JBV1App.defaultPrefs.edit().putBoolean("autoStartPowerEnabled", true).commit();
        ForegroundService fs = start(new Intent(app, ForegroundService.class).setAction("com.obrivex.jbv1.action.disconnected"));
        // With power auto-start on, the service's foreground notification text begins with Power.
        assertTrue(String.valueOf(shadowOf(fs).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT)).startsWith("Power"));
        ShadowLooper.idleMainLooper(4000, TimeUnit.MILLISECONDS);   // past the receiver's quiet period
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        // Nothing was started before this broadcast, so the start asserted below comes from it.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        ShadowLooper.idleMainLooper();
        assertEquals(V1Screen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scanResultActionLaunchesTheAppWithTheDevice() {
        BluetoothDevice v1 = ShadowBluetoothDevice.newInstance(SimulatedV1.ADDRESS);
        shadowOf(v1).setName("V1C-LE-SIM");
        ForegroundService fs = start(new Intent(app, ForegroundService.class)
                .setAction("com.obrivex.jbv1.action.scanresult").putExtra("DEVICE_EXTRA", v1));
        Notification connecting = shadowOf(fs).getLastForegroundNotification();
        // Before any connect, the foreground notification is titled Connecting and names the
        // device in its text.
        assertTrue(title(connecting).startsWith("Connecting"));
        assertEquals("V1C-LE-SIM", String.valueOf(connecting.extras.getCharSequence(Notification.EXTRA_TEXT)));

        // Two seconds of looper time pass before MainActivity's start is expected.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launched.getComponent().getClassName());
        // The device extra passes from the service's start intent into MainActivity's intent.
        assertEquals(SimulatedV1.ADDRESS, ((BluetoothDevice) launched.getParcelableExtra("DEVICE_EXTRA")).getAddress());
    }

    @Test
    public void backupServiceWritesALocalBackupOfTheDatabase() throws Exception {
        JBV1App.primaryDatabase.putLongSetting("UPDATE_ZERO_STATS_TIME", 42L);
        Intent intent = new Intent(app, BackupService.class).setAction(BackupService.ACTION_BACKUP_LOCAL);
        BackupService backupService = Robolectric.buildService(BackupService.class, intent).create().startCommand(0, 1).get();
        for (int i = 0; i < 100 && !shadowOf(backupService).isStoppedBySelf(); i++) Thread.sleep(50);   // its own thread
        // Follows the location the test expects: the external files dir when present, otherwise
        // the internal files dir, with backup/JBV1.db under it.
        File dir = app.getExternalFilesDir(null) != null ? app.getExternalFilesDir(null) : app.getFilesDir();
        File backup = new File(new File(dir, "backup"), "JBV1.db");
        assertTrue(backup.length() > 0);
        // The setting written before the backup still reads back after it, so the live database
        // stays usable once the backup is done.
        assertEquals(42L, JBV1App.primaryDatabase.getLongSetting("UPDATE_ZERO_STATS_TIME", 0L));
    }

    @Test
    public void accessibilityServiceAnswersTheAppsRequests() {
        List<String> replies = new ArrayList<>();
        android.content.IntentFilter filter = new android.content.IntentFilter("com.example.jbv1.intent.action.acc.supported");
        filter.addAction("com.example.jbv1.intent.action.acc.screen_locked");
        LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getAction());
            }
        }, filter);
        MyAccessibilityService acc = Robolectric.buildService(MyAccessibilityService.class).create().get();
        AccessibilityEvent ask = new AccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);
        ask.setPackageName(app.getPackageName());
        // The event carries the app's own package name. Action 0 is answered with the supported
        // broadcast, and action 1 with screen_locked plus a global lock-screen action.
        ask.setAction(0);
        acc.onAccessibilityEvent(ask);
        ask.setAction(1);
        acc.onAccessibilityEvent(ask);
        // Local broadcasts are delivered when the main looper runs, so the replies list is read
        // only after this.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("com.example.jbv1.intent.action.acc.supported", "com.example.jbv1.intent.action.acc.screen_locked"), replies);
        assertEquals(List.of(android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN),
                shadowOf(acc).getGlobalActionsPerformed());
    }
}
