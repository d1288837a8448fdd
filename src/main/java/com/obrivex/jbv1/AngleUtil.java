package com.obrivex.jbv1;

import android.animation.Animator;
import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.Set;

/**
 * Static helpers for map geometry, tiles, camera and overlay visibility. It is abstract only to
 * block direct instantiation, and every member is static.
 */
abstract class AngleUtil {

    /**
     * Find the closest point on a line segment to a given lat/lng position.
     * Returns the interpolated lat/lng.
     */
    static double[] nearestPointOnSegment(double lat, double lng,
                                          RoadGraphTiles.RoadNode a, RoadGraphTiles.RoadNode b) {
        double[] result = new double[2]; // lat, lng
        // A zero-length segment would make the denominator zero, so t would be NaN and pass
        // neither clamp. The end point is returned instead.
        if (a.mercY == b.mercY && a.mercX == b.mercX) {
            result[0] = b.mercY;
            result[1] = b.mercX;
            return result;
        }
        // Convert to radians
        double lat1 = Math.toRadians(lat), lng1 = Math.toRadians(lng);
        double a1 = Math.toRadians(a.mercY), a2 = Math.toRadians(a.mercX);
        double b1 = Math.toRadians(b.mercY), b2 = Math.toRadians(b.mercX);
        // Parameterize along segment
        double dlat = b1 - a1, dlng = b2 - a2;
        // t projects the query point onto the segment in plain lat/lng space. The radian
        // conversion scales the numerator and denominator alike, so t equals its value in degrees.
        double t = ((lat1 - a1) * dlat + (lng1 - a2) * dlng) / (dlat * dlat + dlng * dlng);
        // Clamp to the segment: t at or below 0 means the point lies before the start, and t at or
        // above 1 means beyond the end.
        if (t <= 0) {
            result[0] = a.mercY;
            result[1] = a.mercX;
            return result;
        }
        if (t >= 1) {
            result[0] = b.mercY;
            result[1] = b.mercX;
            return result;
        }
        result[0] = a.mercY + (b.mercY - a.mercY) * t;
        result[1] = a.mercX + (b.mercX - a.mercX) * t;
        return result;
    }

    /**
     * Nearest point on segment [lat1,lng1]→[lat2,lng2] from a query point.
     * Returns [lat, lng] interpolated at the closest position along the segment.
     */
    static double[] nearestPointOnSegmentCoords(double lat, double lng,
                                                double lat1, double lng1, double lat2, double lng2) {
        double[] result = new double[2];
        // Same zero-length guard as nearestPointOnSegment, since otherwise t would be 0/0.
        if (lat1 == lat2 && lng1 == lng2) {
            result[0] = lat2;
            result[1] = lng2;
            return result;
        }
        double latR = Math.toRadians(lat), lngR = Math.toRadians(lng);
        double a1R = Math.toRadians(lat1), a2R = Math.toRadians(lng1);
        double b1R = Math.toRadians(lat2), b2R = Math.toRadians(lng2);
        double dlat = b1R - a1R, dlng = b2R - a2R;
        // t is the fraction along the segment: query (0, 0.5) on (0,0)→(0,1) gives t = 0.5 and
        // returns (0, 0.5).
        double t = ((latR - a1R) * dlat + (lngR - a2R) * dlng) / (dlat * dlat + dlng * dlng);
        if (t <= 0) {
            result[0] = lat1;
            result[1] = lng1;
            return result;
        }
        if (t >= 1) {
            result[0] = lat2;
            result[1] = lng2;
            return result;
        }
        result[0] = lat1 + (lat2 - lat1) * t;
        result[1] = lng1 + (lng2 - lng1) * t;
        return result;
    }

    /**
     * Round the given value to the given number of decimal places
     *
     * @param value  the input
     * @param places the number of decimal places.
     * @return the rounded value
     */
    static double roundToDecimals(double value, int places) {
        double scale = Math.pow(10, places);
        // For 3.14159 with 2 places: scale 100, round(314.159) = 314, result 3.14. Math.round
        // clamps to the long range, so value * scale beyond about 9.2e18 comes back capped.
        return Math.round(value * scale) / scale;
    }

    /**
     * Haversine formula to calculate distance between two lat,lng points
     *
     * @return distance in meters.
     */
    static float haversineDistance(double lat1, double lon1, double lat2, double lon2) {
        // 0.017453292519943295 is pi/180.
        double dLat = (lat2 - lat1) * 0.017453292519943295;  // Convert Degrees to
        double dLon = (lon2 - lon1) * 0.017453292519943295; // Radians
        // The haversine term is written using sin²(x/2) = (1 - cos x)/2, so a runs from 0 for the
        // same point to 1 for antipodes.
        double a =
                0.5 - Math.cos(dLat) / 2 +
                        Math.cos(lat1 * 0.017453292519943295) * Math
                                .cos(lat2 * 0.017453292519943295) *
                                (1 - Math.cos(dLon)) / 2
                ;
        // 12742 = diameter of the earth in km
        return (float) (Math.asin(Math.sqrt(a)) * 12742) * 1000;
    }

    /**
     * the shortest distance from a point to a line segment.
     *
     * @return distance in meters
     */
    static float distanceToSegment(double lat, double lng,
                                   double startLat, double startLng,
                                   double endLat, double endLng) {
        double[] pt = nearestPointOnSegmentCoords(lat, lng, startLat, startLng, endLat, endLng);
        return haversineDistance(lat, lng, pt[0], pt[1]);
    }

    /**
     * the shortest distance from a point to a polyline.
     *
     * @return distance in meters.
     */
    static float distanceToPolyline(double lat, double lng,
                                    ArrayList<ArrayList<LatLng>> decodedLines) {
        // With no lines, or only lines shorter than two points, no segment is measured and
        // Float.MAX_VALUE is returned.
        float minDist = Float.MAX_VALUE;

        // Any failure, including a null list, is logged, and the smallest distance found so far is
        // returned.
        try {
            for (int z = 0; z < decodedLines.size(); z++) {
                ArrayList<LatLng> decodedLine = decodedLines.get(z);

                for (int i = 1; i < decodedLine.size(); i++) {
                    LatLng start = decodedLine.get(i - 1);
                    LatLng end = decodedLine.get(i);

                    float d = distanceToSegment(lat, lng, start.latitude, start.longitude, end.latitude, end.longitude);
                    if (d < minDist) {
                        minDist = d;
                    }
                }
            }

        } catch (Exception e) {
            Log.e("MapUtil", "error", e);
        }
        return minDist;
    }

    /**
     * Progressive tilt based on zoom level.
     *
     * @param zoom current zoom level
     * @return desired tilt in degrees
     */
    static float getTiltForZoom(float zoom) {
        /*
         * Adaptive tilt: close zoom = more tilt (3D feel), far zoom = less tilt (map feel)
         *   >15.5: tilt 67.5°
         *   14.0–15.5: tilt 45.0–67.5° (interpolated)
         *   10.0–14.0: tilt 30.0–45.0° (interpolated)
         *   <10.0: tilt 30° (fixed)
         */
        if (zoom > 15.5f) {
            // The branches meet at their edges: zoom 15.5 gives 67.5, zoom 14 gives 45 and zoom 10
            // gives 30. Zoom 12 gives 37.5.
            return 67.5f;
        } else if (zoom >= 14f) {
            // Interpolate 45→67.5 between zoom 14→15.5
            return 45f + (zoom - 14f) / 1.5f * 22.5f;
        } else if (zoom >= 10f) {
            // Interpolate 30→45 between zoom 10→14
            return 30f + (zoom - 10f) / 4f * 15f;
        }
        return 30f;
    }

    /**
     * Difference between two headings (current - incoming); a difference below -180 degrees
     * is wrapped by adding 360.
     */
    static float headingDelta(float current, float incoming) {
        float delta = current - incoming;
        // Only the negative side wraps: current 10 and incoming 350 give 20, but current 350 and
        // incoming 10 stay 340. For headings in [0, 360) the result lies in [-180, 360).
        return delta < -180f ? 360 + delta : delta;
    }

    /**
     * Web Mercator tile (x, y) holding the point at the given zoom; lat 0, lng 0 at zoom 1 gives
     * [1, 1]. Zoom must be 0..30 for 1 << zoom to stay positive.
     */
    static int[] latLngToTile(double lat, double lng, int zoom) {
        int n = 1 << zoom;
        int x = (int) Math.floor((lng + 180.0) / 360.0 * n);
        int y = (int) Math.floor(
                (1.0 - Math.log(Math.tan(Math.toRadians(lat)) + 1.0 / Math.cos(Math.toRadians(lat))) / Math.PI) / 2.0 * n);
        // Clamp into 0..n-1: lng 180 gives x = n, and latitudes past the Mercator limit (about
        // ±85.05) fall outside the grid.
        if (x < 0) {
            x = 0;
        }
        if (x >= n) {
            x = n - 1;
        }
        if (y < 0) {
            y = 0;
        }
        if (y >= n) {
            y = n - 1;
        }
        return new int[]{x, y};
    }

    /**
     * The result is a base-2 log, so it grows by one each time the ratio inside doubles.
     * boundsWidthPx / mapWidth is float division because mapWidth is a float. Near the poles
     * latCorrection nears 0 and the result heads to negative infinity.
     */
    static float getZoomLevel(float mapWidth, int boundsWidthPx, LatLng center, double paddingFactor) {
        final float equator = 40075004; // meters
        final double latCorrection = Math.cos(center.latitude * Math.PI / 180);

        // Zoom at which the world map (256 px at zoom 0) fits the bounds with the given padding
        return (float) (Math.log(boundsWidthPx / mapWidth * equator * latCorrection / (paddingFactor * 256.0))
                / Math.log(2));
    }

    /**
     * Changes 'Google' watermark transparency.
     */
    static void setWatermarkAlpha(MapView mapView, float alpha) {
        // hack: Google 'watermark'; reach into the view hierarchy to find it & change alpha.
        View googleWatermark = mapView.findViewWithTag("GoogleWatermark");
        // If no view carries the tag, nothing changes.
        if (googleWatermark != null)
            googleWatermark.setAlpha(alpha);
    }

    static void positionWatermark(MapView mapView, int leftMarginDp) {
        View googleWatermark = mapView.findViewWithTag("GoogleWatermark");

        if (googleWatermark != null) {
            // The cast requires the watermark's parent to be a RelativeLayout. Any other layout
            // throws ClassCastException, which is not caught here.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) googleWatermark.getLayoutParams();
            // The negative bottom margin pushes the watermark 3 dp below its normal spot.
            params.setMargins(JBV1Util.dpToPxInt(leftMarginDp), 0, 0, -JBV1Util.dpToPxInt(3));
            googleWatermark.setLayoutParams(params);
            // This fixed alpha overrides any earlier setWatermarkAlpha, so call order decides the
            // final transparency.
            googleWatermark.setAlpha(0.50f);
            googleWatermark.setScaleX(0.67f);
            googleWatermark.setScaleY(0.67f);
        }
    }

    /**
     * Creates a circle that 'implodes' (collapses into itself with an animation).
     *
     * @param map           the map
     * @param centerLatLng  center
     * @param radius        initial radius
     * @param strokeColor   stroke color
     * @param fillColor     fill color
     * @param numberOfPulse the number of times to pulse.
     */
    static void implodingCircle(final GoogleMap map,
                                final LatLng centerLatLng,
                                final int radius,
                                final int strokeColor,
                                final int fillColor,
                                final int numberOfPulse) {

        try {
            // GoogleMap calls must run on the main thread. An exception from here on is logged and
            // no animation starts.
            final Circle circle = map.addCircle(
                    new CircleOptions()
                            .center(centerLatLng)
                            .radius(radius)
                            .strokeColor(strokeColor)
                            .fillColor(fillColor)
                            .strokeWidth(JBV1Util.DP_2_D)
                            .clickable(false)
            );

            ValueAnimator va = new ValueAnimator();
            // The repeat count is extra runs after the first, so the circle pulses numberOfPulse +
            // 1 times at one second each. ValueAnimator.INFINITE (-1) never ends, so the circle
            // stays until cancelled.
            va.setRepeatCount(numberOfPulse);
            // RESTART snaps the circle back to the full radius at each pulse.
            va.setRepeatMode(ValueAnimator.RESTART);
            va.setIntValues(0, radius);
            va.setDuration(1000);
            va.setEvaluator(new IntEvaluator());
            va.setInterpolator(new AccelerateDecelerateInterpolator());

            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The int values only set the range. The radius comes from the fraction, so it
                    // shrinks from radius to 0 on each pulse.
                    float value = animation.getAnimatedFraction();
                    circle.setRadius(radius * (1 - value));
                }
            });

            va.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The circle is removed only when the animator finishes or is cancelled, so it
                    // stays on the map for the whole animation.
                    circle.remove();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    circle.remove();
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });

            va.start();
        } catch (Exception e) {
            Log.e("MapUtil", "implodingCircle", e);
        }
    }

    /**
     * Checks against a very generous bounding box around Europe.
     *
     * @param lat the lat
     * @param lng the lng
     * @return true if lat, lng are within a bounding box around Europe, false otherwise.
     */
    static boolean isInEurope(final double lat, final double lng) {
        // The inequalities are strict, so points on the box edges count as outside.
        return lat > 26 && lat < 71 && lng > -27 && lng < 48;
    }

    /**
     * Shows or hides every AltitudeLabel keyed in JBV1App.altitudeLabels; GONE also drops it from
     * layout.
     */
    static void setOverlayViewsVisible(boolean visible) {
        try {
            int goneOrVisible = visible ? (View.VISIBLE) : (View.GONE);

            for (AltitudeLabel altitudeLabel : (Set<AltitudeLabel>) JBV1App.altitudeLabels.keySet()) {
                // The per-label try keeps one failing label from stopping the rest, and the outer
                // try drops failures silently.
                try {
                    if (altitudeLabel.container.getVisibility() != goneOrVisible)
                        altitudeLabel.container.setVisibility(goneOrVisible);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Markers are the keys of JBV1App.mapMarkers, and a LinearLayout tag is a view linked to its
     * marker.
     */
    static void setMarkersVisible(boolean visible) {
        try {
            for (Marker m : (Set<Marker>) JBV1App.mapMarkers.keySet())
                if (m.isVisible() != visible) {
                    // show or hide markers
                    m.setVisible(visible);

                    // hide or show linked views
                    Object tag = m.getTag();
                    // The linked view only follows when the marker itself changes state, so a view
                    // already out of step with its marker stays that way.
                    if (tag instanceof LinearLayout) try {
                        ((LinearLayout) tag).setVisibility(visible ? View.VISIBLE : View.GONE);
                    } catch (Exception e) {
                    }
                }
        } catch (Exception e) {
        }
    }

    static void setPolylinesVisible(boolean visible) {

        try {
            // Polylines are the keys of JBV1App.mapPolylines; any failure is swallowed and the pass
            // stops.
            Set<Polyline> keySet = JBV1App.mapPolylines.keySet();

            for (Polyline cachedLine : keySet)
                if (cachedLine.isVisible() != visible)
                    // show or hide polylines
                    cachedLine.setVisible(visible);

        } catch (Exception e) {
        }
    }

    /**
     * Zoom 9 and above counts as high.
     */
    static boolean isHighZoom(final int cameraZoom) {
        if (cameraZoom >= 9)
            return true;
        else
            return false;
    }

    /**
     * Calculates meters per pixel at the current camera position.
     * Uses Mercator projection: resolution = circumference * cos(lat) / 2^(zoom + 8)
     */
    static double getMetersPerPixel(GoogleMap mapObj) {
        // At zoom 0 on the equator: 40075016.686 / 256 ≈ 156543 m per pixel. Zoom 15 gives about
        // 4.78.
        try {
            CameraPosition position = mapObj.getCameraPosition();
            double latitude = position.target.latitude;
            float zoom = position.zoom;

            // At zoom 0, the world is 256 pixels wide
            double equatorialCircumference = 40075016.686; // meters
            double circumferenceAtLatitude = Math.abs(Math.cos(latitude * Math.PI / 180.0)) * equatorialCircumference;
            double mapSizePx = Math.pow(2.0, zoom + 8f);

            return circumferenceAtLatitude / mapSizePx;
        } catch (Exception e) {
            Log.e("MapUtil", "", e);
            // 0 signals failure, so callers dividing by the result would get infinity.
            return 0;
        }
    }

    // Variant for a given position/zoom
    static double getMetersPerPixelAt(LatLng position, float zoom) {
        // Same formula as getMetersPerPixel; a null position is caught and returns 0.
        try {
            double latitude = position.latitude;
            double equatorialCircumference = 40075016.686;
            double circumferenceAtLatitude = Math.abs(Math.cos(latitude * Math.PI / 180.0)) * equatorialCircumference;
            double mapSizePx = Math.pow(2.0, zoom + 8.0);

            return circumferenceAtLatitude / mapSizePx;
        } catch (Exception e) {
            Log.e("MapUtil", "", e);
            return 0;
        }
    }

    /**
     * Center the map on the given bounds.
     */
    static void fitCameraToBounds(Context context, GoogleMap mapObj, LatLngBounds routeBounds) {
        // Zooming out one level halves the scale, leaving a margin around the bounds. Bearing and
        // tilt are kept, and the move is instant, not animated.
        mapObj.moveCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder()
                        .target(routeBounds.getCenter())
                        .zoom(getZoomForBounds(context, routeBounds) - 1f)
                        .bearing(mapObj.getCameraPosition().bearing)
                        .tilt(mapObj.getCameraPosition().tilt)
                        .build()
        ));
    }

    // method to determine reasonable zoom level for the given bounds.
    static float getZoomForBounds(Context context, LatLngBounds bounds) {

        // Sizes come from the whole screen in dp, not from the map view.
        Configuration config = context.getResources().getConfiguration();

        return (float) JBV1Util.zoomForBounds(bounds, config.screenWidthDp, config.screenHeightDp);
    }
}
