/*
 * Draws the map's cluster and single-item markers. A group of two or more items becomes a cluster
 * marker. Its icon is a text summary made by counting the items by category. A single item gets
 * either a plain resource icon or a text bubble from one of three IconGenerators. Text sizes come
 * from preferences, which the constructor loads before it configures the generators. The
 * generators are shared state: each build step swaps a generator's background only when the
 * drawable resource changes, and the last*IconRes fields track this. showClusterDialog lists the
 * cluster's items sorted by distance. A location listener keeps the rows current until the dialog
 * is dismissed.
 */
package com.obrivex.jbv1;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import geo.GeoDistance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Raw DefaultClusterRenderer: the overridden callbacks cast each ClusterItem to MapMarkerItem, so
 * any other item type fails with ClassCastException in those casts.
 */
public class ClusterMarkerRenderer extends DefaultClusterRenderer {
    /**
     * Each marker kind gets its own generator so that it keeps its own background, rotation and
     * text style between calls; the build methods change these settings in place before each
     * makeIcon.
     */
    private final IconGenerator clusterIconGenerator;
    private final IconGenerator csaIconGenerator;
    private final IconGenerator markIconGenerator;

    /**
     * 30 * 60 * 1000 = 1,800,000 milliseconds.
     */
    long reportExpiryMillis = 30 * 60 * 1000;

    Context appContext;

    private final V1Screen screen;

    /**
     * When a flag is false, updateItemMarker gives that kind of item a plain resource icon instead
     * of a generated text bubble.
     */
    boolean showCsaText;
    boolean showMarkText;

    /**
     * Style resource ids set by loadMarkerTextStyles; the Main variants go with priority
     * backgrounds and the Sub variants with the others.
     */
    int clusterTextStyleMain;
    int clusterTextStyleSub;
    int csaTextStyleMain;
    int csaTextStyleSub;
    int markTextStyleMain;
    int markTextStyleSub;

    /**
     * Read by shouldRenderAsCluster, so a group of one item is drawn as that item's own marker.
     */
    private final int minClusterSize = 2;

    /**
     * Last background drawable given to each generator; 0 means none yet. Android resource ids are
     * nonzero, so the first build always sets a background.
     */
    int lastClusterIconRes = 0;
    int lastCsaIconRes = 0;
    int lastMarkIconRes = 0;


    public ClusterMarkerRenderer(V1Screen s, GoogleMap map, ClusterManager clusterManager) {
        super(s.getApplicationContext(), map, clusterManager);
        appContext = s.getApplicationContext();
        screen = s;

        // Must run before the setTextAppearance calls below; until it runs the style fields are
        // still 0.
        loadMarkerTextStyles();

        // --- Configure Icons ---
        clusterIconGenerator = new IconGenerator(appContext.getApplicationContext());
        clusterIconGenerator.setContentRotation(0);
        clusterIconGenerator.setRotation(0);
        // Padding is 16 dp on the left and right, with a raw 1 px at the top and 4 px at the
        // bottom.
        clusterIconGenerator.setContentPadding(JBV1Util.dpToPxInt(16), 1, JBV1Util.dpToPxInt(16), 4);
        clusterIconGenerator.setTextAppearance(clusterTextStyleMain);

        csaIconGenerator = new IconGenerator(appContext.getApplicationContext());
        // The content rotation of -90 and the frame rotation of 90 cancel out, so the text reads
        // level inside the turned background; the mark generator uses the opposite pair.
        // updateItemMarker later resets both generators to a frame rotation of -90 and a content
        // rotation of 90.
        csaIconGenerator.setContentRotation(-90);
        csaIconGenerator.setRotation(90);
        csaIconGenerator.setContentPadding(JBV1Util.dpToPxInt(16), 1, JBV1Util.dpToPxInt(16), 4);
        csaIconGenerator.setTextAppearance(csaTextStyleMain);

        markIconGenerator = new IconGenerator(appContext.getApplicationContext());
        markIconGenerator.setContentRotation(90);
        markIconGenerator.setRotation(-90);
        markIconGenerator.setContentPadding(JBV1Util.dpToPxInt(16), 1, JBV1Util.dpToPxInt(16), 4);
        markIconGenerator.setTextAppearance(markTextStyleMain);

        // --- Configure ---
        setMinClusterSize(2);
        // Markers appear and move without transition animation; together with the minimum size of
        // 2, this sets the base renderer's behaviour.
        setAnimation(false);
    }

    /**
     * Shows typeCode in the text view. It enables or greys out the report controls depending on
     * canReportAlert. Greying applies the colour filter 0xFFC0C0C0, hides the secondary button and
     * removes both click listeners so stale handlers cannot fire. Both image views must be
     * non-null for any button change. The method runs when a row is built and again on every
     * location update, so reportability is checked again each time.
     */
    private void updateRowControls(MapAlert p, ImageView imgBadge, ImageView btnPrimary, TextView text) {
        try {

            boolean useReportButtons = screen.canReportAlert(p, false);

            if (text != null) text.setText(String.valueOf(p.typeCode));

            if (imgBadge != null && btnPrimary != null) {
                if (!useReportButtons) {
                    imgBadge.setColorFilter(0xFFC0C0C0);
                    btnPrimary.setVisibility(View.INVISIBLE);
                    imgBadge.setOnClickListener(null);
                    btnPrimary.setOnClickListener(null);
                } else {
                    imgBadge.clearColorFilter();
                    btnPrimary.setVisibility(View.VISIBLE);

                    imgBadge.setOnClickListener(v -> onReportPrimaryAction(p, v));
                    btnPrimary.setOnClickListener(v -> onReportSecondaryAction(p, v));
                }
            }

        } catch (Exception e) {
            // On failure the row keeps whatever state it had before this call.
            Log.e("ClusterRenderer", "error", e);
        }
    }


    @Override
    protected boolean shouldRenderAsCluster(Cluster cluster) {
        // With minClusterSize 2, a group of 2 becomes a cluster marker and a group of 1 does not.
        return cluster.getSize() >= minClusterSize;
    }


    public void showClusterDialog(Dialog dialog, final Cluster<MapMarkerItem> clusterRef) {
        // Without a dialog nothing is built or registered.
        if (dialog == null) return;

        try {

            // Row views of each item, refreshed when the location changes
            final HashMap<MapMarkerItem, ImageView> itemArrowImages = new HashMap<>();
            // Arrows and distances are stored for every item. The three button and text maps get
            // entries only for vehicle rows, and updateRowViews walks itemImgButtons to find those
            // rows.
            final HashMap<MapMarkerItem, TextView> itemDistanceText = new HashMap<>();
            final HashMap<MapMarkerItem, ImageView> itemImgButtons = new HashMap<>();
            final HashMap<MapMarkerItem, ImageView> itemSecondaryButtons = new HashMap<>();
            final HashMap<MapMarkerItem, TextView> itemTexts = new HashMap<>();

            // The forwarder holds these five maps, so rows added to them later in this method are
            // still refreshed.
            final LocationTracker.FixListener locationListener =
                    new LocationEventForwarder(this, itemArrowImages, itemDistanceText, itemImgButtons, itemSecondaryButtons, itemTexts);

            // The same listener instance is captured here and registered below, so dismissing the
            // dialog removes exactly what was added.
            dialog.setOnDismissListener(d -> onDetailsDismissed(locationListener, d));

            // Android requires window features to be requested before setContentView.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.map_cluster_detail);

            TableLayout tableLayout = dialog.findViewById(R.id.table_layout);

            // OK button zooms to the cluster
            final Button okButton = dialog.findViewById(R.id.ok_button);
            okButton.setOnClickListener(v -> zoomAndDismiss(clusterRef, dialog, v));

            Button btnCancel = dialog.findViewById(R.id.cancel_cluster);
            btnCancel.setOnClickListener(v -> dismissDialog(dialog, v));

            // Sort items by distance
            List<MapMarkerItem> sortedItems = new ArrayList<>(clusterRef.getItems());
            // The cluster's items are copied into a new list so that it can be sorted in place,
            // nearest first by getDistanceFromHome.
            Collections.sort(sortedItems, (a, b) -> compareByDistance(a,b));

            // Add a TableRow for each item
            for (final MapMarkerItem item : sortedItems) {
                try {

                    // Inflated with attachToRoot false so the row gets the table's layout params;
                    // it is attached by addView at the end of the loop body.
                    TableRow row = (TableRow) screen.getLayoutInflater().inflate(R.layout.map_cluster_marker, tableLayout, false);

                    TextView text = (TextView) row.findViewById(R.id.txt_cluster_mkr);
                    ImageView arrow = (ImageView) row.findViewById(R.id.img_indicator);
                    TextView distance = (TextView) row.findViewById(R.id.txt_distance);
                    RelativeLayout llButtons = (RelativeLayout) row.findViewById(R.id.imgbuttons);

                    itemArrowImages.put(item, arrow);
                    itemDistanceText.put(item, distance);

                    // Vehicle rows wire up their report controls. Other rows hide the button
                    // container with INVISIBLE, which keeps its space so the columns stay aligned.
                    if (item.isVehicle()) {
                        MapAlert vehicle = item.getRecord();

                        ImageView btn1 = (ImageView) row.findViewById(R.id.imgBtn1);
                        ImageView btn2 = (ImageView) row.findViewById(R.id.imgBtn2);
                        TextView txt1 = (TextView) row.findViewById(R.id.txtBtn);

                        itemImgButtons.put(item, btn1);
                        itemTexts.put(item, txt1);
                        itemSecondaryButtons.put(item, btn2);

                        updateRowControls(vehicle, btn1, btn2, txt1);

                        // Only police records fill the note field; other rows keep the layout's
                        // default text.
                        if (vehicle.isPolice) {
                            TextView txtNote = (TextView) row.findViewById(R.id.txt_note);
                            txtNote.setText(vehicle.note);
                        }
                    } else {
                        llButtons.setVisibility(View.INVISIBLE);
                    }

                    text.setText(item.getIdentifier());
                    // The arrow angle is the item's getAltitude value minus the map bearing; for
                    // example, 90 with a bearing of 30 gives a rotation of 60 degrees.
                    // updateRowViews applies the same formula on each update.
                    arrow.setRotation(item.getAltitude() - screen.mapBearing);
                    distance.setText(distanceFormat(item.getPosition()));

                    // Row taps open the item's own detail action through onClusterRowClick.
                    row.setOnClickListener(v -> onClusterRowClick(item, v));
                    // Add the row to the table
                    tableLayout.addView(row);

                } catch (Exception e) {
                    // A failing row is logged and skipped; the remaining rows are still added.
                    Log.e("ClusterRenderer", "error inflating or adding cluster row", e);
                }
            }

            // Show the dialog
            try {
                // Kept in its own try so that a failure to show still lets the listener be
                // registered below.
                dialog.show();
            } catch (Exception e) {
                Log.e("ClusterRenderer", "error showing dialog", e);
            }

            // Register listener to update indicators when location changes
            try {
                // Registered only after every row is built, so the first location event finds all
                // maps filled.
                LocationTracker.addListener(locationListener);
            } catch (Exception e) {
                Log.e("ClusterRenderer", "error", e);
            }

        } catch (Exception e) {
            Log.e("ClusterRenderer", "error", e);
        }
    }

    /**
     * Stops location updates for this dialog's rows.
     */
    private static void onDetailsDismissed(LocationTracker.FixListener locationListener, DialogInterface d) {
        LocationTracker.removeListener(locationListener);
    }

    private void zoomAndDismiss(Cluster<MapMarkerItem> clusterRef, Dialog dialog, View v) {
        try {
            // The zoom runs first, then the dialog closes; failures in either step are swallowed.
            zoomToCluster(clusterRef);
            dialog.dismiss();
        } catch (Exception ignored) {
        }
    }

    private static void dismissDialog(Dialog dialog, View v) {
        try {
            dialog.dismiss();
        } catch (Exception ignored) {
        }
    }

    private double distanceToUser(LatLng point) {
        // Uses the same GeoDistance.distance value that distanceFormat treats as metres.
        return GeoDistance.distance(JBV1App.getLatLng(), point);
    }

    /**
     * Converts the metre distance from the user's position into miles or kilometres with one
     * decimal. Locale.US keeps the decimal point as a dot. For example, 1609 m becomes 1609 ×
     * 0.000621371 ≈ 0.9998, shown as "1.0 mi"; 2460 m becomes "2.5 km".
     */
    private String distanceFormat(LatLng point) {
        LatLng userLatLng = JBV1App.getLatLng();
        double distanceM = GeoDistance.distance(userLatLng, point);

        if (JBV1App.isUseEnglish()) {
            // Convert to miles and format to 1 decimal place
            double distanceMi = distanceM * 0.000621371;
            return String.format(Locale.US, "%.1f mi", distanceMi);
        } else {
            // Convert to kilometers and format to 1 decimal place
            double distanceKm = distanceM * 0.001;
            return String.format(Locale.US, "%.1f km", distanceKm);
        }
    }

    // Build a cluster icon from all items in the cluster
    private Bitmap buildClusterIcon(Cluster<MapMarkerItem> cluster) {

        // Counts the items by category in one pass, picks a background by priority, then builds
        // one text line per category present.
        int clusterIconId;

        int rlcCount = 0;
        int markCount = 0;
        int lrCount = 0;
        int policeCount = 0;
        int hazardCount = 0;
        int redirectCount = 0;
        int accidentCount = 0;
        int cameraCount = 0;
        int eotCount = 0;
        int otherCount = 0;

        // Most of these sums add each record's typeCode rather than counting records. lpConfirm is
        // different: it gains 1 for each mark with typeCode 40.
        int policeConfirm = 0;
        int hazardConfirm = 0;
        int accidentConfirm = 0;
        int vehicleConfirm = 0;
        int lpConfirm = 0;

        // Used as sets of distinct labels; the stored value 0 is never read.
        Map<String, Integer> hazardtypes = new HashMap<>();
        Map<String, Integer> marktypes = new HashMap<>();

        // -1 means no item of that category was seen. The first age replaces it, and later ages
        // replace it only when they are smaller, which leaves the youngest item's age.
        long hazardMinAge = -1;
        long policeMinAge = -1;
        long accidentMinAge = -1;
        long crashMinAge = -1;
        long cameraMinAge = -1;
        long eotMinAge = -1;


        for (MapMarkerItem item : cluster.getItems()) {
            // Kind 0 items are records. Every other kind is read through getAircraft.
            if (item.getKind() == 0) {
                MapAlert vehicle = item.getRecord();
                if (vehicle != null) {
                    // The first true flag decides the category, in this order: isPolice, isMuted,
                    // isDirty, isAccident, isReady, isEdited. A record with none of these flags,
                    // or a null record, is not counted at all. isDirty feeds redirectCount,
                    // accidentConfirm and accidentMinAge; isAccident feeds accidentCount,
                    // vehicleConfirm and crashMinAge.
                    if (vehicle.isPolice) {
                        policeCount++;
                        policeConfirm += vehicle.typeCode;
                        if (vehicle.getAgeMillis() < policeMinAge || policeMinAge == -1)
                            policeMinAge = vehicle.getAgeMillis();

                    } else if (vehicle.isMuted) {
                        hazardtypes.put(vehicle.title, 0);
                        hazardCount++;
                        hazardConfirm += vehicle.typeCode;
                        if (vehicle.getAgeMillis() < hazardMinAge || hazardMinAge == -1)
                            hazardMinAge = vehicle.getAgeMillis();

                    } else if (vehicle.isDirty) {
                        redirectCount++;
                        accidentConfirm += vehicle.typeCode;
                        if (vehicle.getAgeMillis() < accidentMinAge || accidentMinAge == -1)
                            accidentMinAge = vehicle.getAgeMillis();

                    } else if (vehicle.isAccident) {
                        accidentCount++;
                        vehicleConfirm += vehicle.typeCode;
                        if (vehicle.getAgeMillis() < crashMinAge || crashMinAge == -1)
                            crashMinAge = vehicle.getAgeMillis();

                    } else if (vehicle.isReady) {
                        cameraCount++;
                        if (vehicle.getAgeMillis() < cameraMinAge || cameraMinAge == -1)
                            cameraMinAge = vehicle.getAgeMillis();

                    } else if (vehicle.isEdited) {
                        eotCount++;
                        if (vehicle.getAgeMillis() < eotMinAge || eotMinAge == -1)
                            eotMinAge = vehicle.getAgeMillis();
                    }
                }
            } else {
                AlertMarker mapMark = item.getAircraft();
                // Every mark counts toward markCount and adds its type label. The switch then puts
                // the listed codes into otherCount, lrCount, lpConfirm or rlcCount; any other code
                // is counted only in markCount.
                ++markCount;
                marktypes.put(mapMark.getTypeLabel(), 0);
                switch (mapMark.typeCode) {
                    case 2:
                    case 22:
                        otherCount++;
                        break;
                    case 24:
                    case 25:
                        lrCount++;
                        break;
                    case 6:
                        otherCount++;
                        break;
                    case 40:
                        lpConfirm++;
                        break;
                    case 23:
                        rlcCount++;
                        break;
                    case 10:
                    case 11:
                        rlcCount++;
                        break;
                    case 5:
                        rlcCount++;
                        break;
                    case 3:
                        rlcCount++;
                        break;

                    default:
                        break;
                }
            }
        }
        // Picks the background in a fixed order: the priority drawable if any police confirmation,
        // rlc, lr, lp or camera count is above zero; otherwise police; otherwise hazard; otherwise
        // other. Each has a no-GPS variant. For example, one police record with typeCode 0 and
        // nothing else leaves policeConfirm at 0 and selects the police drawable.
        if (policeConfirm + rlcCount + lrCount + lpConfirm + cameraCount > 0) {
            clusterIconId = JBV1App.isGpsEnabled() ? R.drawable.map_cluster_priority : R.drawable.map_cluster_priority_nogps;
            clusterIconGenerator.setTextAppearance(clusterTextStyleMain);
        } else if (policeCount > 0) {
            clusterIconId = JBV1App.isGpsEnabled() ? R.drawable.map_cluster_police : R.drawable.map_cluster_police_nogps;
            clusterIconGenerator.setTextAppearance(clusterTextStyleMain);
        } else if (hazardCount + redirectCount + accidentCount + otherCount + cameraCount + eotCount > 0) {
            if (JBV1App.isGpsEnabled()) {
                clusterIconGenerator.setTextAppearance(clusterTextStyleSub);
                clusterIconId = R.drawable.map_cluster_hazard;
            } else {
                clusterIconGenerator.setTextAppearance(clusterTextStyleSub);
                clusterIconId = R.drawable.map_cluster_hazard_nogps;
            }
        } else {
            if (JBV1App.isGpsEnabled()) {
                clusterIconGenerator.setTextAppearance(clusterTextStyleSub);
                clusterIconId = R.drawable.map_cluster_other;
            } else {
                clusterIconGenerator.setTextAppearance(clusterTextStyleSub);
                clusterIconId = R.drawable.map_cluster_other_nogps;
            }
        }

        // Every line added below begins with a newline, and the return strips the first character.
        // A category uses the short form (abbreviation plus short age) when any other category is
        // present, and the long form (full word, newline, long age) when it is alone. If nothing
        // was counted, the text stays empty and substring(1) throws; the callers catch this.
        // Example: three police alone give "3 POLICE ", then a newline and the long age. Adding
        // one hazard changes that to "3 POL <short age>" followed by "1 Haz <short age>".
        String markerText = "";
        if (policeCount > 0) {
            if (hazardCount + redirectCount + accidentCount + markCount + cameraCount + eotCount > 0) {
                // A confirmation suffix appears only when the summed typeCode is above zero; the
                // same rule applies to the accident, jam and hazard lines.
                markerText += "\n" + policeCount + " POL " + formatAgeShort(policeMinAge) + (policeConfirm > 0 ? " \uD83D\uDC4D" + policeConfirm : "");
            } else {
                markerText += "\n" + policeCount + " POLICE "  + "\n"  + formatAgeLong(policeMinAge) + (policeConfirm > 0 ? " \uD83D\uDC4D" + policeConfirm : "");
            }
        }

        if (accidentCount > 0) {
            if (policeCount + hazardCount + redirectCount + markCount + cameraCount + eotCount > 0) {
                markerText += "\n" + accidentCount + " Acc " + formatAgeShort(crashMinAge) + (vehicleConfirm > 0 ? " \uD83D\uDC4D" + vehicleConfirm : "");
            } else {
                markerText += "\n" + accidentCount + " Accident "  + "\n" + formatAgeLong(crashMinAge) + (vehicleConfirm > 0 ? " \uD83D\uDC4D" + vehicleConfirm : "");
            }

        }
        if (redirectCount > 0) {
            if (policeCount + accidentCount + hazardCount + markCount + cameraCount + eotCount > 0) {
                markerText += "\n" + redirectCount + " Jam " +  formatAgeShort(accidentMinAge)  + (accidentConfirm > 0 ? " \uD83D\uDC4D" + accidentConfirm: "");
            } else {
                markerText += "\n" + redirectCount + " Jam "  + "\n" +  formatAgeLong(accidentMinAge) + (accidentConfirm > 0 ? " \uD83D\uDC4D" + accidentConfirm: "");
            }

        }
        if (hazardCount > 0) {
            if (policeCount + accidentCount + redirectCount + markCount + cameraCount + eotCount > 0) {
                markerText += "\n" + hazardCount + " Haz " +  formatAgeShort(hazardMinAge) + (hazardConfirm > 0 ? " \uD83D\uDC4D" + hazardConfirm: "");
            } else {
                String haz;
                try {
                    // When every hazard shares one title, that title replaces the word Hazard.
                    haz = hazardtypes.keySet().size() == 1 ? " " + hazardtypes.entrySet().iterator().next().getKey() + " " : " Hazard ";
                } catch (Exception e) {
                    haz = " Hazard ";
                }
                markerText += "\n" + hazardCount +  haz + "\n" +  formatAgeLong(hazardMinAge) + (hazardConfirm > 0 ? " \uD83D\uDC4D" + hazardConfirm: "");
            }

        }
        if (markCount > 0) {
            if (policeCount + accidentCount + redirectCount + hazardCount + cameraCount + eotCount > 0) {
                markerText += "\n" + markCount + " Mrk ";
            } else {
                String mark;
                try {
                    // When every mark shares one type label, that label replaces the word Mark.
                    mark = marktypes.keySet().size() == 1 ? " " + marktypes.entrySet().iterator().next().getKey() : " Mark ";
                } catch (Exception e) {
                    mark = " Mark ";
                }
                markerText += "\n" + markCount +  mark ;
            }

        }
        // Camera and EoT lines never show an age or a confirmation count.
        if (cameraCount > 0) {
            if (policeCount + accidentCount + redirectCount + hazardCount + markCount + eotCount > 0) {
                markerText += "\n" + cameraCount + " Cam ";
            } else {
                markerText += "\n" + cameraCount + " SpeedCam ";
            }
        }
        if (eotCount > 0) {
            if (policeCount + accidentCount + redirectCount + hazardCount + markCount + cameraCount > 0) {
                markerText += "\n" + eotCount + " EoT ";
            } else {
                markerText += "\n" + eotCount + " Tailback ";
            }
        }

        // The background drawable is fetched only when the chosen resource differs from the last
        // one set. The text appearance above is set on every call.
        if (clusterIconId != lastClusterIconRes) {
            clusterIconGenerator.setBackground(ContextCompat.getDrawable(appContext, clusterIconId));
            lastClusterIconRes = clusterIconId;
        }
        //removes first newline character
        return clusterIconGenerator.makeIcon(markerText.substring(1));
    }



    // Build an icon for an individual item
    private Bitmap buildItemIcon(MapMarkerItem item) {
        // Records use the csa generator and marks use the mark generator. Each picks a background
        // drawable and a text style, then renders the text into a bitmap.
        int textStyle;

        if (item.isVehicle()) {
            MapAlert vehicle = item.getRecord();
            int overlayImgId;

            // Police, snoozed and highlighted records get the Main style. The police drawable is
            // used only when lastSeenMillis is at most 0 and the record is neither snoozed nor
            // highlighted; the rest of this group uses the main marker.
            if (vehicle.isPolice || vehicle.isSnoozed || vehicle.isHighlighted) {
                textStyle = csaTextStyleMain;
                if (vehicle.lastSeenMillis <= 0 && !vehicle.isSnoozed && !vehicle.isHighlighted)
                    overlayImgId = JBV1App.isGpsEnabled() ? R.drawable.map_csa_police : R.drawable.map_csa_police_nogps;
                else {
                    overlayImgId = JBV1App.isGpsEnabled() ? R.drawable.map_marker_main : R.drawable.map_marker_main_nogps;
                }

            } else {
                textStyle = csaTextStyleSub;
                overlayImgId = JBV1App.isGpsEnabled() ? R.drawable.map_marker_sub : R.drawable.map_marker_sub_nogps;
            }
            String markerText;
            try {
                // For isReady records the text is the title plus an optional distance line. For
                // all other records it is the title, a newline, the long age, a confirmation count
                // when lastSeenMillis > 0, and an optional distance line. Any failure falls back
                // to the text "CSA".
                markerText = vehicle.isReady ? vehicle.title + (JBV1App.csaMapDistanceEnabled ? "\n" + distanceFormat(item.getPosition()) : "") : vehicle.title + "\n" +  formatAgeLong(vehicle.getAgeMillis()) + (vehicle.lastSeenMillis > 0 ? " \uD83D\uDC4D" + vehicle.typeCode : "") + (JBV1App.csaMapDistanceEnabled ? "\n" + distanceFormat(item.getPosition()) : "");
            } catch (Exception e) {
                Log.e("ClusterRenderer", "error", e);
                markerText = "CSA";
            }
            // The background and text style change together only when the drawable changes. Each
            // drawable is always paired with the same style here, so skipping the update keeps a
            // matching pair.
            if (overlayImgId != lastCsaIconRes) {
                csaIconGenerator.setBackground(ContextCompat.getDrawable(appContext, overlayImgId));
                csaIconGenerator.setTextAppearance(textStyle);
                lastCsaIconRes = overlayImgId;
            }
            return csaIconGenerator.makeIcon(markerText);

    } else {
        AlertMarker mark = item.getAircraft();
        int overlayImgId;

        // 22 to 25 and 2, 3, 5, 10, 11 and 40 get the main drawable and style, 6 gets the sub
        // pair, and every other code gets the other drawable with the sub style.
        switch (mark.typeCode) {
            case 22:
            case 23:
            case 24:
            case 25:

                textStyle = markTextStyleMain;
                overlayImgId = JBV1App.isGpsEnabled() ? R.drawable.map_marker_main : R.drawable.map_marker_main_nogps;
                break;

            case 6:
                textStyle = markTextStyleSub;
                overlayImgId = JBV1App.isGpsEnabled() ? R.drawable.map_marker_sub : R.drawable.map_marker_sub_nogps;
                break;

            case 2:
            case 3:
            case 5:
            case 10:
            case 11:
            case 40:
                textStyle = markTextStyleMain;
                overlayImgId = JBV1App.isGpsEnabled() ? R.drawable.map_marker_main : R.drawable.map_marker_main_nogps;
                break;

            default:
                textStyle = markTextStyleSub;
                overlayImgId = JBV1App.isGpsEnabled() ? R.drawable.map_marker_other : R.drawable.map_marker_other_nogps;
        }

        String markerText;
        try {
            // A failure while building the name or distance falls back to the text "Mark".
            markerText = mark.getDisplayName() + (JBV1App.markMapDistanceEnabled ? "\n" + distanceFormat(item.getPosition()) : "");

        } catch (Exception e) {
            Log.e("ClusterRenderer", "error", e);
            markerText = "Mark";
        }
        if (overlayImgId != lastMarkIconRes) {
            markIconGenerator.setBackground(ContextCompat.getDrawable(appContext, overlayImgId));
            markIconGenerator.setTextAppearance(textStyle);
            lastMarkIconRes = overlayImgId;

        }
        return markIconGenerator.makeIcon(markerText);

    }

}

private String formatAgeShort(long ageMillis) {
    // Both age formatters pass the elapsed milliseconds to JBV1Util.formatElapsed; the short form
    // uses mode 3 and the long form uses mode 0.
    return JBV1Util.formatElapsed(ageMillis, 3);
}

private String formatAgeLong(long ageMillis) {
    return JBV1Util.formatElapsed(ageMillis, 0);

}

    /**
     * Returns true at the first record with nonzero hits or mark with nonzero hitCount. It returns
     * false only after checking every item, and true on any exception, so a failure leaves the
     * marker fully opaque.
     */
    private boolean hasActiveItem(Cluster<MapMarkerItem> cluster) {
        try {
            for (MapMarkerItem item : cluster.getItems()) {
                if (item.getKind() == 0) {
                    if (item.getRecord().hits != 0) return true;
                } else {
                    if (item.getAircraft().hitCount != 0) return true;
                }
            }
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Record rows open the beacon click action. For marks, typeCodes 4, 7 and 8 take their label
     * from the screen's per-type fields, and every other code uses getTypeLabel. Both actions are
     * triggered with a null view.
     */
    private void onClusterRowClick(MapMarkerItem item, View v) {
        try {
            if (item.isVehicle()) {
                ListenerUtil.beaconClickListener(item.getRecord(), screen).onClick(null);
            } else {
                AlertMarker mark = item.getAircraft();
                int t = mark.typeCode;
                String id = (t == 4) ? screen.markType4Label :
                        (t == 7) ? screen.markType7Label :
                                (t == 8) ? screen.markType8Label : mark.getTypeLabel();


                ListenerUtil.markClickListener(item.getAircraft(), id, screen).onClick(null);

            }
        } catch (Exception e) {
            Log.e("ClusterRenderer", "error", e);
        }
    }


    private void onReportPrimaryAction(MapAlert p, View v) {
        // prepareAlertReport runs before each report call, for both the primary and the secondary
        // action.
        screen.prepareAlertReport();
        screen.reportAlertPrimary(p);
    }

    private void onReportSecondaryAction(MapAlert p, View v) {
        screen.prepareAlertReport();
        screen.reportAlertSecondary(p);
    }


    private static int compareByDistance(MapMarkerItem a, MapMarkerItem b) {
        // Ascending order, nearest to home first; Double.compare gives a total order that includes
        // NaN.
        return Double.compare(a.getDistanceFromHome(), b.getDistanceFromHome());
    }

    /**
     * Fits the camera to the bounds of all items and holds automatic zoom for 15,000 ms of elapsed
     * realtime. If fitting fails, it moves to the cluster's position one whole zoom level in; for
     * example, zoom 12.6 becomes floor(13.6) = 13.
     */
    private void zoomToCluster(Cluster<MapMarkerItem> cluster) {
        try {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            int pointCount = 0;

            for (MapMarkerItem v : cluster.getItems()) {
                builder.include(v.getPosition());
                pointCount++;
            }
            // LatLngBounds.Builder.build throws on an empty builder, so the zoom is attempted only
            // when at least one point was included.
            if (pointCount > 0) {
                try {
                    screen.autoZoomHoldUntil = JBV1Util.getElapsedRealtime() + 15000L;
                    AngleUtil.fitCameraToBounds(appContext, screen.googleMap, builder.build());
                    screen.setManualZoom(true);

                }
                catch (Exception e){
                    screen.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(cluster.getPosition(), (float) Math.floor(screen.googleMap.getCameraPosition().zoom + 1)));

                }
            }
        } catch (Exception ignored) {

        }
    }




    /**
     * Recomputes every row's arrow angle and distance text from the current map bearing and user
     * position. It then re-checks report controls for rows that have a button entry, which means
     * vehicle rows only.
     */
    private void updateRowViews(HashMap<MapMarkerItem, ImageView> itemArrowImages, HashMap<MapMarkerItem, TextView> itemDistanceText, HashMap<MapMarkerItem, ImageView> itemImgButtons, HashMap<MapMarkerItem, ImageView> itemSecondaryButtons, HashMap<MapMarkerItem, TextView> itemTexts, LocationTracker locationTracker, Location location, int was, boolean cancel) {
        // Update indicators each time location changes
        // Update arrows
        for (Map.Entry<MapMarkerItem, ImageView> entry : itemArrowImages.entrySet()) {
            MapMarkerItem item = entry.getKey();
            ImageView arrow = entry.getValue();
            arrow.setRotation(item.getAltitude() - screen.mapBearing);
        }
        for (Map.Entry<MapMarkerItem, TextView> entry : itemDistanceText.entrySet()) {
            MapMarkerItem item = entry.getKey();
            TextView distance = entry.getValue();
            distance.setText(distanceFormat(item.getPosition()));
        }
        for (Map.Entry<MapMarkerItem, ImageView> entry : itemImgButtons.entrySet()) {
            MapMarkerItem item = entry.getKey();
            ImageView btn1 = entry.getValue();
            ImageView btn2 = itemSecondaryButtons.get(item);
            TextView text = itemTexts.get(item);

            updateRowControls(item.getRecord(), btn1, btn2, text);
        }

    }

    /**
     * Refreshes the rows of an open cluster dialog.
     * @noinspection rawtypes
     */
    public static void refreshRows(ClusterMarkerRenderer renderer,
                                   HashMap itemArrowImages,
                                   HashMap itemDistanceText,
                                   HashMap itemImgButtons,
                                   HashMap itemSecondaryButtons,
                                   HashMap itemTexts,
                                   LocationTracker tracker,
                                   Location loc, int was, boolean cancel) {
        // The raw maps must hold the entry types put in by showClusterDialog; other types fail
        // with ClassCastException while the rows are refreshed.
        renderer.updateRowViews(itemArrowImages, itemDistanceText, itemImgButtons, itemSecondaryButtons, itemTexts, tracker, loc, was, cancel);
    }

    // Hook for per-item marker options; default no-op
    protected void onBeforeItemOptionsHook(MapMarkerItem item, MarkerOptions options) {
    }

    @Override
    protected void onBeforeClusterItemRendered(ClusterItem item, MarkerOptions options) {
        // Only the item hook runs here; the icon is set later, after the marker is bound.
        MapMarkerItem mapItem = (MapMarkerItem) item;

        onBeforeItemOptionsHook(mapItem, options);
    }

    @Override
    protected void onBeforeClusterRendered(Cluster cluster, MarkerOptions markerOptions) {
        // The z-index is 1,000,000 minus the distance in metres, so nearer clusters draw on top;
        // for example, 2,500 m gives 997,500. An emergency item adds 1,000,000 if any item also
        // has details, otherwise 1,000.
        float distance = (float) distanceToUser(markerOptions.getPosition());

        float pri =  1000000 - distance;
        try {
            Bitmap icon = buildClusterIcon(cluster);
            try {
                boolean cluster_detail = false;
                boolean fg = false;
                for (Object o : cluster.getItems()) {
                    MapMarkerItem item = (MapMarkerItem) o;
                    if (item.hasDetails()) cluster_detail = true;
                    if (item.isEmergency()) fg = true;
                    // The loop stops early once both flags are known, since neither can change
                    // back.
                    if (cluster_detail && fg) {
                        break;
                    }
                }
                if (fg) pri = pri + (cluster_detail ? 1000000 : 1000);

                // Clusters with any detailed item are fully opaque; others use the shared map
                // alpha. The horizontal anchor moves to the right edge and the vertical anchor is
                // kept.
                markerOptions.alpha(cluster_detail ? 1.0F : JBV1App.mapAlpha);
                markerOptions.anchor(1, markerOptions.getAnchorV());
                markerOptions.zIndex(pri);

            } catch (Exception e) {
                Log.e("ClusterRenderer", "onBeforeClusterRendered 1", e);
            }
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
        } catch (Exception | OutOfMemoryError e) {
            Log.e("ClusterRenderer", "onBeforeClusterRendered 2", e);
            {
                try {
                    super.onBeforeClusterRendered(cluster, markerOptions);
                } catch (Exception | OutOfMemoryError e1){
                    Log.e("ClusterRenderer", "onBeforeClusterRendered 3", e1);

                }
                
            }
        } 

    }

    // Binds the marker to the item and draws it
    protected void onItemMarkerBound(MapMarkerItem item, Marker marker) {
        // The tag is set to the record or the mark object itself, so click handlers can read it
        // from the marker; updateItemMarker then draws the icon.
        try {
            item.setMarker(marker);
            if (item.isVehicle()) marker.setTag(item.getRecord());
            else if (item.isAircraft()) marker.setTag(item.getAircraft());
            updateItemMarker(item);
        } catch (Exception e) {
            Log.e("ClusterRenderer", "onClusterItemRendered", e);
        }
    }

    @Override
    protected void onClusterItemRendered(ClusterItem item, Marker marker) {
        MapMarkerItem mapItem = (MapMarkerItem) item;
        // Runs once a new marker exists, so the item can be bound to it.
        onItemMarkerBound(mapItem, marker);
    }

    // Hook for per-item update; default no-op
    protected void onItemUpdateHook(MapMarkerItem item, Marker marker) {
    }

    @Override
    protected void onClusterItemUpdated(ClusterItem item, Marker marker) {
        MapMarkerItem mapItem = (MapMarkerItem) item;
        // Updates to existing item markers only call the hook; icons are redrawn through
        // updateItemMarker.
        onItemUpdateHook(mapItem, marker);
    }

    @Override
    protected void onClusterRendered(Cluster cluster, Marker marker) {
        try {
            // Tagged with the cluster so a click on the marker can recover its items.
            marker.setTag(cluster);

        } catch (Exception e) {
            Log.e("ClusterRenderer", "onClusterRendered", e);
        }
    }

    @Override
    protected void onClusterUpdated(Cluster cluster, final Marker marker) {
        // Same ranking and alpha as onBeforeClusterRendered, but applied to the live marker; the
        // anchor is left unchanged here.
        float pri =  1000000 - (float) distanceToUser(marker.getPosition());

        try {
            Bitmap icon = buildClusterIcon(cluster);
            try {
                boolean cluster_detail = false;
                boolean fg = false;
                for (Object o : cluster.getItems()) {
                    MapMarkerItem item = (MapMarkerItem) o;
                    if (item.hasDetails()) cluster_detail = true;
                    if (item.isEmergency()) fg = true;
                    if (cluster_detail && fg) {
                        break;
                    }
                }
                if (fg) pri = pri + (cluster_detail ? 1000000 : 1000);
                marker.setAlpha(cluster_detail ? 1.0F : JBV1App.mapAlpha);
                marker.setZIndex(pri);

            } catch (Exception e) {
                Log.e("ClusterRenderer", "onClusterUpdated 1", e);
            }
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(icon));
        } catch (Exception | OutOfMemoryError e) {
            Log.e("ClusterRenderer", "onClusterUpdated 2", e);
            {
                try {
                    super.onClusterUpdated(cluster, marker);
                } catch (Exception | OutOfMemoryError e1){
                    Log.e("ClusterRenderer", "onClusterUpdated 3", e1);

                }

            }
        } 

    }

    /**
     * Inactive clusters fade to the map alpha and drop to z-index 0. Active ones become opaque and
     * keep their current z-index.
     */
    public void updateClusterMarker(Cluster<MapMarkerItem> cluster, Marker marker) {
        try {
            if (hasActiveItem(cluster)) {
                marker.setAlpha(1.0F);
            } else {
                marker.setAlpha(JBV1App.mapAlpha);
                marker.setZIndex(0.0F);
            }
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(buildClusterIcon(cluster)));
        } catch (Exception | OutOfMemoryError e) {
            Log.e("ClusterRenderer", "updateClusterMarker", e);
        }
    }

    /**
     * Chooses the icon from the item kind and the text preferences. A missing marker clears the
     * item's reference. An invisible marker is skipped, which also leaves lastSeen unchanged.
     */
    public void updateItemMarker(MapMarkerItem item) {

        Marker marker = getMarker(item);
        if (marker == null) {item.setMarker(null);return;}

        if (!marker.isVisible()) return;
        // Icon-only records get z-index 2 or 1.5 when emergency and 1.25 or 1 otherwise, depending
        // on isActive.
        if (item.isVehicle() && !showCsaText) {
            try {

                if (item.isEmergency()) {
                    marker.setAnchor(1, 1);
                    marker.setZIndex(item.isActive() ? 2.0f : 1.5f);
                }
                else {
                    marker.setZIndex(item.isActive() ? 1.25f : 1f);
                    marker.setAnchor(1f, 1f);
                }

                marker.setIcon(BitmapDescriptorFactory.fromResource(item.getRecord().getIconBgRes()));
            } catch (Exception | OutOfMemoryError e) {
                Log.e("ClusterRenderer", "updateMarker 1", e);
            }
        }
        else if (item.isAircraft() && !showMarkText) {
            try {
                if (item.isEmergency()) {
                    marker.setZIndex(1.4f);
                } else {
                    marker.setZIndex(1.3f);
                }
                marker.setAnchor(1f, 1f);
                marker.setIcon(BitmapDescriptorFactory.fromResource(item.getAircraft().getIconRes(true)));
            } catch (Exception | OutOfMemoryError e) {
                Log.e("ClusterRenderer", "updateMarker 2", e);
            }
        }
        else {
            // Text bubbles use z-index 500, 400 or 300, which is far above icon-only markers; this
            // branch also takes items that are neither vehicle nor aircraft.
            if (item.isEmergency()) {
                marker.setZIndex(item.isActive() ? 500f : 400f);
            } else {
                marker.setZIndex(300f);
            }
            if (item.isVehicle()) {
                // Sets frame rotation to -90 and content rotation to 90 for whichever generator
                // buildItemIcon will use; for the csa generator this reverses the constructor's
                // setup.
                csaIconGenerator.setRotation(-90);
                csaIconGenerator.setContentRotation(90);

            } else {
                markIconGenerator.setRotation(-90);
                markIconGenerator.setContentRotation(90);
            }
            marker.setAnchor(1f, 0.5f);

            try {
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(buildItemIcon(item)));
                item.setMarker(marker);
            } catch (Exception | OutOfMemoryError e) {
                Log.e("ClusterRenderer", "updateMarker 3", e);
                // A failed icon clears the item's marker reference, as a missing marker does.
                item.setMarker(null);
            }
        }
        // Reached by every visible marker, whichever branch drew it.
        item.setLastSeen(JBV1Util.getElapsedRealtime());

    }

    /**
     * Reads the text flags and three size preferences. Values 0 to 4 map to Tiniest, Small, Med,
     * Large and Huge; any other integer maps to Small, and the default "1" is Small. A non-numeric
     * string makes parseInt throw, and nothing here catches it. Cluster icons pick up a new style
     * on their next build. Item generators change style only when their drawable resource changes.
     */
    public void loadMarkerTextStyles() {
        showCsaText = JBV1App.defaultPrefs.getBoolean("csaMapText", true);
        showMarkText = JBV1App.defaultPrefs.getBoolean("markMapText", true);

        switch (Integer.parseInt(JBV1App.defaultPrefs.getString("clusterMarkerTextSize", "1"))) {

            case 0:
                clusterTextStyleMain = R.style.MainMapMarkerTextStyleTiniest;
                clusterTextStyleSub = R.style.SubMapMarkerTextStyleTiniest;
                break;

            case 1:
                clusterTextStyleMain = R.style.MainMapMarkerTextStyleSmall;
                clusterTextStyleSub = R.style.SubMapMarkerTextStyleSmall;
                break;

            case 2:
                clusterTextStyleMain =
                        R.style.MainMapMarkerTextStyleMed;
                clusterTextStyleSub =
                        R.style.SubMapMarkerTextStyleMed;
                break;

            case 3:
                clusterTextStyleMain =
                        R.style.MainMapMarkerTextStyleLarge;
                clusterTextStyleSub =
                        R.style.SubMapMarkerTextStyleLarge;
                break;

            case 4:
                clusterTextStyleMain =
                        R.style.MainMapMarkerTextStyleHuge;
                clusterTextStyleSub =
                        R.style.SubMapMarkerTextStyleHuge;
                break;

            default:
                clusterTextStyleMain =
                        R.style.MainMapMarkerTextStyleSmall;
                clusterTextStyleSub =
                        R.style.SubMapMarkerTextStyleSmall;
                break;
        }

        // Same 0-to-4 mapping as above, for mark text bubbles.
        switch (Integer.parseInt(JBV1App.defaultPrefs.getString("markMarkerTextSize", "1"))) {

            case 0:
                markTextStyleMain =
                        R.style.MainMapMarkerTextStyleTiniest;
                markTextStyleSub =
                        R.style.SubMapMarkerTextStyleTiniest;
                break;

            case 1:
                markTextStyleMain =
                        R.style.MainMapMarkerTextStyleSmall;
                markTextStyleSub =
                        R.style.SubMapMarkerTextStyleSmall;
                break;

            case 2:
                markTextStyleMain =
                        R.style.MainMapMarkerTextStyleMed;
                markTextStyleSub =
                        R.style.SubMapMarkerTextStyleMed;
                break;

            case 3:
                markTextStyleMain =
                        R.style.MainMapMarkerTextStyleLarge;
                markTextStyleSub =
                        R.style.SubMapMarkerTextStyleLarge;
                break;

            case 4:
                markTextStyleMain =
                        R.style.MainMapMarkerTextStyleHuge;
                markTextStyleSub =
                        R.style.SubMapMarkerTextStyleHuge;
                break;

            default:
                markTextStyleMain =
                        R.style.MainMapMarkerTextStyleSmall;
                markTextStyleSub =
                        R.style.SubMapMarkerTextStyleSmall;
                break;
        }
        // Same 0-to-4 mapping, for record text bubbles.
        switch (Integer.parseInt(JBV1App.defaultPrefs.getString("csaMarkerTextSize", "1"))) {

            case 0:
                csaTextStyleMain =
                        R.style.MainMapMarkerTextStyleTiniest;
                csaTextStyleSub =
                        R.style.SubMapMarkerTextStyleTiniest;
                break;

            case 1:
                csaTextStyleMain =
                        R.style.MainMapMarkerTextStyleSmall;
                csaTextStyleSub =
                        R.style.SubMapMarkerTextStyleSmall;
                break;

            case 2:
                csaTextStyleMain =
                        R.style.MainMapMarkerTextStyleMed;
                csaTextStyleSub =
                        R.style.SubMapMarkerTextStyleMed;
                break;

            case 3:
                csaTextStyleMain =
                        R.style.MainMapMarkerTextStyleLarge;
                csaTextStyleSub =
                        R.style.SubMapMarkerTextStyleLarge;
                break;

            case 4:
                csaTextStyleMain =
                        R.style.MainMapMarkerTextStyleHuge;
                csaTextStyleSub =
                        R.style.SubMapMarkerTextStyleHuge;
                break;

            default:
                csaTextStyleMain =
                        R.style.MainMapMarkerTextStyleSmall;
                csaTextStyleSub =
                        R.style.SubMapMarkerTextStyleSmall;
                break;
        }

    }
}
