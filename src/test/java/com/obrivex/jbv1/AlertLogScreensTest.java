/*
 * Runs the radar alert log screens in Robolectric on alerts written by logAlert. logAlert goes
 * through the same insert, update and logAlert calls that the alert screen uses. The tests cover
 * the day list, day detail, alert detail with track export, top list, frequency bucket, histogram,
 * timeline, map and the one-day Drive export. Each test taps rows, headers, menu items or chart
 * values and checks either the shown text or the Intent started. Some tests let a load finish
 * first, and others tap while it is still running.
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.esplibrary.data.Direction;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.testing.http.MockHttpTransport;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.google.api.services.drive.Drive;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.List;

import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.view.ColumnChartView;
import lecho.lib.hellocharts.view.LineChartView;

/** The radar alert log screens, on alerts logged through AlertDatabase as the alert screen logs them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlertLogScreensTest {
    /**
     * Replaced for every test and closed after it.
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

    /** Logs an alert with one reading per latitude (readings 0.6 s apart) and closes it. */
    private long logAlert(int frequency, double... latitudes) {
        // A frequency of 0 creates a laser alert, which one test relies on.
        AlertRecord2 alert = new AlertRecord2(frequency, Direction.Front, frequency == 0);
        alert.strength = 4;
        alert.speed = -75.0;
        for (int i = 0; i < latitudes.length; i++) {
            alert.bearing = latitudes[i];
            // The first reading inserts the alert and sets recordId; each later reading updates
            // it.
            if (i == 0) {
                db.insertAlertRecord(alert, "V1-123", null, "V4.1032", null);
            } else {
                try {
                    // The 0.6 s gap keeps the readings apart in time, and the distance and timing
                    // checks below depend on it.
                    Thread.sleep(600);
                } catch (InterruptedException ignored) {
                }
                db.updateAlertRecord(alert, null);
            }
        }
        long id = alert.recordId;
        db.logAlert(alert, null);   // adds the reading where it ended
        return id;
    }

    @Test
    public void alertLogListsDaysSortsByBandAndOpensDay() {
        logAlert(24150, 40.0);
        logAlert(34700, 40.0);
        long laser = logAlert(0, 40.0);
        // Moving the laser alert back one day (86,400,000 ms) leaves two days in the list, with
        // two alerts today.
        db.getDatabase().execSQL("update alert set created = created - 86400000 where id = ?", new Object[]{laser});
        AlertLogActivity screen = open(AlertLogActivity.class, null);
        RecyclerView list = screen.findViewById(R.id.recycler_alertloglist);
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(texts(row(list, 0)), texts(row(list, 0)).startsWith("[" + today() + "][2]"));

        // The first tap reverses the sort so today is no longer first; the second tap restores it
        // before the row is opened.
        screen.findViewById(R.id.LHeader).performClick();
        assertFalse(texts(row(list, 0)).startsWith("[" + today()));
        screen.findViewById(R.id.LHeader).performClick();
        Intent day = tap(screen, row(list, 0));
        assertEquals(AlertLogDayActivity.class.getName(), day.getComponent().getClassName());
        assertEquals(today(), day.getStringExtra("DATE"));
    }

    @Test
    public void dayListsAlertsOpensOneAndSumsDistanceOfSelected() {
        long k = logAlert(24150, 40.0, 40.001);
        // The Ka alert starts right after the K alert ends, which is why only the K track counts
        // toward the total below.
        logAlert(34700, 40.003);
        AlertLogDayActivity screen = open(AlertLogDayActivity.class, new Intent().putExtra("DATE", today()));
        assertEquals(today() + " (2)", screen.getTitle().toString());
        RecyclerView list = screen.findViewById(R.id.alert_log_day_table_view);
        assertTrue(texts(row(list, 1)), texts(row(list, 1)).contains("[24.150]"));
        Intent detail = tap(screen, row(list, 1));
        assertEquals(AlertLogAlertActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(k, detail.getLongExtra("ALERT_ID", 0));

        // long press selects a row and turns on row-tap selection; a tap then selects another.
        // The Ka reading follows the K one within 0.5 s, so only the K track (111 m) counts.
        row(list, 0).performLongClick();
        tap(screen, row(list, 1));
        screen.onOptionsItemSelected(menuItem(screen, R.id.day_menu_total_distance));
        settle();
        String total = ((TextView) screen.findViewById(R.id.alert_log_day_distance)).getText().toString();
        // 111 m is about 364 ft, so the test accepts any value from 360 to 369.
        assertTrue(total, total.matches("Total distance = 36\\d ft"));
    }

    @Test
    public void dayHeaderTappedBeforeTheListLoadsKeepsTheScreen() {
        logAlert(24150, 40.0);
        logAlert(34700, 40.0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlertLogDayActivity.class).putExtra("DATE", today());
        AlertLogDayActivity screen = Robolectric.buildActivity(AlertLogDayActivity.class, intent).create().get();
        // The header tap comes after create only, before the load has finished; the screen must
        // finish loading and show the full count.
        screen.findViewById(R.id.alert_log_day_row_time).performClick();   // the load has not ended yet
        settle();
        assertEquals(today() + " (2)", screen.getTitle().toString());
    }

    @Test
    public void alertDetailShowsTheAlertAndItsReadings() {
        long k = logAlert(24150, 40.0, 40.01);
        AlertLogAlertActivity screen = open(AlertLogAlertActivity.class, new Intent().putExtra("ALERT_ID", k));
        String shown = texts(screen.getWindow().getDecorView());
        assertTrue(shown, shown.contains("[24.150  K]"));
        // 40.0 to 40.01 is about 1112 m, which is about 0.69 mi and shows as 0.7.
        assertTrue(shown, shown.contains("Distance 0.7 mi"));
        // Two logged readings plus the one added where the alert ended make 3.
        assertTrue(shown, shown.contains("V1 V1-123 V4.1032\n3 readings"));
    }

    @Test
    public void alertDetailExportsTheTrack() throws Exception {
        long k = logAlert(24150, 40.0, 40.01);
        AlertLogAlertActivity screen = open(AlertLogAlertActivity.class, new Intent().putExtra("ALERT_ID", k));
        screen.onOptionsItemSelected(menuItem(screen, R.id.action_export_track));
        // The export writes alert_<id>.kml and alert_<id>.gpx into the alertLog folder under the
        // app's files.
        java.io.File dir = new java.io.File(screen.getFilesDir(), "alertLog");
        String kml = new String(java.nio.file.Files.readAllBytes(new java.io.File(dir, "alert_" + k + ".kml").toPath()));
        String gpx = new String(java.nio.file.Files.readAllBytes(new java.io.File(dir, "alert_" + k + ".gpx").toPath()));
        assertTrue(kml, kml.contains("JBV1 track of a") && kml.contains("3 hits"));
        assertTrue(gpx, gpx.contains("<trkseg>") && gpx.contains("40.01"));
    }

    @Test
    public void alertDetailExportsGpxTimesInIso8601() throws Exception {
        long k = logAlert(24150, 40.0);
        // Every reading of the alert gets the same fixed millisecond time, so the exact GPX time
        // string can be checked in UTC with a Z suffix.
        db.getDatabase().execSQL("update alert_location set created = 1714564800000 where alert_id = ?", new Object[]{k});
        AlertLogAlertActivity screen = open(AlertLogAlertActivity.class, new Intent().putExtra("ALERT_ID", k));
        screen.onOptionsItemSelected(menuItem(screen, R.id.action_export_track));
        java.io.File gpx = new java.io.File(new java.io.File(screen.getFilesDir(), "alertLog"), "alert_" + k + ".gpx");
        String written = new String(java.nio.file.Files.readAllBytes(gpx.toPath()));
        assertTrue(written, written.contains("2024-05-01T12:00:00Z"));
    }

    @Test
    public void topListsAlertsAndFiltersByBand() {
        logAlert(24150, 40.0, 40.001);
        long x = logAlert(10525, 40.0, 40.002);
        logAlert(34700, 40.0);
        AlertLogTopActivity screen = open(AlertLogTopActivity.class, null);
        RecyclerView list = screen.findViewById(R.id.speedList);
        assertEquals(3, list.getAdapter().getItemCount());
        // The X alert moved 0.002 degrees, the longest track, and is expected in the first row.
        assertTrue(texts(row(list, 0)), texts(row(list, 0)).contains("[10.525]"));

        // The band toggle narrows the list to the X alert, and opening it passes the title
        // "Distance".
        screen.onOptionsItemSelected(menuItem(screen, R.id.toggleBandX));
        settle();
        assertEquals(1, list.getAdapter().getItemCount());
        Intent detail = tap(screen, row(list, 0));
        assertEquals(x, detail.getLongExtra("ALERT_ID", 0));
        assertEquals("Distance", detail.getStringExtra("TITLE"));
    }

    @Test
    public void topHeaderTappedBeforeTheListLoadsIsIgnored() {
        logAlert(24150, 40.0, 40.001);
        // The paused executor holds the list load, so the header tap below arrives while the list
        // is still empty.
        PausedExecutorService loads = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(loads);
        AlertLogTopActivity screen = Robolectric.buildActivity(AlertLogTopActivity.class, new Intent()).setup().get();
        screen.findViewById(R.id.freqHeader).performClick();   // the list is still loading
        loads.runAll();
        settle();
        // After the held load runs, the list still holds its one alert.
        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.speedList)).getAdapter().getItemCount());
    }

    @Test
    public void bucketListsAlertsInTheFrequencyRange() {
        long k = logAlert(24150, 40.0);
        logAlert(34700, 40.0);
        AlertLogBucketActivity screen = open(AlertLogBucketActivity.class,
                new Intent().putExtra("DAYS", 30).putExtra("LOWER_EDGE", 24000).putExtra("UPPER_EDGE", 24300));
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(texts(row(list, 0)).contains("[24.150]"));
        assertEquals(k, tap(screen, row(list, 0)).getLongExtra("ALERT_ID", 0));
    }

    @Test
    public void histogramCountsAlertsAndOpensTheBucketOfABar() {
        logAlert(24150, 40.0);
        logAlert(24150, 40.0);
        logAlert(34700, 40.0);
        AlertLogHistogramActivity screen = open(AlertLogHistogramActivity.class, null);
        ColumnChartView chart = screen.findViewById(R.id.chart);
        List<Column> columns = chart.getColumnChartData().getColumns();
        float total = 0;
        int kColumn = -1;
        for (int i = 0; i < columns.size(); i++) {
            for (SubcolumnValue v : columns.get(i).getValues()) {
                total += v.getValue();
                // Only the K column holds 2 alerts; the test uses it to find which bar to tap.
                if (v.getValue() == 2) kColumn = i;
            }
        }
        assertEquals(3, total, 0.01);
        chart.getOnValueTouchListener().onValueSelected(kColumn, 0, columns.get(kColumn).getValues().get(0));
        Intent bucket = shadowOf(screen).getNextStartedActivity();
        assertEquals(AlertLogBucketActivity.class.getName(), bucket.getComponent().getClassName());
        int low = bucket.getIntExtra("LOWER_EDGE", 0);
        // The bucket's edges must bracket 24150, whatever width each bar has.
        assertTrue(low + " " + bucket.getIntExtra("UPPER_EDGE", 0),
                low <= 24150 && bucket.getIntExtra("UPPER_EDGE", 0) >= 24150);
    }

    @Test
    public void timelineDrawsTheDaysAlertsAndOpensATappedOne() {
        logAlert(24150, 40.0, 40.001);
        long ka = logAlert(34700, 40.0);
        AlertTimelineActivity screen = open(AlertTimelineActivity.class, new Intent().putExtra("DATE", today()));
        LineChartView chart = screen.findViewById(R.id.timeline_chart);
        List<Line> lines = chart.getLineChartData().getLines();
        int index = -1;
        for (int i = 0; i < lines.size(); i++) {
            // Only AlertLine entries carry an alert id, so other lines in the chart are skipped.
            if (lines.get(i) instanceof AlertLine && ((AlertLine) lines.get(i)).getAlertId() == ka) index = i;
        }
        assertTrue(index >= 0);
        chart.getOnValueTouchListener().onValueSelected(index, 0, lines.get(index).getValues().get(0));
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(AlertLogAlertActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(ka, detail.getLongExtra("ALERT_ID", 0));
    }

    @Test
    public void mapRunsWithoutGoogleMaps() {
        long k = logAlert(24150, 40.0, 40.001);
        AlertLogMapActivity screen = open(AlertLogMapActivity.class, new Intent().putExtra("DATE", today()));
        assertFalse(screen.isFinishing());
        assertEquals("Alert Map (" + today() + ")", screen.getTitle().toString());
        assertNotNull(screen.findViewById(R.id.statusBar));
        // Opened by date, the title shows the day; opened by ALERT_ID, it shows that alert's
        // frequency.
        AlertLogMapActivity one = open(AlertLogMapActivity.class, new Intent().putExtra("ALERT_ID", k));
        assertEquals("Alert Map (24.150)", one.getTitle().toString());
    }

    @Test
    public void oneDayExportHasTheDaysMorningAndAfternoonAlerts() {
        Calendar day = Calendar.getInstance();
        for (int hour : new int[] {8, 15}) {   // one reading each, and the one where it ended
            day.set(Calendar.HOUR_OF_DAY, hour);
            // Each alert is moved to the given hour of today, one in the morning and one in the
            // afternoon.
            db.getDatabase().execSQL("update alert set created = ? where id = ?", new Object[] {day.getTimeInMillis(), logAlert(24150, 40.0)});
        }
        // The backup screen reads private preferences, so they are set up before it opens.
        JBV1App.privatePrefs = RuntimeEnvironment.getApplication().getSharedPreferences("jbv1PrivatePrefFile", 0);
        BackupRestoreRestActivity backup = open(BackupRestoreRestActivity.class, null);
        // signed in to Drive (no sign-in service here): its upload answered by the client library's mock transport
        Drive drive = new Drive.Builder(new MockHttpTransport.Builder().setLowLevelHttpResponse(new MockLowLevelHttpResponse()
                .addHeader("Location", "https://www.googleapis.com/upload/1")   // the resumable upload's address
                .setContentType("application/json").setContent("{\"id\": \"f1\"}")).build(), new GsonFactory(), null).build();
        // The screen's private Drive helper and folder are replaced directly, so the upload goes
        // to the test transport, which answers with a file id.
        ReflectionHelpers.setField(backup, "driveHelper", new DriveServiceHelper(drive));
        ReflectionHelpers.setField(backup, "jbv1Folder", new DriveFile());
        backup.onOptionsItemSelected(menuItem(backup, R.id.mb_backup));
        Dialog export = ShadowDialog.getLatestDialog();
        export.findViewById(R.id.ae_radio_2).performClick();   // the range, from and to the newest alert's day
        export.findViewById(R.id.ae_button_ok).performClick();
        TextView status = export.findViewById(R.id.ae_textview_1);
        // The export finishes in the background, so the test settles up to 20 times until the
        // status shows a row count.
        for (int i = 0; i < 20 && !status.getText().toString().startsWith("Rows"); i++) settle();
        // 4 matches two readings for each of the two alerts.
        assertEquals("Rows exported: 4", status.getText().toString());
    }
}
