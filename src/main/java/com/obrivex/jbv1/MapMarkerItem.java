/*
 * Wraps either a MapAlert or an AlertMarker as a map cluster item. The constructor used sets kind,
 * and every accessor that needs source data picks the alert or the aircraft field from it, as only
 * that one is non-null. Position, title and snippet are fixed at construction, so later changes to
 * the source object do not reach them. The marker stays null until setMarker is called.
 */
package com.obrivex.jbv1;

import geo.GeoDistance;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterItem;

/**
 * Map cluster item for either an alert record or an aircraft marker.
 */
public class MapMarkerItem implements ClusterItem {

    private final MapAlert alert;
    private final AlertMarker aircraft;
    private final LatLng position;
    // 0 for an alert record, 1 for an aircraft marker
    private final int kind;

    private String snippet;
    private String title;
    private Marker marker;
    private long lastSeen = 0L;
    private final double latitude;
    private final double longitude;

    /**
     * Copies coordinates and title from the alert; the snippet joins the type code, an emoji and
     * the formatted age followed by " ago".
     */
    MapMarkerItem(MapAlert alert) {
        this.alert = alert;
        this.latitude = alert.latitude;
        this.longitude = alert.longitude;
        this.aircraft = null;
        this.kind = 0;
        this.position = new LatLng(alert.latitude,
                alert.longitude);
        this.title = alert.title;
        this.snippet = alert.typeCode + "\uD83D\uDC4D " + alert.formatAge(false) + " ago";
        this.marker = null;
        this.lastSeen = 0L;

    }

    /**
     * Takes the marker's own LatLng object for position, its display name as title and its text as
     * snippet.
     */
    MapMarkerItem(AlertMarker listItem) {
        this.aircraft = listItem;
        this.latitude = aircraft.latitude;
        this.longitude = aircraft.longitude;
        this.alert = null;
        this.kind = 1;
        this.position = listItem.position;
        this.title = listItem.getDisplayName();
        this.snippet = listItem.text;
        this.marker = null;
        this.lastSeen = 0L;
    }

    @Override
    public String getSnippet() {
        return snippet;
    }

    public float getAltitude() {
        // Alerts report their speed and aircraft their bearingDegrees, both narrowed to float.
        return (float) (this.kind == 0 ? this.alert.speed : this.aircraft.bearingDegrees);
    }

    public double getDistanceFromHome() {
        // Measures from the app's current location to the position captured at construction, not
        // the source's latest one.
        return GeoDistance.distanceBetween(JBV1App.getLatLng(), this.getPosition());
    }

    public AlertMarker getAircraft() {
        return aircraft;
    }

    public Marker getMarker() {
        return marker;
    }

    public String getIdentifier() {
        return this.kind == 0 ? this.alert.title : this.aircraft.getDisplayName();
    }

    public int getKind() {
        return kind;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Float getZIndex() {
        return null;
    }

    public MapAlert getRecord() {
        return alert;
    }

    public boolean isActive() {
        // Aircraft items count as active regardless of state; alert items only once lastSeenMillis
        // is above zero.
        return this.kind != 0 || alert.lastSeenMillis > 0;
    }

    public boolean isAircraft() {
        return this.kind == 1;
    }

    public boolean hasDetails() {
        // True for an alert with nonzero hits or isShown set, and for an aircraft with nonzero
        // hitCount or isMuted set.
        return this.kind == 0
                ?  alert.hits != 0 || alert.isShown
                : aircraft.hitCount != 0 || aircraft.isMuted;
    }

    public boolean isEmergency() {
        if (this.kind == 0) {
            return this.alert.isPolice;
        } else {
            // An aircraft qualifies when its typeCode is one of seven listed values: 3, 5, 10, 11,
            // 23, 24 or 40.
            return aircraft.typeCode == 3 || aircraft.typeCode == 5 ||
            aircraft.typeCode == 40 || aircraft.typeCode == 10 ||
            aircraft.typeCode == 11 || aircraft.typeCode == 23 ||
            aircraft.typeCode == 24;
        }
    }

    public boolean isVehicle() {
        return this.kind == 0;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }
}
