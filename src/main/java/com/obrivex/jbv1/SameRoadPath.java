/*
 * Keeps a list of map points and a stroke style (colour, width and dash pattern) and mirrors them
 * onto one geodesic Google Maps polyline. drawPolyline replaces any existing polyline with a new
 * one built from the current state. refresh updates an existing polyline in place and changes only
 * the properties that differ. reset removes the polyline and clears the points and the pattern,
 * but keeps the colour and width. Errors from the map calls are logged or ignored instead of
 * thrown.
 */
package com.obrivex.jbv1;

import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class SameRoadPath {
    public SameRoadPath(int index) {
        this.index = index;
    }

    void addPoint(LatLng point) {
        // The list is created on first use because clearPoints sets it to null.
        if (points == null) {
            points = new ArrayList<>();
        }
        points.add(point);
    }

    void clearPoints() {
        if (points != null) {
            this.points.clear();
            // Set to null rather than left empty; addPoint and isPointsEmpty both handle null.
            this.points = null;
        }
    }

    void reset() {
        // The polyline is taken off the map first, then the data is cleared; colour and width stay
        // for the next draw.
        removePolyline();
        clearPoints();
        setPattern(null);
    }

    void removePolyline() {
        if (polyline != null) {
            try {
                polyline.remove();
            } catch (Exception xx) {

            }
            try {
                polyline.getPoints().clear();
            } catch (Exception xx) {

            }
            // The reference is dropped whether or not the calls above failed, so hasPolyline
            // returns false afterwards.
            polyline = null;
        }
    }

    void drawPolyline(GoogleMap mMap) {
        if (mMap == null) return;
        try {
            if (polyline != null) {
                // Replace the existing polyline
                removePolyline();
            }
            // Any error here, including OutOfMemoryError, is logged and leaves polyline null,
            // because removePolyline has already cleared it and the assignment never happens.
            polyline = mMap.addPolyline(
                    new PolylineOptions()
                        .pattern(pattern)
                        .color(color)
                        .width(width)
                        .geodesic(true)
                        .addAll(points)
            );
        } catch (Exception | OutOfMemoryError e) {
            Log.e("SameRoadPath", "error", e);
        }
    }

    boolean hasPolyline() {
        return polyline != null;
    }

    boolean isPointsEmpty() {
        return points == null || points.isEmpty();
    }

    void setColor(int color) {
        this.color = color;
    }

    void setPattern(List<PatternItem> pattern) {
        this.pattern = pattern;
    }

    void setWidth(float width) {
        this.width = width;
    }

    void refresh() {
        try {
            // Does nothing when no polyline is drawn or the list has no points. Clearing the
            // points alone therefore leaves the old line on the map.
            if (polyline == null || isPointsEmpty()) return;
            if (!points.equals(polyline.getPoints())) {
                polyline.setPoints(points);
            }
            // A null pattern means a solid line and is always reapplied, since equals cannot be
            // called on null.
            if (pattern == null || !pattern.equals(polyline.getPattern())) {
                polyline.setPattern(pattern);
            }
            // Colour and width are compared exactly and set only when they differ.
            if (color != polyline.getColor()) {
                polyline.setColor(color);
            }
            if (width != polyline.getWidth()) {
                polyline.setWidth(width);
            }
        } catch (Exception | OutOfMemoryError e) {
            Log.e("SameRoadPath", "error", e);
        }
    }

    final int index;
    Polyline polyline = null;
    List<LatLng> points = null;
    // null = solid
    List<PatternItem> pattern = null;
    /**
     * Both start at 0 until setColor and setWidth are called, and drawPolyline uses them as they
     * stand.
     */
    int color;
    float width;
}
