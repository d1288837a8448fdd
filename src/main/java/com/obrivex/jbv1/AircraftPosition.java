package com.obrivex.jbv1;

/**
 * One logged position report of an aircraft during a PAWS alert; annotation is filled in when the
 * call sign or squawk changed from the report before. As the PositionRecord the list shows, it
 * runs from the vehicle (position) to the aircraft (point), headed on its track.
 */
public class AircraftPosition extends PositionRecord {
    final long time;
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
                            String squawk, int knots, int verticalSpeed, int track, double rssi, String source,
                            double vehicleLatitude, double vehicleLongitude, float vehicleBearing, boolean suspicious,
                            boolean threatening) {
        super(vehicleLatitude, vehicleLongitude, latitude, longitude, vehicleBearing, track, 0, 0, (float) rssi, altitude,
                knots, suspicious, threatening, JBV1Util.formatDateTime(time, "HH:mm:ss") + " " + (callSign != null ? callSign : ""),
                squawk, source);
        this.time = time;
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
