// Stand-in for gpsd4java's TPVObject (see ObjectListener): a gpsd TPV report. Fields gpsd left
// out are NaN.
package de.taimos.gpsd4java.types;

public class TPVObject {

    private final double timestamp;
    private final double latitude;
    private final double longitude;
    private final double altitude;
    private final double altitudeError;
    private final double course;
    private final double speed;

    public TPVObject(double timestamp, double latitude, double longitude, double altitude,
                     double altitudeError, double course, double speed) {
        this.timestamp = timestamp;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.altitudeError = altitudeError;
        this.course = course;
        this.speed = speed;
    }

    /** Seconds since the epoch, with fractions. */
    public double getTimestamp() {
        return timestamp;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Metres above mean sea level. */
    public double getAltitude() {
        return altitude;
    }

    /** Estimated vertical error in metres ("epv"). */
    public double getAltitudeError() {
        return altitudeError;
    }

    /** Degrees clockwise from true north ("track"). */
    public double getCourse() {
        return course;
    }

    /** Metres per second over ground. */
    public double getSpeed() {
        return speed;
    }
}
