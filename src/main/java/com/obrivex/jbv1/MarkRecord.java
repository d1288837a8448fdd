package com.obrivex.jbv1;

/**
 * One stored mark row as read back from the marks table; AlertMarker(MarkRecord) turns it into a
 * live mark (flags bits 2 and 3 give the section state, bearings the one or two directions).
 */
public class MarkRecord {
    long alertId;
    int alertType;
    int typeCode;
    int flags;
    boolean userCreated;
    double latitude;
    double longitude;
    int speedKmh;
    String text;
    float[] bearings;

    public MarkRecord(long alertId, int alertType, int typeCode, int flags, boolean userCreated,
                      double latitude, double longitude, int speedKmh, String text, float[] bearings) {
        this.alertId = alertId;
        this.alertType = alertType;
        this.typeCode = typeCode;
        this.flags = flags;
        this.userCreated = userCreated;
        this.latitude = latitude;
        this.longitude = longitude;
        this.speedKmh = speedKmh;
        this.text = text;
        this.bearings = bearings;
    }

    int getTypeCode() {
        return typeCode;
    }
}
