/*
 * Renders alert samples as map markers through the maps clustering library. The library calls the
 * overridden hooks, which turn each AlertMarkerItem's AlertSample into a text icon, title and
 * snippet, and style clusters as half-transparent markers drawn above the items. Preferences read
 * once in the constructor fix the units, the cluster threshold and the speed factor for the
 * renderer's whole life. applyClusterItemOptions builds the options for a new marker, and
 * updateMarker applies the same rules to an existing one. Both use one shared IconGenerator whose
 * colour and text style carry over between calls.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.util.Log;

import com.esplibrary.data.Direction;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;

public class MapClusterRenderer extends DefaultClusterRenderer<AlertMarkerItem> {
    /**
     * Groups smaller than this are drawn as individual items; the constructor overwrites it from
     * preferences.
     */
    int clusterMinSize = 5;
    Context context;
    boolean showSpeed;
    boolean showFrequency;
    boolean useEnglish;
    /**
     * One generator is reused for every icon, so a colour or text style set for one item stays in
     * place until another item sets its own.
     */
    private IconGenerator iconFactory;
    double speedMultiplier;

    public MapClusterRenderer(Context context, GoogleMap map, ClusterManager<AlertMarkerItem> clusterManager) {
        super(context, map, clusterManager);
        this.context = context;
        this.useEnglish = JBV1App.defaultPrefs.getBoolean("useEnglish", true);
        this.showSpeed = JBV1App.defaultPrefs.getBoolean("mapShowSpeed", false);
        this.showFrequency = JBV1App.defaultPrefs.getBoolean("mapShowFrequency", false);
        // The cluster size preference is stored as a string; a value that is not an integer makes
        // Integer.parseInt throw NumberFormatException here, and construction fails.
        this.clusterMinSize = Integer.parseInt(JBV1App.defaultPrefs.getString("alertLogMapClusterSize", "5"));
        // Speeds are multiplied by this factor and rounded, then labelled MPH when useEnglish is
        // set and km/h otherwise.
        this.speedMultiplier = this.useEnglish ? (double) 2.236936F : (double) 3.6F;
        this.iconFactory = new IconGenerator(this.context.getApplicationContext());
        this.iconFactory.setContentRotation(0);
        this.iconFactory.setRotation(0);
        this.iconFactory.setContentPadding(5, 3, 7, 3);
    }

    @Override
    protected void onBeforeClusterItemRendered(AlertMarkerItem alertMarkerItem, MarkerOptions markerOptions) {
        this.applyClusterItemOptions(alertMarkerItem, markerOptions);
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<AlertMarkerItem> cluster, MarkerOptions markerOptions) {
        // Clusters get z-index 100 and half opacity before the library adds its default cluster
        // icon, which keeps them above item markers at z-index 0.
        markerOptions.zIndex(100.0F);
        markerOptions.alpha(0.5F);
        super.onBeforeClusterRendered(cluster, markerOptions);
    }

    @Override
    protected void onClusterItemRendered(AlertMarkerItem alertMarkerItem, Marker marker) {
        this.bindMarker(alertMarkerItem, marker);
    }

    @Override
    protected void onClusterItemUpdated(AlertMarkerItem alertMarkerItem, Marker marker) {
        this.updateMarker(alertMarkerItem, marker);
    }

    @Override
    protected void onClusterUpdated(Cluster<AlertMarkerItem> cluster, Marker marker) {
        // Repeats the z-index and alpha on an existing cluster marker, so an update keeps the look
        // of the first render.
        marker.setZIndex(100.0F);
        marker.setAlpha(0.5F);
        super.onClusterUpdated(cluster, marker);
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster<AlertMarkerItem> cluster) {
        // With the default threshold of 5, a group of 4 alerts shows four markers and a group of 5
        // shows one cluster.
        return cluster.getSize() >= this.clusterMinSize;
    }

    /**
     * Lets the library fill in its defaults first, then overwrites icon, title, snippet, z-index
     * and anchor from the item's AlertSample. Items without a sample keep the defaults. Any
     * exception or OutOfMemoryError is logged, leaving the options as they were set up to that
     * point.
     */
    protected void applyClusterItemOptions(AlertMarkerItem markerItem, MarkerOptions markerOptions) {
        try {
            super.onBeforeClusterItemRendered(markerItem, markerOptions);
            AlertSample alert = markerItem.getAlert();
            if (alert != null) {
                Direction direction = JBV1Util.getDirectionFromCode(alert.altitudeGeo);
                StringBuilder builder = new StringBuilder("");
                // Direction picks the icon colour, and a positive firstSeen picks the seen colour
                // and text style over the normal ones. Any other direction sets neither, so the
                // generator keeps the previous item's choice.
                switch (direction) {
                    case Front:
                        this.iconFactory.setColor(alert.firstSeen > 0L ? -1998782464 : -857931776);
                        this.iconFactory.setTextAppearance(alert.firstSeen > 0L ? R.style.MapClusterTextSeen : R.style.MapClusterText);
                        break;
                    case Side:
                        this.iconFactory.setColor(alert.firstSeen > 0L ? -2013218048 : -872367360);
                        this.iconFactory.setTextAppearance(alert.firstSeen > 0L ? R.style.MapClusterTextSeen : R.style.MapClusterText);
                        break;
                    case Rear:
                        this.iconFactory.setColor(alert.firstSeen > 0L ? -1996488960 : -855638272);
                        this.iconFactory.setTextAppearance(alert.firstSeen > 0L ? R.style.MapClusterTextSeen : R.style.MapClusterText);
                }

                // altitudeBaro is also the value formatFrequency prints below. The thresholds pick
                // a label: for example, 24150 is above 20000 but not above 30000 and gives "K",
                // and 0 gives "L".
                if (alert.altitudeBaro > 30000) {
                    builder.append("Ka");
                } else if (alert.altitudeBaro > 20000) {
                    builder.append("K");
                } else if (alert.altitudeBaro > 12000) {
                    builder.append("Ku");
                } else if (alert.altitudeBaro > 9000) {
                    builder.append("X");
                } else {
                    builder.append("L");
                }

                // groundSpeed is appended only when altitudeBaro is non-zero, so a zero value
                // leaves the icon text as just "L".
                if (alert.altitudeBaro != 0) {
                    builder.append(alert.groundSpeed);
                }

                String title = alert.source;
                String description = JBV1Util.formatFrequency(alert.altitudeBaro);
                // A positive firstSeen appends " (LO)", a negative one appends " (WL)", and zero
                // adds nothing.
                if (alert.firstSeen > 0L) {
                    description = description + " (LO)";
                } else if (alert.firstSeen < 0L) {
                    description = description + " (WL)";
                }

                // For example, speedKnots 20 with useEnglish gives 20 × 2.236936 ≈ 44.74, rounded
                // to 45, for a snippet ending "- 45 MPH".
                String snippet = description + " - " + Math.round((double) alert.speedKnots * this.speedMultiplier) + (this.useEnglish ? " MPH" : "km/h");
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(this.iconFactory.makeIcon(builder.toString())))
                        .title(title)
                        .snippet(snippet)
                        .zIndex(0.0F)
                        .anchor(this.iconFactory.getAnchorU(), this.iconFactory.getAnchorV());
            }
        } catch (Exception | OutOfMemoryError throwable) {
            Log.e("MapClusterRenderer", "onBeforeClusterItemRendered", throwable);
        }
    }

    static final String[] circledDigits =
            {"\u278a", "\u278a\u278b", "\u278a\u278b\u278c", "\u278a\u278b\u278c\u278d",
             "\u278a\u278b\u278c\u278d\u278e", "\u278a\u278b\u278c\u278d\u278e\u278f", "\u278a\u278b\u278c\u278d\u278e\u278f\u2790",
             "\u278a\u278b\u278c\u278d\u278e\u278f\u2790\u2791"};

    /**
     * Stores the alert sample as the marker's tag and links the item to its marker, then runs the
     * library's own post-render handling.
     */
    protected void bindMarker(AlertMarkerItem markerItem, Marker marker) {
        marker.setTag(markerItem.getAlert());
        markerItem.setMarker(marker);
        super.onClusterItemRendered(markerItem, marker);
    }

    /**
     * Runs the library's update first, then applies the labelling rules of applyClusterItemOptions
     * directly to the existing marker. Changing one method without the other makes new and updated
     * markers look different.
     */
    protected void updateMarker(AlertMarkerItem markerItem, Marker marker) {
        super.onClusterItemUpdated(markerItem, marker);
        try {
            AlertSample alert = markerItem.getAlert();
            if (alert != null) {
                Direction direction = JBV1Util.getDirectionFromCode(alert.altitudeGeo);
                StringBuilder builder = new StringBuilder("");
                switch (direction) {
                    case Front:
                        this.iconFactory.setColor(alert.firstSeen > 0L ? -1998782464 : -857931776);
                        this.iconFactory.setTextAppearance(alert.firstSeen > 0L ? R.style.MapClusterTextSeen : R.style.MapClusterText);
                        break;
                    case Side:
                        this.iconFactory.setColor(alert.firstSeen > 0L ? -2013218048 : -872367360);
                        this.iconFactory.setTextAppearance(alert.firstSeen > 0L ? R.style.MapClusterTextSeen : R.style.MapClusterText);
                        break;
                    case Rear:
                        this.iconFactory.setColor(alert.firstSeen > 0L ? -1996488960 : -855638272);
                        this.iconFactory.setTextAppearance(alert.firstSeen > 0L ? R.style.MapClusterTextSeen : R.style.MapClusterText);
                }

                if (alert.altitudeBaro > 30000) {
                    builder.append("Ka");
                } else if (alert.altitudeBaro > 20000) {
                    builder.append("K");
                } else if (alert.altitudeBaro > 12000) {
                    builder.append("Ku");
                } else if (alert.altitudeBaro > 9000) {
                    builder.append("X");
                } else {
                    builder.append("L");
                }

                if (alert.altitudeBaro != 0) {
                    builder.append(alert.groundSpeed);
                }

                String source = alert.source;
                String alertDescription = JBV1Util.formatFrequency(alert.altitudeBaro);
                if (alert.firstSeen > 0L) {
                    alertDescription = alertDescription + " (LO)";
                } else if (alert.firstSeen < 0L) {
                    alertDescription = alertDescription + " (WL)";
                }

                String description = alertDescription + " - " + Math.round((double) alert.speedKnots * this.speedMultiplier) + (this.useEnglish ? " MPH" : "km/h");
                // Each setter replaces one marker value in turn; an exception part-way through
                // leaves the earlier ones applied and is logged below.
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(this.iconFactory.makeIcon(builder.toString())));
                marker.setTitle(source);
                marker.setSnippet(description);
                marker.setZIndex(0.0F);
                marker.setAnchor(this.iconFactory.getAnchorU(), this.iconFactory.getAnchorV());
            }
        } catch (Exception | OutOfMemoryError throwable) {
            Log.e("MapClusterRenderer", "onClusterItemUpdated", throwable);
        }
    }
}
