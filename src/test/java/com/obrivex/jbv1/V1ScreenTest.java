/*
 * Checks that V1Screen puts the priority alert in its bar and the other alert in one table row,
 * first with the alert table handed directly to onAlertTableReceived and then with packets from
 * the simulated detector after home connects. A third test checks that the screen closes on the
 * shutdown broadcast and clears the running flag. setUp gives JBV1App default preferences, a
 * freshly deleted database and the radar manager; tearDown ends the detector's alerts,
 * disconnects, and then closes the one screen held in controller. Time moves only when the main
 * looper is idled.
 */
package com.obrivex.jbv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.esplibrary.client.SimulatedV1;
import com.esplibrary.constants.DeviceId;
import com.esplibrary.data.AlertData;
import com.esplibrary.packets.ESPPacket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The live alert screen shows the detector's alerts: handed to it directly, and after a connect from MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class V1ScreenTest {
    // alert table rows (index/count, frequency MHz, front, rear, band+direction, flags):
    // 1 of 2: Ka 34.700 GHz, front, priority; 2 of 2: K 24.150 GHz, front
    private static final byte[] KA = {0x12, (byte) 0x87, (byte) 0x8C, (byte) 0xC2, (byte) 0x88, 0x22, (byte) 0x80};
    private static final byte[] K = {0x22, 0x5E, 0x56, (byte) 0xB0, (byte) 0x90, 0x24, 0x00};
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<?> controller;

    @Before
    public void setUp() {
        JBV1App.defaultPrefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The database file is deleted first so AlertDatabase starts empty in every test.
        app.deleteDatabase("JBV1.db");
        JBV1App.primaryDatabase = new AlertDatabase(app);
        JBV1App.radarManager = V1Manager.getInstance();
        JBV1App.hasBluetoothLe = true;   // the device has Bluetooth LE; an earlier test on Robolectric's device may have cleared it
    }

    @After
    public void tearDown() {
        SimulatedV1.get().receive(bytes(alertRow(new byte[7])));   // a count 0 row: the detector's alerts end
        JBV1App.radarManager.disconnect();
        // The main looper is drained before the screen is destroyed, so work the count-0 row and
        // the disconnect left queued runs first.
        shadowOf(Looper.getMainLooper()).idle();
        if (controller != null) controller.pause().stop().destroy();
        JBV1App.primaryDatabase.closeDatabase();
    }

    @Test
    public void priorityAlertAndSecondAlertFromTheAlertTableShow() {
        Intent intent = new Intent(app, V1Screen.class).putExtra("MODE", 1);
        // setup takes the screen through create, start, resume and visible, as if it had been
        // launched.
        V1Screen screen = (V1Screen) (controller = Robolectric.buildActivity(V1Screen.class, intent).setup()).get();
        assertFalse(screen.isFinishing());

        List<AlertData> table = new ArrayList<>();
        table.add(new AlertData(KA));
        table.add(new AlertData(K));
        // The table goes straight into the screen's callback, with no connection involved.
        screen.onAlertTableReceived(table);
        shadowOf(Looper.getMainLooper()).idle();

        assertShows(screen);
    }

    @Test
    public void connectFromMainActivityOpensTheAlertScreenWithTheDetectorsAlerts() {
        JBV1App.privatePrefs = app.getSharedPreferences("jbv1PrivatePrefFile", 0);
        JBV1App.privatePrefs.edit().putLong("eulaAcceptanceDate20210109", 1L).apply();
        // Bluetooth and notification permissions and an enabled adapter are set before home opens,
        // so the connect click has them.
        shadowOf(app).grantPermissions(Permissions.getBluetoothPermissions());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Intent start = new Intent(app, MainActivity.class).putExtra("FROM", "LauncherActivity");
        controller = Robolectric.buildActivity(MainActivity.class, start).setup();
        MainActivity main = (MainActivity) controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        main.findViewById(R.id.buttonConnect).performClick();   // scan finds SimulatedV1, connect2, Connected
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(JBV1App.v1Connected && JBV1App.bluetoothConnected);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(V1Screen.class.getName(), next.getComponent().getClassName());
        // Home is closed before the alert screen is built from the intent home started, because
        // Robolectric does not launch it.
        controller.pause().stop().destroy();
        V1Screen screen = (V1Screen) (controller = Robolectric.buildActivity(V1Screen.class, next).setup()).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));     // display packets: ready, version, alert data started

        // Both rows are sent as one byte stream, two packets back to back.
        SimulatedV1.get().receive(bytes(alertRow(KA), alertRow(K)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        assertShows(screen);
    }

    @Test
    public void openScreenHoldsAlertPendingUntilTheAutoQuitBroadcastClosesIt() {
        Intent intent = new Intent(app, V1Screen.class).putExtra("MODE", 1);
        V1Screen screen = (V1Screen) (controller = Robolectric.buildActivity(V1Screen.class, intent).setup()).get();
        assertTrue(JBV1App.alertScreenRunning);

        app.sendBroadcast(new Intent("com.obrivex.jbv1.intent.action.SHUTDOWN"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing() && screen.shutdownMode);
        // The running flag is checked only after the screen is destroyed, and controller is
        // cleared so tearDown does not destroy the screen again.
        controller.pause().stop().destroy();
        controller = null;
        assertFalse(JBV1App.alertScreenRunning);
    }

    private static ESPPacket alertRow(byte[] row) {
        return new ESPPacket(DeviceId.GENERAL_BROADCAST.getId(), DeviceId.VALENTINE_ONE.getId(), ESPPacket.RESP_ALERT_DATA, row);
    }

    private static byte[] bytes(ESPPacket... packets) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each packet's wire bytes are appended in order, giving one stream that
        // SimulatedV1.receive takes in a single call.
        for (ESPPacket p : packets) out.writeBytes(p.toBytes());
        return out.toByteArray();
    }

    /** The priority alert in the priority bar, the other one in a table row. */
    private static void assertShows(V1Screen screen) {
        assertNotNull(screen.priorityAlert);
        assertEquals(34700, screen.priorityAlert.frequency);
        // The bar must show the alert's own frequencyText, and the next line rules out both being
        // empty.
        assertEquals(screen.priorityAlert.frequencyText, screen.priorityFreqText.getText().toString());
        assertFalse(screen.priorityAlert.frequencyText.isEmpty());
        // The single table row holds the second alert, because the priority alert is shown in the
        // bar.
        assertEquals(1, screen.tableContainer.getChildCount());
    }
}
