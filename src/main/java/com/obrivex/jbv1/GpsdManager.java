/*
 * Connects to a gpsd daemon through gpsd4java and turns its reports into Android Location objects
 * for one listener. SKY reports update the used-satellite count and an accuracy estimate. TPV
 * reports read that shared estimate and update time, speed, position, a circularly averaged
 * bearing and an averaged altitude. Each TPV report then builds a Location and hands it to the
 * listener, either directly on the gpsd reader thread or through a Handler on a chosen Looper.
 * Each step counts its own failures, and stop() closes the connection and logs those counts.
 */
package com.obrivex.jbv1;

import de.taimos.gpsd4java.api.ObjectListener;
import de.taimos.gpsd4java.backend.GPSdEndpoint;
import de.taimos.gpsd4java.backend.ResultParser;
import de.taimos.gpsd4java.types.SATObject;
import de.taimos.gpsd4java.types.SKYObject;
import de.taimos.gpsd4java.types.TPVObject;

import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

public class GpsdManager {

    /**
     * Receives each delivered fix, on the gpsd thread or on the Looper given to
     * setListenerOnLooper.
     */
    interface LocationCallback {
        void onLocationChanged(Location location);
    }

    GPSdEndpoint endpoint = null;
    LocationCallback listener = null;
    Handler handler = null;
    /**
     * Recent values, newest at index 0; a 0 entry is treated as an empty slot by average and
     * averageBearing.
     */
    double[] latHistory = new double[] {0,0,0};
    double[] lonHistory = new double[] {0,0,0};
    double[] altHistory = new double[] {0,0,0};
    double[] bearingHistory = new double[] {0,0};
    double[] assistBearingHistory = new double[] {0,0};
    /**
     * Ten most recent accepted fix times in milliseconds, newest first.
     */
    long[] timestampHistory = new long[] {0,0,0,0,0,0,0,0,0,0};
    /**
     * Largest accuracy estimate for which fixes are delivered; the constructor replaces this
     * default with the carputerGpsAccuracy preference.
     */
    double maxAccuracy = 30d;
    /**
     * Stays 999 until a SKY report yields a usable HDOP, so no fix is delivered before then unless
     * maxAccuracy is at least 999.
     */
    double accuracy = 999;
    double latitude = 0d;
    double longitude = 0d;
    double altitude = 0d;
    double speed = 0d;
    double bearing = 0d;
    double assistBearing = 0d;
    long timestamp = 0l;
    /**
     * Time of the last accepted TPV report in seconds; later reports must be strictly newer.
     */
    double lastTimestamp = 0d;
    /**
     * Speed above which bearings are also derived from consecutive positions.
     */
    double speedThreshold = 5.0d;
    boolean bearingAssistEnabled = false;
    /**
     * Failure counters, one per processing step, summarised by stop().
     */
    int timestampErrors = 0;
    int speedErrors = 0;
    int latLonErrors = 0;
    int bearingErrors = 0;
    int altitudeErrors = 0;
    int locationErrors = 0;
    int accuracyErrors = 0;
    int otherErrors = 0;
    int satellitesUsed = 0;
    Location location = null;
    String host;

    public GpsdManager(String host) {
        // 2947 is the port gpsd listens on by default.
        this(host, 2947);
    }

    public GpsdManager(String host, int port) {
        this.host = host;
        // Parsed outside the try block, so a non-numeric preference makes the constructor throw
        // NumberFormatException.
        maxAccuracy = Double.parseDouble(JBV1App.defaultPrefs.getString("carputerGpsAccuracy", "10"));
        try {
            endpoint = new GPSdEndpoint(host, port, new ResultParser());
            Log.d("GpsdManager", "endpoint created");
            endpoint.addListener(new ObjectListener() {

                @Override
                public void handleSKY(SKYObject sky) {
                    int counter = 0;
                    try {
                        // Counts satellites flagged as used; if iteration fails midway, the
                        // partial count is still stored.
                        for (SATObject satellite : (List<SATObject>) sky.getSatellites()) {
                            if (satellite.isUsed()) counter++;
                        }
                    } catch (Exception e) {
                        accuracyErrors++;
                        Log.e("GpsdManager", "satellites used error",e);
                    }
                    satellitesUsed = counter;
                    try {
                        // Horizontal error estimate taken as four times HDOP, so an HDOP of 1.5
                        // gives 6.0; NaN, or any value of 999 or more, falls back to 999.
                        double epx = 4.0d * sky.getHorizontalDOP();
                        if (!Double.isNaN(epx) && epx < 999.0d) {
                            accuracy = epx;
                        } else {
                            accuracy = 999.0f;
                        }
                    } catch (Exception e) {
                        accuracy = 999.0f;
                        accuracyErrors++;
                        Log.e("GpsdManager", "accuracy error", e);
                    }
                }

                @Override
                public void handleTPV(TPVObject tpv) {
                    if (tpv ==  null) {
                        otherErrors++;
                        Log.e("GpsdManager", "tpv is null");
                        return;
                    }
                    try {
                        double secondsEpoch = tpv.getTimestamp();
                        // Drops duplicate or older reports, and a NaN time too, since NaN > x is
                        // false. If reading the time throws, processing continues with the
                        // previous timestamp. For example, 12.3456 s becomes 12346 ms.
                        if (secondsEpoch > lastTimestamp) {
                            timestamp = Math.round(secondsEpoch * 1000.0d);
                            pushTimestamp(timestampHistory, timestamp);
                            lastTimestamp = secondsEpoch;
                        } else return;
                    } catch (Exception e) {
                        timestampErrors++;
                        Log.e("GpsdManager", "timestamp error", e);
                    }
                    try {
                        speed = tpv.getSpeed();
                    } catch (Exception e) {
                        speedErrors++;
                        Log.e("GpsdManager", "speed error", e);
                    }
                    try {
                        // Uses the new speed but the previous position: latHistory[0] still holds
                        // the last fix here, and a nonzero value means one exists. This must run
                        // before the position history is pushed.
                        bearingAssistEnabled = speed > speedThreshold && latHistory[0] != 0.0d;
                    } catch (Exception e) {
                        bearingAssistEnabled = false;
                        otherErrors++;
                        Log.e("GpsdManager", "bearing assist enabled error", e);
                    }
                    try {
                        latitude = tpv.getLatitude();
                        longitude = tpv.getLongitude();
                    } catch (Exception e) {
                        latLonErrors++;
                        Log.e("GpsdManager", "lat/lon error", e);
                    }
                    try {
                        if (bearingAssistEnabled) {
                            // Bearing from the previous fix to the new one, recorded only while
                            // moving faster than speedThreshold.
                            assistBearing = AlertMarker.bearing(latHistory[0], lonHistory[0], latitude, longitude);
                            pushValue(assistBearingHistory, assistBearing);
                        }
                    } catch (Exception e) {
                        otherErrors++;
                        Log.e("GpsdManager", "bearing assist error", e);
                    }
                    try {
                        // Pushed after the assist bearing, so latHistory[0] referred to the
                        // previous fix during that calculation.
                        pushValue(latHistory, latitude);
                        pushValue(lonHistory, longitude);
                    } catch (Exception e) {
                        otherErrors++;
                        Log.e("GpsdManager", "lat/lon history error", e);
                    }
                    try {
                        // A reported course is averaged with the previous one, and course values
                        // that round to 360 (for example 359.6) become 0.001. A NaN course falls
                        // back to the average of the position-derived bearings, which is 0 if
                        // there are none.
                        bearing = tpv.getCourse();
                        if (!Double.isNaN(bearing)) {
                            // 0 marks an empty slot in the averaging history
                            if (Math.round(bearing) == 360L) bearing = 0.001;
                            pushValue(bearingHistory, bearing);
                            bearing = averageBearing(bearingHistory);
                        } else {
                            bearing = averageBearing(assistBearingHistory);
                        }
                    } catch (Exception e) {
                        bearingErrors++;
                        Log.e("GpsdManager", "bearing error",e);
                    }
                    try {
                        double newAltitude = tpv.getAltitude();
                        // A reading is accepted only if it is not NaN and either it is nonzero or
                        // tpv.getAltitudeError() is not NaN.
                        if ((!Double.isNaN(tpv.getAltitudeError()) || newAltitude != 0.0d) && !Double.isNaN(newAltitude)) {
                            // Averages up to the last three accepted altitudes, skipping zero
                            // slots.
                            pushValue(altHistory, newAltitude);
                            altitude = average(altHistory);
                        }
                    } catch (Exception e) {
                        altitudeErrors++;
                        Log.e("GpsdManager", "altitude error",e);
                    }
                    // Fixes are delivered only when a listener is set and the accuracy estimate is
                    // within maxAccuracy; otherwise the state still updates but nothing is sent.
                    if (listener != null && accuracy <= maxAccuracy) {
                        try {
                            // A new Location for each fix, carrying the accuracy from the latest
                            // SKY report and the averaged bearing and altitude.
                            location = new Location("GPSD");
                            location.setAccuracy((float)accuracy);
                            location.setLatitude(latitude);
                            location.setLongitude(longitude);
                            location.setAltitude(altitude);
                            location.setBearing((float)bearing);
                            location.setSpeed((float)speed);
                            location.setTime(timestamp);
                            // These setters exist from API level 26 onward.
                            if (Build.VERSION.SDK_INT >= 26) {
                                location.setBearingAccuracyDegrees(0.1f);
                                location.setVerticalAccuracyMeters(0.1f);
                                location.setSpeedAccuracyMetersPerSecond(0.01f);
                            }
                        } catch (Exception | OutOfMemoryError e) {
                            Log.e("GpsdManager", "location error", e);
                            locationErrors++;
                            return;
                        }
                        try {
                            // The posted runnable reads the location field when it runs, so it
                            // delivers whichever fix is newest at that moment.
                            if (handler != null) handler.post(reportRunnable);
                            else listener.onLocationChanged(location);
                        } catch (Exception e) {
                            // failures inside the listener are ignored
                        } catch (OutOfMemoryError e) {
                            Log.e("GpsdManager", "location error", e);
                            locationErrors++;
                        }
                    }
                }

            });
            Log.d("GpsdManager", "listener added");
            // The listener is attached before start and watch, so reports that arrive as soon as
            // watching begins reach it. On failure the endpoint is stopped and set to null,
            // leaving stop() nothing to close.
            endpoint.start();
            Log.d("GpsdManager", "endpoint started");
            endpoint.watch(true, true);
            Log.d("GpsdManager", "watching");
            JBV1Util.logEvent("gpsd", "started", 0);
        } catch (Exception e) {
            Log.e("GpsdManager", "error", e);
            try {
                if (endpoint != null) endpoint.stop();
            } catch (Exception ignored) {
            }
            endpoint = null;
        }
    }

    /**
     * Shifts the array one slot right, dropping the oldest entry, and stores the new time at index
     * 0.
     */
    private void pushTimestamp(long[] timeStampHistory, long timestamp) {
        if (timeStampHistory.length - 1  >= 0)
            System.arraycopy(timeStampHistory, 0, timeStampHistory, 1, timeStampHistory.length - 1);
        timeStampHistory[0] = timestamp;
    }

    /**
     * Same shift as pushTimestamp: pushing 4 into [1, 2, 3] gives [4, 1, 2].
     */
    private void pushValue(double[] valueHistory, double value) {
        if (valueHistory.length > 1) System.arraycopy(valueHistory, 0, valueHistory, 1, valueHistory.length-1);
        valueHistory[0] = value;
    }

    /**
     * Mean of the nonzero entries: [120, 0, 0] gives 120 rather than 40, and all zeros give 0.
     */
    private double average(double[] values) {
        int count = 0;
        double total = 0;
        for (double value : values) {
            if (value != 0f) {
                count++;
                total += value;
            }
        }
        double average = 0d;
        if (count != 0) average = total * 1.0d / count;
        return average;
    }

    /**
     * Circular mean that sums sines and cosines of the nonzero angles and takes atan2, so 350 and
     * 10 average to about 0 rather than 180. Negative results get 360 added, keeping them between
     * 0 and 360.
     */
    private double averageBearing(double[] values) {
        double sin = 0d;
        double cos = 0d;
        for (double value : values) {
            if (value != 0f) {
                sin += Math.sin(Math.toRadians(value));
                cos += Math.cos(Math.toRadians(value));
            }
        }
        if (sin == 0d && cos == 0d) return 0d;
        double average = Math.toDegrees(Math.atan2(sin, cos));
        return average < 0d ? average + 360d : average;
    }

    /**
     * Runs on the Handler's thread; if clearListener ran after the post, the null listener throws
     * and the exception is dropped here.
     */
    private void reportLocation() {
        try {
            listener.onLocationChanged(location);
        } catch (Exception e) {

        }
    }

    public void clearListener() {
        this.listener = null;
    }

    /**
     * Routes deliveries through a Handler on the given Looper.
     */
    public void setListenerOnLooper(LocationCallback listener, Looper looper) {
        this.handler = new Handler(looper);
        this.listener = listener;
    }

    /**
     * Does not clear a Handler set earlier, so if one was set, deliveries keep going through that
     * Looper.
     */
    public void setListener(LocationCallback listener) {
        this.listener = listener;
    }

    public void stop() {
        try {
            if (endpoint != null) endpoint.stop();
        } catch (Exception e) {

        }
        // Each part starts with a comma and a space, which substring(2) strips from the front,
        // giving for example "speed errors = 2, other errors = 1".
        StringBuilder errorSummary = new StringBuilder();
        if (timestampErrors > 0) errorSummary.append(", timestamp errors = " + timestampErrors);
        if (speedErrors > 0) errorSummary.append(", speed errors = " + speedErrors);
        if (latLonErrors > 0) errorSummary.append(", lat/lon errors = " + latLonErrors);
        if (bearingErrors > 0) errorSummary.append(", bearing errors = " + bearingErrors);
        if (altitudeErrors > 0) errorSummary.append(", altitude errors = " + altitudeErrors);
        if (locationErrors > 0) errorSummary.append(", location errors = " + locationErrors);
        if (accuracyErrors > 0) errorSummary.append(", accuracy errors = " + accuracyErrors);
        if (otherErrors > 0) errorSummary.append(", other errors = " + otherErrors);
        if (errorSummary.length() > 0) {
             JBV1Util.logEventWithDetail("gpsd", "stopped", 0, errorSummary.toString().substring(2));
        } else {
            JBV1Util.logEventWithDetail("gpsd", "stopped", 0, "no errors");
        }
        Log.d("GpsdManager", "stopped");
    }

    /**
     * Posted to the Handler for each delivered fix.
     */
    private final Runnable reportRunnable = () -> {
        GpsdManager.this.reportLocation();
    };

}
