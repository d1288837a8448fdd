/*
 * Static helpers that prepare JBV1App's shared state, open activities through their full
 * lifecycle, feed GPS fixes and HTTPS settings, and read back what views show. freshDatabase and
 * readyToConnect reset the JBV1App statics that screens read. trustStandIn and forgetStandIn
 * change process-wide TLS defaults and must be called as a pair, with the factory saved before the
 * first call. open, tap and the tests built on them call settle, which alternates real sleeps with
 * main-looper time so that work posted from background threads gets run.
 */
package com.obrivex.jbv1;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.tls.HandshakeCertificates;

/** Opens log screens the way a user reaches them and reads what they show. */
final class ScreenTestSupport {
    private ScreenTestSupport() {
    }

    /** A fresh JBV1.db as JBV1App would hold it. */
    static AlertDatabase freshDatabase() {
        Application app = RuntimeEnvironment.getApplication();
        JBV1App.defaultPrefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Deleting first means the AlertDatabase built next finds no JBV1.db left behind by an
        // earlier test.
        app.deleteDatabase("JBV1.db");
        JBV1App.primaryDatabase = new AlertDatabase(app);
        return JBV1App.primaryDatabase;
    }

    /** A fresh database, the EULA accepted, and the permissions and Bluetooth that a connect needs. */
    static void readyToConnect() {
        Application app = RuntimeEnvironment.getApplication();
        freshDatabase();
        JBV1App.radarManager = V1Manager.getInstance();
        JBV1App.hasBluetoothLe = true;
        JBV1App.privatePrefs = app.getSharedPreferences("jbv1PrivatePrefFile", 0);
        // apply updates the in-memory preferences at once, so readers in the same test see the key
        // without waiting for the disk write.
        JBV1App.privatePrefs.edit().putLong("eulaAcceptanceDate20210109", 1L).apply();
        shadowOf(app).grantPermissions(Permissions.getBluetoothPermissions());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Hands the host's location manager a GPS fix, taken now with 5 m accuracy, at the place, speed (m/s), bearing and altitude. */
    static void simulateFix(double latitude, double longitude, float speed, float bearing, double altitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setSpeed(speed);
        fix.setBearing(bearing);
        fix.setAltitude(altitude);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        // Both the wall-clock time and the elapsed-realtime stamp are set to now, so the fix
        // carries a current timestamp under either clock.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** Trusts the stand-ins' certificate: HttpsURLConnection's default factory, and the JVM's default store that OkHttp reads. */
    static void trustStandIn(X509Certificate certificate) throws Exception {
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate).build().sslSocketFactory());
        KeyStore store = KeyStore.getInstance("PKCS12");
        // A KeyStore must be loaded before entries can be added, and loading from null leaves it
        // empty.
        store.load(null, null);
        store.setCertificateEntry("stand-in", certificate);
        File file = File.createTempFile("standin", ".p12");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The password written here must match the trustStorePassword property set below.
            store.store(out, "standin".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /**
     * Undoes trustStandIn: it puts back the given factory, which should be the one read before
     * trustStandIn ran, and removes the three trust-store properties.
     */
    static void forgetStandIn(SSLSocketFactory saved) {
        HttpsURLConnection.setDefaultSSLSocketFactory(saved);
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
    }

    static String today() {
        // Formats the current day in the default time zone as a four-digit year, month and day
        // joined by hyphens.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /** Lets background loaders finish and the main looper run what they posted. */
    static void settle() {
        // Runs 25 rounds of 40 ms real sleep and 50 ms of looper time. That gives about 1 s of
        // wall time for background threads and 1.25 s of simulated time for the work they post.
        for (int i = 0; i < 25; i++) {
            try {
                Thread.sleep(40);
            } catch (InterruptedException ignored) {
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    static <T extends Activity> T open(Class<T> screen, Intent extras) {
        // A null extras gets a blank intent; otherwise the caller's intent is reused and its
        // target class is overwritten.
        Intent intent = extras == null ? new Intent() : extras;
        intent.setClass(RuntimeEnvironment.getApplication(), screen);
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).create();
        // An activity that finishes in onCreate is returned without being started or resumed.
        if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible();
        settle();
        return controller.get();
    }

    /** Every text shown under the view, each in brackets. */
    static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // Walks depth-first, parent before children, and skips empty texts. For example, a list
        // with rows Disabled and OBDII yields [Disabled][OBDII].
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append('[').append(((TextView) v).getText()).append(']');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    static View row(RecyclerView list, int position) {
        // Measuring and laying out at a fixed 1080 by 4000 pixels makes the RecyclerView bind the
        // rows that fit. A position outside them has no view holder, so
        // findViewHolderForAdapterPosition returns null and reading itemView throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The screen's options menu item, as onCreateOptionsMenu fills it. */
    static MenuItem menuItem(Activity screen, int id) {
        Menu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        // onPrepareOptionsMenu runs after onCreateOptionsMenu, as on a device, so the item
        // reflects changes made in the prepare step. findItem returns null for an id the screen
        // never adds.
        screen.onPrepareOptionsMenu(menu);
        return menu.findItem(id);
    }

    /** Taps the row and returns the screen it started. */
    static Intent tap(Activity screen, View row) {
        row.performClick();
        settle();
        // Returns null if the click started no activity.
        return shadowOf(screen).getNextStartedActivity();
    }
}
