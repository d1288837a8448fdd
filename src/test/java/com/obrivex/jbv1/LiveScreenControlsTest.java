/*
 * Runs V1Screen against SimulatedV1, connected over LE through the V1Manager singleton. Each test
 * feeds display and alert packets and GPS fixes, taps the screen's controls and dialogs, and
 * checks views, dialogs and database rows. `open` builds the common scene in a fixed order:
 * connect, start the activity, optionally drive at a speed, feed the two alerts, then drive two
 * more seconds. All timing runs on the main looper through `idle`, so delays such as the 5 s loss
 * of fix are crossed by advancing the clock rather than by sleeping. tearDown clears the alerts,
 * disconnects and destroys the activity, and puts back the detector version that the laser test
 * changes on the shared SimulatedV1.
 */
package com.obrivex.jbv1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.view.View;

import com.esplibrary.bluetooth.ConnectionType;
import com.esplibrary.client.SimulatedV1;
import com.esplibrary.constants.DeviceId;
import com.esplibrary.data.Direction;
import com.esplibrary.data.SweepDefinition;
import com.esplibrary.data.V19UserSettings;
import com.esplibrary.packets.ESPPacket;
import com.esplibrary.packets.InfDisplayData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The live screen's legend controls, alert actions and mute, on V1Screen fed by the detector stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LiveScreenControlsTest {
    // alert rows: Ka 34.700 front (priority) and K 24.150 front; the display shows 2 bogeys, Ka and K, front
    private static final byte[] KA = {0x12, (byte) 0x87, (byte) 0x8C, (byte) 0xC2, (byte) 0x88, 0x22, (byte) 0x80};
    private static final byte[] K = {0x22, 0x5E, 0x56, (byte) 0xB0, (byte) 0x90, 0x24, 0x00};
    private static final byte[] TWO_ALERTS = {0x5B, 0x5B, 0x3F, 0x26, 0x26, 0x0C, 0, 0};
    private static final byte[] NO_ALERTS = {0x3F, 0x3F, 0, 0, 0, 0x0C, 0, 0};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so tearDown can pause, stop and destroy whatever activity a test built; it stays null
     * when a test builds none.
     */
    private ActivityController<V1Screen> controller;

    @Before
    public void setUp() {
        ScreenTestSupport.freshDatabase();
        JBV1App.radarManager = V1Manager.getInstance();
        JBV1App.hasBluetoothLe = true;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        // The detector and V1Manager are shared singletons, so alerts are cleared and the link
        // closed before the activity goes.
        endAlerts();
        idle(200);
        JBV1App.radarManager.disconnect();
        idle(100);
        if (controller != null) controller.pause().stop().destroy();
        JBV1App.primaryDatabase.closeDatabase();
        SimulatedV1.get().setVersion("V4.1037");
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** V1Screen after a connect to the stand-in, with a fix at speed (m/s) fed first when speed >= 0, then two alerts. */
    private V1Screen open(float speed) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // SimulatedV1.ADDRESS makes connect2 reach the simulated detector; the assertion fails the
        // test at once if the connect is refused.
        assertTrue(JBV1App.radarManager.connect2(app, ShadowBluetoothDevice.newInstance(SimulatedV1.ADDRESS), ConnectionType.LE));
        idle(500);
        controller = Robolectric.buildActivity(V1Screen.class, new Intent(app, V1Screen.class)).setup();
        // Five seconds of idle let the new activity finish starting with the live connection
        // before any fix or alert arrives.
        idle(5000);
        // A negative speed skips the first fix, and Math.max keeps the later fixes at 0 m/s.
        if (speed >= 0) drive(speed, 1);
        feed(new InfDisplayData(TWO_ALERTS), alertRow(KA), alertRow(K));
        drive(Math.max(speed, 0), 2);
        return controller.get();
    }

    /** Fixes at 45.5, -73.6 (accuracy 5 m, altitude 120 m, bearing 90) every 500 ms for the given seconds. */
    private void drive(float speed, int seconds) {
        // Two fixes per second of clock, e.g. drive(20f, 2) sends four fixes at 20 m/s over 2 s.
        for (int i = 0; i < seconds * 2; i++) {
            ScreenTestSupport.simulateFix(45.5, -73.6, speed, 90f, 120);
            idle(500);
        }
    }

    private static void endAlerts() {
        // The no-alert display packet with an all-zero alert row clears both alerts that open fed.
        feed(new InfDisplayData(NO_ALERTS), alertRow(new byte[7]));
    }

    private static ESPPacket alertRow(byte[] row) {
        return new ESPPacket(DeviceId.GENERAL_BROADCAST.getId(), DeviceId.VALENTINE_ONE.getId(), ESPPacket.RESP_ALERT_DATA, row);
    }

    /** Packets the detector stand-in shows or sends. */
    private static void feed(ESPPacket... packets) {
        // Each packet is serialized and handed to the detector as bytes arriving on its link.
        for (ESPPacket p : packets) SimulatedV1.get().receive(p.toBytes());
    }

    private static AlertRecord2 record(V1Screen screen, int frequency) {
        // Finds an alert by frequency in the display list; it returns null when absent, so callers
        // only ask for 34700 or 24150, which open feeds.
        for (Object o : screen.alertDisplayList.alerts) {
            if (((AlertRecord2) o).frequency == frequency) return (AlertRecord2) o;
        }
        return null;
    }

    /** Taps the view and returns the texts of the dialog it opened. */
    private static String tap(View view) {
        view.performClick();
        idle(200);
        // The texts come from the most recent dialog's whole view tree, in ScreenTestSupport's
        // bracketed form such as "[Lockout][Snooze][Whitelist]".
        return ScreenTestSupport.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** Taps a button of the open dialog, then OK (or Cancel) on the confirmation it asks. */
    private static void choose(int button, boolean ok) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        idle(200);
        // The confirmation is a second dialog, so the latest dialog is looked up again after the
        // first tap.
        ShadowDialog.getLatestDialog().findViewById(ok ? R.id.aletOKbutton : R.id.alertCancelBotton).performClick();
        idle(200);
    }

    private static String pick(View view, int item) {
        view.performClick();
        idle(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The item's text is read from the list adapter before the click, so the test can check it
        // picked the entry it meant.
        String text = String.valueOf(dialog.getListView().getAdapter().getItem(item));
        shadowOf(dialog).clickOnItem(item);
        return text;
    }

    @Test
    public void gpsViewsFollowTheFixAndTheSettingsButtonShowsBelowTwoMetersPerSecond() {
        V1Screen screen = open(0f);
        // With a fresh fix at 0 m/s the icon is green; the 5 m accuracy shows as "16 ft" (5 × 3.28
        // = 16.4) and the 120 m altitude as "394 ft" (393.7 rounded).
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP), screen.gpsStatusIcon.getColorFilter());
        assertEquals("16 ft", screen.accuracyText.getText().toString());
        assertEquals("394 ft", screen.altitudeText.getText().toString());
        assertEquals(View.VISIBLE, screen.settingsButton.getVisibility());
        screen.settingsButton.performClick();
        assertEquals(PrefsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // Fixes at 20 m/s with bearing 90 give "E 90°" and hide the settings button.
        drive(20f, 2);
        assertEquals("E 90\u00b0", screen.bearingText.getText().toString());
        assertEquals(View.GONE, screen.settingsButton.getVisibility());
        idle(6000);     // no fix in the last 5 seconds
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP), screen.gpsStatusIcon.getColorFilter());
        assertEquals("", screen.accuracyText.getText().toString());
    }

    @Test
    public void markButtonStoresAUserMarkWhereTheCarIs() {
        // The preference is set before the screen opens, so the mark button is shown from the
        // start.
        JBV1App.defaultPrefs.edit().putBoolean("markButton", true).apply();
        V1Screen screen = open(15f);
        assertEquals(View.VISIBLE, screen.markButton.getVisibility());
        screen.markButton.performClick();
        // The mark is stored at the fed fix position, 45.5, -73.6.
        ArrayList<AlertMarker> marks = JBV1App.primaryDatabase.getUserMarks("4");
        assertEquals(1, marks.size());
        assertEquals(45.5, marks.get(0).latitude, 1e-6);
        assertEquals(-73.6, marks.get(0).longitude, 1e-6);
    }

    @Test
    public void lockoutFromThePriorityAreaIsStoredWhereTheAlertWasSeenAndOffersRemoval() {
        V1Screen screen = open(20f);
        // The first tap offers the three actions; cancelling the confirmation stores nothing, so
        // the same offer appears again.
        assertTrue(tap(screen.alertPanel).contains("[Lockout][Snooze][Whitelist]"));
        choose(R.id.dialog_alert_lockout, false);
        assertTrue(tap(screen.alertPanel).contains("[Lockout][Snooze][Whitelist]"));
        choose(R.id.dialog_alert_lockout, true);
        // Once confirmed, the priority area's dialog leads with Lockout and the frequency instead
        // of the offer.
        assertTrue(tap(screen.priorityFreqText).startsWith("[Lockout\n34.700]"));

        endAlerts();
        drive(20f, 5);
        List<AlertMarker> lockouts = new ArrayList<>();
        // Only typeCode 0 entries are counted, so whitelist entries (typeCode -1, as the next test
        // shows) are left out.
        for (AlertMarker m : JBV1App.primaryDatabase.getLockouts()) if (m.typeCode == 0) lockouts.add(m);
        assertEquals(1, lockouts.size());
        assertEquals(34700, lockouts.get(0).sourceCode);
        assertEquals(45.5, lockouts.get(0).latitude, 1e-6);
    }

    @Test
    public void snoozeAndWhitelistStayOnTheirAlertsUntilRemoved() {
        V1Screen screen = open(20f);
        tap(screen.alertPanel);
        choose(R.id.dialog_alert_snooze, true);
        // The K alert is reached through its own table row, because the priority area acts on Ka.
        AlertRecord2 k = record(screen, 24150);
        tap(k.clusterView.row);
        choose(R.id.dialog_alert_whitelist, true);
        drive(20f, 2);

        assertTrue(tap(screen.alertPanel).startsWith("[Snooze\n34.700]"));
        assertTrue(tap(k.clusterView.row).startsWith("[Whitelist\n24.150]"));
        // The whitelist is stored as typeCode -1 at the fix position for 24150.
        assertEquals(-1, JBV1App.primaryDatabase.findMarker(45.5, -73.6, 24150, false, false, null).typeCode);
        // Remove is tapped in the K row's dialog still open from the tap above; afterwards that
        // row offers all three actions again and no -1 entry is left.
        choose(R.id.dialog_alert_remove, true);
        drive(20f, 1);
        assertTrue(tap(k.clusterView.row).contains("[Lockout][Snooze][Whitelist]"));
        assertTrue(JBV1App.primaryDatabase.getLockouts().stream().noneMatch(m -> m.typeCode == -1));
    }

    @Test
    public void constantOnClassificationIsKeptInTheAlertLog() {
        // -1 skips the first fix; the alerts still arrive.
        V1Screen screen = open(-1);
        tap(screen.alertPanel);
        choose(R.id.dialog_alert_constant, true);
        // The Constant On choice is stored as "CO" in the url field of the alert's log record,
        // found by its recordId.
        assertEquals("CO", JBV1App.primaryDatabase.getAlert(record(screen, 34700).recordId).url);
    }

    @Test
    public void muteButtonMutesTheDetectorAndThePriorityAreaAndRowsShowIt() {
        V1Screen screen = open(-1);
        // The mute button's text is 28 before muting and 14 once muted.
        assertEquals(28f, screen.muteButton.getTextSize(), 0.1f);
        screen.muteButton.performClick();
        idle(1500);
        assertTrue(DisplayCallback.isMuted());
        assertEquals("User Mute", screen.priorityMuteText.getText().toString());
        // Each muted row shows "[U]", and JBV1Util.isMuted agrees for the K record.
        assertTrue(ScreenTestSupport.texts(record(screen, 24150).clusterView.row).contains("[U]"));
        assertTrue(JBV1Util.isMuted(record(screen, 24150)));
        assertEquals(14f, screen.muteButton.getTextSize(), 0.1f);

        endAlerts();      // the detector's mute ends with its alerts
        idle(1000);
        // After the detector's mute ends, the button is usable again and the screen's own userMute
        // flag is cleared.
        assertTrue(screen.muteButton.isEnabled());
        assertFalse(screen.userMute);
    }

    @Test
    public void pushDialogWritesASavedProfileAndSweepSetThatTheV1ReportsBack() {
        byte[] kOff = {-1, -1, (byte) 0xFE, -1, -1, -1};
        // The list label is the stored name "Highway", not the name inside the packet, as the
        // asserted texts show.
        JBV1App.primaryDatabase.putProfile("Highway", JBV1Util.buildPacket((byte) 1, kOff, "Current"));
        SweepDefinition sweep = new SweepDefinition();
        sweep.setLowerEdge(34000);
        sweep.setUpperEdge(35000);
        // One sweep from 34000 to 35000, saved as "Ka narrow", which the chart must later show as
        // "34000 - 35000".
        JBV1App.primaryDatabase.writeSweepSet("Ka narrow", Utils.buildSweepBytes(List.of(sweep)));
        V1Screen screen = open(-1);

        // The list is rebuilt in the dialog's order, so indexOf gives each entry's position for
        // pick.
        List<String> items = new ArrayList<>();      // saved profiles, then saved sweep sets
        for (TimedPayload p : JBV1App.primaryDatabase.getProfiles()) items.add("Profile: " + p.label);
        for (TimedPayload p : JBV1App.primaryDatabase.getCustomSweeps()) items.add("Custom sweeps: " + p.label);
        assertEquals("Profile: Highway", pick(screen.v1SettingsText, items.indexOf("Profile: Highway")));
        idle(500);
        assertEquals("Custom sweeps: Ka narrow", pick(screen.v1SettingsText, items.indexOf("Custom sweeps: Ka narrow")));
        idle(1000);
        // After both pushes the label joins the profile name and the sweep set name.
        assertEquals("V1 settings: Highway / sweeps: Ka narrow", screen.v1SettingsText.getText().toString());
        assertEquals("34000 - 35000", ScreenTestSupport.texts(screen.chart.view).replaceAll("[\\[\\]]", ""));
        Object[] read = new Object[1];
        // Reading the user bytes back must return exactly the six bytes of the pushed profile.
        JBV1App.radarManager.requestUserBytes((data, err) -> read[0] = data);
        idle(300);
        assertArrayEquals(kOff, ((V19UserSettings) read[0]).getUserBytes());
    }

    @Test
    public void v1DisplayButtonTurnsTheDetectorsDisplayOffThenAutoThenOn() {
        V1Screen screen = open(-1);
        assertTrue(DisplayCallback.isDisplayOn());
        screen.displayIcon.performClick();
        idle(500);
        assertFalse(DisplayCallback.isDisplayOn());
        screen.displayIcon.performClick();      // auto: on while alerts show, dark without
        idle(8000);     // once the remote display check has ended
        assertTrue(DisplayCallback.isDisplayOn());
        // In auto mode, clearing the alerts must turn the detector's display dark.
        endAlerts();
        idle(3000);
        assertFalse(DisplayCallback.isDisplayOn());
        screen.displayIcon.performClick();
        idle(500);
        assertTrue(DisplayCallback.isDisplayOn());
    }

    @Test
    public void speedometerTapAsksTheSavvyForTheMinimumAlertSpeed() {
        V1Screen screen = open(-1);
        // Item 3 of the speedometer's list is "40".
        assertEquals("40", pick(screen.mainSpeedoView, 3));
        idle(10500);    // the stand-in detector has no SAVVY on its bus; with a GPS fix the warning is a plain toast
        assertEquals("SAVVY: no response from SAVVY", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void priorityLongPressMovesThePriorityAlertToTheTopOfTheTableAndBack() {
        V1Screen screen = open(-1);
        // At first the table holds one child; a long press moves the priority alert into it as a
        // second child with "[34.700]" on top, and leaves the priority text empty.
        assertEquals(1, screen.tableContainer.getChildCount());
        screen.alertPanel.performLongClick();
        idle(1000);
        assertTrue(ScreenTestSupport.texts(screen.tableContainer).startsWith("[34.700]"));
        assertEquals(2, screen.tableContainer.getChildCount());
        assertEquals("", screen.priorityFreqText.getText().toString());
        // A second long press puts the alert back in the priority area and the table back to one
        // child.
        screen.alertPanel.performLongClick();
        idle(1000);
        assertEquals(1, screen.tableContainer.getChildCount());
        assertEquals("34.700", screen.priorityFreqText.getText().toString());
    }

    @Test
    public void alertGridLongPressOpensTheGridSettings() {
        // Built directly with the MODE extra and without connecting; it is stored in controller so
        // tearDown destroys it.
        V1Screen screen = (controller = Robolectric.buildActivity(V1Screen.class, new Intent(app, V1Screen.class).putExtra("MODE", 1)).setup()).get();
        screen.gridContainer.performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The minify control writes alertTableMinification straight into the default preferences.
        dialog.findViewById(R.id.minify).performClick();
        assertTrue(JBV1App.defaultPrefs.getBoolean("alertTableMinification", false));
    }

    @Test
    public void laserFromTheFrontMakesAFrontLaserRecord() {
        SimulatedV1.get().setVersion("V3.8952");   // a first generation V1
        V1Screen screen = open(-1);
        // A display packet alone must produce a laser alert whose direction is Front.
        feed(new InfDisplayData(new byte[]{0x38, 0x38, (byte) 0xFF, 0x21, 0x21, 0x0C, 0, 0}));
        idle(300);
        assertEquals(Direction.Front, screen.laserAlert.signalDirection);
    }
}
