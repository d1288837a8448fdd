/*
 * Computes sunrise and sunset for a calendar date and a position with the sunrise equation. The
 * date's noon in UTC becomes a whole-day count from J2000. That count gives the mean anomaly, the
 * ecliptic longitude, the solar transit and the declination. The hour angle at which the sun's
 * upper edge meets the horizon then places sunrise and sunset either side of transit.
 */
package com.obrivex.jbv1;

import java.util.Calendar;
import java.util.TimeZone;

/** Sun position maths for SunTimes. */
public abstract class SolarMath {

    /** Sunrise and sunset by the sunrise equation (solar disc's upper edge with refraction, -0.833°). */
    public abstract static class SunTimeCalculator {

        private static final double J2000 = 2451545.0;
        private static final double UNIX_EPOCH_JD = 2440587.5;

        /**
         * {sunrise, sunset} of the calendar's local date, in its time zone. With no sunrise (polar
         * night) both are local noon; with no sunset (midnight sun) they are 00:00 and 23:59:59.
         */
        static Calendar[] getSunTimes(Calendar day, double latitude, double longitude) {
            Calendar noon = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            noon.clear();
            noon.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 12, 0, 0);
            // Whole days since J2000. For 1 January 2000, UTC noon is 946728000000 ms, which is
            // 10957.5 days; adding 2440587.5 gives 2451545.0, so n is 0.
            double n = Math.round(noon.getTimeInMillis() / 86400000.0 + UNIX_EPOCH_JD - J2000);
            double meanNoon = n - longitude / 360.0;
            double m = Math.toRadians((357.5291 + 0.98560028 * meanNoon) % 360.0);
            double c = 1.9148 * Math.sin(m) + 0.02 * Math.sin(2 * m) + 0.0003 * Math.sin(3 * m);
            double lambda = Math.toRadians((Math.toDegrees(m) + c + 180.0 + 102.9372) % 360.0);
            double transit = J2000 + meanNoon + 0.0053 * Math.sin(m) - 0.0069 * Math.sin(2 * lambda);
            double sinDecl = Math.sin(lambda) * Math.sin(Math.toRadians(23.4397));
            double cosDecl = Math.cos(Math.asin(sinDecl));
            double phi = Math.toRadians(latitude);
            // Outside -1 to 1 the sun never reaches -0.833°. Above 1 it stays below that all day,
            // and below -1 it stays above.
            double cosHour = (Math.sin(Math.toRadians(-0.833)) - Math.sin(phi) * sinDecl) / (Math.cos(phi) * cosDecl);

            Calendar rise = (Calendar) day.clone();
            Calendar set = (Calendar) day.clone();
            if (cosHour > 1 || cosHour < -1) {
                boolean night = cosHour > 1;
                setTime(rise, night ? 12 : 0, 0, 0);
                setTime(set, night ? 12 : 23, night ? 0 : 59, night ? 0 : 59);
            } else {
                // The hour angle as a fraction of a day: 90° gives 0.25, so sunrise falls 6 hours
                // before transit.
                double hour = Math.toDegrees(Math.acos(cosHour)) / 360.0;
                rise.setTimeInMillis(toMillis(transit - hour));
                set.setTimeInMillis(toMillis(transit + hour));
            }
            return new Calendar[]{rise, set};
        }

        /**
         * Julian day 2440587.5 is the Unix epoch, so JD 2440588.5 gives 86400000 ms.
         */
        private static long toMillis(double julianDay) {
            return Math.round((julianDay - UNIX_EPOCH_JD) * 86400000.0);
        }

        private static void setTime(Calendar c, int h, int min, int s) {
            c.set(Calendar.HOUR_OF_DAY, h);
            c.set(Calendar.MINUTE, min);
            c.set(Calendar.SECOND, s);
            c.set(Calendar.MILLISECOND, 0);
        }
    }
}
