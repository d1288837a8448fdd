/*
 * Draws alert samples on a Google map through the maps-utils clustering library. Each
 * AlertMarkerItem becomes a text icon built by one shared IconGenerator. The constructor reads the
 * unit, label and cluster-size preferences once. configureMarker fills MarkerOptions before a
 * marker is first created, and applyMarkerState repeats the same steps on a live Marker when an
 * item changes. Both color the icon by the sample's direction and lockout value, build an HTML
 * label of distance, speed, frequency and strength, and set the title and snippet. The two paths
 * match line for line, so a change to one must be made in the other.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import com.esplibrary.data.Direction;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;

import java.util.Locale;

public class AlertClusterRenderer extends DefaultClusterRenderer {

    /**
     * Chooses between two sets of icon colors. 0 uses the first color pair in each direction case
     * and any other value uses the second. It is set once, from the constructor's loadMode.
     */
    private int displayMode = 0;
    /**
     * Shared by every marker render. Each render sets color and text style on it just before
     * makeIcon, so the icon reflects whatever was set last.
     */
    private IconGenerator iconGenerator;

    boolean useImperial;
    boolean showSpeed;
    boolean showFrequency;
    boolean showDistance;
    /**
     * Multiplier from the sample's speed to the shown unit; e.g. a speed of 10 gives
     * round(22.36936) = 22 mph, or round(36.0) = 36 km/h.
     */
    float speedFactor;
    /**
     * Multiplier from the sample's distance to the shown unit; e.g. 1609 gives 0.99978…, printed
     * as 1.000 mi, or 1.609 km.
     */
    double distanceFactor;
    /**
     * Smallest group size drawn as a cluster; the constructor overwrites this default with the
     * stored preference.
     */
    int clusterMinSize = 5;
    Context context;


    /**
     * Every preference is read here, once, so a change made later takes effect only in a renderer
     * built afterwards.
     */
    public AlertClusterRenderer(Context context, GoogleMap map, ClusterManager clusterManager, int loadMode) {
        super(context, map, clusterManager);
        this.displayMode = loadMode;
        this.context = context;

        useImperial = JBV1App.defaultPrefs.getBoolean("useEnglish", true);
        showSpeed = JBV1App.defaultPrefs.getBoolean("mapShowSpeed", false);
        showFrequency = JBV1App.defaultPrefs.getBoolean("mapShowFrequency", false);
        showDistance = JBV1App.defaultPrefs.getBoolean("mapShowDistance", false);

        String clusterMinSizeString = JBV1App.defaultPrefs.getString("alertLogMapClusterSize", "5");
        // A stored value that isn't a whole number makes parseInt throw NumberFormatException out
        // of the constructor.
        this.clusterMinSize = Integer.parseInt(clusterMinSizeString);

        speedFactor = useImperial ? 2.236936F : 3.6F;
        distanceFactor = useImperial ? 0.000621371 : 0.001;

        // Rotation and padding are set once here and shared by all icons; the per-marker calls
        // below change only color and text style.
        iconGenerator = new IconGenerator(this.context.getApplicationContext());
        iconGenerator.setContentRotation(-90);
        iconGenerator.setRotation(90);
        iconGenerator.setContentPadding(5, 0, 5, 3);
    }

    /**
     * Returns the same color for every cluster size, so cluster bubbles don't change color as they
     * grow.
     */
    @Override
    public int getColor(int size) {
        return 0xffff0000;
    }

    /**
     * The cast sits outside any try, so an item that isn't an AlertMarkerItem throws
     * ClassCastException to the caller.
     */
    @Override
    protected void onBeforeClusterItemRendered(ClusterItem item, MarkerOptions markerOptions) {
        final AlertMarkerItem alertMarkerItem = (AlertMarkerItem) item;
        configureMarker(alertMarkerItem, markerOptions);
    }

    /**
     * Writes the icon, title and snippet into markerOptions. When the item has no sample, or an
     * error is caught, the options are left as they came in.
     */
    protected void configureMarker(final AlertMarkerItem alertMarkerItem, MarkerOptions markerOptions) {
        try {
            AlertSample aircraft = alertMarkerItem.getAlert();
            if (aircraft != null) {
                Direction direction = JBV1Util.getDirectionFromCode(aircraft.directionCode);
                StringBuilder renderingText = new StringBuilder();

                String unitSpeed = useImperial ? "mph" : "km/h";
                String unitDistance = useImperial ? "mi" : "km";
                // The sign of the lockout value drives the styling. Above zero picks the latched
                // text style and the first color of each pair, and adds " (LO)" to the snippet.
                // Below zero only adds " (WL)", and zero adds nothing.
                long first = aircraft.lockout;

                // The title is the rounded speed with its unit and no space, e.g. "22mph", whether
                // or not showSpeed is on.
                String markerTitle = Math.round(aircraft.speed * speedFactor) + unitSpeed;
                String color = "red";

                // Only Front, Side and Rear set color and style. Any other direction leaves the
                // shared generator as the previous marker left it, and the bar color stays red.
                switch (direction) {
                    case Front:
                        if (displayMode == 0) {
                            iconGenerator.setColor(first > 0 ? 0x55DD0000 : 0xAADD0000);
                            iconGenerator.setTextAppearance(first > 0 ? R.style.iconGenTextLatched : R.style.iconGenText);
                        }
                        else {
                            iconGenerator.setColor(first > 0 ? 0x88DD0000 : 0xDDDD0000);
                            iconGenerator.setTextAppearance(first > 0 ? R.style.iconGenTextLatched : R.style.iconGenText);
                        }
                        break;
                    case Side:
                        color = "green";
                        if (displayMode == 0) {
                            iconGenerator.setColor(first > 0 ? 0x5500BB00 : 0xAA00BB00);
                            iconGenerator.setTextAppearance(first > 0 ? R.style.iconGenTextLatched : R.style.iconGenText);
                        }
                        else {
                            iconGenerator.setColor(first > 0 ? 0x8800BB00 : 0xDD00BB00);
                            iconGenerator.setTextAppearance(first > 0 ? R.style.iconGenTextLatched : R.style.iconGenText);
                        }
                        break;
                    case Rear:
                        color = "yellow";
                        if (displayMode == 0) {
                            iconGenerator.setColor(first > 0 ? 0x55FFFF00 : 0xAAFFFF00);
                            iconGenerator.setTextAppearance(first > 0 ? R.style.iconGenTextLatched : R.style.iconGenText);
                        }
                        else {
                            iconGenerator.setColor(first > 0 ? 0x88FFFF00 : 0xDDFFFF00);
                            iconGenerator.setTextAppearance(first > 0 ? R.style.iconGenTextLatched : R.style.iconGenText);
                        }
                        break;
                }

                // The label is built part by part, and each later part adds two non-breaking
                // spaces only when an earlier part was written. E.g. with distance and speed on
                // and frequency off, it reads distance, two spaces, speed, then the strength part.
                if (showDistance) {
                    renderingText.append(String.format(Locale.getDefault(), "%.3f", aircraft.distance * distanceFactor) + "<small><small>" + unitDistance + "</small></small>");
                }
                if (showSpeed) {
                    if (showDistance) { // separate speed from distance if both are on
                        renderingText.append("&nbsp;&nbsp;");
                    }
                    renderingText.append(Math.round(aircraft.speed * speedFactor) + "<small><small>" + unitSpeed + "</small></small>");
                }
                // A zero frequency is always written, even with showFrequency off, because such
                // samples get no strength bars below.
                if (showFrequency || aircraft.frequency == 0) {
                    if (showSpeed || showDistance) { // separate frequency from speed or distance if either is on
                        renderingText.append("&nbsp;&nbsp;");
                    }
                    renderingText.append(JBV1Util.formatFrequency(aircraft.frequency));
                }
                // The strength part is always wrapped in a font tag colored by direction, and it
                // stays empty for zero-frequency samples.
                renderingText.append("&nbsp;");
                renderingText.append("<font color=" + color + ">");
                if (aircraft.frequency != 0) {
                    // Writes the strength number followed by that many bar glyphs, e.g. strength 3
                    // gives "3" and three bars. A strength of zero or less writes only the number.
                    int bands = aircraft.strength;
                    renderingText.append(bands);
                    for (int i = 0; i < bands; i++) { // "|" character
                        renderingText.append('\u2759');
                    }
                }
                renderingText.append("</font>");

                String text = renderingText.toString();
                // COMPACT mode turns the small tags, font color and entities into spans that
                // makeIcon draws.
                Spanned spanned = Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT);
                String snippet = "LASER";
                // Zero-frequency samples default to "LASER". They take the stored alert's url
                // instead when the database returns one that isn't empty, and any lookup error
                // keeps "LASER".
                if (aircraft.frequency == 0) {
                    try {
                        Alert a = JBV1App.primaryDatabase.getAlert(aircraft.alertId);
                        if (a != null) {
                            if (!"".equals(a.url)) {
                                snippet = a.url;
                            }
                        }
                    }
                    catch (Exception e) {
                        ;
                    }
                }
                else {
                    snippet = JBV1Util.formatFrequency(aircraft.frequency);
                }

                if (first > 0) {
                    snippet += " (LO)";
                }
                else if (first < 0) {
                    snippet += " (WL)";
                }

                // Item markers get zIndex 1, below the clusters' 150. The anchor is read from the
                // generator after makeIcon, so it matches the icon just drawn.
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(spanned))).title(markerTitle).snippet(snippet).zIndex(1.0f).anchor(iconGenerator.getAnchorU(), iconGenerator.getAnchorV());
            }
        }
        catch (Exception ex) {
            // Errors, including running out of memory while making the bitmap, are only logged.
            // This keeps one sample's failure from propagating out of the render callback.
            Log.e("AlertClusterRenderer", "onBeforeClusterItemRendered", ex);
        }
        catch (OutOfMemoryError oom) {
            Log.e("AlertClusterRenderer", "onBeforeClusterItemRendered", oom);
        }
    }

    /**
     * Cluster markers get zIndex 150 and alpha 0.75 before the default renderer fills in the rest,
     * which places them above item markers at zIndex 1.
     */
    @Override // clusters.
    protected void onBeforeClusterRendered(Cluster cluster, MarkerOptions markerOptions) {
        markerOptions.zIndex(150.0f);
        markerOptions.alpha(0.75f);
        super.onBeforeClusterRendered(cluster, markerOptions);
    }

    /**
     * Runs once an item's marker exists; refreshMarker only hands it back to the default renderer.
     */
    @Override
    protected void onClusterItemRendered(ClusterItem item, Marker marker) {
        final AlertMarkerItem alertMarkerItem = (AlertMarkerItem) item;
        refreshMarker(alertMarkerItem, marker);
    }

    protected void refreshMarker(final AlertMarkerItem alertMarkerItem, Marker marker) {
        // re-invoke the default renderer
        super.onClusterItemRendered(alertMarkerItem, marker);
    }

    /**
     * Repeats the cluster zIndex and alpha, so a cluster marker updated in place stacks and fades
     * like a newly created one.
     */
    @Override // clusters.
    protected void onClusterUpdated(Cluster cluster, Marker marker) {
        marker.setZIndex(150.0f);
        marker.setAlpha(0.75f);
        super.onClusterUpdated(cluster, marker);
    }


    @Override // clusters.
    protected boolean shouldRenderAsCluster(Cluster cluster) {
        // A group is drawn as a cluster only when cluster.getSize() reaches clusterMinSize.
        return cluster.getSize() >= this.clusterMinSize;
    }

    /**
     * Runs when an item already on the map changes; applyMarkerState redraws it with the same
     * rules configureMarker uses.
     */
    @Override
    protected void onClusterItemUpdated(ClusterItem item, Marker marker) {
        final AlertMarkerItem alertMarkerItem = (AlertMarkerItem) item;
        applyMarkerState(alertMarkerItem, marker);
    }

    /**
     * Follows configureMarker step for step but writes to the live Marker, so new and updated
     * markers look alike only while both methods stay in step.
     */
    protected void applyMarkerState(final AlertMarkerItem alertMarkerItem, Marker marker) {
        try {
            AlertSample alert = alertMarkerItem.getAlert();
            if (alert != null) {
                Direction direction = JBV1Util.getDirectionFromCode(alert.directionCode);
                StringBuilder renderingText = new StringBuilder();

                String unitSpeed = useImperial ? "mph" : "km/h";
                String unitDistance = useImperial ? "mi" : "km";
                String color = "red";

                long first = alert.lockout;

                String markerTitle = Math.round(alert.speed * speedFactor) + unitSpeed;
                switch (direction) {
                    case Front:
                        if (displayMode == 0) {
                            iconGenerator.setColor(first > 0 ? 0x55DD0000 : 0xAADD0000);
                            iconGenerator.setTextAppearance(first > 0 ? R.style.iconGenTextLatched : R.style.iconGenText);
                        }
                        else {
                            iconGenerator.setColor(first > 0 ? 0x88DD0000 : 0xDDDD0000);
                            iconGenerator.setTextAppearance(first > 0 ? R.style.iconGenTextLatched : R.style.iconGenText);
                        }
                        break;
                    case Side:
                        color = "green";
                        if (displayMode == 0) {
                            iconGenerator.setColor(first > 0 ? 0x5500BB00 : 0xAA00BB00);
                            iconGenerator.setTextAppearance(first > 0 ? R.style.iconGenTextLatched : R.style.iconGenText);
                        }
                        else {
                            iconGenerator.setColor(first > 0 ? 0x8800BB00 : 0xDD00BB00);
                            iconGenerator.setTextAppearance(first > 0 ? R.style.iconGenTextLatched : R.style.iconGenText);
                        }
                        break;
                    case Rear:
                        color = "yellow";
                        if (displayMode == 0) {
                            iconGenerator.setColor(first > 0 ? 0x55FFFF00 : 0xAAFFFF00);
                            iconGenerator.setTextAppearance(first > 0 ? R.style.iconGenTextLatched : R.style.iconGenText);
                        }
                        else {
                            iconGenerator.setColor(first > 0 ? 0x88FFFF00 : 0xDDFFFF00);
                            iconGenerator.setTextAppearance(first > 0 ? R.style.iconGenTextLatched : R.style.iconGenText);
                        }
                        break;
                }
                // using HTML for text styling

                if (showDistance) {
                    renderingText.append(String.format(Locale.getDefault(), "%.3f", alert.distance * distanceFactor) + "<small><small>" + unitDistance + "</small></small>");
                }
                if (showSpeed) {
                    if (showDistance) {
                        renderingText.append("&nbsp;&nbsp;");
                    }
                    renderingText.append(Math.round(alert.speed * speedFactor) + "<small><small>" + unitSpeed + "</small></small>");
                }
                if (showFrequency || alert.frequency == 0) {
                    if (showSpeed || showDistance) {
                        renderingText.append("&nbsp;&nbsp;");
                    }
                    renderingText.append(JBV1Util.formatFrequency(alert.frequency));
                }
                renderingText.append("&nbsp;" + "<font color=" + color + ">");
                if (alert.frequency != 0) {
                    int bands = alert.strength;
                    renderingText.append(bands);
                    for (int i = 0; i < bands; i++) { // "|" character
                        renderingText.append('\u2759');
                    }
                }
                renderingText.append("</font>");

                String text = renderingText.toString();
                Spanned spanned = Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT);
                String snippet = "LASER";
                if (alert.frequency == 0) {
                    try {
                        Alert a = JBV1App.primaryDatabase.getAlert(alert.alertId);
                        if (a != null) {
                            if (!"".equals(a.url)) {
                                snippet = a.url;
                            }
                        }
                    }
                    catch (Exception e) {
                        ;
                    }
                }
                else {
                    snippet = JBV1Util.formatFrequency(alert.frequency);
                }

                if (first > 0) {
                    snippet += " (LO)";
                }
                else if (first < 0) {
                    snippet += " (WL)";
                }
                // These setters change a marker already on the map, so a failure partway through
                // leaves it with only some fields updated.
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(spanned)));
                marker.setTitle(markerTitle);
                marker.setSnippet(snippet);
                marker.setZIndex(1.0f);
                marker.setAnchor(iconGenerator.getAnchorU(), iconGenerator.getAnchorV());
            }
        }
        catch (Exception ex) {
            // As in configureMarker, errors are logged and the marker keeps whatever it had.
            Log.e("AlertClusterRenderer", "onBeforeClusterItemRendered", ex);
        }
        catch (OutOfMemoryError oom) {
            Log.e("AlertClusterRenderer", "onBeforeClusterItemRendered", oom);
        }
    }
}
