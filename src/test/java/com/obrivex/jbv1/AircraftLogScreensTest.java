/*
 * Drives the aircraft log, day, alert, aircraft database, ADS-B log and plot screens in
 * Robolectric, each on a fresh AlertDatabase filled by two helpers. The sight helper stores an
 * aircraft through saveAircraft, as the live feed does. The heard helper writes adsb_log rows
 * directly. Each test opens a screen through ScreenTestSupport, reads the row texts as bracketed
 * strings, and checks either the text or the Intent that a tap starts. Calls to settle let
 * background loads finish before the asserts run.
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

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The aircraft (PAWS) log and ADS-B screens, on sightings saved as AircraftClient saves them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AircraftLogScreensTest {
    /**
     * Replaced for every test and closed after it, so no sighting carries over between tests.
     */
    private AlertDatabase db;

    @Before
    public void setUp() {
        db = ScreenTestSupport.freshDatabase();
    }

    @After
    public void tearDown() {
        db.closeDatabase();
    }

    /** Two sightings of one alerting aircraft; returns its paws alert id. */
    private long sight(String icao, String tail, String type) {
        Aircraft a = new Aircraft();
        a.icao = icao;
        a.registration = tail;
        a.callsign = tail;
        a.typeCode = type;
        a.manufacturer = "CESSNA";
        a.model = "172S";
        a.latitude = 40.0;
        a.longitude = -75.0;
        a.altitude = 1500;
        db.saveAircraft(a);
        // The second save moves the aircraft 0.01 degrees, which adds a second position to the
        // same alert; the alert screen test expects "Alert (2 positions)" from this.
        a.latitude = 40.01;
        db.saveAircraft(a);
        // Read after saveAircraft has run, which is where the tests get the alert id passed as
        // ALERT_ID.
        return a.recordId;
    }

    private void heard(String icao, int frequency, int altitude, int distance) {
        ContentValues cv = new ContentValues();
        cv.put("icao24", icao);
        // Stamped with the current time, so the row falls on today for the screens that group by
        // day.
        cv.put("log_date", System.currentTimeMillis());
        cv.put("frequency", frequency);
        cv.put("altitude", altitude);
        cv.put("angle_to", 10);
        cv.put("distance_to", distance);
        cv.put("rssi", -20.0);
        db.getDatabase().insert("adsb_log", null, cv);
    }

    @Test
    public void aircraftLogListsDaysAndOpensDay() {
        sight("a1b2c3", "N123", "C172");
        AircraftLogActivity screen = open(AircraftLogActivity.class, null);
        RecyclerView list = screen.findViewById(R.id.devices);
        // One aircraft seen twice still counts as one alert on today's row, hence the "[1]".
        assertTrue(texts(row(list, 0)), texts(row(list, 0)).startsWith("[" + today() + "][1]"));
        Intent day = tap(screen, row(list, 0));
        assertEquals(AircraftLogDayActivity.class.getName(), day.getComponent().getClassName());
        assertEquals(today(), day.getStringExtra("DATE"));
    }

    @Test
    public void dayListsAircraftAlertsSelectsAndOpensOne() {
        long first = sight("a1b2c3", "N123", "C172");
        sight("c0ffee", "N456", "B738");
        AircraftLogDayActivity screen = open(AircraftLogDayActivity.class, new Intent().putExtra("DATE", today()));
        assertEquals(today() + " (2)", screen.getTitle().toString());
        RecyclerView list = screen.findViewById(R.id.dayLogRecyclerView);
        // The two rows are joined so the check holds whichever order the list uses.
        String shown = texts(row(list, 0)) + texts(row(list, 1));
        assertTrue(shown, shown.contains("[a1b2c3][N123][C172]") && shown.contains("[c0ffee][N456][B738]"));

        // long press starts selection with that row; a tap then selects another
        row(list, 0).performLongClick();
        tap(screen, row(list, 1));
        assertTrue(((CheckBox) row(list, 0).findViewById(R.id.cbAcknowledged)).isChecked());
        assertTrue(((CheckBox) row(list, 1).findViewById(R.id.cbAcknowledged)).isChecked());
        // The row order is not assumed, so the test finds the row that shows a1b2c3 before tapping
        // it.
        row(list, 0).performLongClick();
        int index = texts(row(list, 0)).contains("a1b2c3") ? 0 : 1;
        Intent detail = tap(screen, row(list, index));
        assertEquals(AircraftLogAlertActivity.class.getName(), detail.getComponent().getClassName());
        // The tapped row must carry the id that sight returned for the first aircraft.
        assertEquals(first, detail.getLongExtra("ALERT_ID", 0));
    }

    @Test
    public void alertShowsPositionsAndWhitelistsTheAircraft() {
        // The alert screen is given an AircraftDatabase on the test application before it opens.
        JBV1App.aircraftDatabase = new AircraftDatabase(RuntimeEnvironment.getApplication());
        long id = sight("a1b2c3", "N123", "C172");
        AircraftLogAlertActivity screen = open(AircraftLogAlertActivity.class,
                new Intent().putExtra("ALERT_ID", id).putExtra("DATE", today()));
        assertEquals("Alert (2 positions)", screen.getTitle().toString());
        assertEquals("a1b2c3", ((TextView) screen.findViewById(R.id.sighting_info_title)).getText().toString());
        assertEquals("N123", ((TextView) screen.findViewById(R.id.sighting_info_callsign)).getText().toString());
        RecyclerView list = screen.findViewById(R.id.aircraft_log_recycler);
        assertEquals(2, list.getAdapter().getItemCount());

        screen.onOptionsItemSelected(menuItem(screen, R.id.action_whitelist));
        // Whitelisting must set priority 1 for the ICAO code, and a registration query must then
        // find the aircraft.
        settle();
        assertEquals(1, db.getPriority("a1b2c3"));
        assertEquals(1, db.queryAircraft("N123", true, false).size());
    }

    @Test
    public void positionRowsShowTheCallSignAndSquawkChanges() throws Exception {
        JBV1App.aircraftDatabase = new AircraftDatabase(RuntimeEnvironment.getApplication());
        Aircraft a = new Aircraft();
        a.icao = "a1b2c3";
        // The source letter appears at the start of each change note, as in "[b  call sign: ...]".
        a.sourceCode = 'b';
        // Across the three saves the call sign changes first (N123 to PD77) and the squawk changes
        // second (4521 to 7600), so rows 1 and 2 each show one change.
        for (String[] seen : new String[][] {{"N123", "4521"}, {"PD77", "4521"}, {"PD77", "7600"}}) {
            a.callsign = seen[0];
            a.squawk = seen[1];
            db.saveAircraft(a);
            // The pause gives each position its own timestamp, which keeps the rows in save order.
            Thread.sleep(5);
        }
        AircraftLogAlertActivity screen = open(AircraftLogAlertActivity.class,
                new Intent().putExtra("ALERT_ID", a.recordId).putExtra("DATE", today()));
        RecyclerView list = screen.findViewById(R.id.aircraft_log_recycler);
        assertTrue(texts(row(list, 1)), texts(row(list, 1)).endsWith("[4521][b  call sign: N123▶PD77]"));
        assertTrue(texts(row(list, 2)), texts(row(list, 2)).endsWith("[7600][b  squawk: 4521▶7600]"));
    }

    @Test
    public void aircraftDatabaseFindsListedAircraft() {
        Aircraft a = new Aircraft();
        a.icao = "a1b2c3";
        a.registration = "N123";
        a.model = "172S";
        a.airline = "Flying Club";
        // Status 1 is the whitelisted state that the filter below selects.
        db.setAircraftStatus(a, 1);
        AircraftDatabaseActivity screen = open(AircraftDatabaseActivity.class, null);
        ((CheckBox) screen.findViewById(R.id.whitelistFilter)).setChecked(true);
        screen.findViewById(R.id.search).performClick();
        settle();
        assertEquals("1 result", ((TextView) screen.findViewById(R.id.resultCount)).getText().toString());
        RecyclerView list = screen.findViewById(R.id.aircraftRecycler);
        assertTrue(texts(row(list, 0)), texts(row(list, 0)).startsWith("[a1b2c3][WHITELISTED][N123]"));
        tap(screen, row(list, 0));
        // Tapping a result opens a dialog, and its texts must include the registration.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("[N123]"));
    }

    @Test
    public void adsbLogListsAircraftHeard() {
        heard("a1b2c3", 1090, 3000, 2000);
        // Two aircraft on the two ADS-B frequencies, 1090 and 978, so the log lists one row per
        // aircraft heard.
        heard("0d0d0d", 978, 8000, 9000);
        AdsbLogActivity screen = open(AdsbLogActivity.class, null);
        RecyclerView list = screen.findViewById(R.id.logList);
        assertEquals(2, list.getAdapter().getItemCount());
        String shown = texts(row(list, 0)) + texts(row(list, 1));
        assertTrue(shown, shown.contains("[a1b2c3][1090]") && shown.contains("[0d0d0d][978]"));
    }

    @Test
    public void plotCountsTheReceivedSamples() {
        heard("a1b2c3", 1090, 3000, 2000);
        heard("0d0d0d", 978, 8000, 9000);
        AircraftPlotActivity screen = open(AircraftPlotActivity.class, null);
        // The plot counts each adsb_log row as one sample.
        assertEquals("2 samples", ((TextView) screen.findViewById(R.id.sample_count_label)).getText().toString());
    }
}
