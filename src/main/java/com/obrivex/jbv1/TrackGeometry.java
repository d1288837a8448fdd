package com.obrivex.jbv1;

/** Track comparison helper of AircraftClient; hands on to AngleUtil. */
public abstract class TrackGeometry {

    /** Metres from the point to the segment. */
    static float distanceToSegment(double lat, double lng, double startLat, double startLng, double endLat, double endLng) {
        return AngleUtil.distanceToSegment(lat, lng, startLat, startLng, endLat, endLng);
    }
}
