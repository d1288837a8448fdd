package com.obrivex.jbv1;

/**
 * One logged position report of an aircraft during a PAWS alert; annotation is filled in when the
 * call sign or squawk changed from the report before.
 */
public class AircraftPosition {
    final long time;
    final double latitude;
    final double longitude;
    final int altitude;
    final String callSign;
    final String squawk;
    final int knots;
    final int verticalSpeed;
    final int track;
    final double rssi;
    final String source;
    String annotation = null;

    public AircraftPosition(long time, double latitude, double longitude, int altitude, String callSign,
                            String squawk, int knots, int verticalSpeed, int track, double rssi, String source) {
        this.time = time;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.callSign = callSign != null ? callSign : "";
        this.squawk = squawk != null ? squawk : "";
        this.knots = knots;
        this.verticalSpeed = verticalSpeed;
        this.track = track;
        this.rssi = rssi;
        this.source = source;
    }
}
