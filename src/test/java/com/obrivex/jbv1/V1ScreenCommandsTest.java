/*
 * Drives the live alert screen under Robolectric against the simulated detector. Most tests
 * connect through the radar manager, open V1Screen and feed a spoken phrase straight to
 * SpeechUtil.handleSpeechResults, then check preferences, the text-to-speech output, the
 * speedometer, the recorder, a dialog or a started intent. GPS fixes come from
 * ScreenTestSupport.simulateFix, and time passes only when the main looper is idled, so each step
 * that waits on the detector or the screen is followed by idle. Every controller a test opens is
 * kept so tearDown can close it, and tearDown also resets flags and preferences that live
 * statically on JBV1App. Two tests start on home and follow the demo's end and a silent detector
 * back to home's status line.
 */
package com.obrivex.jbv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.widget.TextView;

import com.esplibrary.bluetooth.ConnectionType;
import com.esplibrary.client.SimulatedV1;
import com.esplibrary.constants.DeviceId;
import com.esplibrary.packets.ESPPacket;
import com.esplibrary.data.SweepDefinition;
import com.obrivex.jbv1.hoststandin.CarputerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Voice commands spoken on the live screen, the demo's end and a detector that does not answer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class V1ScreenCommandsTest {
    // an alert table row (index/count, frequency MHz, front, rear, band+direction, flags): Ka 34.700 GHz ahead, priority
    private static final byte[] KA = {0x11, (byte) 0x87, (byte) 0x8C, (byte) 0xC2, (byte) 0x88, 0x22, (byte) 0x80};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller made by open or openMain is added here so tearDown can pause, stop and
     * destroy it; one carputer test removes and closes its first screen itself before opening
     * another.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * The alert screen most recently opened; say, spoken and speedo all act on it, so it must be
     * set before any of them is called.
     */
    private V1Screen screen;

    @Before
    public void setUp() {
        ScreenTestSupport.readyToConnect();
    }

    @After
    public void tearDown() {
        SimulatedV1.get().receive(alertRow(new byte[7]));     // a count 0 row: the detector's alerts end
        // gpsFixed is a static flag on JBV1App, so without this a fix from a location test would
        // still be set when the next test starts.
        JBV1App.gpsFixed = false;
        // Answering is turned back on because the simulated detector is shared, and one test
        // switches it off.
        SimulatedV1.get().setAnswering(true);
        JBV1App.radarManager.disconnect();
        idle(100);
        // Screens close in the order they were opened.
        for (ActivityController<?> c : controllers) c.pause().stop().destroy();
        JBV1App.primaryDatabase.closeDatabase();
        JBV1App.privatePrefs = null;     // the next app run reads its own (and its EULA state)
    }

    @Test
    public void loadPresetAppliesTheNamedPresetsSettingsAndSaysSo() {
        // showClock starts false so a true value afterwards can only come from loading the preset.
        JBV1App.defaultPrefs.edit().putBoolean("showClock", false).apply();
        // Stores a preset numbered 3 that sets showClock to true, the number the spoken phrase
        // names.
        JBV1App.primaryDatabase.insertPresetPref(0, 3, "display_screen", "showClock", "true");
        openConnected();

        say("load preset 3");

        assertTrue(JBV1App.defaultPrefs.getBoolean("showClock", false));
        assertTrue(screen.showClock);
        assertEquals("Preset P3 loaded.", spoken());
        say("load preset 12");      // no such preset: the phrase goes on to the later commands
        // Only the unmatched phrase counts; the earlier load preset 3 was recognized and left the
        // count at 0.
        assertEquals(1, screen.unrecognizedCount);
    }

    @Test
    public void pushSweepsWritesTheSweepSetSavedLastToTheDetector() {
        // One sweep from 34600 to 34800 MHz, stored as the set the push command is expected to
        // send.
        SweepDefinition sweep = new SweepDefinition();
        sweep.setLowerEdge(34600);
        sweep.setUpperEdge(34800);
        sweep.setCommit(false);
        JBV1App.primaryDatabase.writeSweepSet("Ka narrow", Utils.buildSweepBytes(Arrays.asList(sweep)));
        openConnected();

        say("push sweeps");

        // A one-element array lets the callback lambda hand the read list out, since a lambda can
        // only capture effectively final locals.
        List<SweepDefinition>[] read = new List[1];
        JBV1App.radarManager.requestAllSweepDefinitions((data, err) -> read[0] = (List<SweepDefinition>) data);
        // The read's callback result is only used after this idle lets the request reach the
        // simulated detector and come back.
        idle(100);
        assertEquals(1, read[0].size());
        assertEquals(34600, read[0].get(0).getLowerEdge());
        assertEquals(34800, read[0].get(0).getUpperEdge());
        assertEquals("Sweeps pushed.", spoken());
        JBV1App.radarManager.requestFactoryDefault(DeviceId.VALENTINE_ONE, null);   // the next test's detector has its own sweeps
        idle(100);
    }

    @Test
    public void recallAlertsCountsTheAlertsLoggedInTheLastFifteenMinutes() {
        openConnected();
        SimulatedV1.get().receive(alertRow(KA));     // the detector reports Ka 34.700 GHz ahead
        // The wait lets the screen take in and log the alert before the recall phrase counts it;
        // the expected count of 1 is this single Ka alert.
        idle(3000);

        say("recall alerts");

        assertEquals("1 alert in 15 minutes.", spoken());
    }

    @Test
    public void speechTakesTheSpeechRateSetting() {
        // The rate is stored as the string 2.0, as a preference list would save it.
        JBV1App.defaultPrefs.edit().putString("speechRate", "2.0").apply();
        openConnected();

        say("repeat");

        // With nothing reported, repeat speaks No alerts., which also proves that speech happened
        // at all.
        assertEquals("No alerts.", spoken());
        // TextToSpeech keeps its rate in mParams as a percentage, so a rate of 2.0 is stored as
        // 200.
        Bundle params = org.robolectric.util.ReflectionHelpers.getField(screen.textToSpeech, "mParams");
        assertEquals(200, params.getInt(android.speech.tts.TextToSpeech.Engine.KEY_PARAM_RATE));
    }

    @Test
    public void averageSpeedFollowsTheSpeedometerFromOnUntilOff() {
        // Location permission is granted so the screen takes the simulated fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        openConnected();
        // This 10 m/s fix comes before averaging is switched on, so it is not part of the average
        // checked below.
        fix(10f);

        say("average speed on");
        fix(10f);
        fix(20f);

        assertEquals("45 / 34", speedo());    // 20 m/s = 45 mph; (10 + 20) / 2 m/s = 34 mph
        say("average speed off");
        fix(20f);
        // With averaging off the average part disappears and only the current speed shows: 20 m/s
        // is 44.7 mph, rounded to 45.
        assertEquals("45", speedo());
    }

    @Test
    public void autoThemeGivesTheRowsTheirNightLookAtNight() {
        JBV1App.defaultPrefs.edit().putBoolean("autoTheme", true).apply();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        openConnected();
        java.util.Calendar utc = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        // Longitude where mean solar time is midnight now, since solar time is UTC plus
        // longitude/15 hours: at 06:00 UTC this gives 180 - 15·(6 - 12) = 270, wrapped below to
        // -90, and 06:00 - 6 h = 00:00.
        double midnight = 180 - 15 * (utc.get(java.util.Calendar.HOUR_OF_DAY) + utc.get(java.util.Calendar.MINUTE) / 60.0 - 12);
        fix(0.0, midnight > 180 ? midnight - 360 : midnight, 0f);
        fix(0.0, midnight > 180 ? midnight - 360 : midnight, 0f);   // where it is local midnight now

        assertEquals(2, screen.themeState);
    }

    @Test
    public void navigationOpensTheMapAppAtTheCar() {
        JBV1App.defaultPrefs.edit().putBoolean("navEnabled", true).apply();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        openConnected();
        fix(10f);
        fix(10f);

        say("navigation");

        Intent nav = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, nav.getAction());
        // The geo URI carries the position of the last fix, 40.0 and -75.0, the defaults used by
        // fix(float).
        assertEquals("geo:40.0,-75.0", nav.getDataString());
    }

    @Test
    public void startAndStopRecordingRecordSoundToAFile() {
        openConnected();

        say("start recording");
        // The recorder is a private field of the screen, read by reflection and wrapped in its
        // Robolectric shadow so its state and source can be checked.
        org.robolectric.shadows.ShadowMediaRecorder recorder = shadowOf(
                (android.media.MediaRecorder) org.robolectric.util.ReflectionHelpers.getField(screen, "recorder"));
        assertEquals(org.robolectric.shadows.ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(android.media.MediaRecorder.AudioSource.DEFAULT, recorder.getAudioSource());
        assertTrue(recorder.getOutputPath().contains("recordings"));
        say("stop recording");

        // Stopping releases the recorder rather than only stopping it, and the screen reports that
        // recording has ended.
        assertEquals(org.robolectric.shadows.ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertFalse(screen.isRecording());
    }

    @Test
    public void carputerStatusShowsTheCarputersStatusPage() throws Exception {
        CarputerStandIn carputer = new CarputerStandIn().start();
        try {
            JBV1App.defaultPrefs.edit().putBoolean("carputerEnabled", true).putString("carputerHost", carputer.host()).apply();
            JBV1App.aircraftDatabase = new AircraftDatabase(app);
            openConnected();

            say("carputer status");

            android.webkit.WebView page = StatusWebDialog.dialog.findViewById(R.id.statusWebView);
            assertTrue(StatusWebDialog.dialog.isShowing());
            // The page URL is the configured host with /status.php after it.
            assertEquals("http://" + carputer.host() + "/status.php", shadowOf(page).getLastLoadedUrl());
            // The dialog is held in a static field, so it is cancelled here to keep it from still
            // showing in the next test.
            StatusWebDialog.dialog.cancel();
        } finally {
            carputer.stop();
        }
    }

    @Test
    public void carputerStatusShowsAgainOnANewScreenAfterTheOldOneClosedWithItOpen() throws Exception {
        CarputerStandIn carputer = new CarputerStandIn().start();
        try {
            JBV1App.defaultPrefs.edit().putBoolean("carputerEnabled", true).putString("carputerHost", carputer.host()).apply();
            JBV1App.aircraftDatabase = new AircraftDatabase(app);
            openConnected();
            say("carputer status");
            android.app.Dialog first = StatusWebDialog.dialog;
            // The last controller is taken out of the list before it is destroyed, so tearDown
            // does not close it a second time, and the dialog is still open when its screen goes.
            controllers.remove(controllers.size() - 1).pause().stop().destroy();

            openConnected();
            say("carputer status");

            // The new screen must build a new dialog rather than reuse the one left over from the
            // destroyed screen.
            assertNotSame(first, StatusWebDialog.dialog);
            assertTrue(StatusWebDialog.dialog.isShowing());
            StatusWebDialog.dialog.cancel();
        } finally {
            carputer.stop();
        }
    }

    @Test
    public void aNewPriorityAlertBlinksItsIcons() {
        openConnected();
        // A one-element array lets the anonymous listener record that the blink animation started.
        boolean[] blinked = {false};
        screen.blinkAnimator.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(android.animation.Animator animation) {
                blinked[0] = true;
            }
        });

        SimulatedV1.get().receive(alertRow(KA));
        idle(300);

        assertEquals(34700, screen.priorityAlert.frequency);
        assertTrue(blinked[0]);
    }

    @Test
    public void overlayOnNeedsThePermissionToDrawOverOtherApps() {
        // useOverlay starts false and the draw-over-apps permission is granted, so only the spoken
        // command can turn the setting on.
        JBV1App.defaultPrefs.edit().putBoolean("useOverlay", false).apply();
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        openConnected();
        fix(10f);
        fix(10f);

        say("overlay on");

        assertTrue(JBV1App.defaultPrefs.getBoolean("useOverlay", false));
    }

    @Test
    public void demoEndsOnHomeWithDemoCompleted() {
        ActivityController<MainActivity> home = openMain();
        home.get().findViewById(R.id.buttonMenu).performClick();
        // The menu opens as a dialog; clicking its demo entry is what starts the alert screen.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.menuDemo).performClick();
        idle(500);
        Intent alertScreen = shadowOf(app).getNextStartedActivity();
        assertEquals(V1Screen.class.getName(), alertScreen.getComponent().getClassName());
        home.pause().stop();                   // the demo keeps home under the alert screen
        // Robolectric only records started intents, so the alert screen is built by hand from the
        // intent home started.
        screen = open(V1Screen.class, alertScreen);

        idle(12000);      // the demo's 76 display ticks, then its end

        assertTrue(screen.isFinishing());
        // Home is brought back with the intent the finishing alert screen started, as a stopped
        // activity would receive it, before its status line is read.
        home.newIntent(shadowOf(app).getNextStartedActivity()).restart().start().resume();
        assertEquals("Demo completed", statusOf(home.get()));
    }

    @Test
    public void connectToADetectorThatDoesNotAnswerEndsOnHomeWithV1DidNotRespond() {
        // The simulated detector still links, but it sends no packets.
        SimulatedV1.get().setAnswering(false);
        ActivityController<MainActivity> home = openMain();
        home.get().findViewById(R.id.buttonConnect).performClick();
        idle(3000);       // the scan finds the detector in range and the link comes up
        Intent alertScreen = shadowOf(app).getNextStartedActivity();
        assertEquals(V1Screen.class.getName(), alertScreen.getComponent().getClassName());
        assertTrue(JBV1App.v1Connected);       // but no packet comes
        home.pause().stop();
        screen = open(V1Screen.class, alertScreen);

        // The assertions below need the screen to have given up on the silent detector within
        // these 31 seconds.
        idle(31000);

        assertTrue(screen.isFinishing());
        assertFalse(JBV1App.v1Connected);
        home.newIntent(shadowOf(app).getNextStartedActivity()).restart().start().resume();
        assertEquals("V1 did not respond", statusOf(home.get()));
    }

    // ---- helpers ----

    private static byte[] alertRow(byte[] row) {
        // Wraps one alert-table row in an ESP alert-data packet between the detector and
        // general-broadcast ids, and returns its wire bytes for SimulatedV1.receive.
        return new ESPPacket(DeviceId.GENERAL_BROADCAST.getId(), DeviceId.VALENTINE_ONE.getId(), ESPPacket.RESP_ALERT_DATA, row).toBytes();
    }

    /** A GPS fix at the speed (m/s), one second after the last. */
    private void fix(float speed) {
        fix(40.0, -75.0, speed);
    }

    private void fix(double latitude, double longitude, float speed) {
        ScreenTestSupport.simulateFix(latitude, longitude, speed, 0f, 0);
        // Idling one second after each fix is what spaces the fixes a second apart for the speed
        // and average checks.
        idle(1000);
    }

    private String speedo() {
        return ((TextView) screen.mainSpeedoView).getText().toString();
    }

    private void openConnected() {
        // Connects over LE straight to the simulated detector's address, without the scan that
        // home's connect button runs.
        JBV1App.radarManager.connect2(app, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(SimulatedV1.ADDRESS), ConnectionType.LE);
        idle(100);
        screen = open(V1Screen.class, new Intent(app, V1Screen.class));
        idle(5000);       // ready, version, serial, alert data
    }

    private ActivityController<MainActivity> openMain() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("FROM", "LauncherActivity")).setup();
        controllers.add(main);
        idle(100);
        // Anything home started while opening is dropped, so the next getNextStartedActivity
        // returns what the test's click starts.
        shadowOf(app).clearNextStartedActivities();
        return main;
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        intent.setClass(app, type);
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        idle(100);
        return controller.get();
    }

    private void say(String phrase) {
        Bundle results = new Bundle();
        // Builds the Bundle a SpeechRecognizer passes to its results callback, with the phrase as
        // the only candidate, and hands it straight to the handler, so no recognition takes place.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(phrase)));
        SpeechUtil.handleSpeechResults(screen, results);
        idle(200);
    }

    private String spoken() {
        // Reads the last text the screen's TextToSpeech was asked to speak, as recorded by its
        // shadow.
        return shadowOf(screen.textToSpeech).getLastSpokenText();
    }

    private static String statusOf(MainActivity main) {
        return ((TextView) main.findViewById(R.id.statusText)).getText().toString();
    }

    private static void idle(long ms) {
        // Moves the main looper's clock forward by ms and runs everything that falls due in that
        // time; this is the only way time passes in these tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
