/*
 * Wraps an AlertSample as a map cluster item. The constructor copies the sample's coordinates into
 * a LatLng, fixes the title and formats the snippet, and the ClusterItem getters return those
 * stored values. A Marker can be attached later through setMarker.
 */
package com.obrivex.jbv1;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Locale;

// Represents a single alert marker shown on the map
public class AlertMarkerItem implements ClusterItem {

    private final AlertSample alert;
    private final AlertMarker cluster;
    private Marker marker;

    private LatLng position;
    private String title;
    private String snippet;
    private double longitude;

    private double latitude;
    AlertMarkerItem(AlertSample alert) {
        this.alert = alert;
        this.cluster = null;
        this.latitude = alert.latitude;
        this.longitude = alert.longitude;
        this.position = new LatLng(alert.latitude, alert.longitude);
        this.title = "ALERT HIT";
        // The snippet is altitudeBaro divided by 1000 to three decimals in the default locale, so
        // 1234 gives "1.234", or "1,234" where the locale uses a decimal comma.
        this.snippet = String.format(Locale.getDefault(),"%.3f", alert.altitudeBaro / 1000.0f);
        this.marker = null;
    }

    @Override
    public LatLng getPosition() {
        return this.position;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public String getSnippet() {
        return this.snippet;
    }

    @Override
    public Float getZIndex() {
        return null;
    }

    public AlertSample getAlert() {
        return alert;
    }

    public Marker getMarker() {
        return this.marker;
    }

    public void setMarker(Marker m) {
        this.marker = m;
    }
}
