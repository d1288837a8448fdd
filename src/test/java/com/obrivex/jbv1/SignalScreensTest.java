/*
 * Tests that fill a fresh AlertDatabase with signal recordings, signal filters, logged events and
 * a mark, then open the screens that show them under Robolectric. Each test checks list sizes, row
 * texts, window titles, the intents started by taps and the dialogs that open. setUp gives each
 * test its own database and tearDown closes it. record() spaces recordings apart in time so the
 * newest-first order of the recordings list is fixed, and the row checks match bracketed pieces of
 * what texts() returns.
 */
package com.obrivex.jbv1;

import static com.obrivex.jbv1.ScreenTestSupport.menuItem;
import static com.obrivex.jbv1.ScreenTestSupport.open;
import static com.obrivex.jbv1.ScreenTestSupport.row;
import static com.obrivex.jbv1.ScreenTestSupport.settle;
import static com.obrivex.jbv1.ScreenTestSupport.tap;
import static com.obrivex.jbv1.ScreenTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

/** Carputer signal recordings and whitelists, the event log and the marks map. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SignalScreensTest {
    /**
     * Opened in setUp and closed in tearDown, so it is only valid inside a test method.
     */
    private AlertDatabase db;

    @Before
    public void setUp() {
        // Each test starts from the database that freshDatabase returns, not from rows left by an
        // earlier test.
        db = ScreenTestSupport.freshDatabase();
    }

    @After
    public void tearDown() {
        // Closes the handle this test's setUp opened, before the next test's setUp opens another.
        db.closeDatabase();
    }

    /** A recording holding the signals, saved as SignalTracker saves them. */
    private long record(String name, AlertEntry... signals) throws InterruptedException {
        // Both tests that use two recordings expect "drive 2", the later one, at row 0.
        Thread.sleep(5);   // the recordings list is newest first: each gets its own creation time
        long id = db.createSignalRecording(name);
        HashMap<String, AlertEntry> map = new HashMap<>();
        // Signals are keyed by name, so two signals with the same name leave only the last one in
        // the saved map.
        for (AlertEntry s : signals) map.put(s.name, s);
        db.saveSignals(map, id);
        return id;
    }

    private static AlertEntry tile() {
        // Each recording gets this entry, with uuid-1 and the name Tile Mate, and the compare and
        // similar-signal checks match on it.
        return new AlertEntry("uuid-1", "Tile Mate", "tracker", 2450, -60, -62, false);   // as SignalTracker builds it
    }

    @Test
    public void recordingsListOpensOneAndComparesTheSelected() throws InterruptedException {
        // The older recording, so it shows at row 1 of the newest-first list.
        long first = record("drive 1", tile());
        record("drive 2", tile(), new AlertEntry("uuid-2", "Beacon", "other", 2450, -70, -70, false));
        SignalRecordingsActivity screen = open(SignalRecordingsActivity.class, null);
        RecyclerView list = screen.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getItemCount());
        // Row 0 is "drive 2", which was saved with Tile Mate and Beacon, so its row shows the
        // 2-signal count.
        assertTrue(texts(row(list, 0)), texts(row(list, 0)).contains("[2][2 signals]"));
        Intent signals = tap(screen, row(list, 1));
        assertEquals(SignalsActivity.class.getName(), signals.getComponent().getClassName());
        // The recording id travels as a String extra, not as a long.
        assertEquals(String.valueOf(first), signals.getStringExtra("RECORDING_ID"));

        // Ticking both rows selects both recordings for the compare action.
        row(list, 0).findViewById(R.id.checkBox).performClick();
        row(list, 1).findViewById(R.id.checkBox).performClick();
        screen.onOptionsItemSelected(menuItem(screen, R.id.recordings_activity_menu_compare));
        // Lets the compare work finish and its report dialog appear before it is read.
        settle();
        String report = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Tile Mate is in both recordings and Beacon only in "drive 2", so the report must list
        // the first and leave out the second.
        assertTrue(report, report.contains("[Tile Mate]") && !report.contains("Beacon"));
    }

    @Test
    public void signalsOfARecordingAndTheirSimilarSignals() throws InterruptedException {
        record("drive 1", tile());
        long second = record("drive 2", tile(), new AlertEntry("uuid-2", "Beacon", "other", 2450, -70, -70, false));
        SignalsActivity screen = open(SignalsActivity.class, new Intent().putExtra("RECORDING_ID", String.valueOf(second)));
        // The title counts the signals of the opened recording: Tile Mate and Beacon make 2.
        assertEquals("Recorded signals (2)", screen.getTitle().toString());
        RecyclerView list = screen.findViewById(R.id.signalRecycler);
        // The row order of the two signals is not fixed, so the Tile Mate row is looked up by its
        // text.
        int tileRow = texts(row(list, 0)).contains("Tile Mate") ? 0 : 1;
        assertTrue(texts(row(list, tileRow)), texts(row(list, tileRow)).contains("[uuid-1]"));
        tap(screen, row(list, tileRow));
        RecyclerView similar = ShadowDialog.getLatestDialog().findViewById(R.id.reportRecycler);
        // uuid-1 was saved in both recordings, so the similar-signals dialog lists two rows, with
        // "drive 2" first.
        assertEquals(2, similar.getAdapter().getItemCount());
        assertTrue(texts(row(similar, 0)), texts(row(similar, 0)).contains("drive 2"));
        SignalsActivity search = open(SignalsActivity.class, new Intent().putExtra("SEARCH_STR", "Tile"));
        // A SEARCH_STR extra searches all recordings instead of one, and "Tile" finds the Tile
        // Mate signal in each of the two.
        assertEquals("Signals (2)", search.getTitle().toString());
    }

    @Test
    public void whitelistsListOpensOne() {
        // The pattern ends in %, and the editor shows it without that sign.
        long id = db.insertSignalFilter(AlertFilter.create("name", "Tile%", false, "tags"));
        SignalWhitelistsActivity screen = open(SignalWhitelistsActivity.class, null);
        RecyclerView list = screen.findViewById(R.id.whitelistRecycler);
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(texts(row(list, 0)), texts(row(list, 0)).contains("[name]"));
        Intent edit = tap(screen, row(list, 0));
        assertEquals(SignalWhitelist2Activity.class.getName(), edit.getComponent().getClassName());
        // The filter id is sent as a long extra named ID.
        assertEquals(id, edit.getLongExtra("ID", 0));
    }

    @Test
    public void whitelistEditLinksAnAreaAndSavesTheLabel() {
        long id = db.insertSignalFilter(AlertFilter.create("name", "Tile%", false, "tags"));
        // An area named Home, whose id is later linked to the filter.
        long area = db.saveProfileOverride(new ProfileOverride(0, "Home", "geofence", "", "", "", "", "", "", "",
                0, 0, 0, 0, 0, "", 0, 0, 0, 0, 0));
        SignalWhitelist2Activity screen = open(SignalWhitelist2Activity.class, new Intent().putExtra("ID", id));
        // The stored pattern "Tile%" comes back as "Tile" in the name field, and the last argument
        // "tags" comes back as the label.
        assertEquals("Tile", ((EditText) screen.findViewById(R.id.name_edit)).getText().toString());
        assertEquals("tags", ((EditText) screen.findViewById(R.id.label_edit)).getText().toString());
        RecyclerView list = screen.findViewById(R.id.signal_list);
        assertTrue(texts(row(list, 0)), texts(row(list, 0)).contains("[Home]"));
        // Clicking the Home row links that area to the filter.
        row(list, 0).performClick();
        ((EditText) screen.findViewById(R.id.label_edit)).setText("my tile");
        // Done saves the label and the linked area, then finishes the screen.
        screen.onOptionsItemSelected(menuItem(screen, R.id.action_done));
        assertTrue(screen.isFinishing());
        assertEquals("my tile", db.getSignalFilter(id).label);
        // The linked area's id comes back in the timestamp field of the filter's first whitelist
        // item.
        assertEquals(area, db.getSignalWhitelistItems(id).get(0).timestamp);
    }

    @Test
    public void whitelistNameWithBracketsMatchesThatTextOnly() {
        db.insertSignalFilter(AlertFilter.create("name", "[TV] Samsung%", false, "tv"));
        SignalFilter filter = new SignalFilter(0);   // as SignalTracker loads it
        assertEquals("tv", filter.findMatchingRule(new AlertEntry("uuid-3", "[TV] Samsung 55", "tv", 2450, -60, -62, false)).label);
        // Read as a set of characters, "[TV]" would let "T Samsung" match; the null shows the
        // brackets are matched as plain text.
        assertNull(filter.findMatchingRule(new AlertEntry("uuid-4", "T Samsung", "tv", 2450, -60, -62, false)));
    }

    @Test
    public void eventLogShowsTheLoggedEvents() {
        db.logEvent("v1 connected", "V1-123", 1);
        db.logEvent("obd connected", "ELM327", 0);
        EventLogActivity screen = open(EventLogActivity.class, null);
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // Without the OBD extra only the event logged with 1 is listed, so the obd event logged
        // with 0 is left out.
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(texts(row(list, 0)), texts(row(list, 0)).contains("[v1 connected][1][V1-123]"));
        EventLogActivity obd = open(EventLogActivity.class, new Intent().putExtra("OBD", true));
        RecyclerView obdList = obd.findViewById(R.id.recyclerView);
        // With the OBD extra the screen lists the event logged with 0 instead.
        assertTrue(texts(row(obdList, 0)), texts(row(obdList, 0)).contains("[obd connected][ELM327]"));
    }

    @Test
    public void marksMapRunsWithoutGoogleMaps() {
        // A stored mark gives the map screen data to load.
        db.insertMark(new AlertMarker(0, 5, 1, 40.1, -75.2, 90.0, null));
        MarksMapActivity screen = open(MarksMapActivity.class, null);
        assertFalse(screen.isFinishing());
        // The screen stays open when no map is available, and adding a mark stays disabled.
        assertFalse(menuItem(screen, R.id.menu_add_mark).isEnabled());
    }
}
