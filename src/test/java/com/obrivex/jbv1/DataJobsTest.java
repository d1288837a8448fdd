/*
 * Drives app data workers on inputs each test builds. V1Screen logs a detector alert table into
 * JBV1App.primaryDatabase, and GpsdManager turns gpsd JSON lines into Location fixes, including
 * course smoothing across north. Logcat shares its file through the FileProvider, and
 * DatabaseUpdater compares a served Last-Modified time with stored settings. TrackExporter writes
 * hits as GPX track points. fixesFromGpsd plays gpsd over a loopback socket, and the FileProvider
 * root cache is cleared around the share test so its roots match this test's files dir.
 */
package com.obrivex.jbv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.esplibrary.data.AlertData;
import com.obrivex.jbv1.hoststandin.StandInHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.tls.HandshakeCertificates;

/** Data workers the services and screens hand their work to, on data each test makes. */
@RunWith(RobolectricTestRunner.class)
public class DataJobsTest {
    /**
     * The Robolectric application whose files dir and content resolver the tests use.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Runs before every test; the tests then use JBV1App.primaryDatabase, which tearDown
        // closes after each one.
        ServiceJobsTest.useAppOf(app);
    }

    @After
    public void tearDown() {
        JBV1App.primaryDatabase.closeDatabase();
    }

    @Test
    public void alertTableFromTheDetectorIsLogged() {
        // MODE 1 opens the screen the same way DataLayerTest opens the live screen.
        ActivityController<V1Screen> c = Robolectric.buildActivity(V1Screen.class,
                new Intent(app, V1Screen.class).putExtra("MODE", 1)).setup();
        // one Ka alert at 34.700 GHz, front, priority
        List<AlertData> table = new ArrayList<>();
        table.add(new AlertData(new byte[]{0x11, (byte) 0x87, (byte) 0x8C, (byte) 0xC2, (byte) 0x88, 0x22, (byte) 0x80}));
        c.get().onAlertTableReceived(table);
        // Runs work the screen posted to the main looper, so the alert row exists before it is
        // counted.
        ShadowLooper.idleMainLooper();
        assertEquals(1, JBV1App.primaryDatabase.countAlerts());
        try (Cursor a = JBV1App.primaryDatabase.getDatabase().rawQuery("select frequency from alert", null)) {
            a.moveToFirst();
            // The stored frequency is in MHz: 34.700 GHz is stored as 34700.
            assertEquals(34700, a.getInt(0));
        }
        // Runs the activity through its end so it releases what it holds before the database
        // closes.
        c.pause().stop().destroy();
    }

    @Test
    public void gpsdReportsBecomeLocations() throws Exception {
        List<Location> fixes = new ArrayList<>();
        // The SKY report comes first, so its hdop and used satellites are known when the TPV
        // report becomes a fix.
        GpsdManager gpsdManager = fixesFromGpsd(1, fixes, "{\"class\":\"SKY\",\"hdop\":1.5,\"satellites\":[{\"PRN\":1,\"used\":true}]}\n"
                + "{\"class\":\"TPV\",\"mode\":3,\"time\":\"2024-05-01T12:00:00.000Z\",\"lat\":40.5,"
                + "\"lon\":-74.25,\"altMSL\":12.5,\"epv\":3.1,\"track\":90.0,\"speed\":13.4}\n");
        Location fix = fixes.get(0);
        assertEquals("GPSD", fix.getProvider());
        assertEquals(40.5, fix.getLatitude(), 1e-9);
        assertEquals(-74.25, fix.getLongitude(), 1e-9);
        assertEquals(6.0, fix.getAccuracy(), 1e-6);   // 4 x hdop
        // The TPV time field is parsed as UTC into epoch milliseconds.
        assertEquals(1714564800000L, fix.getTime());
        // Only satellites marked used count; here there is one.
        assertEquals(1, gpsdManager.satellitesUsed);
    }

    @Test
    public void gpsdCoursesEitherSideOfNorthSmoothToNorth() throws Exception {
        List<Location> fixes = new ArrayList<>();
        // The second fix is the one checked, because the smoothing needs the earlier course of 350
        // to average with 10.
        fixesFromGpsd(2, fixes, "{\"class\":\"SKY\",\"hdop\":1.5,\"satellites\":[{\"PRN\":1,\"used\":true}]}\n"
                + "{\"class\":\"TPV\",\"mode\":3,\"time\":\"2024-05-01T12:00:00.000Z\",\"lat\":40.5,"
                + "\"lon\":-74.25,\"altMSL\":12.5,\"epv\":3.1,\"track\":350.0,\"speed\":13.4}\n"
                + "{\"class\":\"TPV\",\"mode\":3,\"time\":\"2024-05-01T12:00:01.000Z\",\"lat\":40.5001,"
                + "\"lon\":-74.25,\"altMSL\":12.5,\"epv\":3.1,\"track\":10.0,\"speed\":13.4}\n");
        Location fix = fixes.get(1);
        // courses 350 and 10 average to north, not south; 12.5 m stays 12.5 m
        assertTrue("bearing " + fix.getBearing(), fix.getBearing() < 1f || fix.getBearing() > 359f);
        // altMSL becomes the fix's altitude unchanged.
        assertEquals(12.5, fix.getAltitude(), 1e-6);
    }

    /**
     * Serves the reports as a gpsd on 127.0.0.1 to a new GpsdManager, adds the first count fixes it
     * reports to fixes and stops it.
     */
    private static GpsdManager fixesFromGpsd(int count, List<Location> fixes, String reports) throws Exception {
        // Capacity 4 covers the at most two fixes asked for here.
        BlockingQueue<Location> reported = new ArrayBlockingQueue<>(4);
        CountDownLatch listening = new CountDownLatch(1);   // the manager reads from its constructor on; reports wait for its listener
        // Port 0 takes any free port, with a backlog of 1, bound to loopback; try-with-resources
        // closes the server on return or failure.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread gpsd = new Thread(() -> {
                try (Socket s = server.accept()) {
                    // The server reads the manager's opening line before it writes anything back.
                    new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();   // ?WATCH
                    listening.await(5, TimeUnit.SECONDS);
                    OutputStream out = s.getOutputStream();
                    out.write(reports.getBytes(StandardCharsets.US_ASCII));
                    // Keeps the connection open while the manager parses and reports the lines
                    // just written.
                    Thread.sleep(2000);
                } catch (Exception ignored) {
                }
            });
            gpsd.start();
            GpsdManager gpsdManager = new GpsdManager("127.0.0.1", server.getLocalPort());
            // Each fix the manager reports goes into the queue that the loop below drains.
            gpsdManager.setListener(reported::add);
            listening.countDown();
            for (int i = 0; i < count; i++) {
                // poll returns null after 5 s with no fix, so a missing report shows up as a null
                // entry that the caller's assertions trip on.
                fixes.add(reported.poll(5, TimeUnit.SECONDS));
            }
            // Stops the manager before the server socket closes at the end of the try block.
            gpsdManager.stop();
            return gpsdManager;
        }
    }

    @Test
    public void logcatSharesItsFileThroughTheAppsFileProvider() throws Exception {
        // Clears roots cached by earlier tests so the provider maps this test's files dir.
        forgetFileProviderRoots();
        // Gives the logcat file a known line to find later.
        JBV1App.primaryDatabase.logEvent("service", "starting", 0);
        ActivityController<Logcat> c = Robolectric.buildActivity(Logcat.class).setup();
        // Waits up to 300 × 50 ms = 15 s, idling the main looper each time, until the screen
        // enables its send button.
        for (int i = 0; i < 300 && !c.get().sendButton.isEnabled(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        c.get().sendButton.performClick();
        // Pressing send starts a share intent, which Robolectric records instead of launching.
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The authority is the app's package, and the files path maps to getFilesDir(), where
        // logcat.txt lives.
        assertEquals("content://com.obrivex.jbv1/files/logcat.txt", uri.toString());
        java.io.File file = new java.io.File(app.getFilesDir(), "logcat.txt");
        try (Cursor info = app.getContentResolver().query(uri, null, null, null, null)) {
            info.moveToFirst();
            assertEquals("logcat.txt", info.getString(info.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // The provider's size column must equal the written file's length.
            assertEquals(file.length(), info.getLong(info.getColumnIndex(OpenableColumns.SIZE)));
            assertTrue(info.getColumnIndex(MediaStore.MediaColumns.DATA) >= 0);   // the legacy column the provider adds
        }
        String text = new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The logged event appears as "tag: message".
        assertTrue(text, text.contains("service: starting"));
        c.pause().stop().destroy();
        // Clears the roots again so later tests do not inherit this files dir.
        forgetFileProviderRoots();
    }

    /** FileProvider keeps each authority's roots for the process; every test here has its own files dir. */
    private static void forgetFileProviderRoots() throws Exception {
        // Reaches the private static sCache map in androidx FileProvider by reflection and clears
        // it.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void updateCheckFindsTheNewerReferenceFile() throws Exception {
        // the download host's stand-in on 127.0.0.1:443 (the run maps downloads.example here)
        StandInHost host = new StandInHost().serve("downloads.example", exchange -> {
            // A two-byte body; the update check reads the Last-Modified header.
            byte[] zip = "PK".getBytes(StandardCharsets.US_ASCII);
            exchange.getResponseHeaders().set("Last-Modified", "Wed, 01 May 2024 12:00:00 GMT");
            exchange.sendResponseHeaders(200, zip.length);
            exchange.getResponseBody().write(zip);
        }).start(443);
        // Swaps in a default SSL factory that trusts the host's certificate, and restores the
        // saved one in finally.
        SSLSocketFactory saved = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(host.certificate()).build().sslSocketFactory());
        try {
            long remote = 1714564800000L;
            // A stored time 86400000 ms (one day) before the header's time counts as outdated; an
            // equal time counts as current.
            JBV1App.primaryDatabase.putLongSetting("rlc_database", remote - 86400000L);   // a day older
            JBV1App.primaryDatabase.putLongSetting("sc_database", remote);                // current
            boolean[] any = new boolean[2];
            // Clears the updater's cache so results from an earlier check cannot answer this one.
            DatabaseUpdater.clearCache();
            DatabaseUpdater.checkAllInBackground(new DatabaseUpdater.UpdateListener() {
                public void onSourceResult(int sourceIndex, boolean updateAvailable) { }
                // any[0] records that the final callback ran and any[1] its answer; arrays let the
                // anonymous listener write them.
                public void onAllResult(boolean anyUpdateAvailable) { any[0] = true; any[1] = anyUpdateAvailable; }
            });
            // Waits up to 200 × 50 ms = 10 s, idling the main looper in case the result is posted
            // there.
            for (int i = 0; i < 200 && !any[0]; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            assertTrue(any[1]);
            // Source 2 is expected to report the update and source 3 none, matching the older and
            // current stored times.
            assertTrue(DatabaseUpdater.isUpdateAvailable(2));
            assertFalse(DatabaseUpdater.isUpdateAvailable(3));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(saved);
            host.stop();
            // Clears the cache again so these results do not carry over to other tests.
            DatabaseUpdater.clearCache();
        }
    }

    @Test
    public void gpxExportListsTheAlertsTrackPointsInOrder() {
        // Three hits one second and 0.001 degrees of latitude apart at one longitude, for example
        // 40.0, 40.001 and 40.002.
        List<AlertSample> hits = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            AlertSample h = new AlertSample(0L, 0L, 0, 0);
            h.timeStamp = 1714564800000L + i * 1000L;
            h.latitude = 40.0 + i * 0.001;
            h.longitude = -75.0;
            h.frequency = 34700;
            hits.add(h);
        }
        TrackExporter exporter = new TrackExporter();
        exporter.loadHits(hits);
        String gpx = exporter.toGpx(true);
        // Each point is found by its lat and lon attribute text; the check below requires them in
        // time order inside one trkseg.
        int first = gpx.indexOf("40.0\" lon=\"-75.0"), last = gpx.indexOf("40.002\" lon=\"-75.0");
        assertTrue(gpx, gpx.indexOf("<trkseg>") < first && first < gpx.indexOf("40.001\" lon=") && last < gpx.indexOf("</trkseg>"));
    }
}
