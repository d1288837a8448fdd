/*
 * Caches sunrise and sunset Calendars from SolarMath for one position and reuses them for ten
 * minutes, or until the position moves 8 km or more. isOutsideWindow, and its negation isInWindow,
 * check whether the current time lies outside the sunTimes[0]–sunTimes[1] span after each end is
 * shifted by a minute offset. A position of exactly (0,0) never replaces the cache.
 */
package com.obrivex.jbv1;

import android.util.Log;

import java.util.Calendar;
import java.util.Date;

public abstract class SunTimes {
    private static Calendar[] sunTimes;
    private static Calendar[] sunTimesAlt;

    /**
     * Elapsed-realtime ms after which the cache is stale, set to ten minutes past each
     * calculation; it is 0 before the first one.
     */
    private static long cacheExpiry = 0;
    private static double cachedLatitude = 0;
    private static double cachedLongitude = 0;

    static void updateLocation(double latitude, double longitude) {
        recalculate(Calendar.getInstance(), latitude, longitude);
    }


    private static void recalculate(Calendar today, double latitude, double longitude) {
        // Skip (0,0), treated as no GPS fix
        if (latitude == 0 && longitude == 0) return;
        if (today == null) return;
        sunTimes = SolarMath.SunTimeCalculator.getSunTimes(today, latitude, longitude);
        cacheExpiry = JBV1Util.getElapsedRealtime() + 600000L;
        cachedLatitude = latitude;
        cachedLongitude = longitude;
    }

    static Date getSunrise(double latitude, double longitude, int mode) {
        if (needsRefresh(latitude, longitude)) {
            updateLocation(latitude, longitude);
        }
        return (mode == 1) ? sunTimesAlt[0].getTime() : sunTimes[0].getTime();
    }

    static Date getSunset(double latitude, double longitude, int mode) {
        if (needsRefresh(latitude, longitude)) {
            updateLocation(latitude, longitude);
        }
        return (mode == 1) ? sunTimesAlt[1].getTime() : sunTimes[1].getTime();
    }

    /**
     * Freshness needs all three: times present, less than ten minutes old, and within 8000 m of
     * the position they were computed for.
     */
    static boolean isCacheFresh(double latitude, double longitude) {
        return sunTimes != null
                && JBV1Util.getElapsedRealtime() < cacheExpiry
                && AlertMarker.haversineMeters(latitude, longitude, cachedLatitude, cachedLongitude) < 8000.0;
    }

    static boolean isInWindow(double latitude, double longitude, int recursion, int startOffset, int endOffset) {
        return !isOutsideWindow(latitude, longitude, recursion, startOffset, endOffset);
    }

    static boolean needsRefresh(double latitude, double longitude) {
        return !isCacheFresh(latitude, longitude);
    }

    /**
     * Returns true when no times are available, e.g. before any fix other than (0,0). Otherwise
     * the offsets move the ends in minutes: with sunTimes[0] at 06:00, sunTimes[1] at 18:00 and
     * endOffset 30, 18:15 is inside and 18:45 is outside.
     */
    static boolean isOutsideWindow(double latitude, double longitude, int recursion, int startOffset, int endOffset) {
        boolean rc = true;
        try {
            Calendar today = Calendar.getInstance();

            // Recalculate if stale (8 km movement or 10-minute expiry)
            if (needsRefresh(latitude, longitude)) {
                recalculate(today, latitude, longitude);
            }

            if (sunTimes != null) {
                Date rightNow = today.getTime();
                // Copies, so the offsets do not shift the cached times
                Calendar startTime = (Calendar) sunTimes[0].clone();
                Calendar endTime = (Calendar) sunTimes[1].clone();
                if (startOffset != 0) {
                    startTime.add(Calendar.MINUTE, startOffset);
                }
                if (endOffset != 0) {
                    endTime.add(Calendar.MINUTE, endOffset);
                }
                Date st = startTime.getTime();
                Date et = endTime.getTime();
                rc = rightNow.after(et) || rightNow.before(st);
            }
        } catch (Exception e) {
            Log.e("SunriseSunset", "error", e);
            // A non-zero recursion allows one retry; the retry passes 0, so a second failure
            // returns true.
            if (recursion != 0) {
                rc = isOutsideWindow(latitude, longitude, 0, startOffset, endOffset);
            }
        }
        return rc;
    }
}
