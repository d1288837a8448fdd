/*
 * Holds one position sample as public mutable fields plus a Maps LatLng, built either from raw
 * values or by copying an Aircraft. The two constructors fill the same fields from differently
 * named sources, so check which constructor built an instance before relying on a field's meaning.
 */
package com.obrivex.jbv1;

import com.google.android.gms.maps.model.LatLng;

public class GeoPoint {

    public long timestamp;
    public double latitude;
    public double longitude;
    public double altitude;
    public double speed;
    public double radius;
    public double distance;
    public double threshold;
    public boolean active;
    public LatLng position;

    public LatLng getPosition() {
        return position;
    }

    /**
     * Stores mapsize in distance, aircraft in radius and activeCount in active; threshold is fixed
     * at 99.0 instead of coming from an argument.
     */
    public GeoPoint(long timestamp, double latitude, double longitude, double altitude, double speed, double mapsize, int aircraft, boolean activeCount) {
        this.timestamp = timestamp;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.speed = speed;
        this.active = activeCount;
        this.distance = mapsize;
        this.radius = aircraft;
        this.threshold = 99.0;
        // position is computed once here, so later writes to latitude or longitude leave it and
        // getPosition unchanged.
        this.position = new LatLng(latitude, longitude);
    }

    /**
     * Copies altitude, speedValue (track) into speed, onGround into active, groundSpeed
     * into distance, verticalRate into radius and maxDistance into threshold.
     */
    public GeoPoint(Aircraft aircraft) {
        this.timestamp = aircraft.sampleTime;
        this.latitude = aircraft.latitude;
        this.longitude = aircraft.longitude;
        this.altitude = aircraft.altitude;
        this.speed = aircraft.speedValue;
        this.active = aircraft.onGround;
        this.distance = aircraft.groundSpeed;
        this.radius = aircraft.verticalRate;
        this.threshold = aircraft.maxDistance;
        // The same one-time LatLng snapshot as in the other constructor.
        this.position = new LatLng(latitude, longitude);
    }
}
