/*
 * Draws AlertMarker-backed map items for the Google Maps clustering utility. Single items get an
 * icon, a title built from the display name and speed, a snippet naming the source, a rotation and
 * a flat, draggable style. Groups of at least the configured size are drawn as clusters above
 * single markers, at half opacity. Rendered markers are tagged with their AlertMarker and stored
 * on the item, so code can go from a Marker to its data and back.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

public class MarkClusterRenderer extends DefaultClusterRenderer<MapMarkerItem2> {

    /**
     * Smallest group drawn as a cluster, read from the marksMapClusterSize preference.
     */
    int minClusterSize = 3;
    Context context;
    /**
     * Read once at construction, so a changed useEnglish preference takes effect only with a new
     * renderer.
     */
    boolean useEnglish;

    public MarkClusterRenderer(Context context, GoogleMap map, ClusterManager<MapMarkerItem2> clusterManager) {
        super(context, map, clusterManager);

        this.context = context;
        minClusterSize = JBV1App.defaultPrefs.getInt("marksMapClusterSize", 3);
        useEnglish = JBV1App.defaultPrefs.getBoolean("useEnglish", true);
    }

    @Override
    protected void onBeforeClusterItemRendered(MapMarkerItem2 item, MarkerOptions markerOptions) {
        applyMarkerOptions(item, markerOptions);
    }

    protected void applyMarkerOptions(MapMarkerItem2 item, MarkerOptions markerOptions) {
        try {
            // Base defaults are applied first, then overridden by the options set below.
            super.onBeforeClusterItemRendered(item, markerOptions);
            AlertMarker marker = item.getOwner();

            String snippet = marker.getDisplayName();
            String title = "Source unknown";
            // Unknown alertType values keep the "Source unknown" label.
            switch (marker.alertType) {
                case 0:
                    title = "User mark";
                    break;
                case 1:
                    title = "\uD83C\uDDFA\uD83C\uDDF8 \uD83C\uDDE8\uD83C\uDDE6 POI-Factory";
                    break;
                case 2:
                    title = "\uD83C\uDF0F ExCam";
                    break;
                case 3:
                    title = "\uD83C\uDF0F ALPR";
                    break;
                case 4:
                    title = "\uD83C\uDDFA\uD83C\uDDF8 \uD83C\uDDE8\uD83C\uDDE6 ExCam";
                    break;
                case 5:
                    title = "ExCam custom";
                    break;
            }

            if (useEnglish) {
                // Speed is appended only when positive; for example, "Main St" with 45 gives "Main
                // St - 45 MPH".
                if (marker.speedMph > 0) snippet += " - " + marker.speedMph + " MPH";
            } else {
                if (marker.speedKmh > 0) snippet += " - " + marker.speedKmh + " km/h";
            }

            // The title holds the name and speed and the snippet holds the source label; rotation
            // comes from speedValue and the vertical anchor from getMarkerScale.
            markerOptions
                    .icon(BitmapDescriptorFactory.fromResource(marker.getIconRes(true)))
                    .title(snippet)
                    .snippet(title)
                    .zIndex(0)
                    .flat(true)
                    .rotation((float) marker.speedValue)
                    .draggable(true)
                    .anchor(0.5f, marker.getMarkerScale());
        } catch (Exception | OutOfMemoryError e) {
            Log.e("MarkClusterRenderer", "onBeforeClusterItemRendered", e);
        }
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<MapMarkerItem2> cluster, MarkerOptions markerOptions) {
        // Clusters sit at z-index 100, above single markers at 0; onClusterUpdated applies the
        // same values.
        markerOptions.zIndex(100);
        markerOptions.alpha(0.5f);
        super.onBeforeClusterRendered(cluster, markerOptions);
    }

    @Override
    protected void onClusterItemRendered(MapMarkerItem2 item, Marker marker) {
        bindMarker(item, marker);
    }

    protected void bindMarker(MapMarkerItem2 item, Marker marker) {
        // The tag lets marker handlers recover the AlertMarker from a Marker.
        marker.setTag(item.getOwner());
        item.setMarker(marker);
        super.onClusterItemRendered(item, marker);
    }

    @Override
    protected void onClusterItemUpdated(MapMarkerItem2 item, Marker marker) {
        resetMarker(item, marker);
    }

    protected void resetMarker(MapMarkerItem2 item, Marker marker) {
        super.onClusterItemUpdated(item, marker);
        try {
            // Updated markers lose the title and snippet set at first render and go back to
            // z-index 0.
            marker.setTitle("");
            marker.setSnippet("");
            marker.setZIndex(0);
        } catch (Exception | OutOfMemoryError e) {
            Log.e("MarkClusterRenderer", "onClusterItemUpdated", e);
        }
    }

    @Override
    protected void onClusterUpdated(Cluster<MapMarkerItem2> cluster, Marker marker) {
        marker.setZIndex(100);
        marker.setAlpha(0.5f);
        super.onClusterUpdated(cluster, marker);
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster<MapMarkerItem2> cluster) {
        // With the default of 3, two nearby items stay separate and three become a cluster.
        return cluster.getSize() >= minClusterSize;
    }
}
