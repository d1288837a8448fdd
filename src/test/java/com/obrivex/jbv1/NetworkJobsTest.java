package com.obrivex.jbv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.obrivex.jbv1.hoststandin.AdsbFeedStandIn;
import com.obrivex.jbv1.hoststandin.LiveMapStandIn;
import com.obrivex.jbv1.hoststandin.RoadTileStandIn;
import com.obrivex.jbv1.hoststandin.StandInHost;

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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;


/**
 * The live screen's network jobs against the stand-in hosts in stubs/.../hoststandin. The run maps
 * the hosts' names to 127.0.0.1 (-Djdk.net.hosts.file=src/test/resources/standin-hosts); the test
 * trusts the stand-in's certificate for HttpsURLConnection and OkHttp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkJobsTest {
    /**
     * Every report, plane and road in the tests is placed as an offset from this point.
     */
    private static final double LAT = 40.0, LON = -75.0;
    private final StandInHost host = new StandInHost();
    /**
     * The default factory is captured when the test object is built, before trustStandIn replaces
     * it, so tearDown can put it back.
     */
    private final SSLSocketFactory savedFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    private ActivityController<V1Screen> controller;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        JBV1App.defaultPrefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The database is deleted before AlertDatabase opens it, so each test starts with no
        // stored alerts.
        app.deleteDatabase("JBV1.db");
        JBV1App.primaryDatabase = new AlertDatabase(app);
        JBV1App.aircraftDatabase = new AircraftDatabase(app);
        JBV1App.radarManager = V1Manager.getInstance();
        JBV1App.currentLatitude = LAT;
        JBV1App.currentLongitude = LON;
    }

    @After
    public void tearDown() {
        try {
            if (controller != null) controller.pause().stop().destroy();
        } finally {
            host.stop();
            ScreenTestSupport.forgetStandIn(savedFactory);
            JBV1App.primaryDatabase.closeDatabase();
        }
    }

    /** Starts the stand-in, trusts its certificate and opens the live screen that owns the clients. */
    private V1Screen startScreen() throws Exception {
        host.start(443);
        ScreenTestSupport.trustStandIn(host.certificate());

        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's setup drives the activity through create, start and resume before the test
        // uses its clients.
        controller = Robolectric.buildActivity(V1Screen.class, new Intent(app, V1Screen.class).putExtra("MODE", 1)).setup();
        return controller.get();
    }

    @Test
    public void roadReportsInTheBoxAroundTheCarReachTheAlertList() throws Exception {
        long now = System.currentTimeMillis();
        host.serve("www.waze.com", new LiveMapStandIn()
                .addReport("POLICE", "POLICE_VISIBLE", LAT + 0.008, LON, "Main Street", now - 300000, 2)
                .addReport("HAZARD", "HAZARD_ON_ROAD_OBJECT", LAT + 0.004, LON - 0.001, "Main Street", now - 120000, 0)
                .addReport("ACCIDENT", "", LAT + 1.0, LON, "Far Road", now - 60000, 0));
        AlertClient client = startScreen().alertClient;

        client.fetchAlerts(LAT, LON, 0, new GeoBox(LAT, LON, 5000), 3600000L, false);

        assertTrue(client.cacheValid);
        assertEquals(2, client.alerts.size());
        MapAlert police = client.alerts.get(0);
        assertTrue(police.isPolice);
        assertEquals("report-1", police.origin);
        assertEquals(890, police.bearing, 5);   // metres from the car
        MapAlert object = client.alerts.get(1);
        assertTrue(object.isObjectOnRoad);
        // the police report ahead is what the screen lists; objects on the road are not shown by default
        ArrayList<MapAlert> nearby = client.getNearbyAlerts(LAT, LON, 0, false, 0, 45);
        assertTrue(nearby.contains(police));
        // Only the police report is in the nearby list, so only it gets a hit.
        assertEquals(1, police.hits);
        assertEquals(0, object.hits);
    }

    @Test
    public void aircraftFromTheFeedNearTheCarAreListed() throws Exception {
        long now = System.currentTimeMillis();
        // The first plane is 0.02° north, about 2.2 km, and the second is 1.5° north, about 167
        // km, so only the first should be counted as visible.
        host.serve("adsb.lol", new AdsbFeedStandIn()
                .add(new AdsbFeedStandIn.Plane("a1b2c3", "N123AB", "N123AB", "C172", LAT + 0.02, LON - 0.01, 1500, 95, 270, 0, 0xA1, now - 2000))
                .add(new AdsbFeedStandIn.Plane("a4d5e6", "N456CD", "N456CD", "PA28", LAT + 1.5, LON, 2500, 110, 90, 0, 0xA1, now - 2000)));
        V1Screen screen = startScreen();
        JBV1App.defaultPrefs.edit().putBoolean("aircraftAdsbLolEnabled", true).putBoolean("aircraftOpenSkyEnabled", false)
                .putBoolean("aircraftOther2Enabled", false).putBoolean("aircraftOther3Enabled", false)
                .putBoolean("aircraftAirplanesLiveEnabled", false).commit();
        AircraftClient client = screen.aircraftClient;

        client.applyPreferences();
        ArrayList visible = new ArrayList();
        // The aircraft arrive off the test thread, so the test polls every 100 ms for up to 10 s
        // until any are visible.
        for (int i = 0; i < 100 && visible.isEmpty(); i++) {
            Thread.sleep(100);
            visible = client.getVisibleAircraft(LAT, LON, false);
        }

        assertEquals(1, visible.size());
        Aircraft a = (Aircraft) visible.get(0);
        assertEquals("a1b2c3", a.icao);
        assertEquals("C172", a.model);
        assertEquals(1500, a.altitude);
        assertEquals(95.0, a.groundSpeed, 0.5);
        assertEquals(40.02, a.latitude, 1e-5);
        assertEquals(1, client.countNearbyAircraft());
    }

    @Test
    public void theScreensFixesReachTheMatcherOffTheUiThreadAndItNamesTheRoadUnderTheCar() throws Exception {
        // a one-way road north with nodes 1 km apart, from the car's tile into the next one north (tile edge at 40.0108)
        RoadTileStandIn tiles = new RoadTileStandIn().addRoad("Main Street", 80, true, LAT + 0.005, LON, LAT + 0.014, LON)
                .addRoad("Oak Avenue", 50, false, LAT + 0.0135, LON - 0.005, LAT + 0.0135, LON + 0.005);
        // asked tells the test that a tile request has arrived; answer lets the held-back handler
        // reply.
        CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
        AtomicBoolean answered = new AtomicBoolean();
        host.serve("tiles.highwayradar.com", exchange -> {   // each tile is held back until the test lets it go
            asked.countDown();
            try {
                answer.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            answered.set(true);
            tiles.handle(exchange);
        });
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MapMatcher matcher = startScreen().mapMatcher;

        for (int i = 0; i < 2; i++) {   // the first fix makes GPS the source, the second reaches the screen
            // The fix at 40.012 lies on Main Street, which runs from 40.005 to 40.014, and south
            // of where Oak Avenue crosses at 40.0135.
            ScreenTestSupport.simulateFix(LAT + 0.012, LON, 15f, 0f, 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue(asked.await(10, TimeUnit.SECONDS));   // the car's tile is asked for
        // If the tile request ran on the looper, idleFor would have sat in the handler until
        // answer was released, setting answered, so false here shows the fetch ran on another
        // thread.
        assertFalse(answered.get());                     // while the UI thread went on
        answer.countDown();
        // Matching finishes only after the tile is served, so the test polls every 50 ms for up to
        // 5 s.
        for (int i = 0; i < 100 && matcher.currentEdge == null; i++) Thread.sleep(50);

        assertNotNull(matcher.currentEdge);
        assertEquals("Main Street", matcher.currentEdge.getName());
        assertEquals(80, matcher.currentEdge.getSpeedKph());
    }
}
