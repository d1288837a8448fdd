package com.obrivex.jbv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.esplibrary.client.SimulatedV1;
import com.esplibrary.constants.DeviceId;
import com.esplibrary.packets.ESPPacket;
import com.esplibrary.packets.InfDisplayData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

/** Connect, disconnect and connect again in one app run: the second alert screen shows the detector's alerts too. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class V1ReconnectTest {
    // alert table rows: 1 of 2 Ka 34.700 GHz front (priority), 2 of 2 K 24.150 GHz front
    private static final byte[] KA = {0x12, (byte) 0x87, (byte) 0x8C, (byte) 0xC2, (byte) 0x88, 0x22, (byte) 0x80};
    private static final byte[] K = {0x22, 0x5E, 0x56, (byte) 0xB0, (byte) 0x90, 0x24, 0x00};
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<?> controller;

    @After
    public void tearDown() {
        JBV1App.radarManager.disconnect();
        shadowOf(Looper.getMainLooper()).idle();
        if (controller != null) controller.pause().stop().destroy();
        JBV1App.primaryDatabase.closeDatabase();
    }

    @Test
    public void secondConnectShowsTheNewAlerts() {
        ScreenTestSupport.readyToConnect();
        int two = InfDisplayData.stringToSevenSegment('2');
        // the detector shows 2 bogeys, Ka and K ahead; its aux byte has display on but not the system-status bit
        byte[] display = new InfDisplayData(new byte[]{(byte) two, (byte) two, 0x1F, 0x22, 0x22, 0x08, 0, 0}).toBytes();
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("FROM", "LauncherActivity")).setup();
        for (int session = 1; session <= 2; session++) {
            ((Activity) controller.get()).findViewById(R.id.buttonConnect).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            V1Screen screen = (V1Screen) switchTo(V1Screen.class, shadowOf(app).getNextStartedActivity());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));   // ready, version, serial, alert data started
            SimulatedV1.get().receive(display);
            SimulatedV1.get().receive(alertRows(KA, K));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

            assertEquals(34700, screen.priorityAlert.frequency);
            assertEquals("34.700", screen.priorityFreqText.getText().toString());
            assertEquals(1, screen.tableContainer.getChildCount());
            assertNotEquals("Connecting...", screen.statusText.getText().toString());

            JBV1App.radarManager.disconnect();   // the detector goes: the alert screen returns home
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(screen.isFinishing());
            // home stays open: the finishing alert screen no longer counts as running
            assertFalse(switchTo(MainActivity.class, shadowOf(app).getNextStartedActivity()).isFinishing());
        }
    }

    /** Android's order: the screen that started the next one pauses, the next one opens, then the first goes. */
    private Activity switchTo(Class<? extends Activity> screen, Intent intent) {
        ActivityController<?> previous = controller.pause();
        controller = Robolectric.buildActivity(screen, intent).create();
        if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible();
        previous.stop().destroy();
        return (Activity) controller.get();
    }

    private static byte[] alertRows(byte[]... rows) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] row : rows) out.writeBytes(new ESPPacket(DeviceId.GENERAL_BROADCAST.getId(), DeviceId.VALENTINE_ONE.getId(), ESPPacket.RESP_ALERT_DATA, row).toBytes());
        return out.toByteArray();
    }
}
