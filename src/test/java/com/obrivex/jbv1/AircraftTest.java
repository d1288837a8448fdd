/*
 * Checks the Aircraft model as the feed and registry code build it. The feed constructor must fill
 * the fields the screens read, and each trail point must keep the altitude. The on-ground flag
 * changes only after repeated reports. Registry rows and type descriptions must fill the type
 * fields that AircraftClient sets.
 */
package com.obrivex.jbv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AircraftTest {

    @Test
    public void feedSampleFillsTheFieldsTheScreensRead() {
        // as AircraftClient.parseAircraft builds it from one feed entry
        Aircraft a = new Aircraft(8, "a1b2c3", "N123PD", 1500, 40.0, -75.0, 1000L, 95.0, -500.0, "C172", "", 270.0, 0, false, false, "");
        assertEquals("a1b2c3", a.icao);
        assertEquals("N123PD", a.registration);
        assertEquals(1500, a.altitude);
        assertEquals(95.0, a.groundSpeed, 0.0);
        assertEquals(-500.0, a.verticalRate, 0.0);
        assertEquals(270.0, a.speedValue, 0.0);
        assertEquals("C172", a.model);
        // The latitude and longitude given to the constructor also build the position object.
        assertEquals(40.0, a.position.latitude, 0.0);

        // the trail point (chart) carries the altitude
        a.path.addPoint(a);
        assertEquals(1, a.path.points.size());
        assertEquals(1500.0, ((GeoPoint) a.path.points.get(0)).altitude, 0.0);

        // a tail ending in PD flags the aircraft
        assertTrue(AircraftClient.flagLawEnforcement(a));
        assertTrue(a.suspiciousTail);
    }

    @Test
    public void onGroundNeedsThreeReportsEachWay() {
        Aircraft a = new Aircraft();
        a.setOnGround(true);
        a.setOnGround(true);
        assertFalse(a.onGround);
        a.setOnGround(true);
        assertTrue(a.onGround);
        a.setOnGround(false);
        a.setOnGround(false);
        assertTrue(a.onGround);
        a.setOnGround(false);
        assertFalse(a.onGround);
    }

    @Test
    public void registryRecordAndTypeDescriptionUseTheClientNames() {
        // FAA registry row: fixed wing single engine (4), piston (1)
        Aircraft faa = new Aircraft("a1b2c3", "US", "N123AB", 1, "JOHN DOE", 4, 1, "CESSNA", "172S", 1, 4);
        assertEquals("a1b2c3", faa.icao);
        assertEquals("N123AB", faa.registration);
        assertEquals("CESSNA", faa.manufacturer);
        assertEquals("172S", faa.model);
        assertEquals("JOHN DOE", faa.airline);
        // L1P is the type description built from the registry codes: one engine, piston.
        assertEquals("L1P", faa.airportCode);
        assertFalse(faa.isHelicopter);
        // The same row with category 6 instead of 4 comes out as a helicopter.
        assertTrue(new Aircraft("c0ffee", "CA", "C-GABC", 1, "X", 6, 1, "BELL", "206", 1, 4).isHelicopter);

        Aircraft a = new Aircraft();
        // The description is split into three fields: the 2 gives engineCount 2, and the other two
        // letters give engineCategory 1 and engineTypeCode 3.
        AircraftClient.applyTypeDescription(a, "L2J");
        assertEquals("L2J", a.airportCode);
        assertEquals(2, a.engineCount);
        assertEquals(1, a.engineCategory);
        assertEquals(3, a.engineTypeCode);
    }
}
