/*
 * Logs alerts, lockouts, marks, aircraft, carputer signals and preset rows into a fresh
 * AlertDatabase, either directly or by feeding the live V1Screen detector tables and GPS fixes. It
 * then opens the log, map, export, backup, search, recordings and preset screens and checks the
 * text their rows show. feed and fix advance the main looper's simulated clock, and feed also
 * sleeps, so alerts can end and time out. setUp builds the database for each test, and tearDown
 * destroys any live screen before closing the database.
 */
package com.obrivex.jbv1;

import static com.obrivex.jbv1.ScreenTestSupport.menuItem;
import static com.obrivex.jbv1.ScreenTestSupport.open;
import static com.obrivex.jbv1.ScreenTestSupport.row;
import static com.obrivex.jbv1.ScreenTestSupport.settle;
import static com.obrivex.jbv1.ScreenTestSupport.tap;
import static com.obrivex.jbv1.ScreenTestSupport.texts;
import static com.obrivex.jbv1.ScreenTestSupport.today;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.esplibrary.data.AlertData;
import com.esplibrary.data.Direction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Data the app logs itself, read back through the screens that show it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataLayerTest {
    // alert table rows as V1ScreenTest feeds them: Ka 34.700 front (priority), K 24.150 front
    private static final byte[] KA = {0x12, (byte) 0x87, (byte) 0x8C, (byte) 0xC2, (byte) 0x88, 0x22, (byte) 0x80};
    private static final byte[] K = {0x22, 0x5E, 0x56, (byte) 0xB0, (byte) 0x90, 0x24, 0x00};
    /**
     * Rebuilt for each test by setUp and closed by tearDown.
     */
    private AlertDatabase db;
    /**
     * Set only by openLiveScreen; tearDown destroys it when it is not null.
     */
    private ActivityController<V1Screen> liveScreen;

    @Before
    public void setUp() {
        db = ScreenTestSupport.freshDatabase();
    }

    @After
    public void tearDown() {
        if (liveScreen != null) liveScreen.pause().stop().destroy();
        db.closeDatabase();
    }

    /** The detector's alert table with the rows, as the live screen receives it. */
    private static void feed(V1Screen screen, byte[]... rows) {
        List<AlertData> table = new ArrayList<>();
        // With no rows, the table is empty, which the tests feed over and over to let alerts end.
        for (byte[] row : rows) table.add(new AlertData(row));
        screen.onAlertTableReceived(table);
        // Each table advances the main looper 700 ms of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        try {
            Thread.sleep(100);   // readings are stamped with the wall clock
        } catch (InterruptedException ignored) {
        }
    }

    /** A GPS fix at the latitude, longitude -75.0, a second after the last. */
    private static void fix(double latitude) {
        ScreenTestSupport.simulateFix(latitude, -75.0, 0f, 0f, 0);
        // One simulated second per fix, so consecutive fixes are a second apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The live screen (standalone); with a fix, the first one has made GPS its position source. */
    private V1Screen openLiveScreen(boolean fix) {
        // Fine location is granted so the screen accepts the simulated fixes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        liveScreen = Robolectric.buildActivity(V1Screen.class, new Intent().putExtra("MODE", 1)).setup();
        if (fix) fix(40.0);
        return liveScreen.get();
    }

    /** Logs an ended alert as the live screen does: a reading at each latitude, then logAlert. */
    private long logAlert(int frequency, String header, double... latitudes) {
        AlertRecord2 alert = new AlertRecord2(frequency, Direction.Front, false);
        // The record's speed and bearing fields carry the longitude and each latitude into the
        // readings written below.
        alert.speed = -75.0;
        alert.headerText = header;   // "CO" or "IO" once the alert is classified constant-on or instant-on
        for (int i = 0; i < latitudes.length; i++) {
            alert.bearing = latitudes[i];
            // The first latitude inserts the record with detector serial and version text; each
            // later one updates it, adding a reading.
            if (i == 0) db.insertAlertRecord(alert, "V1-123", null, "V4.1032", null);
            else db.updateAlertRecord(alert, null);
        }
        // recordId is filled by insertAlertRecord and returned so tests can find the alert's
        // readings.
        long id = alert.recordId;
        db.logAlert(alert, 1);
        return id;
    }

    @Test
    public void constantOnFilterListsTheClassifiedAlerts() {
        // One alert is classified constant-on, one instant-on and one neither; the constant-on
        // filter should list only the first.
        logAlert(24150, "CO", 40.0);
        logAlert(34700, "IO", 40.0);
        logAlert(10525, "", 40.0);
        AlertLogActivity log = open(AlertLogActivity.class, null);
        log.onOptionsItemSelected(menuItem(log, R.id.menufilter_constantonly));
        settle();
        RecyclerView list = log.findViewById(R.id.recycler_alertloglist);
        assertEquals(1, list.getAdapter().getItemCount());
        // Each row starts with the bracketed date of today.
        assertTrue(texts(row(list, 0)), texts(row(list, 0)).startsWith("[" + today() + "][1]"));
    }

    @Test
    public void scrubPreviewCountsTheReadingsTheGreyOutScrubRemoves() throws Exception {
        logAlert(24150, "", 40.0, 40.001, 40.002, 40.003);
        // Ages every reading by 3 × 86400000 ms, three days, which puts all of them before the
        // one-day cutoff.
        db.getDatabase().execSQL("update alert_location set created = created - 3 * 86400000");
        String[] result = new String[2];
        CountDownLatch done = new CountDownLatch(2);
        AlertDatabase.DialogCallback callback = new AlertDatabase.DialogCallback() {
            public void onProgress(String message) { }
            // Messages are stored in arrival order: index 2 - count gives 0 for the preview and 1
            // for the scrub.
            public void onResult(String message) { result[(int) (2 - done.getCount())] = message; done.countDown(); }
            public void onError(Exception e) { throw new AssertionError(e); }
        };
        long cutoff = System.currentTimeMillis() - 86400000L;
        db.previewScrub(cutoff, false, true, callback);
        while (done.getCount() == 2) Thread.sleep(20);
        db.scrubAlertsAlternate(cutoff, false, callback);
        // Waits up to 5 s for the scrub's result.
        done.await(5, TimeUnit.SECONDS);
        // five readings (the four and where the alert ended): the three inner ones go
        assertTrue(result[0], result[0].startsWith("3 alert samples"));
        assertEquals("3 samples removed.", result[1]);
    }

    @Test
    public void aLockoutsAlertsButtonOnTheMapListsTheReadingsTheLiveScreenLockedOut() throws Exception {
        // A lockout at the spot where the fixes and the K alert will be; its returned id picks its
        // marker on the map.
        long lockout = db.announceAt(0, 40.0, -75.0, 90.0, 24150, 10, 150, 20.0);
        V1Screen screen = openLiveScreen(true);
        fix(40.0);
        feed(screen, K);   // the detector sees K 24.150 where the lockout is
        // Twelve empty tables, 12 × 700 ms = 8.4 s of simulated time, let the K alert end and time
        // out.
        for (int i = 0; i < 12; i++) feed(screen);
        AlertLogDayActivity day = open(AlertLogDayActivity.class, new Intent().putExtra("DATE", today()));
        // Tapping the day's first row yields the intent that opens that alert's screen.
        AlertLogAlertActivity alert = open(AlertLogAlertActivity.class, tap(day, row(day.findViewById(R.id.alert_log_day_table_view), 0)));
        alert.onOptionsItemSelected(menuItem(alert, R.id.action_alert_map));
        AlertLogMapActivity map = open(AlertLogMapActivity.class, shadowOf(alert).getNextStartedActivity());
        MapStandIn maps = new MapStandIn();
        map.onMapReady(maps.map);   // as the maps library hands the map over
        settle();

        // Finds the marker whose AlertMarker tag has the lockout's id; get() throws if none was
        // drawn.
        MapStandIn.MarkerDelegate marker = maps.markers.stream()
                .filter(m -> m.tag instanceof AlertMarker && ((AlertMarker) m.tag).alertId == lockout).findFirst().get();
        maps.tap(marker);   // the lockout's popup
        View alerts = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.buttonAlerts);
        alerts.performClick();   // plots them
        settle();
        alerts.performClick();   // lists them

        // The list of the lockout's readings is in the most recently shown dialog.
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.lockoutAlertsRecyclerView);
        String shown = texts(row(list, 0));
        assertTrue(shown, shown.startsWith("[24.150][F]"));
    }

    @Test
    public void oneDayExportHoldsThatDaysRows() {
        logAlert(24150, "", 40.0, 40.001);
        Calendar day = Calendar.getInstance();   // the export screen's from and to: the start of the day
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long[] count = {0};
        // From and to are the same start of day, so only that day's rows are exported; count
        // receives the number written.
        db.exportAlertLog(true, day.getTimeInMillis(), day.getTimeInMillis(), "day", count, RuntimeEnvironment.getApplication());
        assertEquals(3, count[0]);   // the two readings and the one where the alert ended
    }

    @Test
    public void encryptThenDecryptKeepsTheData() throws Exception {
        // Two readings plus the one where the alert ended gives three hits for this record.
        long k = logAlert(24150, "", 40.0, 40.001);
        Application app = RuntimeEnvironment.getApplication();
        // Sets JBV1App's private prefs and aircraft database before the backup screen opens.
        JBV1App.privatePrefs = app.getSharedPreferences("jbv1PrivatePrefFile", 0);
        JBV1App.aircraftDatabase = new AircraftDatabase(app);
        BackupRestoreRestActivity screen = open(BackupRestoreRestActivity.class, null);
        screen.onOptionsItemSelected(menuItem(screen, R.id.mb_database_access));
        Dialog maintenance = ShadowDialog.getLatestDialog();
        maintenance.findViewById(R.id.dm_button_encrypt).performClick();   // "Encrypt database?"
        ShadowDialog.getLatestDialog().findViewById(R.id.forwardButton).performClick();
        TextView status = maintenance.findViewById(R.id.pd_textview_phase_details);
        // Settles up to 100 times until the status ends in "ed", as in "Database encrypted".
        for (int t = 0; t < 100 && !status.getText().toString().endsWith("ed"); t++) settle();
        assertEquals("Database encrypted", status.getText().toString());
        assertEquals(3, JBV1App.primaryDatabase.getAlertHits(k, false).size());   // its readings, kept

        // the toggle on an encrypted file runs backupDatabase; this host's SQLite wrote a plain
        // file, so the screen offers Encrypt again and the decrypt is asked for directly
        List<String> results = new ArrayList<>();
        JBV1App.primaryDatabase.backupDatabase(new AlertDatabase.BackupCallback() {
            public void showProgress(String message) { }
            public void showSuccess(String message) { results.add(message); }
            public void showError(String message) { results.add(message); }
        });
        // Exactly one callback message, the success text.
        assertEquals(List.of("Database decrypted"), results);
        assertEquals(3, JBV1App.primaryDatabase.getAlertHits(k, false).size());
    }

    @Test
    public void exportedUserMarksImportBackWithTheirDirections() {
        AlertMarker twoWay = new AlertMarker(5, 2, 40.1, -75.2, 90.0);
        db.insertMark(twoWay);
        db.insertMark(new AlertMarker(4, 1, 40.2, -75.2, 45.0));
        // The in-list string selects both inserted marks for export.
        ArrayList<AlertMarker> exported = db.getUserMarks("(5,4)");
        assertEquals(2, exported.size());
        // Imports the exported marks back; the box then still finds only two, not four.
        db.importUserMarks(exported, true);
        // The box spans latitudes 40.0 to 40.3 and longitudes -75.3 to -75.1, covering the marks
        // at 40.1 and 40.2, -75.2.
        ArrayList<AlertMarker> marks = db.getMarks(new GeoBox(40.3, -75.1, 40.0, -75.3));
        assertEquals(2, marks.size());
        for (AlertMarker m : marks) assertEquals(m.typeCode == 5 ? 2 : 1, m.speedCount);
    }

    @Test
    public void loggedAircraftShowFrequencySquawkAndSourceAndAreFound() {
        JBV1App.aircraftDatabase = new AircraftDatabase(RuntimeEnvironment.getApplication());
        Aircraft a = new Aircraft();   // as AircraftClient fills a carputer report before saving it
        a.icao = "a1b2c3";
        a.registration = a.callsign = "N123";
        a.frequency = 978;
        a.squawk = "1200";
        a.sourceCode = 'X';
        a.maxDistance = -21.5;   // rssi
        a.speedValue = 270;   // track
        a.latitude = 40.0;
        a.longitude = -75.0;
        // Saving sets the recordId that the log screen receives as ALERT_ID.
        db.saveAircraft(a);
        AircraftLogAlertActivity screen = open(AircraftLogAlertActivity.class,
                new Intent().putExtra("ALERT_ID", a.recordId).putExtra("DATE", today()));
        RecyclerView list = screen.findViewById(R.id.aircraft_log_recycler);
        // The row ends with the rssi, squawk and source code set above.
        assertTrue(texts(row(list, 0)), texts(row(list, 0)).endsWith("[-21.5 dBm][1200][X]"));
        AircraftLogDayActivity day = open(AircraftLogDayActivity.class, new Intent().putExtra("DATE", today()));
        String shown = texts(row(day.findViewById(R.id.dayLogRecyclerView), 0));
        assertTrue(shown, shown.contains("[978][a1b2c3][N123]"));

        // Gives the aircraft status 1 before it is searched for by its registration.
        db.setAircraftStatus(a, 1);
        AircraftDatabaseActivity search = open(AircraftDatabaseActivity.class, null);
        ((android.widget.EditText) search.findViewById(R.id.query)).setText("N123");
        search.findViewById(R.id.search).performClick();
        settle();
        assertEquals("1 result", ((TextView) search.findViewById(R.id.resultCount)).getText().toString());
    }

    @Test
    public void carputerSignalsStoreOneRowEachAndASimilarityMakesAUuidFilter() throws Exception {
        java.util.HashMap<String, AlertEntry> signals = new java.util.HashMap<>();
        signals.put("uuid-1", new AlertEntry("uuid-1", "Tile Mate", "", 2450, -60, -62, false));   // as SignalTracker builds them
        signals.put("uuid-2", new AlertEntry("uuid-2", "Beacon", "other", 2450, -70, -70, false));
        ArrayList<Long> recordings = new ArrayList<>();
        // Two recordings, each saved twice, as two polls would, to show that repeated saves keep
        // one row per signal.
        for (int drive = 0; drive < 2; drive++) {
            recordings.add(db.createSignalRecording("drive " + drive));
            db.saveSignals(signals, recordings.get(drive));
            db.saveSignals(signals, recordings.get(drive));   // the next poll
        }
        // Two signals, not four, despite the second save.
        assertEquals(2, db.getRecordingSignals(recordings.get(0)).size());
        assertEquals("Tile Mate", db.searchSignals("uuid-1").get(0).description);

        SignalRecordingsActivity screen = open(SignalRecordingsActivity.class, null);
        RecyclerView list = screen.findViewById(R.id.list);
        // Checks both recordings before comparing them.
        row(list, 0).findViewById(R.id.checkBox).performClick();
        row(list, 1).findViewById(R.id.checkBox).performClick();
        screen.onOptionsItemSelected(menuItem(screen, R.id.recordings_activity_menu_compare));
        settle();
        RecyclerView similar = ShadowDialog.getLatestDialog().findViewById(R.id.simple_text_report_list);
        // The test does not assume the similarity list's order, so it picks whichever row names
        // Tile Mate.
        int tile = texts(row(similar, 0)).contains("Tile Mate") ? 0 : 1;
        row(similar, tile).performClick();
        String filter = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The filter dialog made from the similarity excludes that signal's uuid.
        assertTrue(filter, filter.contains("[UUID][Not][uuid-1][Name]"));
    }

    @Test
    public void aPresetItemAndAPresetOptionAreDeletedAlone() {
        // Both tracker preferences start true, so the rows have a current value beside the
        // presets.
        JBV1App.defaultPrefs.edit().putBoolean("trackerAirTag", true).putBoolean("trackerTile", true).commit();
        // Air Tag is stored in presets 1 and 2, Tile only in preset 1.
        db.insertPresetPref(0, 1, "tracker_screen", "trackerAirTag", "false");
        db.insertPresetPref(0, 2, "tracker_screen", "trackerAirTag", "true");
        db.insertPresetPref(0, 1, "tracker_screen", "trackerTile", "false");
        PresetActivityBySetting bySetting = open(PresetActivityBySetting.class, null);
        bySetting.loadPresets();   // as the preset manager's refresh asks for it
        RecyclerView list = bySetting.findViewById(R.id.presetrcv);
        // Settles up to 8 times until the adapter holds at least the two preference rows.
        for (int i = 0; i < 8 && (list.getAdapter() == null || list.getAdapter().getItemCount() < 2); i++) settle();
        settle();   // the preset manager's own refresh, if any, has reloaded the list too
        assertTrue(texts(row(list, 0)), texts(row(list, 0)).startsWith("[Tracker Air Tag]"));   // the preference's title
        row(list, 0).findViewById(R.id.option1).performClick();   // preset 1's value of Air Tag
        row(list, 1).findViewById(R.id.enabled).performClick();   // Tile, in every preset
        bySetting.onOptionsItemSelected(menuItem(bySetting, R.id.action_delete));
        // button1 is the dialog's positive button, which confirms the delete.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        settle();
        // Preset 1's Air Tag row and the Tile row are gone, while preset 2's Air Tag row remains.
        assertEquals(null, db.getPresetPref(1, "trackerAirTag"));
        assertEquals("true", db.getPresetPref(2, "trackerAirTag").value);
        assertEquals(null, db.getPresetPref(1, "trackerTile"));
    }

    /** With alert sounds off, the live screen's alerts end, time out and stay in the log. */
    @Test
    public void endedAlertsStayInTheLogWithTimeAndDistance() {
        V1Screen screen = openLiveScreen(true);
        // Sounds are off for the whole test.
        screen.alertSoundsEnabled = false;
        fix(40.0);
        // Both alerts are seen at 40.0 and again after the fix at 40.002.
        feed(screen, KA, K);
        // 0.002 degrees of latitude × about 111 km gives about 222 m, and 222 / 1609 ≈ 0.138
        // miles, the distance the rows show.
        fix(40.002);
        feed(screen, KA, K);
        for (int i = 0; i < 12; i++) feed(screen);   // the alerts end and time out

        AlertLogDayActivity day = open(AlertLogDayActivity.class, new Intent().putExtra("DATE", today()));
        // The day's title carries its alert count, two.
        assertEquals(today() + " (2)", day.getTitle().toString());
        RecyclerView list = day.findViewById(R.id.alert_log_day_table_view);
        for (int i = 0; i < 2; i++) {
            String shown = texts(row(list, i));
            assertTrue(shown, shown.matches(".*\\[\\d+\\.\\d\"\\]\\[0\\.138\\].*"));   // elapsed seconds, 222 m in miles
        }
    }

    /** An alert seen before the live screen has a position fix makes no learning mark. */
    @Test
    public void anAlertWithoutAPositionFixMakesNoLearningMark() {
        V1Screen screen = openLiveScreen(false);
        // K is seen before any fix, so it has no position to learn from.
        feed(screen, K);
        for (int i = 0; i < 12; i++) feed(screen);

        // No lockout was created from the unplaced alert.
        assertEquals(0, db.getLockouts().size());
    }
}
