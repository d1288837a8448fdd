package com.obrivex.jbv1;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Map item whose position is read from its AircraftRecord on every call, so it follows the owner
 * as it moves.
 */
public class MapMarkerItem2 implements Clustering.MapItem {

    private final AircraftRecord owner;
    private String title;
    private String snippet;
    private Marker marker;

    MapMarkerItem2(AircraftRecord owner) {
        super();
        this.owner = owner;
        // The title is always "MARK" and the snippet always empty. marker stays null until
        // setMarker is called.
        title = "MARK";
        snippet = "";
        marker = null;
    }

    @Override
    public String getSnippet() {
        return snippet;
    }

    public AircraftRecord getOwner() {
        return owner;
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    @Override
    public LatLng getPosition() {
        return owner.getPosition();
    }

    @Override
    public String getTitle() {
        return title;
    }
}
