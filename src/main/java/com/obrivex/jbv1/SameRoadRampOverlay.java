package com.obrivex.jbv1;

import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Cap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

/**
 * Holds the same-road ramp geometry (list of LatLng points) and its Polyline,
 * and draws, removes and clears them.
 */
public class SameRoadRampOverlay {

    /**
     * sourceId keeps the owner's nodeId as it was at construction.
     */
    final RoadGraphTiles.RoadNode owner;
    final long sourceId;

    // Ramp geometry and visualization
    List points = null;
    Polyline polyline = null;
    boolean drawn = false;

    // State tracking
    long lastUpdateTime = 0L;

    public SameRoadRampOverlay(RoadGraphTiles.RoadNode owner) {
        this.owner = owner;
        this.sourceId = owner.nodeId;
    }

    /**
     * Completely resets the overlay state.
     * Removes polyline and clears geometry.
     */
    void reset() {
        // The polyline is removed before the points are cleared.
        removePolyline();
        clearPoints();
    }

    /**
     * Clears the ramp geometry arrays.
     */
    void clearPoints() {
        // clear() empties the list in place, so any other holder of the list given to setPoints()
        // sees it emptied too.
        if (this.points != null) {
            this.points.clear();
            this.points = null;
        }
    }

    /**
     * Removes the polyline from the map and clears its points.
     */
    void removePolyline() {
        if (this.polyline != null) {
            // Each step is guarded separately, so a failure in remove() still clears the points
            // and drops the reference.
            try {
                this.polyline.remove();
            } catch (Exception e) {
                // ignore
            }
            try {
                this.polyline.getPoints().clear();
            } catch (Exception e) {
                // ignore
            }
            this.polyline = null;
        }
    }

    /**
     * Draws the ramp polyline on the map.
     */
    void drawPolyline(GoogleMap googleMap, int color, int pxWidth, List pattern, Cap startCap) {
        // With no map the existing polyline is left as it is.
        if (googleMap == null) {
            return;
        }
        // The old polyline is removed first, so an overlay never has more than one on the map.
        if (polyline != null) {
            removePolyline();
        }
        try {
            PolylineOptions polylineOptions = new PolylineOptions()
                    .color(color)
                    .width(pxWidth)
                    .pattern(pattern)
                    .geodesic(false)
                    .addAll(this.points)
                    .zIndex(1.0F);
            try {
                if (startCap != null) {
                    polylineOptions.startCap(startCap);
                }
            } catch (Exception e) {
                Log.e("SameRoadRamp", "error", e);
            }
            polyline = googleMap.addPolyline(polylineOptions);
        } catch (Exception | OutOfMemoryError e) {
            Log.e("SameRoadRamp", "error", e);
        }
    }

    /**
     * Computes the distance from a point to the owning road node.
     *
     * @param latLng Point to measure distance from
     * @return distance as computed by the owning road node
     */
    float computeDistance(LatLng latLng) {
        return owner.planarDistanceToCoords(latLng.latitude, latLng.longitude);
    }

    /**
     * Checks if the ramp is currently rendered as a polyline on the map.
     *
     * @return true if polyline is on map, false otherwise
     */
    boolean isDrawn() {
        return this.polyline != null;
    }

    /**
     * Checks if the ramp has any geometry (points list is not empty).
     *
     * @return true if points list is empty or null, false if points exist
     */
    boolean hasNoPoints() {
        return this.points == null || this.points.isEmpty();
    }

    /**
     * Sets the ramp geometry (LatLng points) and marks the overlay as updated.
     */
    void setPoints(List newPoints) {
        // The list is kept by reference, not copied.
        this.points = newPoints;
        markUpdated();
    }

    /**
     * Marks the overlay as updated with the current timestamp.
     */
    void markUpdated() {
        this.lastUpdateTime = JBV1Util.getElapsedRealtime();
    }

    /**
     * Checks whether the overlay was updated within the last 10 seconds.
     *
     * @return true if the last update was less than 10 seconds ago, false otherwise
     */
    boolean isStale() {
        // Example: at 50000 ms elapsed the cutoff is 40000, so an update at 45000 returns true and
        // one at 39000 returns false.
        final long tenSecondsAgo = JBV1Util.getElapsedRealtime() - 10000L;
        return this.lastUpdateTime > tenSecondsAgo;
    }
}
