/*
 * Tracks one aircraft's presence on the map: its marker, an optional second marker, a connecting
 * polyline and an info panel, plus methods that tear each piece down. The remove methods take a
 * marker or line off the map and also out of the app-wide JBV1App.mapMarkers or mapPolylines
 * collections, so those collections and these fields stay in step. highlight starts a repeating
 * animation that blinks the marker, second marker and line by switching their visibility on each
 * frame, and its end and cancel callbacks make them visible again. Most steps swallow exceptions,
 * so a failure leaves the remaining fields unchanged instead of propagating.
 */
package com.obrivex.jbv1;

import android.animation.Animator;
import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import lecho.lib.hellocharts.view.LineChartView;

public class AircraftHighlight {
    public Aircraft aircraftInfo = null;
    public LatLng position = null;
    public Marker marker = null;
    public Marker secondMarker = null;
    public Polyline line = null;
    public long firstSeen = 0;
    public long lastSeen = 0;
    public boolean labelShown = false;
    public boolean alerted = false;
    public boolean expanded = false;
    public double distance = 0.0;

    /**
     * Views of the info panel; clearPanel detaches the panel and drops all of these references at
     * once.
     */
    LinearLayout panel = null;
    TextView speedLabel = null;
    TextView bandLabel = null;
    TextView distanceLabel = null;
    TextView headingLabel = null;
    TextView typeLabel = null;
    TextView altitudeLabel = null;
    TextView nameLabel = null;
    TextView timeLabel = null;
    TextView countLabel = null;
    ImageView icon = null;
    LineChartView chart = null;

    AircraftHighlight() {
    }

    /**
     * Runs on every animation frame; the fraction is reversed so it counts from 1 down to 0 within
     * each cycle.
     */
    private void updateHighlight(ValueAnimator animation) {
        /* 1 to 0 */
        float fraction = 1.0f - animation.getAnimatedFraction();
        try {
            if (marker != null) {
                // Above 0.5 everything is hidden, otherwise shown. With the accelerate-decelerate
                // curve the interpolated fraction crosses 0.5 at mid-cycle, so for a 1000 ms cycle
                // the items are hidden for about the first 500 ms and shown for the rest. For
                // example, an animated fraction of 0.3 gives 0.7 (hidden), and 0.8 gives 0.2
                // (shown).
                if (fraction > 0.5) {
                    marker.setVisible(false);
                    if (secondMarker != null)
                        secondMarker.setVisible(false);
                    if (line != null)
                        line.setVisible(false);
                } else {
                    marker.setVisible(true);
                    if (secondMarker != null)
                        secondMarker.setVisible(true);
                    if (line != null)
                        line.setVisible(true);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Removes both markers and the line from the map and their registries, then detaches the
     * panel. Because removeMarker has already nulled marker, clearPanel's tag reset is then
     * skipped.
     */
    void removeAll() {
        try {
            removeMarker();
            removeSecondMarker();
            removeLine();
            clearPanel();
        } catch (Exception e) {
        }
    }

    void clearPanel() {
        try {
            if (panel != null) {
                // The panel may never have been attached, so removeView runs only when it has a
                // parent.
                ViewGroup parent = (ViewGroup) panel.getParent();
                if (parent != null)
                    parent.removeView(panel);
                panel.setOnClickListener(null);
                panel = null;
                speedLabel = null;
                bandLabel = null;
                distanceLabel = null;
                headingLabel = null;
                typeLabel = null;
                altitudeLabel = null;
                nameLabel = null;
                timeLabel = null;
                countLabel = null;
                icon = null;
                chart = null;
                if (marker != null)
                    marker.setTag(null);
            }
        } catch (Exception e) {
        }
        // These flags are reset outside the try block, so they clear even when panel is null or
        // detaching it throws.
        labelShown = false;
        expanded = false;
    }

    void removeMarker() {
        try {
            if (marker != null) {
                marker.remove();
                // The marker is taken out of the shared JBV1App.mapMarkers collection as well as
                // off the map, so that collection keeps no marker whose removal has already been
                // requested.
                JBV1App.mapMarkers.remove(marker);
                // The tag is cleared before the field is nulled, so the marker no longer
                // references any attached data.
                marker.setTag(null);
                marker = null;
            }
        } catch (Exception e) {
        }
    }

    void removeSecondMarker() {
        try {
            if (secondMarker != null) {
                secondMarker.remove();
                JBV1App.mapMarkers.remove(secondMarker);
                secondMarker = null;
            }
        } catch (Exception e) {
        }
    }

    void removeLine() {
        try {
            if (line != null) {
                line.remove();
                // The line is dropped from the shared JBV1App.mapPolylines collection alongside
                // its removal from the map.
                JBV1App.mapPolylines.remove(line);
                line.getPoints().clear();
                line = null;
            }
        } catch (Exception e) {
            // Unlike the other remove methods, a failure here is logged rather than silently
            // ignored.
            Log.e("AircraftMap", "error", e);
        }
    }

    void highlight(GoogleMap map) {
        if (map != null) {
            try {
                ValueAnimator anim = new ValueAnimator();
                // One initial run plus 5 restarts gives 6 blinks of 1000 ms each, about 6 seconds
                // in total.
                anim.setRepeatCount(5);
                anim.setRepeatMode(ValueAnimator.RESTART);
                anim.setIntValues(0, 100);
                anim.setDuration(1000);
                anim.setEvaluator(new IntEvaluator());
                anim.setInterpolator(new AccelerateDecelerateInterpolator());
                anim.addUpdateListener(animation -> updateHighlight(animation));
                anim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Each item is restored in its own try block, so a failure on one still
                        // lets the others become visible. This keeps the last frame from leaving
                        // anything hidden.
                        try {
                            if (marker != null)
                                marker.setVisible(true);
                        } catch (Exception e) {
                        }
                        try {
                            if (secondMarker != null)
                                secondMarker.setVisible(true);
                        } catch (Exception e) {
                        }
                        try {
                            if (line != null)
                                line.setVisible(true);
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        // Cancelling mid-blink could leave items hidden, so the same restore as on
                        // end runs here.
                        try {
                            if (marker != null)
                                marker.setVisible(true);
                        } catch (Exception e) {
                        }
                        try {
                            if (secondMarker != null)
                                secondMarker.setVisible(true);
                        } catch (Exception e) {
                        }
                        try {
                            if (line != null)
                                line.setVisible(true);
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                anim.start();
            } catch (Exception e) {
                Log.e("Aircraft", "highlight", e);
            }
        }
    }
}
