/*
 * Pins the outputs of JBV1Util's static helpers, Mercator and SolarMath.SunTimeCalculator for
 * known inputs. These cover frequency, time and distance text; band and mute classification on an
 * AlertRecord2; compass and percentage math; bit, hex and packet helpers; and sunrise and sunset.
 * There is no setup method. The distance checks set the static JBV1App.useEnglish first, and that
 * value stays set for later tests in the same JVM.
 */
package com.obrivex.jbv1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.esplibrary.data.Direction;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JBV1UtilTest {

    @Test public void formatsFrequenciesTimesAndDistances() {
        // 0 formats as "LASER"; any other value is shown divided by 1000 with three decimals, e.g.
        // 24150 becomes "24.150".
        assertEquals("LASER", JBV1Util.formatFrequency(0));
        assertEquals("24.150", JBV1Util.formatFrequency(24150));
        // 303000 ms is 5 min 3 s, zero-padded to "05:03"; 3903000 ms is 1 h 5 min 3 s, and the
        // hour is added without padding.
        assertEquals("05:03", JBV1Util.formatMinSecPadded(303_000));
        assertEquals("1:05:03", JBV1Util.formatMinSecPadded(3_903_000));
        assertEquals("1:05", JBV1Util.formatDuration(65_000));
        // 1250 ms keeps its milliseconds: "0:01.250".
        assertEquals("0:01.250", JBV1Util.formatDurationMillis(1_250));
        assertEquals("45s", JBV1Util.formatElapsed(45_000, 3));
        assertEquals("3 hr 5 min", JBV1Util.formatElapsed(3 * 3_600_000 + 5 * 60_000, 0));
        // A negative span of two days still reads "2 days", so the sign is dropped.
        assertEquals("2 days", JBV1Util.formatElapsed(-2 * 86_400_000L, 0));
        assertEquals("Road Work Ahead", JBV1Util.toTitleCase("ROAD WORK ahead"));
        JBV1App.useEnglish = true;
        // 1609.344 m is one statute mile, so formatDistanceKm gives "1.0 mi" with useEnglish on;
        // formatDistance gives 1.6 in kilometres, with " km" only when its last flag is true.
        assertEquals("1.0 mi", JBV1Util.formatDistanceKm(1609.344, true));
        assertEquals("1.6 km", JBV1Util.formatDistance(1609.344, true, true));
        assertEquals("1.6", JBV1Util.formatDistance(1609.344, true, false));
    }

    @Test public void classifiesBandsAndMutes() {
        // 0 gives index 0, and 34700, 24150, 13450 and 10525 give 1 to 4 in that order; index 1 is
        // named "Ka".
        assertEquals(0, JBV1Util.getBandIndex(0));
        assertEquals(1, JBV1Util.getBandIndex(34_700));
        assertEquals(2, JBV1Util.getBandIndex(24_150));
        assertEquals(3, JBV1Util.getBandIndex(13_450));
        assertEquals(4, JBV1Util.getBandIndex(10_525));
        assertEquals("Ka", JBV1Util.getBandName(1));
        assertTrue(JBV1Util.isInBand24(24_150));
        assertFalse(JBV1Util.isInBand24(34_700));

        AlertRecord2 alert = new AlertRecord2(24_150, Direction.Rear, false);
        // A rear alert that is not on screen and has no mute label counts as unmuted, with an
        // empty status code.
        assertFalse(JBV1Util.isMuted(alert));
        assertEquals("", JBV1Util.getStatusCode(alert, 0));
        alert.isOnScreen = true;
        alert.bandLabel = "K Mute";
        // Once on screen with band label "K Mute", the alert is muted, and both its status code
        // and its mute label read "K".
        assertTrue(JBV1Util.isMuted(alert));
        assertEquals("K", JBV1Util.getStatusCode(alert, 0));
        assertEquals("K", JBV1Util.getMuteLabel(alert, 1));
        assertEquals(JBV1App.colorGrey, JBV1Util.getMuteColor(alert));

        // A rear alert matches in modes 0 and 1 but not in mode 2.
        assertTrue(JBV1Util.isRearOrSideMatch(alert, 0));
        assertTrue(JBV1Util.isRearOrSideMatch(alert, 1));
        assertFalse(JBV1Util.isRearOrSideMatch(alert, 2));
        // flipDirection changes the alert in place, from Rear to Front.
        JBV1Util.flipDirection(alert);
        assertEquals(Direction.Front, alert.signalDirection);
        // Code 2 maps to Rear; an unknown code such as 7 maps to Invalid instead of throwing.
        assertEquals(Direction.Rear, JBV1Util.getDirectionFromCode(2));
        assertEquals(Direction.Invalid, JBV1Util.getDirectionFromCode(7));
        assertEquals(50, JBV1Util.signalToPercent(-75));
    }

    @Test public void computesGeometry() {
        // Against 3200: 0 gives 100, 1600 gives 50, and 5000, beyond the reference, is held at 0
        // rather than going negative.
        assertEquals(100, JBV1Util.percentDifference(0, 3200));
        assertEquals(50, JBV1Util.percentDifference(1600, 3200));
        assertEquals(0, JBV1Util.percentDifference(5000, 3200));
        // (100 - 80) / 100 = 0.2.
        assertEquals(0.2, JBV1Util.relativeDifference(80, 100), 1e-9);
        // 44 degrees rounds to NE, and 350 wraps to N; on the 16-point rose, 30 degrees is NNE.
        assertEquals("NE", JBV1Util.getCompassPoint(44));
        assertEquals("N", JBV1Util.getCompassPoint(350));
        assertEquals("NNE", JBV1Util.getCompassPoint16(30));
        // Longitude 0 maps to 0.5, the middle of a unit-wide world; the round trips must return
        // their inputs within 1e-9.
        assertEquals(0.5, Mercator.lonToX(0), 1e-12);
        assertEquals(51.5, Mercator.yToLat(Mercator.latToY(51.5)), 1e-9);
        assertEquals(-122.4, Mercator.xToLon(Mercator.lonToX(-122.4)), 1e-9);
    }

    @Test public void zoomForBoundsFitsTheWholeMercatorHeightAtZoomZero() {
        // Web Mercator's world spans latitudes ±85.05113° in 256 dp at zoom 0
        LatLngBounds world = new LatLngBounds(new LatLng(-85.05113, -10), new LatLng(85.05113, 10));
        assertEquals(0.0, JBV1Util.zoomForBounds(world, 1080, 256), 1e-3);
    }

    @Test public void handlesBitsHexAndProfiles() {
        byte[] b = new byte[3];
        // Byte index 1, bit 3: setting and then clearing it must flip only that test result.
        JBV1Util.setBit(b, 1, 3, true);
        assertTrue(JBV1Util.testBit(b[1], 3));
        JBV1Util.setBit(b, 1, 3, false);
        assertFalse(JBV1Util.testBit(b[1], 3));
        assertEquals("00FF7F", JBV1Util.bytesToHex(new byte[]{0, (byte) 0xFF, 0x7F}));
        assertArrayEquals(new byte[]{0x12, (byte) 0xAB}, JBV1Util.hexToBytes("12ab"));
        // The packet is the leading byte, then the six bytes, then the name's characters, with no
        // length, terminator or padding.
        byte[] packet = JBV1Util.buildPacket((byte) 2, new byte[]{1, 2, 3, 4, 5, 6}, "Hwy");
        assertArrayEquals(new byte[]{2, 1, 2, 3, 4, 5, 6, 'H', 'w', 'y'}, packet);
        assertTrue(JBV1Util.isG2Name("Road.G2"));
        // A name without the ".G2" suffix comes back unchanged.
        assertEquals("Road", JBV1Util.stripG2Suffix("Road.G2"));
        assertEquals("Road", JBV1Util.stripG2Suffix("Road"));
    }

    @Test public void findsSunriseAndSunset() {
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"));
        // clear() before set drops the current time's leftover fields, such as milliseconds, so
        // the date is exact in New York time.
        day.clear();
        day.set(2024, Calendar.DECEMBER, 21, 9, 0, 0);
        Calendar[] t = SolarMath.SunTimeCalculator.getSunTimes(day, 40.7128, -74.0060);
        // Almanac for New York: sunrise 07:16, sunset 16:31 local.
        assertEquals(7 * 60 + 16, t[0].get(Calendar.HOUR_OF_DAY) * 60 + t[0].get(Calendar.MINUTE), 1);
        // Both sunrise and sunset are compared in minutes since midnight, with one minute of
        // tolerance.
        assertEquals(16 * 60 + 31, t[1].get(Calendar.HOUR_OF_DAY) * 60 + t[1].get(Calendar.MINUTE), 1);
    }
}
