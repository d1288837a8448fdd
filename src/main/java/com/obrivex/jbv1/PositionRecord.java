package com.obrivex.jbv1;

/**
 * One logged position of a tracked signal: where it was heard (latitude/longitude) against the
 * point it is tied to, the bearing and heading then, the distances travelled at start and end,
 * the signal level and counts, and its flags and texts.
 */
public class PositionRecord {
    double latitude;
    double longitude;
    double pointLatitude;
    double pointLongitude;
    float bearing;
    float heading;
    double startDistance;
    double endDistance;
    float signalDbm;
    int firstCount;
    int secondCount;
    boolean suspicious;
    boolean threatening;
    String title;
    String detail;
    String extra;

    public PositionRecord(double latitude, double longitude, double pointLatitude, double pointLongitude,
                          float bearing, float heading, double startDistance, double endDistance,
                          float signalDbm, int firstCount, int secondCount, boolean suspicious,
                          boolean threatening, String title, String detail, String extra) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.pointLatitude = pointLatitude;
        this.pointLongitude = pointLongitude;
        this.bearing = bearing;
        this.heading = heading;
        this.startDistance = startDistance;
        this.endDistance = endDistance;
        this.signalDbm = signalDbm;
        this.firstCount = firstCount;
        this.secondCount = secondCount;
        this.suspicious = suspicious;
        this.threatening = threatening;
        this.title = title;
        this.detail = detail;
        this.extra = extra;
    }
}
