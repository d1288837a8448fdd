package com.obrivex.jbv1;

import android.graphics.Matrix;

/**
 * Web Mercator projections. lonToX/latToY and their inverses use the tile space of RoadGraphTiles
 * (0 to 1, y growing southwards). The longitudeToX/latitudeToY family gives metres (EPSG:3857),
 * y also growing southwards like screen pixels, for RangeCircles' tilted drawing.
 */
public abstract class Mercator {

    private static final double EARTH_RADIUS = 6378137.0;

    static double lonToX(double lon) {
        return (lon + 180.0) / 360.0;
    }

    static double latToY(double lat) {
        double phi = Math.toRadians(lat);
        return (1.0 - Math.log(Math.tan(phi) + 1.0 / Math.cos(phi)) / Math.PI) / 2.0;
    }

    static double xToLon(double x) {
        return x * 360.0 - 180.0;
    }

    static double yToLat(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y))));
    }

    static double longitudeToX(double lon) {
        return EARTH_RADIUS * Math.toRadians(lon);
    }

    static double latitudeToY(double lat) {
        return -EARTH_RADIUS * Math.log(Math.tan(Math.PI / 4.0 + Math.toRadians(lat) / 2.0));
    }

    static double regionLongitudeToX(double lon) {
        return longitudeToX(lon);
    }

    static double regionLatitudeToY(double lat) {
        return latitudeToY(lat);
    }

    /** A ground distance in metres at that latitude, in the units of longitudeToX. */
    static double radiusToMapUnits(float meters, double lat) {
        return meters / Math.cos(Math.toRadians(lat));
    }

    /** Sets matrix to map the four src corners (x, y pairs) onto the four dst corners. */
    static boolean setPolyToPoly(Matrix matrix, float[] src, float[] dst) {
        return matrix.setPolyToPoly(src, 0, dst, 0, 4);
    }
}
