/*
 * Draws the stored hits of one alert type as a heatmap tile overlay on a GoogleMap. Hits are
 * either loaded from the primary database for a GeoBox and a limit (refreshBox, then fetchHits) or
 * handed in through setHits. updateOverlay turns the current list into a HeatmapTileProvider whose
 * gradient, blur radius and z-index depend on the alert type. The provider and overlay are built
 * lazily and reused while the map stays the same; a new map or a rebuilt provider leads to a fresh
 * overlay being added. hasHitNear tests the same list for a hit close ahead of a position and
 * heading.
 */
package com.obrivex.jbv1;

import android.graphics.Color;
import android.util.Log;

import androidx.core.graphics.ColorUtils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;

import com.google.maps.android.heatmaps.Gradient;
import com.google.maps.android.heatmaps.HeatmapTileProvider;

/*
 * Tile overlay that draws the stored hits of one alert type on a Google map.
 */
public class HitMapOverlay {

    /**
     * Guards the hits list in hasHitNear, fetchHits and clearHits, so the list is not walked while
     * it is being replaced or cleared.
     */
    final Object lock = new Object();
    // Area whose hits are fetched from the database
    private GeoBox box = null;
    private GeoBox prevBox = null;

    private float precision = -1;
    // Map zoom (in levels)
    private float zoom = 13;
    /**
     * Fallback gradient for alert types that have no colour pair of their own.
     */
    private int[] baseColors = new int[] {
            Color.rgb(102, 225, 0), // green
            Color.rgb(255, 0, 0) // red
    };
    /**
     * Each pair places an app colour at alpha 127, about half opaque, at gradientStart and the
     * same colour fully opaque at 1.0. The colour's own alpha is replaced in both entries.
     */
    private int[] gradientZero = new int[]{
            ColorUtils.setAlphaComponent(JBV1App.laserBg, 127), // 0x7fRRGGBB
            ColorUtils.setAlphaComponent(JBV1App.laserBg, 0xFF) // 0xFFRRGGBB
    };
    private int[] gradientOne = new int[]{
            ColorUtils.setAlphaComponent(JBV1App.kaBg, 127), // 0x7fRRGGBB
            ColorUtils.setAlphaComponent(JBV1App.kaBg, 0xFF) // 0xFFRRGGBB
    };
    private int[] gradientTwo = new int[]{
            ColorUtils.setAlphaComponent(JBV1App.kBg, 127), // 0x7fRRGGBB
            ColorUtils.setAlphaComponent(JBV1App.kBg, 0xFF) // 0xFFRRGGBB
    };
    private int[] gradientFour = new int[]{
            ColorUtils.setAlphaComponent(JBV1App.xBg, 127), // 0x7fRRGGBB
            ColorUtils.setAlphaComponent(JBV1App.xBg, 0xFF) // 0xFFRRGGBB
    };
    private int[] gradientThree = new int[]{
            ColorUtils.setAlphaComponent(JBV1App.kuBg, 127), // 0x7fRRGGBB
            ColorUtils.setAlphaComponent(JBV1App.kuBg, 0xFF) // 0xFFRRGGBB
    };
    /**
     * Type 10 starts lighter, at alpha 0x60, which is 96 of 255 and about 38% opaque.
     */
    private int[] gradientTen = new int[]{
            ColorUtils.setAlphaComponent(JBV1App.csaPoliceHeat, 0x60), // 0x60RRGGBB
            ColorUtils.setAlphaComponent(JBV1App.csaPoliceHeat, 0xFF) // 0xFFRRGGBB
    };
    private GoogleMap map = null;
    private int limit = 1; // Passed to the database query together with the box
    private int alertType; // Selects gradient, tile radius and z-index

    private TileOverlay overlay = null;
    /**
     * Records which map the overlay was added to, so updateOverlay reuses the overlay only on that
     * same map.
     */
    private GoogleMap overlayMap = null;

    /**
     * Types 0 to 4 and 10 each get their own colour pair; type 3 uses gradientThree and type 4
     * uses gradientFour. Every other type falls back to baseColors. The ramp always runs from
     * gradientStart to 1.0 of the heatmap's intensity scale.
     */
    private Gradient gradientFor(int alertType) {
        Gradient gradient;

        switch (alertType) {
            case 0:
                gradient = new Gradient(gradientZero, new float[]{gradientStart, 1.0f});
                break;
            case 1:
                gradient = new Gradient(gradientOne, new float[]{gradientStart, 1.0f});
                break;
            case 2:
                gradient = new Gradient(gradientTwo, new float[]{gradientStart, 1.0f});
                break;
            case 3:
                gradient = new Gradient(gradientThree, new float[]{gradientStart, 1.0f});
                break;
            case 4:
                gradient = new Gradient(gradientFour, new float[]{gradientStart, 1.0f});
                break;
            case 10:
                gradient = new Gradient(gradientTen, new float[]{gradientStart, 1.0f});
                break;
            default:
                gradient = new Gradient(baseColors, new float[]{gradientStart, 1.0f});
                break;
        }

        Log.d("HitMapClient", "gradient precision = " + gradientStart);
        return gradient;
    }

    /**
     * Radius handed to the heatmap builder is 10 for every type except type 10, which gets 30 once
     * a box has been set. Because of this, refreshBox must store the box before the provider is
     * built.
     */
    private int tileSizeFor(int alertType) {
        switch (alertType) {
            case 0:
                return 10;
            case 1:
                return 10;
            case 2:
                return 10;
            case 10:
                if (box != null)
                    return 30;
                else
                    return 10;
        }
        return 10;
    }

    private boolean isVisible() {
        return true;
    }

    /**
     * A higher z-index draws on top, so type 2 (3) covers type 0 (2), which covers type 1 (1),
     * which covers all other types (0).
     */
    private float zIndexFor(int alertType) {
        switch (alertType) {
            case 0:
                return 2;
            case 1:
                return 1;
            case 2:
                return 3;
        }
        return 0;
    }

    @SuppressWarnings({"unused", "unchecked"})
    ArrayList hits = null;

    boolean overlayUpToDate = false;

    // True if a hit lies within 1600 m and within 30 degrees of the given bearing
    boolean hasHitNear(LatLng location, double myBearing) {
        synchronized (lock) {
            if (hits != null && hits.size() > 0) {
                for (Object obj : hits) {
                    LatLng ll = (LatLng) obj;
                    double distanceM = AlertMarker.distanceBetweenMeters(location, ll);
                    double bearingTo = AlertMarker.bearingBetween(location, ll);
                    final double RANGE_M = 1600;
                    final double BEARING_DEVIATION = 30;
                    double bearingDiff = AlertMarker.angularSeparation(myBearing, bearingTo);
                    if (distanceM < RANGE_M && Math.abs(bearingDiff) < BEARING_DEVIATION)
                        return true;
                }
            }
            return false;
        }
    }

    void fetchHits() {
        Log.d("HitMapClient", "fetching hits in box, alert type = "+alertType);
        synchronized (lock) {
            if (hits != null)
                hits.clear();
            // The query uses the box and limit stored by the last refreshBox. The overlay is not
            // redrawn here; it stays marked stale until updateOverlay succeeds.
            hits = JBV1App.primaryDatabase.getHitsInBox(box, limit, alertType);
            overlayUpToDate = false;
        }
        Log.d("HitMapClient", "got " + hits.size() + " hits for alert type = "+alertType);
    }

    void refreshBox(GeoBox box, int limit) {
        this.box = box;
        this.limit = limit;
        fetchHits();
    }

    /**
     * The overlay is removed and the provider dropped, so the next updateOverlay builds a new
     * provider with the current gradient and radius.
     */
    void clearHits() {
        removeOverlay();
        myProvider = null;
        synchronized (lock) {
            if (hits != null) {
                hits.clear();
                hits = null;
            }
        }
    }

    /**
     * Leaves map null, so updateOverlay only logs until setMap supplies one; gradientStart keeps
     * its 0.2 default.
     */
    HitMapOverlay(int alertType) {
        this.alertType = alertType;
    }

    /**
     * The tile cache is cleared before removal. If either call throws, the exception is ignored
     * and the overlay reference is kept.
     */
    void removeOverlay() {
        try {
            if (overlay != null) {
                overlay.clearTileCache();
                overlay.remove();
                overlay = null;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Replaces the list and redraws at once. Elements need to be LatLng, because hasHitNear casts
     * them.
     */
    void setHits(  ArrayList hits) {
        this.hits = hits;
        updateOverlay();
    }

    private HeatmapTileProvider myProvider = null;

    /**
     * With no map this only logs. With a null or empty list it does nothing, leaving any existing
     * overlay showing its old tiles.
     */
    void updateOverlay() {
        if (map != null) {
            if (hits != null && hits.size() > 0) {
                try {
                    // The provider is built only once. When it is built while an overlay exists,
                    // that overlay's cache is cleared and its reference dropped, so the else
                    // branch adds a new overlay backed by this provider.
                    if (myProvider == null) {
                        myProvider = new HeatmapTileProvider.Builder()
                                .data(hits)
                                .gradient(gradientFor(alertType))
                                .radius(tileSizeFor(alertType))
                                .build();
                        if (overlay != null) {
                            overlay.clearTileCache();
                            overlay = null;
                        }
                    }

                    // On the same map with a live overlay, swapping the data and clearing the tile
                    // cache makes the map request and redraw fresh tiles.
                    if (map == overlayMap && overlay != null) {
                        myProvider.setData(hits);
                        overlay.clearTileCache();
                    } else {
                        if (overlay != null)
                            overlay.clearTileCache();
                        myProvider.setData(hits);
                        // A new overlay gets no fade-in, a transparency of 0.3 (70% opaque) and
                        // the type's z-index.
                        overlay = map.addTileOverlay(new TileOverlayOptions()
                                .tileProvider(myProvider)
                                .fadeIn(false)
                                .zIndex(zIndexFor(alertType))
                                .visible(isVisible())
                                .transparency(0.3f));
                        overlayMap = map;
                    }

                    // Set only after the update succeeds; an exception is logged and leaves the
                    // flag false.
                    overlayUpToDate = true;
                } catch (Exception e) {
                    Log.e("HitMapClient", "setOverlay", e);
                }
            }
        } else {
            Log.e("HitMapClient", "setOverlay: NO MAP!");
        }
    }

    /**
     * A map different from overlayMap makes updateOverlay add a new overlay on that map.
     */
    void setMap(GoogleMap map) {
        this.map = map;
        updateOverlay();
    }

    void setOverlayVisible(boolean visible) {
        if (overlay != null) {
            overlay.setVisible(visible);
        }
    }

    void setZoom(float zoom) {
        this.zoom = zoom;
        // isVisible returns true, so this call always shows the overlay.
        setOverlayVisible(isVisible());
    }

    /**
     * Default ramp start used by the one-argument constructor; the three-argument constructor
     * overrides it.
     */
    private float gradientStart = 0.2f;

    HitMapOverlay(GoogleMap map, int alertType, float gradientStart) {
        this.map = map;
        this.alertType = alertType;
        this.gradientStart = gradientStart;
    }

}
