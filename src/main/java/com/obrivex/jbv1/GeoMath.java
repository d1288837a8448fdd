package com.obrivex.jbv1;

/** Lat/lng helpers of the marks map and the map matcher; each hands on to AngleUtil. */
public abstract class GeoMath {

    /** value rounded to the given number of decimals. */
    static double roundLL(double value, int places) {
        return AngleUtil.roundToDecimals(value, places);
    }

    /** Great-circle distance in metres. */
    static float distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        return AngleUtil.haversineDistance(lat1, lng1, lat2, lng2);
    }

    /** Nearest point of the segment a-b to the position, as {lat, lng}. */
    static double[] projectOntoSegment(double lat, double lng, RoadGraphTiles.RoadNode a, RoadGraphTiles.RoadNode b) {
        return AngleUtil.nearestPointOnSegment(lat, lng, a, b);
    }
}
