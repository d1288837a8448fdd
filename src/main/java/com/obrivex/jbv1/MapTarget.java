/*
 * Holds one labelled map point: its coordinates, heading, timestamp and distance, plus an optional
 * map marker and altitude bubble. removeBubble detaches the bubble's view and drops it from the
 * shared JBV1App.altitudeLabels collection.
 */
package com.obrivex.jbv1;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MapTarget {
    double latitude, longitude;
    float heading, initialHeading;
    double distance = 0.0;
    LatLng position;
    long timestamp;

    String label;
    Marker marker;
    AltitudeLabel infoBubble = null;

    MapTarget(String label, double lat, double lon, float heading, long timestamp) {
        this.label = label;
        this.latitude = lat;
        this.longitude = lon;
        this.position = new LatLng(lat, lon);
        // Both headings start equal; only heading is a candidate for later change.
        this.heading = this.initialHeading = heading;
        this.marker = null;
        this.timestamp = timestamp;
    }

    /**
     * Safe to call more than once: infoBubble is nulled at the end, so later calls do nothing.
     */
    void removeBubble() {
        if (infoBubble != null) {
            View container = infoBubble.container;
            if (container != null) {
                ViewGroup parent = (ViewGroup) container.getParent();
                if (parent != null)
                    parent.removeView(infoBubble.container);
            }
            // The bubble is removed from the app-wide collection even when its container is null
            // or already detached.
            JBV1App.altitudeLabels.remove(infoBubble);
            infoBubble = null;
        }
    }
}
