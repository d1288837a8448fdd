/*
 * Adapts an AlertMarker to the maps clustering utility. The title is fixed as "MARK", the snippet
 * is empty and no z-index is given. The Marker drawn for the item can be stored and looked up
 * later through setMarker and getMarker.
 */
package com.obrivex.jbv1;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterItem;

/**
 * Map item whose position is read from its AlertMarker on every call, so it follows the owner
 * as it moves.
 */
public class MapMarkerItem2 implements ClusterItem {

    private final AlertMarker owner;
    private String title;
    private String snippet;
    /**
     * Null until setMarker is called; getMarker returns null before then.
     */
    private Marker marker;

    MapMarkerItem2(AlertMarker owner) {
        super();
        this.owner = owner;
        title = "MARK";
        snippet = "";
        marker = null;
    }

    @Override
    public String getSnippet() {
        return snippet;
    }

    public AlertMarker getOwner() {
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

    @Override
    public Float getZIndex() {
        // Returning null gives the clustering code no z-index for this item.
        return null;
    }
}
