package com.obrivex.jbv1;

/**
 * One aircraft sighting for the sky plot: altitude in feet, bearing in degrees, ground distance
 * in metres and the signal level.
 */
public class AircraftSample {
    final double altitude;
    final double bearing;
    final double distance;
    final float signal;

    public AircraftSample(double altitude, double bearing, double distance, float signal) {
        this.altitude = altitude;
        this.bearing = bearing;
        this.distance = distance;
        this.signal = signal;
    }
}
