/*
 * Drives the data-set rows of the preferences screens end to end against a local HTTPS host that
 * answers for downloads.example. Each test publishes a package on `site`, opens PrefsActivity on
 * one screen and taps one row through `tapRow`. It then checks the result dialog's text, the row's
 * summary afterwards and what the database stored. setUp deletes and recreates both databases and
 * clears DatabaseUpdater's cache. It then starts the host and swaps the JVM-wide default SSL
 * socket factory for one that trusts the host's certificate. tearDown undoes these steps, so later
 * test classes get the original factory back.
 */
package com.obrivex.jbv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.preference.Preference;

import com.obrivex.jbv1.hoststandin.DownloadHostStandIn;
import com.obrivex.jbv1.hoststandin.StandInHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.tls.HandshakeCertificates;

/**
 * The data-set rows of Preferences → Downloads and Aircraft data downloads, against the download
 * host's stand-in (the run maps downloads.example to 127.0.0.1).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataSetDownloadsTest {
    /**
     * Timestamp in milliseconds that the host publishes with a package and that a successful
     * install stores as the data set's parameter; the malformed test publishes STAMP plus one day
     * (86400000 ms) so the installed copy counts as outdated.
     */
    static final long STAMP = 1714564800000L;
    // n_number, model_code, reg_type, owner, country, aircraft_type, engine_type, icao
    static final String MASTER = "N-NUMBER,MODEL,TYPE,NAME,COUNTRY,AC TYPE,ENG TYPE,HEX\n"
            + "123AB,2072738,1,SKYWARD AVIATION LLC,US,4,1,A1B2C3\n"
            + "456CD,7100510,3,COUNTY SHERIFF,US,6,3,A4D5E6\n";
    // model_code, manufacturer, model, aircraft_type, engine_type, engine_count, seat_count
    static final String REFERENCE = "CODE,MFR,MODEL,AC TYPE,ENG TYPE,ENGINES,SEATS\n"
            + "2072738,CESSNA,172S,4,1,1,4\n"
            + "7100510,BELL,407,6,3,1,7\n";
    /**
     * `site` holds the published packages, and `host` routes requests for downloads.example to it.
     */
    private final DownloadHostStandIn site = new DownloadHostStandIn();
    private final StandInHost host = new StandInHost().serve("downloads.example", site);
    /**
     * Read when the test instance is built, before setUp replaces the default, so tearDown can
     * restore the factory every other HTTPS user in the JVM expects.
     */
    private final SSLSocketFactory savedFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // These JBV1App fields are static, so each test points them at the current application
        // before anything reads them.
        JBV1App.defaultPrefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Deleting both database files first means nothing is installed, which is why a fresh
        // row's summary must read "Not installed".
        app.deleteDatabase("JBV1.db");
        app.deleteDatabase("AIRCRAFT.db");
        JBV1App.primaryDatabase = new AlertDatabase(app);
        JBV1App.aircraftDatabase = new AircraftDatabase(app);
        // Cleared both here and in tearDown so cached updater state from one test cannot decide
        // what a row shows in the next.
        DatabaseUpdater.clearCache();
        // Port 443 lets the default https address of downloads.example reach the host with no port
        // in the URL.
        host.start(443);
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(host.certificate()).build().sslSocketFactory());
    }

    @After
    public void tearDown() {
        host.stop();
        HttpsURLConnection.setDefaultSSLSocketFactory(savedFactory);
        DatabaseUpdater.clearCache();
        JBV1App.primaryDatabase.closeDatabase();
    }

    /**
     * Polls up to 200 times with 25 ms sleeps, about 5 s in all, and idles the main looper after
     * each sleep so results posted from background threads get run; on timeout it returns quietly
     * and leaves the following assertion to fail.
     */
    private static void settleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens the screen, checks the row's summary, taps the row and returns {result shown, summary after}. */
    static String[] tapRow(String screenKey, String rowKey, String summary) throws InterruptedException {
        PrefsActivity activity = Robolectric.buildActivity(PrefsActivity.class,
                new Intent().putExtra("key", screenKey)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PrefsActivity.DownloadProgressHelper screen = (PrefsActivity.DownloadProgressHelper)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        Preference row = screen.findPreference(rowKey);
        // The summary is filled in after the screen opens, so it is awaited before the assertion.
        settleUntil(() -> summary.contentEquals(row.getSummary()));
        assertEquals(summary, String.valueOf(row.getSummary()));
        row.performClick();
        // The screen sets downloadDone once the download and import have finished, whether or not
        // they succeeded.
        settleUntil(() -> screen.downloadDone);
        // The result dialog is the most recent one, and its phase text is the outcome each test
        // checks.
        Dialog dialog = ShadowDialog.getLatestDialog();
        String shown = ((TextView) dialog.findViewById(R.id.pd_textview_phase)).getText().toString();
        dialog.findViewById(R.id.button_ok).performClick();
        assertFalse(dialog.isShowing());
        // After OK the row refreshes its summary; when it already reads something else, such as
        // "Update available" in the malformed case, the wait returns at once.
        settleUntil(() -> !"Not installed".contentEquals(row.getSummary()));
        return new String[] {shown, String.valueOf(row.getSummary())};
    }

    @Test
    public void faaRegistryDownloadsImportsAndStoresItsStamp() throws Exception {
        // The row count adds both files: MASTER has 2 data rows and REFERENCE 2, giving the
        // expected "Installed 4 rows".
        site.put(3, STAMP, "master.csv", MASTER, "reference.csv", REFERENCE);

        String[] row = tapRow("paws_downloads_screen", "faa_registry", "Not installed");

        assertEquals("Installed 4 rows", row[0]);
        assertEquals("Current", row[1]);
        assertEquals(STAMP, JBV1App.aircraftDatabase.getParameterLong("faa_registry", 0L));
    }

    @Test
    public void redLightCamerasDownloadFromTheDownloadsScreen() throws Exception {
        // One file of two lines, each starting with longitude then latitude and a quoted name; the
        // second line carries an extra quoted field, and both lines are counted as "Installed 2
        // rows".
        site.put(1, STAMP, "redlight.csv", "-75.0010,40.0010,\"Main St & 1st Ave\"\n-75.0020,40.0020,\"Oak Ave\",\"45 mph\"\n");

        String[] row = tapRow("downloads_screen", "rlc_database", "Not installed");

        assertEquals("Installed 2 rows", row[0]);
        assertEquals("Current", row[1]);
        assertEquals(STAMP, JBV1App.primaryDatabase.getLongSetting("rlc_database", 0L));
        // Both cameras lie within 0.002 degrees of 40.0, -75.0, well inside the 5000 box, so the
        // query must return both.
        List<AlertMarker> cameras = JBV1App.primaryDatabase.getPoiMarks(new GeoBox(40.0, -75.0, 5000));
        assertEquals(2, cameras.size());
        assertEquals(22, cameras.get(0).typeCode);
    }

    @Test
    public void malformedDownloadIsReportedAndChangesNothing() throws Exception {
        // Seeds an installed registry directly from the same two files and stamps it with STAMP,
        // so the row opens as "Update available" once the newer package is published.
        JBV1App.aircraftDatabase.importFaaRegistry(new ByteArrayInputStream(MASTER.getBytes(StandardCharsets.UTF_8)),
                new ByteArrayInputStream(REFERENCE.getBytes(StandardCharsets.UTF_8)), null, null, null, null, new StateFlag());
        JBV1App.aircraftDatabase.setParameter("faa_registry", String.valueOf(STAMP));
        // a newer registry that lacks its reference file
        site.put(3, STAMP + 86400000L, "master.csv", "N-NUMBER\n999ZZ,1,1,NOBODY,US,4,1,A9A9A9\n");

        String[] row = tapRow("paws_downloads_screen", "faa_registry", "Update available");

        // The failed import must leave everything as it was: the row still offers the update and
        // the stored stamp is unchanged.
        assertEquals("Error unpacking data", row[0]);
        assertEquals("Update available", row[1]);
        assertEquals(STAMP, JBV1App.aircraftDatabase.getParameterLong("faa_registry", 0L));
        // The old data survives as well: hex A4D5E6 looked up in lower case still gives N-NUMBER
        // 456CD with "N" in front.
        assertEquals("N456CD", JBV1App.aircraftDatabase.findFaaByIcao("a4d5e6").registration);
    }
}
