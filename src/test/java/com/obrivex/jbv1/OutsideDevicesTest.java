package com.obrivex.jbv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.esplibrary.client.SimulatedV1;
import com.esplibrary.data.AlertData;
import com.obrivex.jbv1.hoststandin.CarputerStandIn;
import com.obrivex.jbv1.obdstandin.Elm327StandIn;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The outside devices the live screen drives, each set up as Preferences saves it, on stand-ins this run serves. */
@RunWith(RobolectricTestRunner.class)
public class OutsideDevicesTest {
    /**
     * Raw bytes of one alert row, passed to AlertData to build the alert table sent to the screen.
     */
    private static final byte[] KA = {0x12, (byte) 0x87, (byte) 0x8C, (byte) 0xC2, (byte) 0x88, 0x22, (byte) 0x80};
    private final Application app = ApplicationProvider.getApplicationContext();
    /**
     * Set only by openScreen, so tearDown destroys the screen of the tests that opened one and
     * skips the others.
     */
    private ActivityController<V1Screen> controller;

    @Before
    public void setUp() throws Exception {
        // Points the app's shared state at this run's application, as the other screen tests do.
        ServiceJobsTest.useAppOf(app);
        // The screen talks to the detector through this static manager, and the BLE paths below
        // require hasBluetoothLe to be set.
        JBV1App.radarManager = V1Manager.getInstance();
        JBV1App.hasBluetoothLe = true;
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A disabled adapter would stop the scans and connections these tests watch.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        // Pausing, stopping and destroying in order lets the screen close its device links. Idling
        // afterwards runs the tasks that the shutdown posts.
        if (controller != null) controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
    }

    private V1Screen openScreen() {
        // The screen is opened with the MODE extra set to 1 and taken through setup, so it is
        // resumed when returned.
        controller = Robolectric.buildActivity(V1Screen.class, new Intent(app, V1Screen.class).putExtra("MODE", 1)).setup();
        return controller.get();
    }

    /** Runs the main looper until done holds (background threads work meanwhile), at most 10 s. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Each round sleeps 50 ms, then runs main-looper tasks due within the next 100 ms, so
        // posted delays advance while waiting. That is at most 200 rounds, about 10 s of real
        // time.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Builds the result bundle a speech recognizer delivers, holding one phrase as the only
     * candidate.
     */
    private static Bundle said(String phrase) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(phrase)));
        return results;
    }

    private static String spoken() {
        // Reads the last TextToSpeech instance created, so it only sees what the screen's current
        // engine said. String.valueOf turns "nothing spoken" into "null" and not a
        // NullPointerException.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        return String.valueOf(tts.getLastSpokenText());
    }

    @Test
    public void obdSpeedAndTemperaturesShowAndCalibrateSpeedComparesThemWithGps() throws Exception {
        String adapter = "00:1D:A5:00:00:01";
        // Only intake, ambient and coolant temperatures are chosen for display.
        JBV1App.defaultPrefs.edit().putString("obd2Device", adapter).putBoolean("obd2tempIAT", true)
                .putBoolean("obd2tempAMB", true).putBoolean("obd2tempECT", true).commit();
        Elm327StandIn car = new Elm327StandIn();
        car.setSpeed(80);
        car.setTemperature("IAT", 25);
        car.setTemperature("AMB", 18);
        car.setTemperature("ECT", 90);
        car.setTemperature("EOT", 100);   // not chosen in Preferences: not shown
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(adapter).createRfcommSocketToServiceRecord(ObdMonitor.SPP_UUID);
        car.attach(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());

        V1Screen screen = openScreen();
        TextView stats = screen.findViewById(R.id.obdStatsText);
        await(() -> stats.getText().toString().contains("ECT"));
        assertEquals("50 mph  IAT 77°F  AMB 64°F  ECT 194°F", stats.getText().toString());

        for (int i = 0; i < 2; i++) {   // the first fix makes GPS the preferred source, the second reaches the screen
            // 20 m/s is 72 km/h, which rounds to 45 mph.
            ScreenTestSupport.simulateFix(45.0, -93.0, 20f, 0f, 0);   // 72 km/h
            ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        }
        SpeechUtil.handleSpeechResults(screen, said("calibrate speed"));
        // OBD 50 mph against GPS 45 mph is a ratio of about 1.11, spoken as 11 percent high.
        assertEquals("OBD 50 mph, GPS 45 mph: OBD speed is 11 percent high.", spoken());
    }

    /** The app hands its Handler to connectGatt, so the host calls it back on the main looper; the panel notifies power changes. */
    private static BluetoothGattCallback onMainLooper(BluetoothGattCallback app) {
        // Every callback is reposted to the main looper, so await and idleMainLooper are what
        // deliver it to the app.
        Handler main = new Handler(Looper.getMainLooper());
        return new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) { main.post(() -> app.onConnectionStateChange(g, status, state)); }
            @Override public void onServicesDiscovered(BluetoothGatt g, int status) { main.post(() -> app.onServicesDiscovered(g, status)); }
            @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) { main.post(() -> app.onCharacteristicRead(g, c, status)); }
            @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) { main.post(() -> app.onCharacteristicRead(g, c, value, status)); }
            @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                main.post(() -> app.onCharacteristicWrite(g, c, status));
                // the panel reports its new master power
                if (c.getUuid().equals(SwitchPanel.K9_CHARACTERISTIC)) main.post(() -> app.onCharacteristicChanged(g, c, c.getValue()));
            }
            @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { main.post(() -> app.onDescriptorWrite(g, d, status)); }
            @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) { main.post(() -> app.onMtuChanged(g, mtu, status)); }
        };
    }

    @Test
    public void switchPanelFollowsTheAlertsWithPowerControlAndColour() throws Exception {
        String address = "C0:FF:EE:00:00:01";
        // The panel is enabled with four buttons and master power stored as off. Button colour
        // follows state, with only button 1 in the on set, a green shade for true and a red shade
        // for false.
        JBV1App.defaultPrefs.edit().putBoolean("switchEnabled", true).putString("switchDevice", address)
                .putString("switchNumButtons", "4").putBoolean("switchMasterOn", false)
                .putBoolean("switchButtonStateColorEnabled", true).putStringSet("switchButtonStatesOn", Set.of("1"))
                .putInt("switchButtonStateColorTrue", 0xff00f000).putInt("switchButtonStateColorFalse", 0xfff00000).commit();
        // the panel's GATT service as the host serves it: power off (k9), four buttons off
        BluetoothGattService service = new BluetoothGattService(SwitchPanel.SERVICE_FFF0, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Builds characteristics fff1 to fff6, each readable, writable without response and
        // notifiable. Each has the 0x2902 client configuration descriptor so the app can switch
        // notifications on. All start with four zero bytes.
        for (int n = 1; n <= 6; n++) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString("0000fff" + n + "-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            c.setValue(new byte[] {0, 0, 0, 0});
            service.addCharacteristic(c);
        }
        BluetoothGattCharacteristic power = service.getCharacteristic(SwitchPanel.K9_CHARACTERISTIC);
        BluetoothGattCharacteristic control = service.getCharacteristic(SwitchPanel.CONTROL_CHARACTERISTIC);
        BluetoothGattCharacteristic color = service.getCharacteristic(SwitchPanel.COLOR_CHARACTERISTIC);
        // The power value starts with a 00 first byte, which the assertions below expect to turn
        // to 01 while power is on.
        power.setValue(new byte[] {0x00, 0x12});
        service.getCharacteristic(SwitchPanel.STATE_CHARACTERISTIC).setValue(new byte[] {0x00, 0x00});

        V1Screen screen = openScreen();
        BluetoothDevice panel = ShadowBluetoothDevice.newInstance(address);
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // Hands the panel's advertisement to the first active scan, which is the one the screen
        // started for the switch panel. The idle lets the app react by calling connectGatt.
        scanner.getActiveScans().get(0).scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(panel, null, -50, 0));
        ShadowLooper.idleMainLooper();
        // The GATT object the app's connectGatt created for this device. Its shadow acts as the
        // host for the rest of the test.
        BluetoothGatt gatt = shadowOf(panel).getBluetoothGatts().get(0);
        ShadowBluetoothGatt host = shadowOf(gatt);
        // The wrapper replaces the app's callback before any event is sent, so every later event
        // arrives on the main looper.
        host.setGattCallback(onMainLooper(host.getGattCallback()));
        host.addDiscoverableService(service);
        // Only the power and state characteristics may notify, matching the two the app subscribes
        // to.
        host.allowCharacteristicNotification(power);
        host.allowCharacteristicNotification(service.getCharacteristic(SwitchPanel.STATE_CHARACTERISTIC));
        host.notifyConnection(address);
        // Waits until the connection is up and the master power value has been read.
        await(() -> screen.switchPanel.isConnected() && screen.switchPanel.k9String != null);
        // An extra 1.5 s of looper time lets the panel finish its ready step before alerts arrive.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);   // onReady

        List<AlertData> table = new ArrayList<>();
        // One alert in the table is enough to turn the panel on.
        table.add(new AlertData(KA));
        screen.onAlertTableReceived(table);
        // Waits for the colour write, which is the last of the three. Button 1 is on, so the true
        // colour is written.
        await(() -> JBV1Util.bytesToHex(color.getValue()).equalsIgnoreCase("FF00F000"));
        assertEquals("0112", JBV1Util.bytesToHex(power.getValue()));               // master power on
        assertEquals("0411110000", JBV1Util.bytesToHex(control.getValue()));      // all four buttons on

        // An empty table means no alert, so power, buttons and colour all return.
        screen.onAlertTableReceived(new ArrayList<>());   // the alert ends
        await(() -> JBV1Util.bytesToHex(power.getValue()).equals("0012"));        // power back to switchMasterOn (off)
        assertEquals("0400000000", JBV1Util.bytesToHex(control.getValue()));
        assertEquals("00F00000", JBV1Util.bytesToHex(color.getValue()).toUpperCase());   // button 1 off: the "false" colour
    }

    @Test
    public void recordSignalsStoresTheCarputersSignalsUnderTheLabel() throws Exception {
        CarputerStandIn carputer = new CarputerStandIn().addSignal("aa:01", "Tag A", 2402, -50).addSignal("aa:02", "Tag B", 2480, -70).start();
        try {
            JBV1App.defaultPrefs.edit().putBoolean("carputerEnabled", true).putString("carputerHost", carputer.host()).commit();
            V1Screen screen = openScreen();
            // The screen's tracker must have received both signals before recording, or the
            // recording would hold fewer.
            await(() -> screen.signalTracker.getSignalMap().size() == 2);
            // The words after "for" become the recording's label.
            SpeechUtil.handleSpeechResults(screen, said("record signals for test run"));
            // Waits for the first stored recording to hold both signals.
            await(() -> !JBV1App.primaryDatabase.getRecordings().isEmpty() && JBV1App.primaryDatabase.getRecordings().get(0).count == 2);
        } finally {
            carputer.stop();
        }
        assertEquals("test run", JBV1App.primaryDatabase.getRecordings().get(0).name);
    }

    /** An SSH server on this machine's port 22 that runs each command with bash, under a new host key. */
    private static SshServer sshServer() throws Exception {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(22);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Logins succeed only for the one user and password that the test's settings store.
        sshd.setPasswordAuthenticator((user, password, session) -> user.equals("pi") && password.equals("raspberry"));
        // Each exec request runs its command through bash -c in a new process.
        sshd.setCommandFactory((channel, command) -> new ProcessShellFactory(command, "/bin/bash", "-c", command).createShell(channel));
        sshd.start();
        return sshd;
    }

    @Test
    public void carputerCommandRunsOverSshAndAChangedHostKeyIsRefused() throws Exception {
        // Deleting the host-key file makes the first connection store the server's key afresh.
        File knownHosts = new File(app.getFilesDir(), "known_hosts");
        knownHosts.delete();
        JBV1App.defaultPrefs.edit().putBoolean("carputerEnabled", true).putString("carputerHost", "127.0.0.1")
                .putString("carputerSshUser", "pi").putString("carputerSshPassword", "raspberry").commit();
        // A loopback listener on the gpsd port stays open for the whole test through
        // try-with-resources, alongside the SSH server.
        try (ServerSocket gpsd = new ServerSocket(CarputerLink.GPSD_PORT, 5, InetAddress.getByName("127.0.0.1"))) {
            SshServer sshd = sshServer();
            V1Screen screen = openScreen();
            // The link must be connected before the voice command is given.
            await(() -> screen.carputerLink.isConnected());
            SpeechUtil.handleSpeechResults(screen, said("carputer cpu"));
            await(() -> spoken().startsWith("CPU temperature is"));
            // On failure the message is the spoken text.
            assertTrue(spoken(), spoken().endsWith("percent."));
            // The first connection recorded the server's key under its host address.
            assertTrue(new String(Files.readAllBytes(knownHosts.toPath()), StandardCharsets.US_ASCII).startsWith("127.0.0.1 "));

            sshd.stop(true);
            sshd = sshServer();   // the same host with another key
            try {
                // The second command is only given once the link has finished the first.
                await(() -> !screen.carputerLink.isBusy());
                SpeechUtil.handleSpeechResults(screen, said("carputer cpu"));
                // The changed key does not match the stored one, so the command fails and that
                // failure is spoken.
                await(() -> spoken().equals("Carputer command failed"));
            } finally {
                sshd.stop(true);
            }
        }
    }

    @Test
    public void autoStartScanReportsTheDetectorThroughScanReceiverAndTheServiceConnects() throws Exception {
        // Overlay permission is granted, and auto start is on so the service scans after a
        // disconnect.
        ShadowSettings.setCanDrawOverlays(true);
        JBV1App.defaultPrefs.edit().putBoolean("autoStart", true).commit();
        // A saved detector whose address matches the simulated one, so the scan filter and the app
        // both recognise it.
        JBV1App.primaryDatabase.insertV1(new V1Device("V1C-LE-SIM", SimulatedV1.ADDRESS, "V1C-LE", true, false, 1L, null, 0));
        // The service is created and started with the disconnected action, which leads to the
        // delayed scan.
        ForegroundService fs = Robolectric.buildService(ForegroundService.class,
                new Intent(app, ForegroundService.class).setAction("com.obrivex.jbv1.action.disconnected")).create().startCommand(0, 1).get();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);   // the scan starts after 1 s
        ShadowBluetoothLeScanner.ScanParams scan = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().get(0);
        // This scan reports through a PendingIntent and not a callback.
        assertNotNull(scan.pendingIntent());

        // the host reports the detector stand-in's advertisement through the scan's PendingIntent
        BluetoothDevice v1 = ShadowBluetoothDevice.newInstance(SimulatedV1.ADDRESS);
        shadowOf(v1).setName("V1C-LE-SIM");
        ArrayList<ScanResult> results = new ArrayList<>(List.of(new ScanResult(v1, null, -55, 0)));
        // The scan's first filter must accept the simulated advertisement, or the app would never
        // receive it.
        assertTrue(scan.scanFilters().get(0).matches(results.get(0)));
        scan.pendingIntent().send(app, 0, new Intent().putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, results)
                .putExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, ScanSettings.CALLBACK_TYPE_ALL_MATCHES));
        ShadowLooper.idleMainLooper();
        // The broadcast is turned into a service start with the scan-result action. Robolectric
        // only records it, so the test delivers it by hand next.
        Intent forwarded = shadowOf(app).getNextStartedService();
        assertEquals("com.obrivex.jbv1.action.scanresult", forwarded.getAction());
        fs.onStartCommand(forwarded, 0, 2);
        // Two seconds of looper time let the service act on the result and start the main screen.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);

        // The started screen carries the found detector as a parcelable extra.
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launched.getComponent().getClassName());
        assertEquals(SimulatedV1.ADDRESS, ((BluetoothDevice) launched.getParcelableExtra("DEVICE_EXTRA")).getAddress());

        // Android opens each screen the app starts (before the app is initialized, MainActivity goes through
        // LauncherActivity, which hands the device to a new MainActivity) until the connect opens the alert screen
        JBV1App.privatePrefs.edit().putLong("eulaAcceptanceDate20210109", 1L).commit();
        // Opens at most three screens in turn, each from the intent the previous one started, and
        // stops when that intent names V1Screen.
        for (int i = 0; i < 3 && !launched.getComponent().getClassName().equals(V1Screen.class.getName()); i++) {
            ScreenTestSupport.open(Class.forName(launched.getComponent().getClassName()).asSubclass(Activity.class), launched);
            ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
            launched = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(V1Screen.class.getName(), launched.getComponent().getClassName());
        // Reaching the alert screen must leave the manager connected. Disconnecting it and
        // destroying the service stop the simulated link before the next test.
        assertTrue(JBV1App.radarManager.isConnected());
        JBV1App.radarManager.disconnect();
        fs.onDestroy();
    }
}
