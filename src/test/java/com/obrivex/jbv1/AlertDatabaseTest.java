/*
 * Opens JBV1.db from nothing through AlertDatabase and round-trips each kind of stored record. It
 * covers settings, alerts with their hits and device info, marks, lockouts and signal rules. It
 * also checks the order of callbacks reported to JBV1App.databaseCallback and the day grouping on
 * a 25-hour day. The tests put latitude in bearing and longitude in speed.
 */
package com.obrivex.jbv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.esplibrary.data.Direction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** Opens a fresh JBV1.db through AlertDatabase and JbvDatabaseHelper and round-trips stored data. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlertDatabaseTest {
    /**
     * Filled by the listener in open, in call order, so a test can compare the whole sequence of
     * states.
     */
    private final List<String> events = new ArrayList<>();
    private AlertDatabase db;

    @Before
    public void open() {
        JBV1App.databaseCallback = new DatabaseListener() {
            public void onOpening() { events.add("opening"); }
            public void onCreating() { events.add("creating"); }
            public void onUpgrading() { events.add("upgrading"); }
            public void onUpgraded() { events.add("upgraded"); }
            public void onOpen() { events.add("open"); }
            public void onReady() { events.add("ready"); }
            public void onClosed() { events.add("closed"); }
            public void onError(String error) { events.add("error " + error); }
        };
        Application app = RuntimeEnvironment.getApplication();
        // Deleting the file first makes every test take the create path rather than an upgrade.
        app.deleteDatabase("JBV1.db");
        db = new AlertDatabase(app);
    }

    @After
    public void close() {
        db.closeDatabase();
        JBV1App.databaseCallback = null;
    }

    @Test
    public void createsCurrentSchemaAndReportsEachState() {
        // A new file reports creating between opening and open, with no upgrade step.
        assertEquals(List.of("opening", "creating", "open", "ready"), events);
        try (Cursor c = db.getDatabase().rawQuery("pragma user_version", null)) {
            c.moveToFirst();
            assertEquals(170, c.getInt(0));
        }
        // A new database starts with 10 presets.
        assertEquals(10, db.getPresets().size());
        db.putLongSetting("UPDATE_ZERO_STATS_TIME", 1234L);
        assertEquals(1234L, db.getLongSetting("UPDATE_ZERO_STATS_TIME", 0L));
        db.closeDatabase();
        assertEquals("closed", events.get(events.size() - 1));
        // The setting must survive a close and reopen, so it is stored in the file and not only in
        // memory.
        db.openDatabase();
        assertEquals(1234L, db.getLongSetting("UPDATE_ZERO_STATS_TIME", 0L));
    }

    @Test
    public void alertAndUserMarkRoundTrip() {
        AlertRecord2 alert = new AlertRecord2(24150, Direction.Front, false);
        alert.bearing = 40.0;
        alert.speed = -75.0;
        long id = db.insertAlertRecord(alert, "V1-123", null, "V4.1032", null);
        assertTrue(id > 0);
        alert.bearing = 40.001;
        db.updateAlertRecord(alert, null);
        // The insert and the update each store one hit, so one alert has two hits.
        assertEquals(1, db.countAlerts());
        assertEquals(2, db.countHits());
        Alert stored = db.getAlert(id);
        assertEquals(24150, stored.band);
        assertEquals("V4.1032", db.getDeviceInfo(id).getVersion());
        assertEquals(2, db.getAlertHits(id, false).size());
        // deleteAlert returns the number of alerts removed, and getAlert then returns null.
        assertEquals(1, db.deleteAlert(id));
        assertEquals(0, db.countAlerts());
        assertNull(db.getAlert(id));

        AlertMarker mark = new AlertMarker(0, 5, 1, 40.1, -75.2, 90.0, null);
        db.insertMark(mark);
        // The box spans latitude 40.0 to 40.2 and longitude -75.3 to -75.1, which encloses the
        // mark at 40.1, -75.2.
        GeoBox box = new GeoBox(40.2, -75.1, 40.0, -75.3);
        ArrayList<AlertMarker> marks = db.getMarks(box);
        assertEquals(1, marks.size());
        assertEquals(mark.alertId, marks.get(0).alertId);
        assertEquals(90.0, marks.get(0).speedValue, 0.001);
        db.deleteMark(mark.alertId);
        assertTrue(db.getMarks(box).isEmpty());
    }

    @Test
    public void loggedAlertDistanceLeavesOutAReadingWithoutAFix() throws Exception {
        AlertRecord2 alert = new AlertRecord2(24150, Direction.Front, false);
        alert.speed = -75.0;
        alert.bearing = 40.0;
        long id = db.insertAlertRecord(alert, "V1-123", null, "V4.1032", null);
        // The pauses give each reading its own time.
        Thread.sleep(5);
        alert.bearing = 40.001;
        db.updateAlertRecord(alert, null);
        Thread.sleep(5);
        alert.bearing = 0.0;   // the alert ended where there was no fix
        db.logAlert(alert, 1);
        try (Cursor c = db.getDatabase().rawQuery("select distance from alert where id = ?", new String[]{String.valueOf(id)})) {
            c.moveToFirst();
            // A zero position is left out of the track, so only the move from 40.0 to 40.001
            // counts: 0.001 degrees of latitude is about 111 m.
            assertEquals(111, c.getLong(0));   // 0.001 degrees of latitude, not the way to latitude 0
        }
    }

    @Test
    public void lockoutAndSignalRuleRoundTrip() {
        long lockout = db.announceAt(0, 40.0, -75.0, 90.0, 24150, 10, 150, 20.0);
        assertTrue(lockout > 0);
        assertEquals(1, db.countLockouts(0));
        // 0.0005 degrees away and 5 off in frequency still matches the lockout; the same spot at
        // 34700 does not.
        AlertMarker found = db.findMarker(40.0005, -75.0005, 24155, true, false, null);
        assertNotNull(found);
        assertEquals(lockout, found.alertId);
        assertNull(db.findMarker(40.0005, -75.0005, 34700, true, false, null));
        db.markSeen(lockout, 5000L);
        // markSeen raises the lockout's hitCount from 0 to 1.
        assertEquals(1, db.getLockouts().get(0).hitCount);
        assertEquals(1, db.deleteLockouts(0));
        assertEquals(0, db.countLockouts(0));

        // The rule matches the name field against the pattern Tile%, so any name starting with
        // Tile gets the label tags.
        AlertFilter rule = AlertFilter.create("name", "Tile%", false, "tags");
        assertTrue(db.insertSignalFilter(rule) > 0);
        assertTrue(db.signalFilterExists(rule));
        AlertEntry tile = new AlertEntry("Tile Mate", "tracker", "uuid-1", 0, -60, -60, false);
        assertEquals("tags", db.findWhitelistRule(tile).label);
        assertNull(db.findWhitelistRule(new AlertEntry("AirTag", "tracker", "uuid-2", 0, -60, -60, false)));
    }

    @Test
    public void anAlertLateOnTheDayTheClocksGoBackIsListedOnThatDay() {
        TimeZone saved = TimeZone.getDefault();
        // The default zone is changed for this test and restored in finally, so later tests keep
        // the machine's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            long id = db.insertAlertRecord(new AlertRecord2(24150, Direction.Front, false), "V1-123", null, "V4.1032", null);
            Calendar late = Calendar.getInstance();
            // 23:30 local on the day the clocks go back: a day end taken as midnight plus 24 hours
            // would fall at 23:00 and move this alert to the next day.
            late.set(2026, Calendar.NOVEMBER, 1, 23, 30, 0);   // the day has 25 hours
            db.getDatabase().execSQL("update alert set created = ? where id = ?", new Object[]{late.getTimeInMillis(), id});
            assertEquals(1, db.getAlertsForDate("2026-11-01").size());
            assertEquals(0, db.getAlertsForDate("2026-11-02").size());
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
