package com.obrivex.jbv1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.SpeechRecognizer;
import android.widget.Button;

import com.esplibrary.bluetooth.ConnectionType;
import com.esplibrary.client.SimulatedV1;
import com.esplibrary.data.V19UserSettings;
import com.google.android.gms.maps.model.LatLng;
import com.obrivex.jbv1.hoststandin.AdsbFeedStandIn;
import com.obrivex.jbv1.hoststandin.CarputerStandIn;
import com.obrivex.jbv1.hoststandin.DownloadHostStandIn;
import com.obrivex.jbv1.hoststandin.LiveMapStandIn;
import com.obrivex.jbv1.hoststandin.RoadTileStandIn;
import com.obrivex.jbv1.hoststandin.StandInHost;
import com.obrivex.jbv1.hoststandin.WeatherAlertsStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;


/**
 * What is around the car reaches the live screen: V1Screen opened as the app opens it, GPS fixes
 * fed through the host's LocationManager as a drive, the outside hosts served by the stand-ins in
 * stubs/.../hoststandin (mapped to this machine by src/test/resources/standin-hosts).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AroundTheCarTest {
    private static final double LAT = 40.0, LON = -75.0;
    private final Application app = RuntimeEnvironment.getApplication();
    private final StandInHost host = new StandInHost();
    /**
     * Captured when the test object is built, before trustStandIn replaces the default factory, so
     * tearDown can hand the original back to forgetStandIn.
     */
    private final SSLSocketFactory savedFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    private ActivityController<V1Screen> controller;
    /**
     * Counts fixes across all driveUntil calls in a test, so a second drive continues north from
     * where the first stopped instead of jumping back to LAT.
     */
    private int fixes;

    @Before
    public void setUp() {
        // JBV1App keeps these as static fields, so each test assigns its own here before any
        // screen reads them.
        JBV1App.defaultPrefs = PreferenceManager.getDefaultSharedPreferences(app);
        app.deleteDatabase("JBV1.db");
        JBV1App.primaryDatabase = new AlertDatabase(app);
        JBV1App.aircraftDatabase = new AircraftDatabase(app);
        JBV1App.radarManager = V1Manager.getInstance();
        // Granted up front so the screen can ask the host's LocationManager for the GPS fixes that
        // simulateFix feeds it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        try {
            // controller stays null when a test fails before open().
            if (controller != null) controller.pause().stop().destroy();
            JBV1App.radarManager.disconnect();
            GeocoderHelper.reset();
        } finally {
            host.stop();
            ScreenTestSupport.forgetStandIn(savedFactory);
            JBV1App.primaryDatabase.closeDatabase();
        }
    }

    private V1Screen open() throws Exception {
        // The form used by tests that do not connect to the detector; the connected test calls
        // open(Intent) without MODE.
        return open(new Intent(app, V1Screen.class).putExtra("MODE", 1));
    }

    /** Starts the stand-ins, trusts their certificate and opens the live screen (standalone, MODE 1, unless connected). */
    private V1Screen open(Intent intent) throws Exception {
        // Started and trusted before setup() runs the screen's create-to-resume steps, because
        // fetches begun there must already find a host with a trusted certificate.
        host.start(443);
        ScreenTestSupport.trustStandIn(host.certificate());
        controller = Robolectric.buildActivity(V1Screen.class, intent).setup();
        return controller.get();
    }

    private void driveUntil(BooleanSupplier done) {
        // An empty alongside step for drives that need nothing done between fixes.
        driveUntil(done, () -> { });
    }

    /**
     * Drives on north from LAT, LON at 20 m/s, one GPS fix a second after alongside runs, until
     * done holds (at most 60 fixes).
     */
    private void driveUntil(BooleanSupplier done, Runnable alongside) {
        // done is checked before each fix, so a drive whose goal already holds feeds no fix; n
        // caps this call at 60 while fixes keeps counting for the next one.
        for (int n = 0; n < 60 && !done.getAsBoolean(); n++, fixes++) {
            alongside.run();
            // Each fix moves 20 m north: 20 / 111320 ≈ 0.00018 degrees, so the tenth fix of a test
            // sits at LAT + 0.0018, and 20f matches that spacing at one fix a second.
            ScreenTestSupport.simulateFix(LAT + fixes * 20 / 111320.0, LON, 20f, 0f, 0);
            try {
                Thread.sleep(350);   // fetches and feed polls (every 20 s) run on worker threads, in real time
            } catch (InterruptedException ignored) {
            }
            // Advances the main looper's clock by one second per fix, so timers on the main thread
            // keep pace with the one-second drive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** Two light aircraft near the car and one far away, on the one feed polled. */
    private void serveAircraft() {
        // Plane timestamps are two seconds before the test starts.
        long now = System.currentTimeMillis();
        // The C172 lies about 2.2 km north and 0.85 km west of the start (0.01 × 111320 × cos
        // 40°), and the B407 about 3.3 km south and 1.7 km east. The PA28 is about 167 km north,
        // which the tests expect never to show.
        host.serve("adsb.lol", new AdsbFeedStandIn()
                .add(new AdsbFeedStandIn.Plane("a1b2c3", "N123AB", "N123AB", "C172", LAT + 0.02, LON - 0.01, 1500, 95, 270, 0, 0xA1, now - 2000))
                .add(new AdsbFeedStandIn.Plane("a2c3d4", "N77PD", "PD77", "B407", LAT - 0.03, LON + 0.02, 1200, 80, 90, 0, 0xA7, now - 2000))
                .add(new AdsbFeedStandIn.Plane("a4d5e6", "N456CD", "N456CD", "PA28", LAT + 1.5, LON, 2500, 110, 90, 0, 0xA1, now - 2000)));
        // Only adsb.lol is switched on here, so the aircraft counted come from that one feed.
        JBV1App.defaultPrefs.edit().putBoolean("aircraftAdsbLolEnabled", true).putBoolean("aircraftOpenSkyEnabled", false)
                .putBoolean("aircraftOther2Enabled", false).putBoolean("aircraftOther3Enabled", false)
                .putBoolean("aircraftAirplanesLiveEnabled", false).commit();
    }

    private static Dialog latestDialog() {
        // Idling first lets a show() that was posted to the main thread run before the latest
        // dialog is checked.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    @Test
    public void aircraftNearTheCarShowAsRowsNearestFirstAndOneOpensItsDialog() throws Exception {
        serveAircraft();
        V1Screen screen = open();

        // Waits for at least two rows; the exact count is asserted next, so a third row (the far
        // PA28) would fail the test.
        driveUntil(() -> screen.tableContainer.getChildCount() >= 2);

        assertEquals(2, screen.tableContainer.getChildCount());
        String rows = ScreenTestSupport.texts(screen.tableContainer);
        // each row: name, time seen, climb, miles away, feet above the car, model, speed
        assertTrue(rows, rows.contains("[1,500][C172][95 kt]") && rows.contains("[1,200][B407]")
                && !rows.contains("PA28"));
        // Nearest first: the C172, about 2.4 km away at the start and closer as the car drives
        // north, comes before the B407, about 3.7 km south-east.
        assertTrue(ScreenTestSupport.texts(screen.tableContainer.getChildAt(0)).contains("[C172]"));
        // Tapping a row opens the dialog that latestDialog picks up.
        screen.tableContainer.getChildAt(0).performClick();
        String dialog = ScreenTestSupport.texts(latestDialog().getWindow().getDecorView());
        assertTrue(dialog, dialog.contains("[C172]") && dialog.contains("[Ignore]"));
    }

    @Test
    public void anAircraftInTheFaaRegistryDownloadedMeanwhileShowsByItsRegistrationAndOwner() throws Exception {
        serveAircraft();
        // The registry listing is served before the screen opens, so it is there when the download
        // row is tapped.
        host.serve("downloads.example", new DownloadHostStandIn().put(3, DataSetDownloadsTest.STAMP,
                "master.csv", DataSetDownloadsTest.MASTER, "reference.csv", DataSetDownloadsTest.REFERENCE));
        DatabaseUpdater.clearCache();
        V1Screen screen = open();
        // Pausing and resuming around tapRow stands for leaving the live screen for preferences
        // and coming back.
        controller.pause();   // Preferences → Aircraft data downloads, and back
        DataSetDownloadsTest.tapRow("paws_downloads_screen", "faa_registry", "Not installed");
        controller.resume();

        // Keeps driving until the row is named by the registration from the downloaded registry
        // rather than by another name.
        driveUntil(() -> ScreenTestSupport.texts(screen.tableContainer).contains("N123AB"));

        String rows = ScreenTestSupport.texts(screen.tableContainer.getChildAt(0));
        assertTrue(rows, rows.contains("[N123AB]") && rows.contains("[skyward aviation llc]"));
    }

    @Test
    public void excamAlprAndRdforumSetsDownloadedMeanwhileShowAsMarkRows() throws Exception {
        // One straight edge from LAT − 0.005 to LAT + 0.008 on LON; every mark served below lies
        // between LAT + 0.003 and LAT + 0.0055, so all of them are on the car's edge.
        host.serve("tiles.highwayradar.com", new RoadTileStandIn()
                .addRoad("Main Street", 80, false, LAT - 0.005, LON, LAT + 0.008, LON));   // one edge: the marks lie on the car's edge
        host.serve("downloads.example", new DownloadHostStandIn()   // each in its table's column order
                .put(0, DataSetDownloadsTest.STAMP, "excam.csv", "id,lat,lon,flg,dir,spd,str\n"
                        + "1," + (LAT + 0.003) + "," + LON + ",22,,0,\"1st Ave\"\n2," + (LAT + 0.0035) + "," + LON + ",22,,0,\"2nd Ave\"\n")
                .put(8, DataSetDownloadsTest.STAMP, "alpr.csv", "id,osm_id,lat,lon,direction,manufacturer,operator,note\n"
                        + "1,901," + (LAT + 0.004) + "," + LON + ",,Flock,County,\n2,902," + (LAT + 0.0045) + "," + LON + ",,Flock,City,\n")
                .put(9, DataSetDownloadsTest.STAMP, "rdforum.csv", "id,lat,lon,flg,dir,spd,str\n"
                        + "1," + (LAT + 0.005) + "," + LON + ",23,,80,\"3rd Ave\"\n2," + (LAT + 0.0055) + "," + LON + ",23,,80,\"4th Ave\"\n"));
        DatabaseUpdater.clearCache();
        // The mark kinds are switched on before the screen opens, so the screen reads them when it
        // starts.
        JBV1App.defaultPrefs.edit().putBoolean("markExcam", true).putBoolean("markExcamMit", true)
                .putBoolean("markAlpr", true).putBoolean("markEnabledAlpr", true).commit();
        V1Screen screen = open();
        controller.pause();   // Preferences → Downloads, a row each, and back
        // Each download row must go from Not installed to two installed rows and Current, and must
        // store the served stamp under its key.
        for (String key : new String[] {"excam_database", "alpr_database", "excam_mit_database"}) {
            assertArrayEquals(new String[] {"Installed 2 rows", "Current"}, DataSetDownloadsTest.tapRow("downloads_screen", key, "Not installed"));
            assertEquals(DataSetDownloadsTest.STAMP, JBV1App.primaryDatabase.getLongSetting(key, 0L));
        }
        controller.resume();

        // Drives until all six marks show (two per data set).
        driveUntil(() -> screen.tableContainer.getChildCount() >= 6);

        String rows = ScreenTestSupport.texts(screen.tableContainer);
        assertEquals(rows, 6, screen.tableContainer.getChildCount());
        // The rows must come grouped by kind in this order, and within each group in the order the
        // car reaches them going north.
        assertTrue(rows, rows.matches("\\[RLCam].*\\[1st Ave].*\\[2nd Ave]\\[ALPR].*\\[Flock County].*\\[Flock City]"
                + "\\[SpdCam].*\\[3rd Ave, limit 50].*\\[4th Ave, limit 50]"));
    }

    @Test
    public void overTheMapAircraftShowAsOverlayRowsAndInTheMinifiedTableAsGridSlots() throws Exception {
        serveAircraft();
        // With maps on, aircraft are expected in the overlay and not in the table.
        JBV1App.defaultPrefs.edit().putBoolean("mapsEnabled", true).commit();
        V1Screen screen = open();

        driveUntil(() -> screen.overlayContainer.getChildCount() >= 2);
        assertEquals(2, screen.overlayContainer.getChildCount());
        assertEquals(0, screen.tableContainer.getChildCount());
        // The overlay holds each aircraft's name and its height above the car, nearest first.
        assertEquals("[N2085A][1500][N2777K][1200]", ScreenTestSupport.texts(screen.overlayContainer));   // name, feet above the car

        // Switching minification on during the drive moves the aircraft out of the overlay and
        // into the grid.
        JBV1App.defaultPrefs.edit().putBoolean("alertTableMinification", true).commit();
        driveUntil(() -> screen.overlayContainer.getChildCount() == 0);
        assertEquals(0, screen.overlayContainer.getChildCount());
        String grid = ScreenTestSupport.texts(screen.gridContainer);
        assertTrue(grid, grid.startsWith("[N2085A][") && grid.contains("  1,500][N2777K][") && grid.endsWith("  1,200]"));   // miles away, feet
    }

    @Test
    public void anAircraftTheCarputerHearsShowsAsARow() throws Exception {
        CarputerStandIn carputer = new CarputerStandIn().addAircraft(new AdsbFeedStandIn.Plane("a1b2c3", "N123AB", "N123AB", "C172",
                LAT + 0.02, LON - 0.01, 1500, 95, 270, 0, 0xA1, System.currentTimeMillis())).start();
        try {
            // the carputer's receiver is the only aircraft source
            JBV1App.defaultPrefs.edit().putBoolean("carputerEnabled", true).putBoolean("carputerAdsb", true).putBoolean("carputerAdsbMerge", false)
                    .putString("carputerHost", carputer.host()).putBoolean("aircraftOpenSkyEnabled", false).commit();
            V1Screen screen = open();
            driveUntil(() -> screen.tableContainer.getChildCount() >= 1);
            String rows = ScreenTestSupport.texts(screen.tableContainer);
            assertTrue(rows, rows.startsWith("[N2085A]") && rows.contains("[1,500]"));   // its name from the ICAO address, feet above the car
        } finally {
            carputer.stop();
        }
    }

    @Test
    public void pauseStatsListsTheFeedsWithTheirAircraftCounts() throws Exception {
        serveAircraft();
        V1Screen screen = open();
        driveUntil(() -> screen.tableContainer.getChildCount() >= 2);

        Bundle said = new Bundle();
        // A voice command is handed to SpeechUtil as a recognizer result bundle, with no
        // recognizer running.
        said.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("pause stats")));
        SpeechUtil.handleSpeechResults(screen, said);

        String stats = ScreenTestSupport.texts(latestDialog().getWindow().getDecorView());
        // adsb.lol is expected with two aircraft, and OpenSky is still listed with zero even
        // though it is disabled.
        assertTrue(stats, stats.contains("[(b) adsb.lol][2][") && stats.contains("[(a) OpenSky][0]"));
    }

    @Test
    public void roadReportsAheadShowAsRowsAndAreConfirmedAndDiscardedThroughThePlugIn() throws Exception {
        long now = System.currentTimeMillis();
        // Reports aged five, two and one minutes; the third lies about 111 km north and is
        // expected to stay out of the table.
        host.serve("www.waze.com", new LiveMapStandIn()
                .addReport("POLICE", "POLICE_VISIBLE", LAT + 0.008, LON, "Main Street", now - 300000, 2)
                .addReport("POLICE", "POLICE_HIDING", LAT + 0.012, LON + 0.001, "Main Street", now - 120000, 0)
                .addReport("POLICE", "POLICE_VISIBLE", LAT + 1.0, LON, "Far Road", now - 60000, 0));
        // An installed package under the plug-in's name lets the screen find the plug-in before
        // the handshake.
        PackageInfo plugIn = new PackageInfo();   // the report plug-in is installed and answers the handshake
        plugIn.packageName = "app.sabre.wzsabre";
        plugIn.applicationInfo = new ApplicationInfo();
        plugIn.applicationInfo.packageName = plugIn.packageName;
        shadowOf(app.getPackageManager()).installPackage(plugIn);
        // Turns off the confirmation step so the row taps below act at once.
        JBV1App.defaultPrefs.edit().putBoolean("confirmRowActions", false).commit();
        V1Screen screen = open();
        // The handshake tells the screen which broadcast actions to use for confirming and
        // discarding a report.
        app.sendBroadcast(new Intent("com.obrivex.jbv1.intent.action.sabre.handshake").putExtra("data",
                "{\"name\": \"Sabre\", \"version\": \"1.0\", \"confirm_action\": \"sabre.CONFIRM\", \"discard_action\": \"sabre.DISCARD\"}"));

        driveUntil(() -> screen.tableContainer.getChildCount() >= 2);

        assertEquals(2, screen.tableContainer.getChildCount());
        String rows = ScreenTestSupport.texts(screen.tableContainer);
        assertTrue(rows, rows.contains("[Main Street]") && !rows.contains("Far Road"));
        // report-1 is the origin of the first served report; muting goes through the row's own
        // silence icon.
        MapAlert ahead = screen.alertClient.alerts.stream().filter(a -> "report-1".equals(a.origin)).findFirst().get();
        ahead.iconInfo.silenceIcon.performClick();   // the row's silence mutes its report
        assertTrue(ahead.isMuted);
        screen.tableContainer.getChildAt(0).performClick();
        latestDialog().findViewById(R.id.waze_row_alert_confirm).performClick();
        screen.tableContainer.getChildAt(1).performClick();
        latestDialog().findViewById(R.id.waze_row_alert_discard).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Both broadcasts must carry the acted-on report's id in their data extra.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertTrue(sent.stream().anyMatch(i -> "sabre.CONFIRM".equals(i.getAction()) && i.getStringExtra("data").contains("report-1")));
        assertTrue(sent.stream().anyMatch(i -> "sabre.DISCARD".equals(i.getAction()) && i.getStringExtra("data").contains("report-2")));
        // The discarded report leaves the table only on a later update, so the drive continues
        // until it has gone.
        driveUntil(() -> screen.tableContainer.getChildCount() < 2);   // the discarded report leaves the table
        assertEquals(1, screen.tableContainer.getChildCount());
    }

    @Test
    public void userMarksNearTheRouteShowAsRows() throws Exception {
        // A three-point road north along LON; the first two marks lie on it within the first
        // kilometre.
        host.serve("tiles.highwayradar.com", new RoadTileStandIn()
                .addRoad("Main Street", 80, false, LAT - 0.01, LON, LAT + 0.01, LON, LAT + 0.03, LON));
        JBV1App.primaryDatabase.insertMark(new AlertMarker(4, 0, LAT + 0.006, LON, 0));
        JBV1App.primaryDatabase.insertMark(new AlertMarker(7, 0, LAT + 0.009, LON + 0.0001, 0));
        // About 22 km north, beyond the 1.2 km that 60 fixes cover, so it must not appear.
        JBV1App.primaryDatabase.insertMark(new AlertMarker(4, 0, LAT + 0.2, LON, 0));
        V1Screen screen = open();

        driveUntil(() -> screen.tableContainer.getChildCount() >= 2);

        assertEquals(2, screen.tableContainer.getChildCount());
        String rows = ScreenTestSupport.texts(screen.tableContainer);
        assertTrue(rows, rows.startsWith("[MRK][Mark]") && rows.contains("[CAM][Camera]"));
    }

    @Test
    public void aMarksAutoMuteSurvivesARestart() throws Exception {
        host.serve("tiles.highwayradar.com", new RoadTileStandIn()
                .addRoad("Main Street", 80, false, LAT - 0.01, LON, LAT + 0.01, LON, LAT + 0.03, LON));
        AlertMarker camera = new AlertMarker(7, 0, LAT + 0.008, LON, 0);
        JBV1App.primaryDatabase.insertMark(camera);
        // Turns off the confirmation step so the auto-mute tap acts at once.
        JBV1App.defaultPrefs.edit().putBoolean("confirmMarkActions", false).commit();
        V1Screen screen = open();
        driveUntil(() -> screen.tableContainer.getChildCount() >= 1);
        screen.tableContainer.getChildAt(0).performClick();
        latestDialog().findViewById(R.id.dialog_alert_automute).performClick();

        // Closing and rebuilding the database and the screen means the mute can only come from
        // what was stored.
        controller.pause().stop().destroy();   // the app restarts
        JBV1App.primaryDatabase.closeDatabase();
        JBV1App.primaryDatabase = new AlertDatabase(app);
        // Reassigned so tearDown closes the restarted screen and not the destroyed one.
        controller = Robolectric.buildActivity(V1Screen.class, new Intent(app, V1Screen.class).putExtra("MODE", 1)).setup();
        V1Screen restarted = controller.get();
        driveUntil(() -> restarted.tableContainer.getChildCount() >= 1);
        restarted.tableContainer.getChildAt(0).performClick();
        Button autoMute = latestDialog().findViewById(R.id.dialog_alert_automute);

        assertEquals("Auto Muted", autoMute.getText().toString());
        autoMute.performClick();   // a tap now ends the mute rather than adding a second one
        // An expiry of 0 shows that the second tap cleared the stored mute.
        assertEquals(0, JBV1App.primaryDatabase.getAutoMuteExpiry(camera));
    }

    @Test
    public void trackersThatFollowTheCarShowAsRowsAndInTheTrackerPanel() throws Exception {
        // Tracker distance is set before open(), so the screen reads it when it starts.
        JBV1App.defaultPrefs.edit().putInt("trackerDistance", 400).commit();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        V1Screen screen = open();
        // The screen registers this scan callback on open because the adapter is enabled, and the
        // test feeds results straight into it.
        ScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        screen.trackerPanel.refreshPanel();   // nothing alerts yet
        assertEquals(0, screen.trackerPanel.view.getChildCount());

        // Both addresses are reported before every fix, so they keep following the car as it moves
        // north.
        driveUntil(() -> screen.tableContainer.getChildCount() >= 2, () -> {
            for (String address : new String[] {"C0:FF:EE:00:00:01", "C0:FF:EE:00:00:02"}) {
                scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(ShadowBluetoothDevice.newInstance(address), null, -70, 0));
            }
        });

        assertEquals(2, screen.tableContainer.getChildCount());
        String rows = ScreenTestSupport.texts(screen.tableContainer);
        assertTrue(rows, rows.contains("[C0:FF:EE:00:00:01]") && rows.contains("[C0:FF:EE:00:00:02]"));
        screen.trackerPanel.refreshPanel();
        assertEquals("[Tracker][Tracker]", ScreenTestSupport.texts(screen.trackerPanel.view));
    }

    private static byte[] detectorUserBytes() {
        // A one-element array because the lambda can only capture an effectively final variable.
        Object[] read = new Object[1];
        JBV1App.radarManager.requestUserBytes((data, err) -> read[0] = data);
        // 300 ms of main-looper time lets the simulated detector's reply reach the callback; with
        // no reply the cast below fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return ((V19UserSettings) read[0]).getUserBytes();
    }

    @Test
    public void enteringAnOverrideWritesItsProfileToTheDetectorAndLeavingItTheDefaultProfile() throws Exception {
        // Two six-byte settings that each differ from all-0xFF in one byte, so the detector's
        // bytes show which profile was written last.
        byte[] highway = {-1, -1, (byte) 0xFE, -1, -1, -1}, city = {-1, (byte) 0xDF, -1, -1, -1, -1};
        JBV1App.primaryDatabase.putProfile("Highway", JBV1Util.buildPacket((byte) 1, highway, "Current"));
        JBV1App.primaryDatabase.putProfile("City", JBV1Util.buildPacket((byte) 1, city, "Current"));
        JBV1App.primaryDatabase.putSetting("override_default_profile", "City");
        ProfileOverride township = new ProfileOverride(0, "Township", "boundary", "", "", "", "", "", "", "Highway",
                0, 0, 0, -2, -2, "", 0, 0, 0, 0, 0);
        // A count of 1 goes with preset 1, whose single preference below turns the clock on while
        // inside the override.
        township.count = 1;   // and preset 1, which shows the clock
        assertTrue(township.writeToDatabase());
        JBV1App.primaryDatabase.insertPresetPref(0, 1, "display_screen", "showClock", "true");
        ArrayList<ArrayList<LatLng>> outline = new ArrayList<>();
        // A rectangle from LAT + 0.002 to LAT + 0.005: the car enters at fix 12 (12 × 20 / 111320
        // ≈ 0.00216) and leaves at fix 28 (≈ 0.00503).
        outline.add(new ArrayList<>(List.of(new LatLng(LAT + 0.002, LON - 0.01), new LatLng(LAT + 0.002, LON + 0.01),
                new LatLng(LAT + 0.005, LON + 0.01), new LatLng(LAT + 0.005, LON - 0.01))));
        JBV1App.primaryDatabase.saveOverridePolygons(township.databaseId, "Outer", outline);
        // showClock starts off so that turning it on can only come from the preset.
        JBV1App.defaultPrefs.edit().putBoolean("autoProfile", true).putBoolean("showClock", false).commit();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Connected to the simulated detector before the screen opens, so that opening takes the
        // connected path.
        assertTrue(JBV1App.radarManager.connect2(app, ShadowBluetoothDevice.newInstance(SimulatedV1.ADDRESS), ConnectionType.LE));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        V1Screen screen = open(new Intent(app, V1Screen.class));   // opened after Connect

        driveUntil(() -> JBV1App.defaultPrefs.getBoolean("showClock", false));
        assertTrue(JBV1App.defaultPrefs.getBoolean("showClock", false));
        assertEquals("Township", screen.geofence.name);
        assertArrayEquals(highway, detectorUserBytes());

        // Leaving the rectangle must clear the geofence, turn the clock back off and write the
        // default City profile.
        driveUntil(() -> screen.geofence == null && !JBV1App.defaultPrefs.getBoolean("showClock", false));
        assertArrayEquals(city, detectorUserBytes());
        assertFalse(JBV1App.defaultPrefs.getBoolean("showClock", true));
    }

    @Test
    public void aWeatherAlertOpensItsDialogWhenTheCarDrivesIntoIt() throws Exception {
        // The tornado polygon begins about 330 m north of the start and expires 600000 ms (ten
        // minutes) later; the storm is about 110 km south-west.
        host.serve("api.weather.gov", new WeatherAlertsStandIn()
                .add("TOR", "Tornado Warning", "Extreme", "Tornado Warning until 5:00PM", "Bucks, PA", System.currentTimeMillis() + 600000,
                        LAT + 0.003, LON - 0.02, LAT + 0.003, LON + 0.02, LAT + 0.03, LON + 0.02, LAT + 0.03, LON - 0.02)
                .add("SVR", "Severe Thunderstorm Warning", "Severe", "Storm", "Far County", System.currentTimeMillis(),
                        LAT - 1, LON - 1, LAT - 1, LON - 0.9, LAT - 0.9, LON - 0.9));
        JBV1App.defaultPrefs.edit().putBoolean("weatherInfo", true).commit();
        V1Screen screen = open();

        driveUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        String dialog = ScreenTestSupport.texts(latestDialog().getWindow().getDecorView());
        // Nine or ten minutes, depending on how long the drive took before the dialog opened.
        assertTrue(dialog, dialog.matches("\\[Tornado Warning\\]\\[in (9|10) min\\]\\[Bucks, PA\\].*"));
        // The dialog must open only once the car has crossed the polygon's southern edge.
        assertTrue(screen.latitude > LAT + 0.003);
    }

    @Test
    public void whereAmISaysTheAddressTheGeocoderFoundForTheCar() throws Exception {
        Address address = new Address(Locale.US);
        address.setThoroughfare("Main Street");
        address.setLocality("Springfield");
        address.setAdminArea("PA");
        Geocoder geocoder = new Geocoder(app, Locale.US);   // the host's geocoder knows the road
        shadowOf(geocoder).setFromLocation(List.of(address));
        // Puts the shadowed geocoder into GeocoderHelper's static field; tearDown calls reset so
        // later tests do not see it.
        ReflectionHelpers.setStaticField(GeocoderHelper.class, "geocoder", geocoder);
        JBV1App.defaultPrefs.edit().putBoolean("geocoderEnabled", true).commit();
        V1Screen screen = open();

        // Waits until a fix has been geocoded before the voice command asks for it.
        driveUntil(() -> screen.lastAddress != null);
        Bundle said = new Bundle();
        said.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("where am I")));
        SpeechUtil.handleSpeechResults(screen, said);

        assertEquals("You are  on Main Street in Springfield, PA", shadowOf(screen.textToSpeech).getLastSpokenText());
    }
}
