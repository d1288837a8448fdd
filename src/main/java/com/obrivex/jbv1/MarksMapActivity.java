/*
 * Shows stored alert marks for the visible map area on a clustered map, and lets the user add,
 * move, rotate, re-categorize, commit or delete them. Each time the camera goes idle outside add
 * mode, marks are reloaded: a background thread reads the base marks plus any enabled and
 * available extra sources, optionally merges the extras by distance, counts them per type, and
 * hands the results back to the UI thread for the summary table and the cluster manager. Marks are
 * edited through a bottom-anchored dialog whose one button switches between DELETE and COMMIT
 * according to isMarkChanged. That check compares against the category and rotation captured when
 * the dialog opened. New marks go through add mode: existing markers are hidden, gestures are
 * locked, a pending item is placed at the view center, and dragging it opens the same dialog.
 */
package com.obrivex.jbv1;

import com.google.maps.android.SphericalUtil;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.collections.MarkerManager;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import androidx.activity.SystemBarStyle;
import androidx.activity.EdgeToEdge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Map readiness comes through onMapReady. Most map-dependent fields (map, clusterManager, context)
 * are null until that callback runs.
 */
public class MarksMapActivity extends androidx.appcompat.app.AppCompatActivity implements OnMapReadyCallback {

    /**
     * The one toast currently shown; showToast cancels it before showing the next, so messages
     * replace each other instead of queueing.
     */
    private Toast toast = null;
    
    /**
     * Assigned in onMapReady, not onCreate; toasts and confirm dialogs are built from it.
     */
    private Context context;
    private GoogleMap map;
    private SupportMapFragment mapFragment = null;
    MarkerManager markerCollection;
    ClusterManager<MapMarkerItem2> clusterManager;

    /**
     * The unsaved item created by startAddMode; it is removed on cancel and referenced again when
     * its drag ends or its commit is confirmed or canceled.
     */
    MapMarkerItem2 pendingMark;

    private ProgressBar progressBar = null;
    /**
     * The newest load thread. Each reload replaces it, and a finished load only shows its marks if
     * it is still this thread, so older slower loads are dropped.
     */
    private Thread loadThread = null;
    private Menu menu;
    /**
     * Created on the UI thread in onCreate, so runnables posted from the load thread run on the UI
     * thread; showMarks clears all of them at once.
     */
    private Handler handler;
    private Vibrator vibrator;
    /**
     * First location fix; used only to decide whether the "Zoom in some" toast is shown.
     */
    private LatLng lastLocation;
    /**
     * Camera built from the first location fix at zoom 10; returnToPreviousCamera can jump back to
     * it.
     */
    private CameraPosition pendingCamera;
    /**
     * Updated on every camera idle; onPrepareOptionsMenu reads its zoom and the nudge buttons read
     * its bearing, so both depend on at least one idle having happened.
     */
    private CameraPosition currentCamera;
    private CameraPosition previousCamera;
    /**
     * True while a new mark is being placed; blocks reloads in onCameraIdle so the pending item is
     * not cleared.
     */
    private boolean addMode;
    /**
     * Category code for the next new mark, set by the radio group in the add dialog and kept
     * between dialogs.
     */
    private int newMarkCategory;

    private TableLayout markersTable;

    /**
     * Each per-screen preference key below is written when its menu item is toggled and read in
     * onCreate, where it falls back to a global setting.
     */
    private final String dedupeKey = "marksDeDupe";
    private boolean dedupeEnabled = false;
    /**
     * Overwritten in onCreate from the "markDeDupeMeters" preference (default 30), so this initial
     * value is only seen before onCreate.
     */
    private int  dedupeMeters = 20;

    private final String buildingsKey = "marksMapBuildings";
    private boolean buildingsEnabled = false;

    private final String poiKey = "marksMapPoi";
    private boolean poiEnabled = false;
    /**
     * Each source has an "available" flag (its database setting is above zero) and an "enabled"
     * flag (user choice); loadMarks reads a source only when both are true.
     */
    private boolean poiAvailable = false;

    private final String excamKey = "marksMapExcam";
    private boolean excamEnabled = false;
    private boolean excamAvailable = false;

    private final String excamUsKey = "marksMapExcamUS";
    private boolean excamUsEnabled = false;
    private boolean excamUsAvailable = false;

    private final String excamCustomKey = "marksMapExcamCustom";
    private boolean excamCustomEnabled = false;
    private boolean excamCustomAvailable = false;

    private final String alprKey = "marksMapAlpr";
    private boolean alprEnabled = false;
    private boolean alprAvailable = false;

    /**
     * Only toggled from the menu, and only when at least one optional source is enabled.
     */
    private boolean filterEnabled = true;

    private TextView addButton;
    private TextView dragHint;
    /**
     * Snapshot of the mark's category taken when showMarkDialog opens; isMarkChanged compares
     * against it and cancelMarkEdit restores it.
     */
    private int initialCategory;
    /**
     * Snapshot of the marker rotation after normalizeAngle, so later comparisons use the same
     * rounded value.
     */
    float initialRotation;
    private Dialog dialog = null;
    private PopupWindow popupWindow = null;

    /**
     * One row of the summary table: one entry per distinct type code, with how many loaded marks
     * have that code.
     */
    private static class MarkGroup {
        int type;
        int iconRes;
        String label;
        int count;

        MarkGroup(int type, int iconRes, String label, int count) {
            this.type = type;
            this.iconRes = iconRes;
            this.label = label;
            this.count = count;
        }
    }

    /**
     * Runs on the UI thread with a finished load. It first drops every pending handler message,
     * which stops the loading and de-duping toast timers posted by loadMarks.
     */
    private void showMarks(ArrayList<MarkGroup> retval, ArrayList<MapMarkerItem2> markers) {

        handler.removeCallbacksAndMessages(null);

        try {
            // The table is rebuilt from scratch for each load; rows are inflated without attaching
            // so addView controls the order, which is the sorted order of retval.
            markersTable.removeAllViews();
            LayoutInflater inflater = getLayoutInflater();
            for (MarkGroup group : retval) {
                TableRow row2 = (TableRow) inflater.inflate(R.layout.mark_row, markersTable, false);

                ImageView img = row2.findViewById(R.id.markIcon);
                TextView text = row2.findViewById(R.id.markText);
                TextView countText = row2.findViewById(R.id.markCount);

                img.setImageResource(group.iconRes);
                String label = group.label;
                // Type codes 4, 7 and 8 are the user-named categories, so their row labels come
                // from the app-wide labels loaded in onCreate instead of the mark's display name.
                switch (group.type) {
                    case 4:
                        label = JBV1App.otherLabel;
                        break;
                    case 7:
                        label = JBV1App.otherLabel2;
                        break;
                    case 8:
                        label = JBV1App.otherLabel3;
                        break;
                }
                text.setText(label);
                countText.setText(JBV1Util.NUMBER_FORMAT.format(group.count));
                markersTable.addView(row2);
            }
            markersTable.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Log.e("MarksMapActivity", "error", e);
        }
        // The title count is the number of individual marks, not the number of table rows.
        this.setTitle("Marks (" + markers.size() + ")");
        // reloadMarks already cleared the cluster items before this load started, so an empty
        // result leaves the map empty without another cluster pass.
        if (!markers.isEmpty()) {
            clusterManager.addItems(markers);
            clusterManager.cluster();
        }

        if (null != this.progressBar) {
            this.progressBar.setVisibility(View.GONE);
        }

    }

    /**
     * Runs on the background thread started by reloadMarks and does the database reads there. The
     * base marks from getMarks are joined by the optional sources gathered in data2, grouped per
     * type code, and posted to the UI thread. Example: three marks of type 3 and one of type 4
     * give two groups, counts 3 and 1, with the type 3 row first.
     */
    private void loadMarks(GeoBox bounds) {

        Log.d("MarksMapActivity", "getting data");
        ArrayList<AlertMarker> data = JBV1App.primaryDatabase.getMarks(bounds);

        ArrayList<AlertMarker> data2 = new ArrayList<>();
        if (dedupeEnabled) {

            // The first toast appears after one second, so quick loads finish and cancel it in
            // showMarks before it is ever shown.
            handler.postDelayed(this::showDeDupingMessage, 1000);

            // Posts 19 follow-up toasts at 4 s, 8 s, ... 76 s (i * 4000 ms). Step 3 and step 5
            // show different wording, step 8 another, and steps above 5 otherwise get a suffix;
            // all are removed when showMarks runs.
            for (int i = 1; i < 20; i++) {

                String text = "Still de-duping...";
                if (i == 3) {
                    text = "Sorry, this device is really slow...";
                } else if (i == 5) {
                    text = "You need a faster device...";
                } else if (i == 8) {
                    text = "This is ridiculous...";
                } else if (i > 5) {
                    text += " \uD83D\uDE44";
                }

                // The lambda needs an effectively final copy because text is reassigned inside the
                // loop.
                final String f_text = text;

                handler.postDelayed(() -> showDeDupingStep(f_text), i * 4000);
            }

            // also load and de-dupe the optional mark sources
            if (excamUsEnabled && excamUsAvailable) {
                Log.d("MarksMapActivity", "getting rdforum data");
                ArrayList<AlertMarker> rdforumData = JBV1App.primaryDatabase.getExcamUsMarks(bounds);
                Log.d("MarksMapActivity", "de-duping rdforum data");
                // Each source is merged into data2 with the de-dupe distance, so later sources are
                // checked against what earlier sources already added, in the order ExCam US,
                // ExCam, ExCam custom, POI.
                data2 = AlertMarkClient.mergeNewAlerts(data2, rdforumData, dedupeMeters);
            }
            if (excamEnabled && excamAvailable) {
                Log.d("MarksMapActivity", "getting excam data");
                ArrayList<AlertMarker> excamData = JBV1App.primaryDatabase.getExcamMarks(bounds);
                Log.d("MarksMapActivity", "de-duping excam data");
                data2 = AlertMarkClient.mergeNewAlerts(data2, excamData, dedupeMeters);
            }
            if (excamCustomEnabled && excamCustomAvailable) {
                Log.d("MarksMapActivity", "getting excam custom data");
                ArrayList<AlertMarker> excamCustomData = JBV1App.primaryDatabase.getExcamCustomMarks(bounds);
                Log.d("MarksMapActivity", "de-duping excam custom data");
                data2 = AlertMarkClient.mergeNewAlerts(data2, excamCustomData, dedupeMeters);
            }
            if (poiEnabled && poiAvailable) {
                Log.d("MarksMapActivity", "getting poi data");
                ArrayList<AlertMarker> poiData = JBV1App.primaryDatabase.getPoiMarks(bounds);
                Log.d("MarksMapActivity", "de-duping poi data");
                data2 = AlertMarkClient.mergeNewAlerts(data2, poiData, dedupeMeters);
            }
            if (alprEnabled && alprAvailable) {
                Log.d("MarksMapActivity", "getting alpr data");
                ArrayList<AlertMarker> alprData = JBV1App.primaryDatabase.getAlprMarks(bounds);
                // ALPR marks are appended without passing through mergeNewAlerts, even when
                // de-duping is on.
                data2.addAll(alprData);
            }
        } else {
            // Same timer scheme as the de-dupe branch, but with a fixed "Still loading..." text at
            // each 4 s step.
            handler.postDelayed(this::showLoadingMessage, 1000);
            for (int i = 1; i < 20; i++) {
                handler.postDelayed(this::showStillLoading, i * 4000);
            }

            // also load the optional mark sources without de-duping
            if (excamUsEnabled && excamUsAvailable) {
                data2.addAll(JBV1App.primaryDatabase.getExcamUsMarks(bounds));
            }
            if (excamEnabled && excamAvailable) {
                data2.addAll(JBV1App.primaryDatabase.getExcamMarks(bounds));
            }
            if (excamCustomEnabled && excamCustomAvailable) {
                data2.addAll(JBV1App.primaryDatabase.getExcamCustomMarks(bounds));
            }
            if (poiEnabled && poiAvailable) {
                data2.addAll(JBV1App.primaryDatabase.getPoiMarks(bounds));
            }
            if (alprEnabled && alprAvailable) {
                data2.addAll(JBV1App.primaryDatabase.getAlprMarks(bounds));
            }
        }

        // Base marks come first in the list, followed by the optional-source marks.
        data.addAll(data2);

        Log.d("MarksMapActivity", "data rows = " + data.size());

        HashMap<Integer, MarkGroup> cache = new HashMap<>();

        ArrayList<MapMarkerItem2> markers = new ArrayList<>();

        for (AlertMarker m : data) {
            markers.add(new MapMarkerItem2(m));

            // Groups take their icon and display name from the first mark seen with that type
            // code; later marks of the same code only raise the count.
            if (cache.containsKey(m.typeCode)) {
                MarkGroup a2 = cache.get(m.typeCode);
                //noinspection ConstantConditions
                a2.count++;
            } else {
                cache.put(m.typeCode, new MarkGroup(m.typeCode, m.getIconRes(false), m.getDisplayName(), 1));
            }
        }
        ArrayList<MarkGroup> retval = new ArrayList<>(cache.values());
        retval.sort(MarksMapActivity::compareMarkGroups);

        // Captured here because the check in the posted runnable must compare the thread that did
        // this load, not whatever thread runs the runnable.
        final Thread self = Thread.currentThread();
        this.runOnUiThread(() -> {
            // Only the most recent load may add its marks.
            if (self == loadThread) {
                showMarks(retval, markers);
            }
        });

    }

    private void showDeDupingMessage() {
        showToast("Loading and de-duping...");
    }

    private void showDeDupingStep(String text) {
        showToast(text);
    }

    private void showLoadingMessage() {
        showToast("Loading...");
    }

    private void showStillLoading() {
        showToast("Still loading...");
    }

    /**
     * Toasts shorter than 32 characters use the short duration: "Loading..." (10 characters) is
     * short, while "Sorry, this device is really slow..." (36) is long. A null message only
     * cancels the current toast, which onMarkerDragEnd2 uses to clear any hint.
     */
    final void showToast(String msg) {
        try {
            if (null != this.toast) {
                this.toast.cancel();
            }

            if (msg != null) {
                this.toast = new Toast(this.context);
                this.toast.setText(msg);
                this.toast.setDuration(msg.length() < 32 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
                this.toast.show();
            } else {
                toast = null;
            }
        } catch (Exception e) {
            Log.e("MarksMapActivity", "error", e);
        }
    }

    /**
     * Clears the map at once, then either refuses to load because the visible area is too large or
     * starts a new load thread for the visible bounds.
     */
    final void reloadMarks() {
        if (null != map) {
            // Clearing before loading means markers vanish during the load, and a stale load that
            // finishes later is filtered out by the loadThread check.
            this.clusterManager.clearItems();
            this.clusterManager.cluster();

            final GeoBox bounds = new GeoBox(map.getProjection().getVisibleRegion().latLngBounds);
            // Above this area no query is made; the toast is only shown after a location fix, so
            // the first wide view before the fix stays quiet.
            if (bounds.area > 1600000) {
                this.setTitle("Marks");
                if (lastLocation != null) {
                    showToast("Zoom in some");
                }
            } else {

                if (null != this.progressBar) {
                    this.progressBar.setVisibility(View.VISIBLE);
                }

                loadThread = new Thread(() -> MarksMapActivity.this.loadMarks(bounds));
                loadThread.start();
            }
        }
    }

    /**
     * In full screen mode (action bar hidden) Back only leaves full screen; otherwise the activity
     * closes.
     */
    @Override
    public void onBackPressed() {
        //noinspection ConstantConditions
        if (!this.getSupportActionBar().isShowing()) {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.getSupportActionBar().show();
        } else {
            super.onBackPressed();
            this.finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        Log.d("MarksMapActivity", "onConfigurationChanged");

    }

    /**
     * Reads source availability and user toggles before the map exists, so onPrepareOptionsMenu
     * and the first load see final values; the map itself arrives later through getMapAsync.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this, SystemBarStyle.dark(Color.BLACK));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.marks_map);

        JBV1Util.applyInsetsDefault(findViewById(R.id.root));
        Toolbar toolbar = findViewById(R.id.mtoolbar);
        this.setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (null != toolbar) {
            // Tapping the toolbar steps the camera back, see returnToPreviousCamera.
            toolbar.setOnClickListener(this::returnToPreviousCamera);
        }

        this.handler = new Handler();
        this.vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);

        // POI counts as available if either of its two databases is present.
        this.poiAvailable = JBV1App.primaryDatabase.getLongSetting("rlc_database", 0) > 0 || JBV1App.primaryDatabase.getLongSetting("sc_database", 0) > 0;
        this.excamAvailable = JBV1App.primaryDatabase.getLongSetting("excam_database", 0) > 0;
        this.excamUsAvailable = JBV1App.primaryDatabase.getLongSetting("excam_mit_database", 0) > 0;
        this.excamCustomAvailable = JBV1App.primaryDatabase.getLongSetting("excam_imported_database", 0) > 0;
        this.alprAvailable = JBV1App.primaryDatabase.getLongSetting("alpr_database", 0) > 0;

        this.buildingsEnabled = JBV1App.defaultPrefs.getBoolean(MarksMapActivity.this.buildingsKey, false);

        // The per-screen de-dupe choice falls back to the global "markDeDupe" setting, which
        // itself defaults to on.
        this.dedupeEnabled = JBV1App.defaultPrefs.getBoolean(MarksMapActivity.this.dedupeKey,  JBV1App.defaultPrefs.getBoolean("markDeDupe", true));
        this.dedupeMeters = JBV1App.defaultPrefs.getInt("markDeDupeMeters", 30);

        // When the per-screen key has never been written, a source starts enabled only if it is
        // available and the matching global setting is on.
        this.poiEnabled = JBV1App.defaultPrefs.getBoolean(MarksMapActivity.this.poiKey, poiAvailable && (JBV1App.defaultPrefs.getBoolean("markPoiRlc", false) || JBV1App.defaultPrefs.getBoolean("markPoiSc", false)));
        this.excamEnabled = JBV1App.defaultPrefs.getBoolean(MarksMapActivity.this.excamKey, excamAvailable && JBV1App.defaultPrefs.getBoolean("markExcam", false));
        this.excamUsEnabled = JBV1App.defaultPrefs.getBoolean(MarksMapActivity.this.excamUsKey, excamUsAvailable && JBV1App.defaultPrefs.getBoolean("markExcamMit", false));
        this.excamCustomEnabled = JBV1App.defaultPrefs.getBoolean(MarksMapActivity.this.excamCustomKey, excamCustomAvailable && JBV1App.defaultPrefs.getBoolean("markExcamImported", false));
        this.alprEnabled = JBV1App.defaultPrefs.getBoolean(MarksMapActivity.this.alprKey, alprAvailable && JBV1App.defaultPrefs.getBoolean("markAlpr", false));

        this.progressBar = findViewById(R.id.marksMapProgressBar);

        this.addButton = findViewById(R.id.mapMarkAddButton1);
        this.dragHint = findViewById(R.id.markDragStartHint);

        this.markersTable = findViewById(R.id.markersTable);
        if (null != this.markersTable) {
            // Tapping the summary table hides it until the next load shows it again.
            this.markersTable.setOnClickListener(this::hideMarksTable);
        }

        // These labels are stored app-wide so showMarks and the add dialog show the user's own
        // names for the three custom categories.
        JBV1App.otherLabel = JBV1App.defaultPrefs.getString("markTextOther", "Other");
        JBV1App.otherLabel2 = JBV1App.defaultPrefs.getString("markTextOther2", "Other2");
        JBV1App.otherLabel3 = JBV1App.defaultPrefs.getString("markTextOther3", "Other3");

        this.mapFragment = (SupportMapFragment) this.getSupportFragmentManager().findFragmentById(R.id.mapFragment);
        if (null != this.mapFragment) {
            this.mapFragment.getMapAsync(this);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.marks_map_menu, menu);
        return true;
    }

    @Override
    public void onLowMemory() {

        Log.e("MarksMapActivity", "onLowMemory");

        if (null != this.mapFragment) {
            try {
                this.mapFragment.onLowMemory();
            } catch (Exception e) {
                // ignore
            }
        }

        super.onLowMemory();

    }

    /**
     * Wires the cluster manager into the map: item taps, info window taps and long taps, camera
     * idle and marker drags are all routed to this activity. The location tracker started here
     * stops itself after its first fix.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        this.context = this;

        this.map = googleMap;
        map.setBuildingsEnabled(this.buildingsEnabled);
        map.getUiSettings().setZoomControlsEnabled(true);

        this.markerCollection = new MarkerManager(this.map);
        this.clusterManager = new ClusterManager<>(this, this.map, this.markerCollection);
        // Item markers are drawn by MarkClusterRenderer; the drag handlers below read each
        // marker's tag as its AlertMarker.
        this.clusterManager.setRenderer(new MarkClusterRenderer(this, this.map, this.clusterManager));
        this.clusterManager.setOnClusterClickListener(this::onClusterClick);
        this.clusterManager.setOnClusterItemClickListener(this::onMarkClick);
        this.clusterManager.setOnClusterItemInfoWindowClickListener(this::showMarkDialog);
        this.clusterManager.setOnClusterItemInfoWindowLongClickListener(MarksMapActivity::ignoreMark);

        // Camera idle drives reloading; the cluster manager's own onCameraIdle is called from
        // onCameraIdle so re-clustering still happens.
        map.setOnCameraIdleListener(this::onCameraIdle);

        new LocationTracker(this.getApplicationContext(), this::onLocationFound);

        clusterManager.getMarkerCollection().setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDrag(Marker marker) {
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                Log.d("MarksMapActivity", "onMarkerDragEnd");
                MarksMapActivity.this.onMarkerDragEnd2(marker);
            }

            @Override
            public void onMarkerDragStart(Marker marker) {
                Log.d("MarksMapActivity", "onMarkerDragStart");
                // The one-shot vibration is only issued on API 26 and above, where VibrationEffect
                // exists; older devices start the drag silently.
                if (Build.VERSION.SDK_INT >= 26) {
                    vibrator.vibrate(VibrationEffect.createOneShot(50, 160));
                }
                MarksMapActivity.this.onMarkerDragStart2(marker);
            }
        });
    }

    /**
     * Every toggle updates its field, mirrors it in the menu check state, and for source and
     * de-dupe toggles saves it and reloads marks. The buildings toggle only changes the map layer,
     * without a reload.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            this.onBackPressed();
            return true;
        } else if (id == R.id.menu_buildings) {
            this.buildingsEnabled = !this.buildingsEnabled;
            item.setChecked(this.buildingsEnabled);
            JBV1App.defaultPrefs.edit().putBoolean(MarksMapActivity.this.buildingsKey, this.buildingsEnabled).apply();
            if (null != this.map) {
                this.map.setBuildingsEnabled(this.buildingsEnabled);
            }
        } else if (id == R.id.menu_dedupe) {
            this.dedupeEnabled = !this.dedupeEnabled;
            item.setChecked(this.dedupeEnabled);
            JBV1App.defaultPrefs.edit().putBoolean(MarksMapActivity.this.dedupeKey, this.dedupeEnabled).apply();
            this.reloadMarks();
        } else if (id == R.id.menu_filter) {
            // The filter toggle is ignored unless at least one optional source is on.
            if (this.poiEnabled || this.excamEnabled || this.excamUsEnabled || this.excamCustomEnabled || this.alprEnabled) {
                this.filterEnabled = !this.filterEnabled;
                item.setChecked(this.filterEnabled);
                this.reloadMarks();
            }
        } else if (id == R.id.menu_poi) {
            this.poiEnabled = !this.poiEnabled;
            item.setChecked(this.poiEnabled);
            JBV1App.defaultPrefs.edit().putBoolean(MarksMapActivity.this.poiKey, this.poiEnabled).apply();
            this.reloadMarks();
        } else if (id == R.id.menu_excam) {
            this.excamEnabled = !this.excamEnabled;
            item.setChecked(this.excamEnabled);
            JBV1App.defaultPrefs.edit().putBoolean(MarksMapActivity.this.excamKey, this.excamEnabled).apply();
            this.reloadMarks();
        } else if (id == R.id.menu_excam_us) {
            this.excamUsEnabled = !this.excamUsEnabled;
            item.setChecked(this.excamUsEnabled);
            JBV1App.defaultPrefs.edit().putBoolean(MarksMapActivity.this.excamUsKey, this.excamUsEnabled).apply();
            this.reloadMarks();
        } else if (id == R.id.menu_excam_custom) {
            this.excamCustomEnabled = !this.excamCustomEnabled;
            item.setChecked(this.excamCustomEnabled);
            JBV1App.defaultPrefs.edit().putBoolean(MarksMapActivity.this.excamCustomKey, this.excamCustomEnabled).apply();
            this.reloadMarks();
        } else if (id == R.id.menu_alpr) {
            this.alprEnabled = !this.alprEnabled;
            item.setChecked(this.alprEnabled);
            JBV1App.defaultPrefs.edit().putBoolean(MarksMapActivity.this.alprKey, this.alprEnabled).apply();
            this.reloadMarks();
        } else if (id == R.id.menu_fullscreen) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            //noinspection ConstantConditions
            this.getSupportActionBar().hide();
            this.showToast("Back button exits full screen mode");
            return true;
        } else if (id == R.id.menu_add_mark) {
            this.showAddMarkDialog();
            return true;
        }

        // Items not handled above, and toggles that do not return early, are passed on to
        // MenuHelper, whose result becomes this method's return value.
        return MenuHelper.setupCollapsibleActionView(this, item);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menu_buildings).setChecked(this.buildingsEnabled);
        menu.findItem(R.id.menu_dedupe).setChecked(this.dedupeEnabled);
        // Source items are only enabled here when their database is available; otherwise they keep
        // whatever state the menu resource gives them.
        if (this.poiAvailable) menu.findItem(R.id.menu_poi).setEnabled(true).setChecked(this.poiEnabled);
        if (this.excamAvailable) menu.findItem(R.id.menu_excam).setEnabled(true).setChecked(this.excamEnabled);
        if (this.excamUsAvailable) menu.findItem(R.id.menu_excam_us).setEnabled(true).setChecked(this.excamUsEnabled);
        if (this.excamCustomAvailable) menu.findItem(R.id.menu_excam_custom).setEnabled(true).setChecked(this.excamCustomEnabled);
        if (this.alprAvailable) menu.findItem(R.id.menu_alpr).setEnabled(true).setChecked(this.alprEnabled);
        MenuItem m = menu.findItem(R.id.menu_add_mark);
        // Adding requires zoom strictly above 17.5: zoom 18 enables the item, 17.5 or no camera
        // yet disables it.
        if (this.currentCamera != null && currentCamera.zoom > 17.5f) {
            m.setTitle("Add a mark here...").setEnabled(true);
        } else {
            m.setTitle("Zoom in to add a mark").setEnabled(false);
        }
        return true;
    }

    /**
     * The add button only becomes usable after a category is picked, because the radio listener
     * enables it.
     */
    void showAddMarkDialog() {
        Dialog mapMarksDialog = new Dialog(this);
        mapMarksDialog.setContentView(R.layout.mark_add_dialog);
        Button btn = mapMarksDialog.findViewById(R.id.buttonAddMark);
        Button btnCancel = mapMarksDialog.findViewById(R.id.markDialogCancelButton);
        RadioGroup rg = (RadioGroup) mapMarksDialog.findViewById(R.id.radioCategoryOptions2);
        RadioButton o1 = (RadioButton) mapMarksDialog.findViewById(R.id.other_1);
        RadioButton o2 = (RadioButton) mapMarksDialog.findViewById(R.id.other_2);
        RadioButton o3 = (RadioButton) mapMarksDialog.findViewById(R.id.other_3);
        o1.setText(JBV1App.otherLabel);
        o2.setText(JBV1App.otherLabel2);
        o3.setText(JBV1App.otherLabel3);
        rg.setOnCheckedChangeListener((group, i) -> onNewMarkCategoryChanged(btn, group, i));
        btnCancel.setOnClickListener((View v) -> dismissDialog(mapMarksDialog, v));
        btn.setOnClickListener((View v) -> startAddMode(mapMarksDialog, v));
        mapMarksDialog.show();
    }

    /**
     * Maps each radio id to the category code stored on the new mark: 2, 3, 5 and 6 for the named
     * kinds, and 4, 7 and 8 for the three custom labels.
     */
    private void onNewMarkCategoryChanged(Button btn, RadioGroup radioGroup, int i) {
        Log.d("MarksMapActivity", "i=" + i);
        if (i == R.id.radioRedLight) {
            newMarkCategory = 2;
        } else if (i == R.id.radioSpeedCam) {
            newMarkCategory = 3;
        } else if (i == R.id.radioSpeedTrap) {
            newMarkCategory = 5;
        } else if (i == R.id.radioPothole) {
            newMarkCategory = 6;
        } else if (i == R.id.other_1) {
            newMarkCategory = 4;
        } else if (i == R.id.other_2) {
            newMarkCategory = 7;
        } else if (i == R.id.other_3) {
            newMarkCategory = 8;
        }
        btn.setEnabled(true);
    }

    private static void dismissDialog(Dialog mapMarksDialog, View v) {
        mapMarksDialog.dismiss();
    }

    /**
     * Locks the map so the view center stays where it is, creates a pending mark at that center,
     * hides the other markers, and turns the add button into a cancel button. The mark is saved
     * only later through the drag and commit flow.
     */
    private void startAddMode(Dialog mapMarksDialog, View v) {

        this.addMode = true;
        this.map.getUiSettings().setAllGesturesEnabled(false);
        this.map.getUiSettings().setZoomControlsEnabled(false);

        GeoBox bounds = new GeoBox(map.getProjection().getVisibleRegion().latLngBounds);
        LatLng newCenter = bounds.center;

        // Coordinates are rounded to 7 decimal places, the same rounding used when a position is
        // committed.
        AlertMarker m = new AlertMarker(newMarkCategory, 0, GeoMath.roundLL(newCenter.latitude, 7), GeoMath.roundLL(newCenter.longitude, 7), 0.0);

        this.pendingMark = new MapMarkerItem2(m);

        // Hides the current markers before the pending item is added, so only the mark being
        // placed stays visible.
        setMarkersVisible(false);

        this.clusterManager.addItem(this.pendingMark);
        this.clusterManager.cluster();

        addButton.setOnClickListener((View v2) -> cancelAddMode(v2));
        addButton.setVisibility(View.VISIBLE);
        mapMarksDialog.dismiss();

    }

    /**
     * Reloading is skipped in add mode because reloadMarks clears all cluster items, which would
     * remove the pending mark. previousCamera keeps the position from before this move for
     * returnToPreviousCamera and cancelMarkEdit.
     */
    private void onCameraIdle() {
        if (!this.addMode) {
            this.reloadMarks();
        }
        this.clusterManager.onCameraIdle();
        this.previousCamera = currentCamera;
        this.currentCamera = map.getCameraPosition();
        Log.d("MarksMapActivity", "zoom = " + currentCamera.zoom);
    }

    /**
     * Stops the tracker on the first callback and centers the map on the fix at zoom 10. The move
     * ends in a camera idle, which triggers the first load.
     */
    private void onLocationFound(LocationTracker source, Location location, int errorCode, boolean gpsOutage) {
        source.stop();
        // A callback with no usable location fails inside this try, so the map just stays where it
        // was.
        try {
            this.lastLocation = new LatLng(location.getLatitude(), location.getLongitude());
            this.pendingCamera = new CameraPosition(lastLocation, 10f, 0f, 0f);
            map.moveCamera(CameraUpdateFactory.newCameraPosition(pendingCamera));
        } catch (Exception e) {
            Log.e("MarksMapActivity", "error", e);
        }
        Log.d("MarksMapActivity", "done");
    }

    /**
     * Zooms to fit all items of the tapped cluster. If building or applying the bounds throws, it
     * falls back to one zoom level closer on the cluster center, e.g. zoom 12.4 becomes 13.
     */
    private boolean onClusterClick(Cluster<MapMarkerItem2> cluster) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (MapMarkerItem2 m : cluster.getItems()) {
            builder.include(m.getPosition());
        }

        try {
            LatLngBounds bounds = builder.build();
            zoomToBounds(bounds);
        } catch (Exception e) {
            Log.e("MarksMapActivity", "error", e);
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(cluster.getPosition(), (float) Math.floor(map.getCameraPosition().zoom + 1)));
        }
        // Returning true consumes the tap, so the default cluster behavior does not also run.
        return true;
    }

    /**
     * A first tap below zoom 17 only zooms to 19 on the mark; the edit dialog opens on a tap at
     * zoom 17 or more, and only when the item has a marker drawn.
     */
    private boolean onMarkClick(MapMarkerItem2 mapMarkerItem) {
        CameraPosition cameraPosition = map.getCameraPosition();
        Marker mapMarker =  mapMarkerItem.getMarker();
        if (cameraPosition.zoom < 17.0f) {
            LatLng pos = mapMarkerItem.getPosition();
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(pos, 19f);
            map.animateCamera(cameraUpdate);
        } else if (null != mapMarker) {
            this.showMarkDialog(mapMarkerItem);
        }
        return true;
    }

    /**
     * Long taps on an info window are accepted and do nothing.
     */
    private static void ignoreMark(MapMarkerItem2 item) {
    }

    /**
     * Wraps by one turn and rounds to whole degrees: -10 gives 350, 365 gives 5, and 45.4 gives
     * 45. Inputs are expected within one turn of the 0 to 360 range, as produced by the ±1, ±10,
     * ±90 and +180 callers.
     */
    float normalizeAngle(float f) {
        if (f >= 360) {
            f -= 360;
        } else if (f < 0) {
            f += 360;
        }
        return Math.round(f);
    }

    /**
     * Only touches markers for single items in the cluster manager's item collection; used to hide
     * them during add mode and show them again on cancel.
     */
    void setMarkersVisible(boolean visible) {
        Collection<Marker> markers = this.clusterManager.getMarkerCollection().getMarkers();
        for (Marker m : markers) {
            m.setVisible(visible);
        }
    }

    /**
     * Leaves 40 dp of padding so edge marks are not drawn against the screen border.
     */
    void zoomToBounds(LatLngBounds bounds) {
        this.map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, JBV1Util.dpToPxInt(40)));
    }

    /**
     * Sorts groups by count, highest first, then by label A to Z ignoring case; e.g. (5, "Speed")
     * comes before (3, "Other"), and two groups of 3 are ordered by name.
     */
    private static int compareMarkGroups(MarkGroup markGroup, MarkGroup t1) {
        int retval = Integer.compare(t1.count, markGroup.count);
        if (retval == 0) {
            retval = markGroup.label.compareToIgnoreCase(t1.label);
        }
        return retval;
    }

    /**
     * A drag that starts below zoom 17 puts the marker straight back at the mark's stored position
     * and warns, so coarse zoom levels cannot move marks. Otherwise the add button is hidden and
     * the drag hint shown.
     */
    public void onMarkerDragStart2(Marker marker) {
        if (null != marker && marker.getTag() instanceof AlertMarker) {
            final AlertMarker m = (AlertMarker) marker.getTag();
            if (m != null) {
                if (this.map.getCameraPosition().zoom < 17.0f) {
                    marker.setPosition(m.getPosition());
                    showToast("ZOOM WAY IN TO CHANGE LOCATION");
                    return;
                }

                this.addButton.setVisibility(View.GONE);
                this.dragHint.setVisibility(View.VISIBLE);

                Log.d("MarksMapActivity", "original mark location is " + marker.getPosition());

            }
        }
    }

    /**
     * Handles the drop: marks from other sources (alertType not 0) only move on screen; below zoom
     * 17 the move is undone. Saved marks (alertId above 0) ask for confirmation before writing the
     * new position, while the pending new mark is moved at once and opens the edit dialog.
     */
    public void onMarkerDragEnd2(Marker marker) {
        if (null != marker && marker.getTag() instanceof AlertMarker) {
            final AlertMarker m = (AlertMarker) marker.getTag();
            if (m != null) {
                this.dragHint.setVisibility(View.GONE);

                if (m.alertType != 0) {
                    showToast("Location change is temporary for this kind of mark");
                } else if (this.map.getCameraPosition().zoom < 17.0f) {
                    marker.setPosition(m.getPosition());
                    showToast("Location change canceled; ZOOM WAY IN FIRST!");
                } else {
                    showToast(null);
                    if (m.alertId > 0) {

                        // The map is unlocked before asking, so it stays usable whichever way the
                        // confirmation ends.
                        this.map.getUiSettings().setAllGesturesEnabled(true);
                        this.map.getUiSettings().setZoomControlsEnabled(true);

                        ConfirmDialogs.showDialogWithButtons(this.context, "Commit new location to database?", null, "COMMIT", null, 30L, new CancelableCallback() {
                            @Override
                            public void onFinished() {

                                // The rounded values are written back to the marker too, so the
                                // screen shows exactly what is stored.
                                m.latitude = GeoMath.roundLL(marker.getPosition().latitude, 7);
                                m.longitude = GeoMath.roundLL(marker.getPosition().longitude, 7);

                                m.setPosition(new LatLng(m.latitude, m.longitude));
                                marker.setPosition(m.getPosition());

                                Log.d("MarksMapActivity", "updating mark location to " + marker.getPosition());

                                int rowsUpdated = JBV1App.primaryDatabase.updateMarkLocation(m);
                                Log.d("MarksMapActivity", "rows updated = " + rowsUpdated);
                                if (rowsUpdated > 0) {
                                    showToast("Location change committed");
                                }
                            }

                            @Override
                            public void onCancel() {
                                // Canceling only snaps back and toasts when the marker actually
                                // moved from the stored position.
                                if (!marker.getPosition().equals(m.getPosition())) {
                                    marker.setPosition(m.getPosition());
                                    showToast("Location change canceled");
                                }
                            }
                        });

                    } else {

                        m.latitude = GeoMath.roundLL(marker.getPosition().latitude, 7);
                        m.longitude = GeoMath.roundLL(marker.getPosition().longitude, 7);

                        m.setPosition(new LatLng(m.latitude, m.longitude));
                        marker.setPosition(m.getPosition());

                        // Centers on the pending mark's new spot before its dialog opens.
                        this.map.animateCamera(CameraUpdateFactory.newLatLng(m.getPosition()));

                        this.showMarkDialog(this.pendingMark);

                    }

                }
            }
        }
    }

    /**
     * Opens the per-mark panel. It snapshots the current category and rotation, and the panel's
     * buttons change the marker on screen and restyle the main button as they go. Nothing is
     * stored until commitMarkEdit confirms, and cancelMarkEdit can restore the snapshots.
     */
    private void showMarkDialog(MapMarkerItem2 mapMarkerItem) {

        final AlertMarker m = mapMarkerItem.getOwner();
        final Marker marker = mapMarkerItem.getMarker();

        this.addButton.setVisibility(View.GONE);
        this.dragHint.setVisibility(View.GONE);

        this.initialCategory = m.speedCount;

        // Rotation is normalized before the snapshot, so isMarkChanged does not count a pure
        // rounding difference as an edit.
        marker.setRotation(normalizeAngle(marker.getRotation()));
        this.initialRotation = marker.getRotation();

        Dialog mapMarksDialog = new Dialog(this);
        mapMarksDialog.setContentView(R.layout.marks_map_dialog);
        try {
            Window window = mapMarksDialog.getWindow();
            if (window != null) {
                final WindowManager.LayoutParams layoutParams = window.getAttributes();
                if (layoutParams != null) {
                    // Anchored to the bottom end corner without dimming, so the marker stays
                    // visible while the controls move it.
                    layoutParams.gravity = Gravity.END | Gravity.BOTTOM;
                    layoutParams.flags &= (~WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    window.setAttributes(layoutParams);
                }
            }
        } catch (Exception e) {
            Log.e("MarksMapActivity", "error", e);
        }
        // Not cancelable, so the dialog can only be closed through its buttons, which restore or
        // commit the state.
        mapMarksDialog.setCancelable(false);

        final TextView sourceText = mapMarksDialog.findViewById(R.id.markDialogTitle);
        final TextView nameText = mapMarksDialog.findViewById(R.id.markText);

        final TextView rotationText = mapMarksDialog.findViewById(R.id.markDialogDirection);
        final TextView latitudeText = mapMarksDialog.findViewById(R.id.markDialogLatitude);
        final TextView longitudeText = mapMarksDialog.findViewById(R.id.markDialogLongitude);

        final LinearLayout speedContainer = mapMarksDialog.findViewById(R.id.speedRow);
        final TextView speedText = mapMarksDialog.findViewById(R.id.markDialogSpeed);

        final Button btn = mapMarksDialog.findViewById(R.id.markDialogOkButton);
        final Button btnCancel = mapMarksDialog.findViewById(R.id.markDialogCancelButton);

        // Saved before any restyling so styleCommitButton can give back the DELETE look.
        final ColorStateList deleteButtonOriginalTextColors = btn.getTextColors();

        final LinearLayout categoryBlock = mapMarksDialog.findViewById(R.id.categoryBlock);
        final LinearLayout editBlock = mapMarksDialog.findViewById(R.id.editBlock);
        final LinearLayout noEditBlock = mapMarksDialog.findViewById(R.id.noEditBlock);

        // A new mark (alertId 0) has nothing to delete, so its button starts as COMMIT.
        if (m.alertId == 0) {
            this.styleCommitButton(btn, true, deleteButtonOriginalTextColors);
        }

        if (m.alertType != 0) {
            categoryBlock.setVisibility(View.GONE);
            editBlock.setVisibility(View.GONE);
            noEditBlock.setVisibility(View.GONE);
        } else {
            final Button radioNoDir = mapMarksDialog.findViewById(R.id.setNoDirection);
            final Button radioOneDir = mapMarksDialog.findViewById(R.id.setOneDirection);
            final Button radioTwoDir = mapMarksDialog.findViewById(R.id.setTwoDirections);

            final Button btnEdit = mapMarksDialog.findViewById(R.id.startEditButton);
            final Button btnEdit2 = mapMarksDialog.findViewById(R.id.startEditButton2);

            final Button ccw10 = mapMarksDialog.findViewById(R.id.left10);
            final Button ccw1 = mapMarksDialog.findViewById(R.id.left1);
            final Button cw1 = mapMarksDialog.findViewById(R.id.right1);
            final Button cw10 = mapMarksDialog.findViewById(R.id.right10);

            final Button moveLeft = mapMarksDialog.findViewById(R.id.moveLeft);
            final Button moveUp = mapMarksDialog.findViewById(R.id.moveForward);
            final Button moveDown = mapMarksDialog.findViewById(R.id.moveBack);
            final Button moveRight = mapMarksDialog.findViewById(R.id.moveRight);

            int colorActive = 0xFF00F000;
            int colorInactive = 0xFFEEEEEE;

            JBV1Util.tintText(radioNoDir, m.speedCount == 0 ? colorActive : colorInactive);
            JBV1Util.tintText(radioOneDir, m.speedCount == 1 ? colorActive : colorInactive);
            JBV1Util.tintText(radioTwoDir, m.speedCount == 2 ? colorActive : colorInactive);

            // "Any" direction is wired to the show-panel button while one and two directions get
            // the hide-panel button; see setCategoryAny for why.
            radioNoDir.setOnClickListener((View v) -> setCategoryAny(m, marker, radioNoDir, radioOneDir, radioTwoDir, btnEdit, rotationText, btn, deleteButtonOriginalTextColors, v));
            radioOneDir.setOnClickListener((View v) -> setCategorySingle(m, marker, radioNoDir, radioOneDir, radioTwoDir, btnEdit2, rotationText, btn, deleteButtonOriginalTextColors, v));
            radioTwoDir.setOnClickListener((View v) -> setCategoryDouble(m, marker, radioNoDir, radioOneDir, radioTwoDir, btnEdit2, rotationText, btn, deleteButtonOriginalTextColors, v));

            btnEdit.setOnClickListener((View v) -> showEditPanel(btnEdit, btnEdit2, noEditBlock, editBlock, m, v));
            btnEdit2.setOnClickListener((View v) -> hideEditPanel(btnEdit2, btnEdit, editBlock, noEditBlock, v));

            // Runs the show-panel listener once so the dialog opens with the edit controls
            // showing.
            btnEdit.performClick(); // to force panel open

            ccw10.setOnClickListener((View v) -> rotateLeft10(marker, rotationText, m, btn, deleteButtonOriginalTextColors, v));
            ccw1.setOnClickListener((View v) -> rotateLeft1(marker, rotationText, m, btn, deleteButtonOriginalTextColors, v));
            cw1.setOnClickListener((View v) -> rotateRight1(marker, rotationText, m, btn, deleteButtonOriginalTextColors, v));
            cw10.setOnClickListener((View v) -> rotateRight10(marker, rotationText, m, btn, deleteButtonOriginalTextColors, v));

            moveLeft.setOnClickListener((View v) -> nudgeLeft(marker, latitudeText, longitudeText, btn, m, deleteButtonOriginalTextColors, v));
            moveUp.setOnClickListener((View v) -> nudgeForward(marker, latitudeText, longitudeText, btn, m, deleteButtonOriginalTextColors, v));
            moveDown.setOnClickListener((View v) -> nudgeBackward(marker, latitudeText, longitudeText, btn, m, deleteButtonOriginalTextColors, v));
            moveRight.setOnClickListener((View v) -> nudgeRight(marker, latitudeText, longitudeText, btn, m, deleteButtonOriginalTextColors, v));
        }

        sourceText.setText(AlertMarker.getSourceName(m.alertType));
        nameText.setText(m.getDisplayName());
        latitudeText.setText(String.valueOf(m.latitude));
        longitudeText.setText(String.valueOf(m.longitude));
        rotationText.setText(this.describeRotation(m, marker));
        // Speed is shown in mph or km/h per the app-wide setting, and the row is hidden when no
        // speed is stored.
        if (m.speedKmh > 0) {
            speedText.setText(JBV1App.useEnglish ? m.speedMph + " MPH" : m.speedKmh + " km/h");
        } else {
            speedContainer.setVisibility(View.GONE);
        }

        btn.setEnabled(m.alertType == 0);

        btn.setOnClickListener((View v) -> commitMarkEdit(m, btn, mapMarkerItem, mapMarksDialog, marker, v));
        btnCancel.setOnClickListener((View v) -> cancelMarkEdit(m, marker, mapMarksDialog, v));

        mapMarksDialog.show();
    }

    /**
     * Swaps the edit and no-edit blocks. The hide button is disabled while the category is 0
     * ("Any"), so the edit panel stays open with no direction chosen.
     */
    private static void showEditPanel(Button btnEdit, Button btnEdit2, LinearLayout noEditBlock, LinearLayout editBlock, AlertMarker m, View v) {
        btnEdit.setVisibility(View.GONE);
        btnEdit2.setVisibility(View.VISIBLE);
        noEditBlock.setVisibility(View.GONE);
        editBlock.setVisibility(View.VISIBLE);
        btnEdit2.setEnabled(m.speedCount != 0);
    }

    private static void hideEditPanel(Button btnEdit2, Button btnEdit, LinearLayout editBlock, LinearLayout noEditBlock, View v) {
        btnEdit2.setVisibility(View.GONE);
        btnEdit.setVisibility(View.VISIBLE);
        editBlock.setVisibility(View.GONE);
        noEditBlock.setVisibility(View.VISIBLE);
    }

    /**
     * Sets "Any" direction, swaps the icon and anchor to match, and recolors the three options.
     * Clicking the show-panel button then re-runs showEditPanel, which disables the hide button
     * now that the category is 0. Nothing happens if the category is already 0.
     */
    void setCategoryAny(final AlertMarker m, final Marker marker, final Button radioNoDir, final Button radioOneDir, final Button radioTwoDir, final Button btnEdit, final TextView rotationText, final Button btn, ColorStateList deleteButtonOriginalTextColors, View v) {
        if (m.speedCount != 0) {
            m.speedCount = 0;
            marker.setIcon(BitmapDescriptorFactory.fromResource(m.getIconRes(true)));
            marker.setAnchor(0.5f, m.getMarkerScale());

            int colorActive = 0xFF00F000;
            int colorInactive = 0xFFEEEEEE;

            JBV1Util.tintText(radioNoDir, m.speedCount == 0 ? colorActive : colorInactive);
            JBV1Util.tintText(radioOneDir, m.speedCount == 1 ? colorActive : colorInactive);
            JBV1Util.tintText(radioTwoDir, m.speedCount == 2 ? colorActive : colorInactive);

            btnEdit.performClick();
            rotationText.setText(this.describeRotation(m, marker));
            this.styleCommitButton(btn, this.isMarkChanged(m, marker), deleteButtonOriginalTextColors);
        }
    }

    /**
     * Sets one direction; unlike "Any", it enables the hide-panel button directly. The rotation
     * text and button style are refreshed because the change can make the mark differ from its
     * snapshot.
     */
    private void setCategorySingle(final AlertMarker m, final Marker marker, final Button radioNoDir, final Button radioOneDir, final Button radioTwoDir, final Button btnEdit, final TextView rotationText, final Button btn, ColorStateList deleteButtonOriginalTextColors, View v) {
        if (m.speedCount != 1) {
            m.speedCount = 1;
            marker.setIcon(BitmapDescriptorFactory.fromResource(m.getIconRes(true)));
            marker.setAnchor(0.5f, m.getMarkerScale());

            int colorActive = 0xFF00F000;
            int colorInactive = 0xFFEEEEEE;

            JBV1Util.tintText(radioNoDir, m.speedCount == 0 ? colorActive : colorInactive);
            JBV1Util.tintText(radioOneDir, m.speedCount == 1 ? colorActive : colorInactive);
            JBV1Util.tintText(radioTwoDir, m.speedCount == 2 ? colorActive : colorInactive);

            btnEdit.setEnabled(true);
            rotationText.setText(this.describeRotation(m, marker));
            this.styleCommitButton(btn, this.isMarkChanged(m, marker), deleteButtonOriginalTextColors);
        }
    }

    /**
     * Same as setCategorySingle but for two directions; the text then shows the rotation and its
     * opposite.
     */
    private void setCategoryDouble(final AlertMarker m, final Marker marker, final Button radioNoDir, final Button radioOneDir, final Button radioTwoDir, final Button btnEdit, final TextView rotationText, final Button btn, ColorStateList deleteButtonOriginalTextColors, View v) {
        if (m.speedCount != 2) {
            m.speedCount = 2;
            marker.setIcon(BitmapDescriptorFactory.fromResource(m.getIconRes(true)));
            marker.setAnchor(0.5f, m.getMarkerScale());

            int colorActive = 0xFF00F000;
            int colorInactive = 0xFFEEEEEE;

            JBV1Util.tintText(radioNoDir, m.speedCount == 0 ? colorActive : colorInactive);
            JBV1Util.tintText(radioOneDir, m.speedCount == 1 ? colorActive : colorInactive);
            JBV1Util.tintText(radioTwoDir, m.speedCount == 2 ? colorActive : colorInactive);

            btnEdit.setEnabled(true);
            rotationText.setText(this.describeRotation(m, marker));
            this.styleCommitButton(btn, this.isMarkChanged(m, marker), deleteButtonOriginalTextColors);
        }
    }

    /**
     * Counter-clockwise by 10 degrees with wrap, e.g. 5 becomes 355. Each rotate method refreshes
     * the text and the COMMIT/DELETE style.
     */
    private void rotateLeft10(final Marker marker, final TextView rotationText, final AlertMarker m, final Button btn, ColorStateList deleteButtonOriginalTextColors, View v) {
        marker.setRotation(normalizeAngle(marker.getRotation() - 10));
        rotationText.setText(this.describeRotation(m, marker));
        this.styleCommitButton(btn, this.isMarkChanged(m, marker), deleteButtonOriginalTextColors);
    }

    private void rotateLeft1(final Marker marker, final TextView rotationText, final AlertMarker m, final Button btn, ColorStateList deleteButtonOriginalTextColors, View v) {
        marker.setRotation(normalizeAngle(marker.getRotation() - 1));
        rotationText.setText(this.describeRotation(m, marker));
        this.styleCommitButton(btn, this.isMarkChanged(m, marker), deleteButtonOriginalTextColors);
    }

    private void rotateRight1(final Marker marker, final TextView rotationText, final AlertMarker m, final Button btn, ColorStateList deleteButtonOriginalTextColors, View v) {
        marker.setRotation(normalizeAngle(marker.getRotation() + 1));
        rotationText.setText(this.describeRotation(m, marker));
        this.styleCommitButton(btn, this.isMarkChanged(m, marker), deleteButtonOriginalTextColors);
    }

    private void rotateRight10(final Marker marker, final TextView rotationText, final AlertMarker m, final Button btn, ColorStateList deleteButtonOriginalTextColors, View v) {
        marker.setRotation(normalizeAngle(marker.getRotation() + 10));
        rotationText.setText(this.describeRotation(m, marker));
        this.styleCommitButton(btn, this.isMarkChanged(m, marker), deleteButtonOriginalTextColors);
    }

    /**
     * Moves the marker 1 m to the left of the current camera heading: with bearing 30, left is 300
     * (forward 30, back 210, right 120). The labels show the position rounded to 7 decimals, while
     * the marker keeps the unrounded value until commit.
     */
    private void nudgeLeft(final Marker marker, final TextView latitudeText, final TextView longitudeText, final Button btn, final AlertMarker m, ColorStateList deleteButtonOriginalTextColors, View v) {
        marker.setPosition(SphericalUtil.computeOffset(marker.getPosition(), 1, this.normalizeAngle(this.currentCamera.bearing - 90)));
        latitudeText.setText(String.valueOf(GeoMath.roundLL(marker.getPosition().latitude, 7)));
        longitudeText.setText(String.valueOf(GeoMath.roundLL(marker.getPosition().longitude, 7)));
        this.styleCommitButton(btn, this.isMarkChanged(m, marker), deleteButtonOriginalTextColors);
    }

    /**
     * Moves 1 m in the direction the camera faces; needs currentCamera, which is set on the first
     * camera idle.
     */
    private void nudgeForward(final Marker marker, final TextView latitudeText, final TextView longitudeText, final Button btn, final AlertMarker m, ColorStateList deleteButtonOriginalTextColors, View v) {
        marker.setPosition(SphericalUtil.computeOffset(marker.getPosition(), 1, this.normalizeAngle(this.currentCamera.bearing)));
        latitudeText.setText(String.valueOf(GeoMath.roundLL(marker.getPosition().latitude, 7)));
        longitudeText.setText(String.valueOf(GeoMath.roundLL(marker.getPosition().longitude, 7)));
        this.styleCommitButton(btn, this.isMarkChanged(m, marker), deleteButtonOriginalTextColors);
    }

    private void nudgeBackward(final Marker marker, final TextView latitudeText, final TextView longitudeText, final Button btn, final AlertMarker m, ColorStateList deleteButtonOriginalTextColors, View v) {
        marker.setPosition(SphericalUtil.computeOffset(marker.getPosition(), 1, this.normalizeAngle(this.currentCamera.bearing + 180)));
        latitudeText.setText(String.valueOf(GeoMath.roundLL(marker.getPosition().latitude, 7)));
        longitudeText.setText(String.valueOf(GeoMath.roundLL(marker.getPosition().longitude, 7)));
        this.styleCommitButton(btn, this.isMarkChanged(m, marker), deleteButtonOriginalTextColors);
    }

    private void nudgeRight(final Marker marker, final TextView latitudeText, final TextView longitudeText, final Button btn, final AlertMarker m, ColorStateList deleteButtonOriginalTextColors, View v) {
        marker.setPosition(SphericalUtil.computeOffset(marker.getPosition(), 1, this.normalizeAngle(this.currentCamera.bearing + 90)));
        latitudeText.setText(String.valueOf(GeoMath.roundLL(marker.getPosition().latitude, 7)));
        longitudeText.setText(String.valueOf(GeoMath.roundLL(marker.getPosition().longitude, 7)));
        this.styleCommitButton(btn, this.isMarkChanged(m, marker), deleteButtonOriginalTextColors);
    }

    /**
     * The same button acts as DELETE when nothing changed and COMMIT when something did.
     * commitMarkEdit chooses its action from this exact label text, so the two strings must match.
     */
    private void styleCommitButton(Button btn, boolean hasChanged, ColorStateList deleteButtonOriginalTextColors) {
        if (hasChanged) {
            btn.setText("COMMIT");
            btn.setTextColor(Color.BLACK);
            btn.setBackgroundTintList(ColorStateList.valueOf(0xFF00F000));
        } else {
            btn.setText("DELETE");
            btn.setTextColor(deleteButtonOriginalTextColors);
            btn.setBackgroundTintList(ColorStateList.valueOf(0xFF505050));
        }
    }

    /**
     * Unlocks the map, then picks one of three flows: delete when the button reads DELETE, update
     * when the mark already has a database id, otherwise insert the new mark. Each flow asks for
     * confirmation, and the dialog only closes when that confirmation completes.
     */
    private void commitMarkEdit(final AlertMarker m, Button btn, final MapMarkerItem2 markerItem, final Dialog mapMarksDialog, final Marker marker, View v) {
        this.addMode = false;
        map.getUiSettings().setAllGesturesEnabled(true);
        map.getUiSettings().setZoomControlsEnabled(true);

        // Marks from other sources cannot be stored or deleted here, though the map is still
        // unlocked above.
        if (m.alertType != 0) return;

        if (btn.getText().equals("DELETE")) {

            ConfirmDialogs.showDialogWithButtons(this.context, "Delete this " + m.getDisplayName() + "?", "This cannot be undone.", "DELETE", null, 15L, new CancelableCallback() {
                @Override
                public void onFinished() {
                    // Removes the item and its marker at once so it disappears before the reload
                    // finishes.
                    MarksMapActivity.this.clusterManager.removeItem(markerItem);
                    MarksMapActivity.this.markerCollection.remove(markerItem.getMarker());
                    JBV1App.primaryDatabase.deleteMark(m.alertId);
                    showToast(m.getDisplayName() + " deleted");
                    MarksMapActivity.this.reloadMarks();
                    mapMarksDialog.dismiss();
                }

                @Override
                public void onCancel() {

                }
            });

        } else if (m.alertId > 0) {

            ConfirmDialogs.showDialogWithButtons(this.context, "Commit changes to " + m.getDisplayName() + "?", null, "COMMIT", null, 15L, new CancelableCallback() {
                @Override
                public void onFinished() {

                    // The stored heading in speedValue is only replaced when the rotation differs
                    // from the snapshot, so an unrelated edit keeps the stored value.
                    if (marker.getRotation() != MarksMapActivity.this.initialRotation) {
                        m.speedValue = marker.getRotation();
                    }

                    m.latitude = GeoMath.roundLL(marker.getPosition().latitude, 7);
                    m.longitude = GeoMath.roundLL(marker.getPosition().longitude, 7);

                    JBV1App.primaryDatabase.updateMark(m);
                    MarksMapActivity.this.showToast(m.getDisplayName() + " updated");
                    mapMarksDialog.dismiss();
                }

                @Override
                public void onCancel() {

                }
            });

        } else {

            this.map.getUiSettings().setZoomControlsEnabled(true);
            this.map.getUiSettings().setAllGesturesEnabled(true);

            ConfirmDialogs.showDialogWithButtons(this.context, "Commit new " + m.getDisplayName() + "?", null, "COMMIT", null, 30L, new CancelableCallback() {

                @Override
                public void onFinished() {
                    // add
                    m.speedValue = marker.getRotation();
                    m.latitude = GeoMath.roundLL(marker.getPosition().latitude, 7);
                    m.longitude = GeoMath.roundLL(marker.getPosition().longitude, 7);
                    JBV1App.primaryDatabase.insertMark(m);
                    MarksMapActivity.this.showToast(m.getDisplayName() + " committed");
                    MarksMapActivity.this.reloadMarks();

                    mapMarksDialog.dismiss();
                }

                @Override
                public void onCancel() {
                    // Declining to commit a new mark removes the pending item, but the edit dialog
                    // stays open.
                    MarksMapActivity.this.clusterManager.removeItem(pendingMark);
                    MarksMapActivity.this.clusterManager.cluster();
                }
            });

        }

    }

    /**
     * Restores a saved mark's rotation, position, category and icon only if they were changed. For
     * a new mark it removes the pending item and returns the camera to where it was before the
     * last move, and the resulting camera idle reloads marks now that add mode is off.
     */
    private void cancelMarkEdit(AlertMarker m, Marker marker, Dialog mapMarksDialog, View v) {
        this.addMode = false;
        this.map.getUiSettings().setAllGesturesEnabled(true);
        this.map.getUiSettings().setZoomControlsEnabled(true);

        if (m.alertId > 0) {
            if (isMarkChanged(m, marker)) {
                marker.setRotation(initialRotation);
                marker.setPosition(m.position);
                m.speedCount = initialCategory;
                marker.setIcon(BitmapDescriptorFactory.fromResource(m.getIconRes(true)));
                marker.setAnchor(0.5f, m.getMarkerScale());
            }
        } else {
            this.clusterManager.removeItem(pendingMark);
            this.clusterManager.cluster();
            if (null != this.previousCamera) {
                this.map.animateCamera(CameraUpdateFactory.newCameraPosition(previousCamera));
            }
        }
        mapMarksDialog.dismiss();
    }

    /**
     * Toolbar tap. If the last move zoomed in (e.g. previous zoom 12, current 15), it goes back to
     * the previous view. Otherwise it returns to the first-fix camera when the view differs from
     * it in tilt or zoom or is more than 800 m away.
     */
    private void returnToPreviousCamera(View v) {
        if (null != this.map && null != this.previousCamera) {
            if (previousCamera.zoom < currentCamera.zoom) {
                map.animateCamera(CameraUpdateFactory.newCameraPosition(previousCamera));
            } else if (null != pendingCamera && (AlertMarker.distanceBetweenMeters(currentCamera.target, pendingCamera.target) > 800 || currentCamera.tilt != pendingCamera.tilt || currentCamera.zoom != pendingCamera.zoom)) {
                map.animateCamera(CameraUpdateFactory.newCameraPosition(pendingCamera));
            }
        }
    }

    /**
     * Reverses startAddMode: removes the pending item, shows the hidden markers again and unlocks
     * the map.
     */
    private void cancelAddMode(View v) {
        addButton.setVisibility(View.GONE);
        this.clusterManager.removeItem(this.pendingMark);
        this.clusterManager.cluster();
        this.setMarkersVisible(true);
        this.addMode = false;
        this.map.getUiSettings().setAllGesturesEnabled(true);
        this.map.getUiSettings().setZoomControlsEnabled(true);
    }

    private void hideMarksTable(@SuppressWarnings("unused") View v) {
        this.markersTable.setVisibility(View.GONE);
    }

    /**
     * Formats the direction from the category: category 1 with rotation 45 gives "45°"; category 2
     * with rotation 300 gives "300°, 120°" (300 + 180 wraps to 120); any other category gives
     * "Any".
     */
    String describeRotation(AlertMarker m, Marker marker) {
        String rotationText;

        switch (m.speedCount) {
            case 1:
                rotationText = (Math.round(marker.getRotation())) + "°";
                break;
            case 2:
                float rotation2 = normalizeAngle(marker.getRotation() + 180);
                rotationText = (Math.round(marker.getRotation())) + "°, " + (Math.round(rotation2)) + "°";
                break;
            default:
                rotationText = "Any";
                break;
        }

        return rotationText;
    }

    /**
     * A new mark always counts as changed. A saved mark counts as changed when its category or
     * rotation differs from the snapshot, or when its marker sits more than half a meter from the
     * stored position, so tiny float drift does not count.
     */
    public boolean isMarkChanged(AlertMarker m, Marker marker) {

        return m.alertId == 0 || m.speedCount != this.initialCategory || marker.getRotation() != this.initialRotation || AlertMarker.distanceBetweenMeters(marker.getPosition(), m.position) > 0.5D;

    }

}
