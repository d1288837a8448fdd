/*
 * Shows logged radar alerts, lockouts, nearby hits and heat overlays on a Google map, and lets the
 * user inspect, move, resize or delete lockouts. onCreate reads intent extras to decide which
 * alerts to load, caches preferences and starts the lockout fetch; onMapReady then builds two
 * cluster managers sharing one MarkerManager plus a plain marker collection, sets the first camera
 * and wires the click and drag listeners. onCameraIdle adds or drops zoom-dependent layers as the
 * zoom crosses zoomThreshold. AsyncTasks fill shared fields such as otherLockouts, otherHits and
 * the heat point lists on worker threads and apply them to the map in onPostExecute.
 */
package com.obrivex.jbv1;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.esplibrary.data.Direction;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.collections.MarkerManager;
import com.google.maps.android.ui.IconGenerator;

import androidx.activity.SystemBarStyle;
import androidx.activity.EdgeToEdge;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;

/**
 * Activity that is also its own map-ready callback; nearly all state lives in the fields at the
 * end of the class and is shared between UI callbacks and the AsyncTasks below.
 */
public class AlertLogMapActivity extends AppCompatActivity implements
		OnMapReadyCallback
{
	/**
	 * Loads the data before the map exists. The intent chooses the source in a fixed priority:
	 * selected alert ids, then a date, then one alert id. Preferences are then cached into fields
	 * and the map is requested asynchronously; onMapReady and the fetch tasks read these fields,
	 * so they must be set first.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Edge-to-edge drawing with dark system bars is set up before the content view; the root
		// view is then passed to JBV1Util.applyInsetsDefault.
		EdgeToEdge.enable(this, SystemBarStyle.dark(Color.BLACK));
		super.onCreate(savedInstanceState);

		OnMapsSdkInitializedCallback callback = new OnMapsSdkInitializedCallback() {
			@Override
			public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
				logRendererType(renderer);
			}
		};
		// Asks for the latest renderer; the callback only logs which renderer the SDK reports,
		// which can differ from the request.
		MapsInitializer.initialize(this, MapsInitializer.Renderer.LATEST, callback);

		setContentView(R.layout.activity_alert_log_map);

		JBV1Util.applyInsetsDefault(findViewById(R.id.main));

		// set up toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.mapToolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		// requireNonNull makes a missing action bar fail here with a NullPointerException; the
		// toolbar set just above is expected to supply it.
		Objects.requireNonNull(actionBar).setDisplayHomeAsUpEnabled(true);
		// Tapping the toolbar animates back to initialCameraPosition; until onMapReady or
		// HeatFetchTask sets that position, resetCamera does nothing.
		toolbar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetCamera(v);
			}
	    });
		
        // set layout references
		rootLayout = (RelativeLayout)findViewById(R.id.mapRoot);
		statusView = (TextView) findViewById(R.id.statusBar);

		// Absent extras give 0 or null; an ALERT_ID of 0 means no single alert was requested.
		alertId = getIntent().getLongExtra("ALERT_ID", 0);
		locationId = getIntent().getLongExtra("LOC_ID", 0);
		alertDate = getIntent().getStringExtra("DATE");

		// The selection arrives as a serialized extra. Its absence, a null value or any exception
		// while reading or casting it leaves selectedAlertIds null, so the date and single-alert
		// branches are tried instead.
		try {
			if (getIntent().hasExtra("SELECTED_ALERTS")) {
				selectedAlertIds = (ArrayList) getIntent().getSerializableExtra("SELECTED_ALERTS");
				if (selectedAlertIds != null) {
					Log.d("MapActivity", "alertIds passed = " + selectedAlertIds.size());
				} else {
					Log.d("MapActivity", "alertIds passed = null");
				}
			} else {
				selectedAlertIds = null;
			}
		} catch (Exception ex) {
			Log.e("MapActivity","error", ex);
			selectedAlertIds = null;
		}

		filterCo = getIntent().getBooleanExtra("FILTER_CO", false);
		filterIo = getIntent().getBooleanExtra("FILTER_IO", false);
		filterWl = getIntent().getBooleanExtra("FILTER_WL", false);
		filterJo = getIntent().getBooleanExtra("FILTER_JO", false);
		// A non-empty selection wins, then a non-empty date queried with the four filter flags,
		// then a single alert id. A present but empty date loads nothing and also skips the
		// alert-id branch. If nothing loads, alertHits stays null and onMapReady shows database
		// counts instead.
		if (selectedAlertIds != null && selectedAlertIds.size() > 0) {
			setTitle("Alert Map (" + selectedAlertIds.size() + ")");
			alertHits = JBV1App.primaryDatabase.getAlertHitsForIds(selectedAlertIds);
			Log.d("MapActivity", "data rows = " + alertHits.size());
		} else if (alertDate != null) {
			if (!alertDate.equals("")) {
				titleDate = alertDate;
				setTitle("Alert Map (" + titleDate + ")");
				alertHits = JBV1App.primaryDatabase.getAlertHitsForDate(titleDate, filterCo, filterIo, filterWl, filterJo);
			}
		} else if (alertId != 0) {
			alert = JBV1App.primaryDatabase.getAlert(alertId);
			if (alert != null) {
				// band 0 is titled LASER; any other band is divided by 1000 for a three-decimal
				// title, e.g. 34700 becomes "34.700".
				if (alert.band == 0) {
					setTitle("Alert Map (LASER)");
				} else {
					setTitle("Alert Map (" + String.format(Locale.US, "%.3f", alert.band / 1000f) + ")");
				}
				// Only the single-alert case loads the alert's own lockouts; alertLockouts stays
				// null for date or selection views.
				alertHits = JBV1App.primaryDatabase.getAlertHits(alertId, false);
				alertLockouts = JBV1App.primaryDatabase.getAlertLockouts(alertId);
			}
		}

		JBV1App.primaryDatabase.prepareLockouts();

		// get map preferences
		maps3dEnabled = JBV1App.defaultPrefs.getBoolean("maps3dEnabled", true);
		satelliteMode = JBV1App.defaultPrefs.getBoolean("mapsSat", false);
		nightMode = JBV1App.defaultPrefs.getBoolean("mapsNight", false);
		nightStyle = JBV1App.defaultPrefs.getString("mapsNightStyle", "darker");
		// Numeric preferences are stored as strings, so parseInt and the parses below throw
		// NumberFormatException on a non-numeric value.
		lockoutLearnCount = Integer.parseInt(JBV1App.defaultPrefs.getString("lockoutLearnCount", "3"));

		// cache some commonly used pref values
		useEnglish = JBV1App.defaultPrefs.getBoolean("useEnglish", true);
		showSpeed = JBV1App.defaultPrefs.getBoolean("mapShowSpeed", false);
		showFrequency = JBV1App.defaultPrefs.getBoolean("mapShowFrequency", false);
		// 0 means no fixed separation; clusterDistance then derives one from the track length.
		alertMarkerSeparation = Double.parseDouble(JBV1App.defaultPrefs.getString("alertMarkerSeparation", "0"));
		
          // get heat map prefs
        heatMapEnabled = JBV1App.defaultPrefs.getBoolean("heatMapEnabled", false);
        // Each precision preference is divided by 1000, so the default "20" becomes 0.02; a value
        // of 0 makes the matching toggle method skip creating that overlay.
        laserHeatPrecision = Float.parseFloat(JBV1App.defaultPrefs.getString("heatMapLaserPrecision", "20"))/1000f;
        kaHeatPrecision = Float.parseFloat(JBV1App.defaultPrefs.getString("heatMapKaPrecision", "20"))/1000f;
        kHeatPrecision = Float.parseFloat(JBV1App.defaultPrefs.getString("heatMapKPrecision", "20"))/1000f;
        xHeatPrecision = Float.parseFloat(JBV1App.defaultPrefs.getString("heatMapXPrecision", "20"))/1000f;
        kuHeatPrecision = Float.parseFloat(JBV1App.defaultPrefs.getString("heatMapKuPrecision", "20"))/1000f;
        csaHeatPrecision = Float.parseFloat(JBV1App.defaultPrefs.getString("heatMapCsaPrecision", "20"))/1000f;
        csaConfirmedOnly = JBV1App.defaultPrefs.getBoolean("heatMapCsaConfirmedOnly", false);

		// m/s to MPH or km/h
		speedFactor = useEnglish ? 2.236936092376709 : 3.5999999046325684;

		// get a handle to the map fragment
		mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		// Without the map fragment nothing further is set up: no map callback, no icon generator
		// and no lockout fetch.
		if (mapFragment != null) {
			mapFragment.getMapAsync(this);

			// Create the icon generator.
			iconGenerator = new IconGenerator(this);
			
			// start fetching lockouts
			new LockoutFetchTask().execute("");

		}
	}

	/**
	 * Keeps the menu so the set*Visible methods can update checkmarks later; they dereference
	 * optionsMenu, so they must not run before this callback.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		optionsMenu = menu;
		getMenuInflater().inflate(R.menu.alert_log_map_menu, menu);

		return true;
	}

	/**
	 * Toggle items flip their state and defer to MenuHelper for the return value; the three filter
	 * items just return true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		// Full screen hides the action bar; onBackPressed uses that hidden state to restore it
		// instead of finishing.
		case R.id.menu_map_fullscreen:
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getSupportActionBar().hide();
			Toast.makeText(activityContext, "Back button exits full screen mode", Toast.LENGTH_SHORT).show();
			break;
			
		case R.id.menuToggleSatellite:
			setSatelliteMode(!satelliteMode);
			item.setChecked(satelliteMode);
			return MenuHelper.setupCollapsibleActionView(this, item);
			
		case R.id.menuToggleNight:
			setNightStyle(!nightMode);
			item.setChecked(nightMode);
			return MenuHelper.setupCollapsibleActionView(this, item);
			
		case R.id.menuToggleLockouts:
			toggleLockouts();
			return MenuHelper.setupCollapsibleActionView(this, item);
			
		case R.id.menuToggleLockoutCircles:
			toggleLockoutCircles();
			return MenuHelper.setupCollapsibleActionView(this, item);
			
		case R.id.menuToggleAlerts:
			toggleAlerts();
			return MenuHelper.setupCollapsibleActionView(this, item);
			
		case R.id.menuToggleHits:
			toggleHits();
			return MenuHelper.setupCollapsibleActionView(this, item);
			
		case R.id.menuFilterCoKa:
		case R.id.menuFilterCoK:
		case R.id.menuFilterCoKu:
			break;
			
		default:
			return MenuHelper.setupCollapsibleActionView(this, item);
		}
		return true;
	}

	/**
	 * Only ever sets checkmarks to true here, leaving the rest at the menu resource's defaults.
	 * The alerts toggle is disabled when no alert hits were loaded, since there is nothing to show
	 * or hide.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (satelliteMode) {
			menu.findItem(R.id.menuToggleSatellite).setChecked(true);
		}
		if (nightMode) {
			menu.findItem(R.id.menuToggleNight).setChecked(true);
		}
		if (lockoutsVisible) {
			menu.findItem(R.id.menuToggleLockouts).setChecked(true);
		}
		if (alertHits != null && alertHits.size() != 0) {
			menu.findItem(R.id.menuToggleAlerts).setChecked(alertsVisible).setEnabled(true);
		} else {
			menu.findItem(R.id.menuToggleAlerts).setChecked(false).setEnabled(false);
		}
		return true;
	}

	/**
	 * Builds the map layers once the map is available. clusterManager later holds the other hits,
	 * alertManager the current alert's samples with icons chosen by icon mode, and
	 * markerCollection plain markers for lockouts, lockout alerts and the track arrow. All three
	 * share markerManager, which routes each marker's events to the collection that owns it.
	 */
	@Override
	public void onMapReady(GoogleMap map) {
		// activityContext is first set here, so setNightStyle and the full-screen toast depend on
		// onMapReady having run.
		activityContext = this;
		googleMap = map;

		googleMap.setBuildingsEnabled(false);

		// setup cluster managers
		markerManager = new MarkerManager(googleMap);

		clusterManager = new ClusterManager<>(this, googleMap, markerManager);
		clusterManager.setRenderer(new MapClusterRenderer(this, googleMap, clusterManager));

		alertManager = new ClusterManager<>(this, googleMap, markerManager);
		// Remembers the icon mode the renderer was built with so refreshLockoutIcons can tell when
		// satellite or night changes need a new renderer.
		currentIconMode = getIconMode();
		alertManager.setRenderer(new AlertClusterRenderer(this, googleMap, alertManager, currentIconMode));

		markerCollection = markerManager.newCollection();

		// Overlays are created before any heat points exist; HeatFetchTask hands them their points
		// in onPostExecute.
		if (heatMapEnabled) {
			toggleLaserHeat(true);
			toggleKaHeat(true);
			toggleKHeat(true);
			toggleXHeat(true);
			toggleKuHeat(true);
			toggleCsaHeat(true);
		}
		
        // get data and set initial camera position based on data
        new HeatFetchTask().execute("");

		// With alert data, the camera fits all thinned markers, caps zoom at 18 and turns to face
		// along the track.
		if (alertHits != null && alertHits.size() > 0) {

			AlertSample first = alertHits.get(0);
			AlertSample last = alertHits.get(alertHits.size()-1);

			alertItems = filterAlertsForMap(alertHits);
			LatLngBounds allAlerts = boundsOf(alertItems);
			// A set of alerts whose box area is below 50 is replaced by a box of size 400 around
			// its centre, so a single alert or a tight group still opens with surrounding context.
			GeoBox gaBox = new GeoBox(allAlerts);
			if (gaBox.area < 50) {
				gaBox = new GeoBox(allAlerts.getCenter(), 400);		// 1/4 mile
				allAlerts = gaBox.bounds;
			}

			float startZ = computeZoomForBounds(allAlerts, 18f);
			float startB = 0f;
			// The bearing follows the first-to-last sample only when all items belong to one alert
			// and there is more than one sample (first and last are different objects). It is
			// reduced by 10 in portrait or 60 in landscape and wrapped: a bearing of 5 in portrait
			// gives -5, then 355.
			if (!hasMixedTypes(alertItems) && first != last) {
				startB = (float) AlertMarker.bearingBetween(first.position(), last.position())
					- (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 10 : 60);
				if (startB < 0) {
					startB += 360;
				}
			}
			// The track arrow is drawn only in the single-alert case.
			if (alert != null) {
				showTrackMarker(first);
			}
			
			// set initial camera position
			initialCameraPosition = new CameraPosition.Builder()
					.target(allAlerts.getCenter())
					.zoom(startZ)
					.bearing(startB)
					.tilt(maps3dEnabled ? 33.34f : 0f)
					.build();
			// moveCamera jumps without animation so the first frame already shows the data; this
			// is also the position the toolbar tap returns to.
			googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(initialCameraPosition));
		} else {
			// get status
			new StatusFetchTask().execute("");
		}

		// alertItems is non-null only when alert hits were loaded; its lockouts are drawn with
		// circles at once, whatever the zoom.
		if (alertItems != null && alertItems.size() > 0) {
			alertManager.addItems(alertItems);
			addLockoutOverlays(alertLockouts, true);
		}

		// Zoom-dependent layers are handled only when the camera settles, not during movement.
		googleMap.setOnCameraIdleListener(() -> onCameraIdle());
 		
        // Satellite takes precedence: when both preferences are set, the night style is not
        // applied.
        if (satelliteMode) {		// user pref
            setSatelliteMode(true);
        } else if (nightMode) {
            setNightStyle(true);
        }

		// Cluster taps zoom to the cluster, item taps open the item's info window, info-window
		// taps on alert-sample markers open the detail screen, and plain marker taps go to
		// onMarkerTap. Drag events reach only the lockout handlers, which ignore markers not
		// tagged with an AlertMarker.
		clusterManager.setOnClusterClickListener(cluster -> onAlertClusterClick(cluster));
		clusterManager.setOnClusterItemClickListener(item -> onAlertItemClick((AlertMarkerItem) item));
		clusterManager.getMarkerCollection().setOnInfoWindowClickListener(marker -> onAlertInfoClick(marker));
		alertManager.setOnClusterClickListener(cluster -> onLockoutClusterClick(cluster));
		alertManager.setOnClusterItemClickListener(item -> onLockoutItemClick((AlertMarkerItem) item));
		markerCollection.setOnInfoWindowClickListener(marker -> onMarkerInfoClick(marker));
		markerCollection.setOnMarkerClickListener(marker -> onMarkerTap(marker));
		markerCollection.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
			@Override
			public void onMarkerDrag(Marker marker) {
				onLockoutDrag(marker);
			}
			@Override
			public void onMarkerDragEnd(Marker marker) {
				onLockoutDragEnd(marker);
			}
			@Override
			public void onMarkerDragStart(Marker marker) {
				onLockoutDragStart(marker);
			}
		});
	}

	/**
	 * Runs after each camera move and compares currentZoom with zoomThreshold and with the
	 * previous position to detect crossings. Crossing upward adds lockout markers and circles;
	 * crossing downward clears hit clusters, both lockout sets and any open popup.
	 * lastCameraPosition is updated at the end so the next call can detect the next crossing.
	 */
	private void onCameraIdle() {
		CameraPosition cp = googleMap.getCameraPosition();

		// visibleBounds is read by OtherHitsFetchTask on a worker thread, so it must be set before
		// that task starts below.
		visibleBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
		visibleBox = new GeoBox(visibleBounds);

		currentZoom = cp.zoom;

		// Zooming to 10 or less from above 10 (or on the first idle) snaps the bearing to north
		// once. The layer work is skipped this time; the idle event after the animation has
		// bearing 0 and goes through the else branch.
		if (currentZoom <= 10 && cp.bearing != 0 && (lastCameraPosition == null || lastCameraPosition.zoom > 10)) {
			CameraPosition reset = CameraPosition.builder(cp).bearing(0.0f).build();
			googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(reset));
		} else {
			// Above the threshold the visible hits are refetched on every idle, because each pan
			// changes the visible region.
			if (currentZoom > zoomThreshold) {
				if (hitsVisible) {
					new OtherHitsFetchTask().execute("");
				}
				// Overlays are added only on the first idle past the threshold; the very first
				// idle, with no previous position, does not count as a crossing.
				if (lastCameraPosition != null && lastCameraPosition.zoom <= zoomThreshold) {	// first time above zoom threshold
					if (alertsVisible) {
						addLockoutOverlays(alertLockouts, true);
					}
					if (lockoutsVisible) {
						addLockoutOverlays(otherLockouts, false);
					}
					if (lockoutCirclesVisible) {
						addLockoutCircles(otherLockouts);
					}
				}
			} else {
				// Both lockout sets are removed here; alertManager items are kept and only
				// re-clustered below.
				if (lastCameraPosition != null && lastCameraPosition.zoom > zoomThreshold) {		// first time below zoom threshold
					clusterManager.clearItems();
					clusterManager.cluster();
					removeLockoutOverlays(otherLockouts);
					removeLockoutOverlays(alertLockouts);
					if (popupWindow != null && popupWindow.isShowing()) {
						popupWindow.dismiss();
					}
				}
			}
			// This method is the map's camera-idle listener, so the alert cluster manager is told
			// of the change explicitly.
			alertManager.onCameraIdle();
		}

		// When restoreBearing is set, one animation returns to the previous bearing and the flag
		// is cleared so it happens once.
		if (restoreBearing) {
			if (lastCameraPosition != null) {
				// restore bearing
				CameraPosition restored = CameraPosition.builder(cp).bearing(lastCameraPosition.bearing).build();
				googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(restored));
			}
			restoreBearing = false;
		}
		lastCameraPosition = cp;

		Log.d("Map", "> > > > map zoom level = " + currentZoom);
	}

	/**
	 * Dismisses the popup so its window does not outlive the activity, and hides the heat overlays
	 * through the same toggle methods that showed them.
	 */
	@Override
	public void onDestroy() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
		if (heatMapEnabled) {
			toggleLaserHeat(false);
			toggleKaHeat(false);
			toggleKHeat(false);
			toggleXHeat(false);
			toggleKuHeat(false);
			toggleCsaHeat(false);
		}
		super.onDestroy();
	}

	/**
	 * Passes the signal to the map fragment, ignoring any exception, and drops hit clusters; hits
	 * are hidden only once both the cluster manager and the menu exist, since setHitsVisible uses
	 * both.
	 */
	@Override
	public void onLowMemory() {
		Log.e("MapActivity", "onLowMemory");
		if (mapFragment != null) {
			try {
				mapFragment.onLowMemory();
			} catch (Exception e) {
				// ignore
			}
		}
		if (clusterManager != null && optionsMenu != null) {
			setHitsVisible(false);
		}
		Toast.makeText(this, "Low memory!", Toast.LENGTH_SHORT).show();
		super.onLowMemory();
	}

    /**
     * Back first leaves full-screen mode (action bar hidden) and finishes the activity only when
     * the action bar is showing.
     */
    @Override
	public void onBackPressed() {
		ActionBar actionBar = getSupportActionBar();
		Objects.requireNonNull(actionBar);
        if (actionBar.isShowing()) {
            finish();
        } else {
        	// exit full screen mode
	        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        	getSupportActionBar().show();
        }
	}

	/**
	 * Hybrid shows satellite imagery with labels. The flag must be stored before
	 * refreshLockoutIcons, which reads it through getIconMode.
	 */
	private void setSatelliteMode(boolean enabled) {
        googleMap.setMapType(enabled ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL);
        satelliteMode = enabled;
        refreshLockoutIcons();
	}

    /**
     * Maps the nightStyle preference to a raw style resource, with unknown names falling back to
     * the darker style. Turning it off loads the default style resource rather than clearing the
     * style.
     */
    private void setNightStyle(boolean enabled) {
    	if (enabled) {

    		int styleId = 0;
    		switch (nightStyle) {
    		case "aubergine":
				styleId = R.raw.map_style_aubergine;
				break;
			case "dark":
				styleId = R.raw.map_style_dark;
				break;
			case "night":
				styleId = R.raw.map_style_night;
				break;
			case "darker2":
				styleId = R.raw.map_style_darker2;
				break;
			case "nolabels":
				styleId = R.raw.map_style_nolabels;
				break;
    		case "jbv1":
    			styleId = R.raw.map_style_jbv1;
    			break;
			case "darker":
    		default:
				styleId = R.raw.map_style_darker;
				break;
    		}
    		
			googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(activityContext, styleId));
    	} else {
			googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(activityContext, R.raw.map_style_default));
    	}
    	
        // Stored before refreshLockoutIcons for the same reason as in setSatelliteMode.
        nightMode = enabled;
        refreshLockoutIcons();
	}

	/**
	 * Removes each sample's marker and nulls the field, so fitAlertMarkers will add it again
	 * later; a null list or missing map does nothing.
	 */
	void removeAlertMarkers(ArrayList<AlertSample> alerts) {
		if (alerts == null || googleMap == null) {
			 return;
		}
		for (AlertSample aircraftState : alerts) {
			if (aircraftState.marker != null) {
				markerCollection.remove(aircraftState.marker);
				aircraftState.marker = null;
			}
		}
	}

	/**
	 * Adds markers for up to 250 samples and, if they need a lower zoom or fall outside the view,
	 * saves the camera and zooms out to them; the popup's map button returns to that saved camera.
	 * Only samples without a marker go into the bounds, so if all already have markers build()
	 * throws and the exception is logged.
	 */
	void fitAlertMarkers(ArrayList<AlertSample> alerts) {
		if (alerts == null || googleMap == null) {
			return;
		}

		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		int count = 0;
		for (AlertSample aircraftState : alerts) {
			if (aircraftState.marker == null) {
				addAlertMarker(aircraftState);
				builder.include(aircraftState.position());
			}
			count++;
			if (count >= 250) {
				break;
			}
		}
		try {
			LatLngBounds llb = builder.build();
			LatLngBounds box = googleMap.getProjection().getVisibleRegion().latLngBounds;
			// A fitted zoom below the current one means the samples span more than the screen;
			// either corner outside the visible box also triggers the zoom. Otherwise
			// savedCameraPosition is cleared so the map button does not move the camera.
			if (computeZoom(llb) < googleMap.getCameraPosition().zoom || !box.contains(llb.northeast) || !box.contains(llb.southwest)) {
				savedCameraPosition = googleMap.getCameraPosition();
				zoomToBounds(llb);
			} else {
				savedCameraPosition = null;
			}
		} catch (Exception ex) {
			Log.e("MapActivity", "error on llb for lockout alert markers", ex);
		}
	}

	/**
	 * Centres on the bounds at the zoom from computeZoom while keeping the current bearing and
	 * tilt, animated.
	 */
	void zoomToBounds(LatLngBounds bounds) {
		// create new camera position, preserving things like bearing
		CameraPosition newCp = null;
		newCp = new CameraPosition.Builder()
				.target(bounds.getCenter())
				.zoom(computeZoom(bounds))
				.bearing(googleMap.getCameraPosition().bearing)
				.tilt(googleMap.getCameraPosition().tilt)
				.build();
		googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(newCp));
	}

	/**
	 * The snippet shows frequency, a lockout tag and speed: lockoutId above 0 adds "(LO)", below 0
	 * adds "(WL)", and a 10 m/s hit in English units ends in "- 22 MPH".
	 */
	void addAlertMarker(AlertSample alertHit) {

		String title = alertHit.title;

		String freqStr = JBV1Util.formatFrequency(alertHit.frequency);
		if (alertHit.lockoutId > 0) {
			freqStr = freqStr + " (LO)";
		} else if (alertHit.lockoutId < 0) {
			freqStr = freqStr + " (WL)";
		}

		String snippet = freqStr + " - " + Math.round(alertHit.speed * speedFactor)
				+ (useEnglish ? " MPH" : "km/h");

		MarkerOptions markerOptions = new MarkerOptions()
				.icon(alertIcon(alertHit))
				.position(alertHit.position())
				.title(title)
				.snippet(snippet)
				.visible(true)
				.zIndex(4.0f)
				.anchor(iconGenerator.getAnchorU(), iconGenerator.getAnchorV());

		// The AlertSample tag is what onMarkerTap and onMarkerInfoClick test to recognise alert
		// markers.
		alertHit.marker = markerCollection.addMarker(markerOptions);
		alertHit.marker.setTag(alertHit);
	}

	/**
	 * Thins a track into map items: a sample is kept when it is the first, changes direction or
	 * alert, or lies at least clusterDistance metres from the last kept sample. With 10 m spacing,
	 * samples at 0, 4, 8 and 12 m along one alert keep 0 and 12.
	 */
	private ArrayList<AlertMarkerItem> filterAlertsForMap(ArrayList<AlertSample> list) {
		ArrayList<AlertMarkerItem> result = new ArrayList<>();
		if (list != null) {
			// Reference comparison: only a list other than the alertHits instance turns on
			// exclusion of alerts already loaded in alertHits.
			boolean wlOption = (list != alertHits);
			AlertSample last = null;
			double minDist = clusterDistance(list);
			for (AlertSample next : list) {
				if (last == null
						|| last.direction != next.direction
						|| last.alertId != next.alertId
						|| AlertMarker.distanceBetweenMeters(last.position(), next.position()) >= minDist) {
					if (wlOption) {
						boolean exclude = false;
						for (AlertSample excluded : alertHits) {
							if (excluded.alertId == next.alertId) {
								exclude = true;
								break;
							}
						}
						// An excluded sample does not become last, so spacing continues from the
						// previously kept sample.
						if (exclude) {
							continue;
						}
					}
					result.add(new AlertMarkerItem(next));
					last = next;
				}
			}
		}
		return result;
	}

	/**
	 * Wraps each sample as a map item, dropping samples whose alertId belongs to any loaded alert
	 * hit so the other-hits layer does not repeat the shown alerts. The check costs list size
	 * times alertHits size.
	 */
	private ArrayList<AlertMarkerItem> toItemsExcludingAlerts(ArrayList<AlertSample> list) {
		ArrayList<AlertMarkerItem> result = new ArrayList<>();
		if (list != null) {
			if (alertHits != null && alertHits.size() > 0) {
				// exclude hits that belong to the shown alerts
				for (AlertSample cur : list) {
					boolean exclude = false;
					for (AlertSample exclCur : alertHits) {
						if (exclCur.alertId == cur.alertId) {
							exclude = true;
							break;
						}
					}
					if (exclude) {
						continue;
					}
					result.add(new AlertMarkerItem(cur));
				}
			} else {
				for (AlertSample cur : list) {
					result.add(new AlertMarkerItem(cur));
				}
			}
		}
		return result;
	}

	/**
	 * Below 200 samples a fixed 10 m spacing is used. Otherwise the summed path length gives a
	 * base of the separation preference, or path/50 with a 20 m floor, and the average step
	 * replaces it when above base minus 10. Example: 400 samples over 4000 m give average 10 and
	 * base 80; 10 is not above 70, so 80 m is used.
	 */
	double clusterDistance(ArrayList<AlertSample> hits) {
		if (hits.size() < 200) {
			return 10.0;
		}
		AlertSample last = null;
		double dist = 0d;
		for (AlertSample hit : hits) {
			if (last != null) {
				dist += AlertMarker.distanceBetweenMeters(last.position(), hit.position());
			}
			last = hit;
		}
		double avgDist = hits.size() > 0 ? dist/hits.size() : 0d;
		double clusterDist = alertMarkerSeparation != 0 ? alertMarkerSeparation : Math.max(dist/50f, 20f);
		return avgDist > clusterDist-10f ? avgDist : clusterDist;		// scale based on density
	}

	/**
	 * Returns true at the first pair of consecutive items from different alerts; an empty or
	 * single-alert list returns false.
	 */
	boolean hasMixedTypes(ArrayList<AlertMarkerItem> list) {
		AlertSample last = null;
		for (AlertMarkerItem mapItem2 : list) {
			AlertSample next = mapItem2.getAlert();
			if (last != null && next != null && last.alertId != next.alertId) {
				return true;
			}
			last = next;
		}
		return false;
	}

	/**
	 * Draws an arrow 20 m behind the sample, pointing along its heading and replacing any earlier
	 * arrow; the bitmap is scaled to a fifth. The heading is turned by 180 to place it behind: 90
	 * becomes 270, and 270 becomes 450, then 90.
	 */
	void showTrackMarker(AlertSample aircraftState) {
		if (aircraftState == null) {
			return;
		}
		Bitmap bm = BitmapFactory.decodeResource(this.getResources(), R.drawable.track);
		bm = Bitmap.createScaledBitmap(bm, bm.getWidth()/5, bm.getHeight()/5, true);
		double adjHeading = aircraftState.heading;
		adjHeading = adjHeading + 180;
		if (adjHeading > 360) {
			adjHeading = adjHeading - 360;
		}
		LatLng pt2 = SphericalUtil.computeOffset(aircraftState.position(), 20, adjHeading);
		if (trackMarker != null) {
			markerCollection.remove(trackMarker);
		}
		// Flat with rotation makes the arrow turn with the map; zIndex 10 keeps it above the alert
		// and lockout markers at 4, and its "TRACK" title is what onMarkerTap checks.
		trackMarker = markerCollection.addMarker(new MarkerOptions()
				.icon(BitmapDescriptorFactory.fromBitmap(bm))
				.title("TRACK")
				.position(pt2)
				.rotation((float) aircraftState.heading)
				.flat(true)
				.zIndex(10)
				.anchor(0.5f,0.5f));
	}

	/**
	 * Zooms so the whole cluster fits; if building or applying the bounds fails, falls back to one
	 * zoom level in on the cluster centre over 300 ms. Returning true consumes the tap.
	 */
	private boolean onAlertClusterClick(Cluster cluster) {
		Log.e("MapActivity", "clusterManager onClusterClick");

		// gather items into a bounds object
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		Collection<AlertMarkerItem> items = (Collection<AlertMarkerItem>) cluster.getItems();
		for (AlertMarkerItem item : items) {
			builder.include(item.getPosition());
		}

		// create new camera position, preserving things like bearing
		try {
			zoomToBounds(builder.build());
		} catch (Exception e) {
			// fall back to zooming in one level on the cluster
			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                cluster.getPosition(), (float) Math.floor(googleMap.getCameraPosition().zoom + 1)), 300,
                null);
		}
		return true;
	}

	/**
	 * Opens the info window of the item's rendered marker when it has one.
	 */
	private static boolean onAlertItemClick(AlertMarkerItem item) {
		Log.e("MapActivity", "clusterManager onClusterItemClick");
		Marker marker = item.getMarker();
		if (marker != null) {
			marker.showInfoWindow();
		}
		return true;
	}

	/**
	 * Only markers tagged with an AlertSample open the alert detail.
	 */
	private void onAlertInfoClick(Marker marker) {
		Log.e("MapActivity", "clusterManager onInfoWindowClick");
		if (marker != null && marker.getTag() instanceof AlertSample) {
			AlertSample alertHit = (AlertSample) marker.getTag();
			if (alertHit != null) {
				// The empty second argument has no effect: openAlertDetail passes only the alert
				// id on.
				openAlertDetail(alertHit.alertId, "");
			}
		}
	}

	/**
	 * Same zoom-to-cluster behaviour as onAlertClusterClick, for alertManager's clusters.
	 */
	private boolean onLockoutClusterClick(Cluster cluster) {
		Log.e("MapActivity", "alertManager onClusterClick");

		// gather items into a bounds object
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		Collection<AlertMarkerItem> items = (Collection<AlertMarkerItem>) cluster.getItems();
		for (AlertMarkerItem item : items) {
			builder.include(item.getPosition());
		}

		// create new camera position, preserving things like bearing
		try {
			zoomToBounds(builder.build());
		} catch (Exception e) {
			// fall back to zooming in one level on the cluster
			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                cluster.getPosition(), (float) Math.floor(googleMap.getCameraPosition().zoom + 1)), 300,
                null);
		}
		return true;
	}

	/**
	 * Same as onAlertItemClick, for alertManager's items.
	 */
	private static boolean onLockoutItemClick(AlertMarkerItem item) {
		Log.e("MapActivity", "alertManager onClusterItemClick");
		Marker marker = item.getMarker();
		if (marker != null) {
			marker.showInfoWindow();
		}
		return true;
	}

	/**
	 * Info-window taps on plain markers: only alert-sample markers open the alert screen; lockout
	 * and track markers do nothing here.
	 */
	private void onMarkerInfoClick(Marker marker) {
		Log.e("MapActivity", "markerCollection onInfoWindowClick");
		if (marker != null && marker.getTag() instanceof AlertSample) {
			AlertSample alertHit = (AlertSample) marker.getTag();
			if (alertHit != null) {
				openAlertDetail(alertHit.alertId, "");
			}
		}
	}

	/**
	 * Decides by marker tag: lockouts open the lockout popup, alert samples show their info
	 * window, and other markers also show it and, unless titled TRACK, are offered to both cluster
	 * managers. Always returns true, so the map's default tap handling never runs.
	 */
	private boolean onMarkerTap(Marker marker) {
		Log.e("MapActivity", "markerCollection onMarkerClick");
		Log.d("MapActivity","marker title = " + marker.getTitle());
		Log.d("MapActivity","marker snippet = " + marker.getSnippet());
				
		if (marker.getTag() instanceof AlertMarker) {
			Log.d("MapActivity","lockout marker");
			showLockoutPopup(marker);
		} else if (marker.getTag() instanceof AlertSample) {
			Log.d("MapActivity", "alert marker");
			marker.showInfoWindow();
		} else {
			Log.d("MapActivity", "other marker");
			marker.showInfoWindow();

			// pass other markers on to the cluster managers
			if (!"TRACK".equals(marker.getTitle())) {
				alertManager.onMarkerClick(marker);
				clusterManager.onMarkerClick(marker);
			}
		}
		return true;
	}


	/**
	 * First tap fetches the selected lockout's alerts and draws them on the map; once
	 * lockoutAlerts is loaded, a further tap opens the list dialog. lockoutAlerts is cleared when
	 * the popup closes, so each new popup starts with the fetch.
	 */
	private void onShowAlertsClick(AlertMarker lockout, View v) {
        if (lockoutAlerts == null) {
        	new LockoutAlertsFetchTask().execute("");
        } else {
            showLockoutAlertsDialog(lockout.alertId);
        }
	}

	/**
	 * Queries the alerts on the main thread and lists them in a title-less dialog closed by its OK
	 * button.
	 */
	private void showLockoutAlertsDialog(long lockoutId) {

		ArrayList<AlertSample> alerts = JBV1App.primaryDatabase.getLockoutAlerts(lockoutId);
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_lockout_alerts);
		RecyclerView recyclerView = (RecyclerView) dialog.findViewById(R.id.lockoutAlertsRecyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.addItemDecoration(new DividerDecoration(this));
		((Button) dialog.findViewById(R.id.button_ok)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		recyclerView.setAdapter(new AlertListAdapter5(this, alerts));
		dialog.show();
	}
	
	private void resetCamera(View v) {
		if (googleMap != null && initialCameraPosition != null) {
			googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(initialCameraPosition));
		}
    }
	
	/**
	 * Closes the popup, which runs its dismiss cleanup, and returns to the camera saved by
	 * fitAlertMarkers if there is one.
	 */
	private void restoreLockoutCamera(View v) {
		popupWindow.dismiss();
		if (savedCameraPosition != null) {
			googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(savedCameraPosition));
		}
    }
	
	/**
	 * Removes circles only; markers stay on the map.
	 */
	void removeLockoutCircles(ArrayList<AlertMarker> lockouts) {
		if (lockouts == null || googleMap == null) {
			 return;
		}
		for (AlertMarker lockout : lockouts) {
			if (lockout.circle != null) {
				lockout.circle.remove();
				lockout.circle = null;
			}
		}
	}
	
	/**
	 * Colours follow the same classes as lockoutIcon, checked in order: whitelist (typeCode -1),
	 * learning (typeCode 1 with fewer hits than lockoutLearnCount), then sourceCode. A sourceCode
	 * of 24150 is above 20000 and gets the K colours; 0 or anything above 30000 takes the last
	 * branch.
	 */
	void addLockoutCircle(AlertMarker lockout) {
		
		double radiusM = lockout.radius;
		
		int strokeColor;
		int fillColor;

		if (lockout.typeCode == -1) {
			strokeColor = 0xAA202020;	// whitelist
			fillColor = 0x44909090;	// whitelist
		} else if (lockout.typeCode == 1 && lockout.hitCount < lockoutLearnCount) {
			strokeColor = 0xAA0000FF;	// learning
			fillColor = 0x330000FF;	// learning
		} else if (lockout.sourceCode <= 30000 && lockout.sourceCode != 0) {
			if (lockout.sourceCode > 20000) {
				strokeColor = 0xAAFF8800;	// K band
				fillColor = 0x44FF8800;
			} else {
				strokeColor = 0xAA00FF00;
				fillColor = 0x4400FF00;
			}
		} else {	// Ka band or laser
			strokeColor = 0xAAFF0000;
			fillColor = 0x44FF0000;
		}

		// zIndex -1 draws circles beneath markers and they are not clickable, so taps reach the
		// markers.
		CircleOptions opts = new CircleOptions()
				.center(lockout.position)
				.radius(radiusM)
				.fillColor(fillColor)
				.strokeColor(strokeColor)
				.strokeWidth(0)
				.visible(true)
				.zIndex(-1)
				.clickable(false);
			
		// The circle is stored on the lockout so removal, dragging and the radius preview can
		// reach it.
		lockout.circle = googleMap.addCircle(opts);
	}
	
	/**
	 * Removes markers only, leaving circles; used when the other-lockouts toggle is turned off.
	 */
	void removeLockoutMarkers(ArrayList<AlertMarker> lockouts) {
		if (lockouts == null || googleMap == null) {
			 return;
		}
		for (AlertMarker lockout : lockouts) {
			if (lockout.marker != null) {
				markerCollection.remove(lockout.marker);
				lockout.marker = null;
			}
		}
	}
	
	void addLockoutCircles(ArrayList<AlertMarker> lockouts) {
		if (lockouts == null || googleMap == null) {
			 return;
		}
		for (AlertMarker lockout : lockouts) {
			addLockoutCircle(lockout);
		}
	}

	/**
	 * Removes both marker and circle and nulls the fields so the add methods will recreate them.
	 */
	void removeLockoutOverlays(ArrayList<AlertMarker> lockouts) {
		if (lockouts == null || googleMap == null) {
			 return;
		}
		for (AlertMarker lockout : lockouts) {
			if (lockout.marker != null) {
				markerCollection.remove(lockout.marker);
				lockout.marker = null;
			}
			if (lockout.circle != null) {
				lockout.circle.remove();
				lockout.circle = null;
			}
		}
	}

	/**
	 * Counts already drawn lockout markers within 4 m and rotates the new one by a fan angle so
	 * stacked markers stay readable: 0 neighbours keeps 0, 1 gives -15, 2 gives +15, and so on to
	 * ±60 for 7 and 8; the pattern repeats every 9. Any exception is logged and no marker is
	 * added.
	 */
	void addLockoutMarker(AlertMarker lockout) {
		try {
			// count nearby markers so overlapping ones get fanned out
			int proximity = 0;
			if (alertLockouts != null) {
				for (AlertMarker other : alertLockouts) {
					if (other != lockout && other.marker != null) {
						double dist = AlertMarker.distanceBetweenMeters(lockout.position, other.position);
						if (dist < 4) {
							proximity++;
						}
					}
				}
			}
			if (otherLockouts != null) {
				for (AlertMarker other : otherLockouts) {
					if (other != lockout && other.marker != null) {
						double dist = AlertMarker.distanceBetweenMeters(lockout.position, other.position);
						if (dist < 4) {
							proximity++;
						}
					}
				}
			}
			float rotation = 0;
			switch (proximity%9) {
				case 1:
					rotation = -15;
					break;
				case 2:
					rotation = 15;
					break;
				case 3:
					rotation = -30;
					break;
				case 4:
					rotation = 30;
					break;
				case 5:
					rotation = -45;
					break;
				case 6:
					rotation = 45;
					break;
				case 7:
					rotation = -60;
					break;
				case 8:
					rotation = 60;
					break;
				default:
					rotation = 0;
					break;
			}

			// The title doubles as a type check: showLockoutEditPopup edits only markers titled
			// LOCKOUT or WHITELIST.
			String title = lockout.typeCode == -1 ? "WHITELIST" : "LOCKOUT";

			MarkerOptions markerOptions = new MarkerOptions()
					.icon(lockoutIcon(lockout, false))
					.position(lockout.position)
					.title(title)
					.draggable(true)
					.visible(true)
					.rotation(rotation)
					.zIndex(4.0f)
					.anchor(iconGenerator.getAnchorU(), iconGenerator.getAnchorV());

			lockout.marker = markerCollection.addMarker(markerOptions);
			lockout.marker.setTag(lockout);
			lockout.marker.setDraggable(true);
		} catch (Exception ex) {
			Log.e("MapActivity", "addLockoutMarker error", ex);
		}
	}

	/**
	 * Adds a marker and, if asked, a circle only where they are missing, so repeated zoom
	 * crossings do not duplicate them.
	 */
	void addLockoutOverlays(ArrayList<AlertMarker> lockouts, boolean withCircles) {
		if (lockouts == null || googleMap == null) {
			return;
		}
		for (AlertMarker lockout : lockouts) {
			if (lockout.marker == null) {
				addLockoutMarker(lockout);
			}
			if (withCircles && lockout.circle == null) {
				addLockoutCircle(lockout);
			}
		}
	}

	/**
	 * Highlights one lockout: ensures it has a circle, thickens its outline and hides every other
	 * lockout in otherLockouts. Those the user's toggles show are only hidden so
	 * onLockoutPopupDismissed can reveal them; the rest are removed. Lockouts of the current alert
	 * are left as they are.
	 */
	void selectLockout(AlertMarker lockout) {
		if (lockout == null) {
			return;
		}

		selectedLockout = lockout;

		if (lockout.circle == null) {
			addLockoutCircle(lockout);
		}
		if (lockout.circle != null) {
			lockout.circle.setStrokeWidth(JBV1Util.DP_2_C);
		}
		// An empty list is used while otherLockouts has not been fetched, making the loop do
		// nothing.
		for (AlertMarker other : otherLockouts != null ? otherLockouts : new ArrayList<AlertMarker>()) {
			if (other != lockout) {
				if (other.marker != null) {
					if (lockoutsVisible) {
						other.marker.setVisible(false);
					} else {
						markerCollection.remove(other.marker);
						other.marker = null;
					}
				}
				if (other.circle != null) {
					if (lockoutCirclesVisible) {
						other.circle.setVisible(false);
						other.circle.setStrokeWidth(0);
					} else {
						other.circle.remove();
						other.circle = null;
					}
				}
			}
		}
	}

	/**
	 * Does work only when the icon mode changes: installs and reclusters a new renderer and gives
	 * every drawn lockout marker a label in the new colours. currentIconMode is updated last.
	 */
	void refreshLockoutIcons() {
		int mode = getIconMode();
		if (mode != currentIconMode) {
			alertManager.setRenderer(new AlertClusterRenderer(this, googleMap, alertManager, mode));
			alertManager.cluster();
			if (alertLockouts != null) {
				for (AlertMarker lockout : alertLockouts) {
					if (lockout.marker != null) {
						lockout.marker.setIcon(lockoutIcon(lockout, false));
					}
				}
			}
			if (otherLockouts != null) {
				for (AlertMarker lockout : otherLockouts) {
					if (lockout.marker != null) {
						lockout.marker.setIcon(lockoutIcon(lockout, false));
					}
				}
			}
			currentIconMode = mode;
		}
	}

	/**
	 * Builds the vertical bubble label: sourceCode in three decimals (0 shows LASER) plus the
	 * radius, so 34700 with radius 200 gives "34.700  200 m"; while dragging the text becomes
	 * instructions. Colours follow the lockout class, using lower-alpha colours in icon mode 0.
	 */
	BitmapDescriptor lockoutIcon(AlertMarker lockout, boolean isDrag) {
		String label = lockout.sourceCode == 0 ? "LASER" :
				String.format(Locale.US, "%.3f", lockout.sourceCode / 1000f);
		label = label + "  " + lockout.radius + " m";

		if (isDrag) {
			label = "DRAG TO NEW POSITION\nUNDER YOUR FINGER";
		}

		if (lockout.typeCode == -1) {
			iconGenerator.setColor(getIconMode() == 0 ? 0x55EFEFEF : 0xAAEFEFEF);	// whitelist
			iconGenerator.setTextAppearance(R.style.MapBubble_whiteList);
		} else if (lockout.typeCode == 1 && lockout.hitCount < lockoutLearnCount) {
			iconGenerator.setColor(getIconMode() == 0 ? 0x550000FF : 0xAA0000FF);	// learning
			iconGenerator.setTextAppearance(R.style.MapBubble_autoLockout);
		} else if (lockout.sourceCode <= 30000 && lockout.sourceCode != 0) {
			if (lockout.sourceCode > 20000) {
				iconGenerator.setColor(getIconMode() == 0 ? 0x55FF8800 : 0xAAFF8800);	// K band
				iconGenerator.setTextAppearance(R.style.MapBubble_autoLockout);
			} else {
				iconGenerator.setColor(getIconMode() == 0 ? 0x5500FF00 : 0xAA00FF00);
				iconGenerator.setTextAppearance(R.style.MapBubble_whiteList);
			}
		} else {	// Ka band or laser
			iconGenerator.setColor(getIconMode() == 0 ? 0x55FF0000 : 0xAAFF0000);
			iconGenerator.setTextAppearance(R.style.MapBubble_autoLockout);
		}

		// The shared iconGenerator is set up again on every call because alertIcon configures the
		// same generator with other colours and styles.
		iconGenerator.setContentPadding(8, 0, 5, 3);
		iconGenerator.setContentRotation(90);
		iconGenerator.setRotation(-90);

		return BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(label));
	}
	
	/**
	 * Mode 0 only for night style on a non-satellite map; satellite always gives 1.
	 */
	int getIconMode() {
		if (!satelliteMode && nightMode) {
			return 0;	// night style without satellite
		}
		return 1;
	}
	
	/**
	 * Undoes selectLockout when a popup closes: removes the lockout-alert markers, drops the
	 * outline highlight and reveals or removes other lockouts according to the current toggles.
	 * Any exception ends the cleanup early without being reported.
	 */
	void onLockoutPopupDismissed(AlertMarker lockout) {
		try {
			removeAlertMarkers(lockoutAlerts);
			lockoutAlerts = null;
			if (lockout != null && lockout.circle != null) {
				lockout.circle.setStrokeWidth(0);
			}
			for (AlertMarker others : otherLockouts) {
				if (others.marker != null) {
					if (lockoutsVisible) {
						others.marker.setVisible(true);
					} else {
						markerCollection.remove(others.marker);
						others.marker = null;
					}
				}
				if (others.circle != null) {
					if (lockoutCirclesVisible) {
						others.circle.setVisible(true);
					} else {
						others.circle.remove();
						others.circle = null;
					}
				}
			}
			selectedLockout = null;
		} catch (Exception ex) {
			// ignore
		}
	}
	
	/**
	 * After a drag, asks whether to keep the new position. Yes writes the marker position to the
	 * database and the lockout; No moves marker and circle back to the lockout's stored position.
	 * The drag-instruction label is replaced with the normal one before the dialog shows, and
	 * tapping outside does not close it.
	 */
	public void confirmLockoutMove(final Marker marker) {

		AlertMarker lockout = null;
		if (marker.getTag() instanceof AlertMarker) {
			lockout = (AlertMarker)marker.getTag();
		}

		if (lockout == null) {
			Toast.makeText(this, "Lockout drag error", Toast.LENGTH_SHORT).show();
			return;
		}
		
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_confirm);
		dialog.setCanceledOnTouchOutside(false);
		((TextView)dialog.findViewById(R.id.textViewQuestion)).setText("Commit this update?");
		
		final AlertMarker target = lockout;
		
		final Button buttonYes = (Button)dialog.findViewById(R.id.button_yes);
		buttonYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				JBV1App.primaryDatabase.updateLockoutPosition(target.alertId, marker.getPosition().latitude, marker.getPosition().longitude);
				// Keeps the in-memory lockout in step with the database, since
				// restoreLockoutPosition and later redraws read lockout.position.
				target.setPosition(marker.getPosition());
				Toast.makeText(AlertLogMapActivity.this, "Position updated", Toast.LENGTH_SHORT).show();
				dialog.dismiss();
			}
		});

		final Button buttonNo = (Button)dialog.findViewById(R.id.button_no);
		buttonNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				restoreLockoutPosition(marker);
				Toast.makeText(AlertLogMapActivity.this, "Position restored", Toast.LENGTH_SHORT).show();
				dialog.dismiss();
			}
		});
		
		marker.setIcon(lockoutIcon(lockout, false));
		dialog.show();
	}
	
	/**
	 * Keeps the circle centred under the marker while it moves.
	 */
	public void onLockoutDrag(Marker marker) {
		if (marker != null && marker.getTag() instanceof AlertMarker) {
			AlertMarker lockout = (AlertMarker) marker.getTag();
			if (lockout != null) {
				if (lockout.circle != null) {
					lockout.circle.setCenter(marker.getPosition());
				}
			}
		}
	}
	
	/**
	 * Ignores markers that are not lockouts, then asks for confirmation of the move.
	 */
	public void onLockoutDragEnd(Marker marker) {
		if (marker == null || !(marker.getTag() instanceof AlertMarker)) {
			return;
		}
		AlertMarker lockout = (AlertMarker)marker.getTag();
		if (lockout == null) {
			return;
		}
		// confirm the move
		confirmLockoutMove(marker);
	}
	
	/**
	 * Swaps the label for drag instructions; confirmLockoutMove puts the normal label back when
	 * the drag ends.
	 */
	public void onLockoutDragStart(Marker marker) {
		if (marker == null || !(marker.getTag() instanceof AlertMarker)) {
			return;
		}
		AlertMarker lockout = (AlertMarker) marker.getTag();
		if (lockout == null) {
			return;
		}
		marker.setIcon(lockoutIcon(lockout, true));
		
		// move circle to match
		if (lockout.circle != null) {
			lockout.circle.setCenter(marker.getPosition());
		}
	}

	/**
	 * Returns marker and circle to lockout.position, which changes only when a move is confirmed.
	 */
	public void restoreLockoutPosition(Marker marker) {
		if (marker == null || !(marker.getTag() instanceof AlertMarker)) {
			return;
		}
		AlertMarker lockout = (AlertMarker) marker.getTag();
		if (lockout == null) {
			return;
		}
		marker.setPosition(lockout.position);
		
		// move circle to match
		if (lockout.circle != null) {
			lockout.circle.setCenter(lockout.position);
		}
	}
	
	/**
	 * Uses the screen size in dp from the current configuration, so rotation changes the result
	 * for the same bounds.
	 */
	float computeZoom(LatLngBounds bounds) {
		Configuration config = getResources().getConfiguration();
		return (float) JBV1Util.zoomForBounds(bounds, config.screenWidthDp, config.screenHeightDp);
	}
	
	/**
	 * Caps the fitted zoom: a fit of 20 with limit 18 returns 18, lower values pass through.
	 */
	float computeZoomForBounds(LatLngBounds bounds, float limit) {
		float computed = computeZoom(bounds);
		return computed > limit ? limit : computed;
	}

	/**
	 * Colours the bubble by arrow direction, dimmed (lower alpha) when the hit is locked out;
	 * other directions keep the generator's previous colour. The label is a band letter from
	 * frequency thresholds plus signal strength, e.g. 34700 with strength 5 gives "Ka5", while
	 * frequency 0 gives just "L".
	 */
	BitmapDescriptor alertIcon(AlertSample alertHit) {

		String label = alertHit.frequency != 0 ? String.format(Locale.US, "%.3f", alertHit.frequency/1000f) : "";

		Direction dir = JBV1Util.getDirectionFromCode(alertHit.direction);
		label = "";
		int style = R.style.MapBubble_alert;

		switch (dir) {
			case Front:
				iconGenerator.setColor(alertHit.lockoutId > 0 ? 0x55DD0000 : 0xAADD0000);
				iconGenerator.setTextAppearance(alertHit.lockoutId > 0 ? R.style.MapBubble_alertFront : style);
				break;
			case Side:
				iconGenerator.setColor(alertHit.lockoutId > 0 ? 0x5500BB00 : 0xAA00BB00);
				iconGenerator.setTextAppearance(alertHit.lockoutId > 0 ? R.style.MapBubble_alertFront : style);
				break;
			case Rear:
				iconGenerator.setColor(alertHit.lockoutId > 0 ? 0x55FFFF00 : 0xAAFFFF00);
				iconGenerator.setTextAppearance(alertHit.lockoutId > 0 ? R.style.MapBubble_alertFront : style);
				break;
			default:
				break;
		}

		label = "";
		if (alertHit.frequency > 30000) {
			label = label + "Ka";
		} else if (alertHit.frequency > 20000) {
			label = label + "K";
		} else if (alertHit.frequency > 12000) {
			label = label + "Ku";
		} else if (alertHit.frequency > 9000) {
			label = label + "X";
		} else {
			label = label + "L";
		}
		if (alertHit.frequency != 0) {
			label = label + alertHit.strength;
		}

		iconGenerator.setContentPadding(8, 0, 5, 3);
		iconGenerator.setContentRotation(90);
		iconGenerator.setRotation(-90);

		return BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(label));
	}

	/**
	 * Logs the renderer the SDK reports; names other than the two listed are logged by enum name.
	 */
	private static void logRendererType(MapsInitializer.Renderer renderer) {
		switch(renderer) {
			case LATEST:
				Log.d("MapActivity", "Maps SDK renderer = LATEST");
				break;
			case LEGACY:
				Log.d("MapActivity", "Maps SDK renderer = LEGACY");
				break;
			default:
				String rendererType = renderer.name();
				Log.d("MapActivity", "Maps SDK renderer = " + rendererType);
				break;
		}
	}

	private void toggleHits() {
		setHitsVisible(!hitsVisible);
	}

	/**
	 * Needs optionsMenu. Turning hits on fetches them at once only above the zoom threshold,
	 * otherwise the next idle past it does; turning off clears the hit clusters immediately.
	 */
	private void setHitsVisible(boolean visible) {
		hitsVisible = visible;
        optionsMenu.findItem(R.id.menuToggleHits).setChecked(hitsVisible);
        if (hitsVisible) {
            if (currentZoom > zoomThreshold) {
                new OtherHitsFetchTask().execute("");
            }
        } else {
            clusterManager.clearItems();
		    clusterManager.cluster();
        }
	}

	private void toggleAlerts() {
		setAlertsVisible(!alertsVisible);
	}

	/**
	 * Shows or hides the current alert's layer as a unit: cluster items, its lockouts with circles
	 * and the track arrow; alertManager is reclustered in both cases so the change appears.
	 */
	private void setAlertsVisible(boolean visible) {
		alertsVisible = visible;
        optionsMenu.findItem(R.id.menuToggleAlerts).setChecked(alertsVisible);
        if (alertsVisible) {
        	alertManager.addItems(alertItems);
            addLockoutOverlays(alertLockouts, true);
            if (trackMarker != null) {
                trackMarker.setVisible(true);
            }
        } else {
        	alertManager.clearItems();
            removeLockoutOverlays(alertLockouts);
            if (trackMarker != null) {
                trackMarker.setVisible(false);
            }
        }
        alertManager.cluster();
	}

	private void toggleLockouts() {
		setLockoutsVisible(!lockoutsVisible);
	}

	/**
	 * Adds markers without circles for the other lockouts or removes only their markers; circles
	 * are handled by setLockoutCirclesVisible. Nothing changes on the map while otherLockouts has
	 * not loaded.
	 */
	private void setLockoutsVisible(boolean visible) {
		lockoutsVisible = visible;
		if (lockoutsVisible) {
			addLockoutOverlays(otherLockouts, false);
		} else {
			removeLockoutMarkers(otherLockouts);
		}
		optionsMenu.findItem(R.id.menuToggleLockouts).setChecked(lockoutsVisible);
	}

	private void toggleLockoutCircles() {
		setLockoutCirclesVisible(!lockoutCirclesVisible);
	}

	/**
	 * Adds or removes the other lockouts' circles immediately, regardless of zoom.
	 */
	private void setLockoutCirclesVisible(boolean visible) {
		lockoutCirclesVisible = visible;
		if (lockoutCirclesVisible) {
			addLockoutCircles(otherLockouts);
		} else {
			removeLockoutCircles(otherLockouts);
		}
		optionsMenu.findItem(R.id.menuToggleLockoutCircles).setChecked(lockoutCirclesVisible);
	}

	/**
	 * Opens the lockout detail panel at the top-right of the root layout, replacing any open
	 * popup. It fills values from the lockout and database statistics, wires the edit, delete,
	 * alerts and map buttons, then highlights the lockout. Closing the popup in any way runs
	 * onLockoutPopupDismissed.
	 */
	private void showLockoutPopup(Marker marker) {

		AlertMarker lockout = (AlertMarker) marker.getTag();	// null ok
		if (lockout == null) {
			return;
		}

		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupView = inflater.inflate(R.layout.map_view_alert_detail, null);
		// Dismissing the old popup fires its listener, which clears the previous selection before
		// the new one is made.
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}

		popupWindow = new PopupWindow(popupView,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		popupWindow.setElevation(5.0f);
		popupWindow.setAnimationStyle(R.style.anim);

		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				onLockoutPopupDismissed(lockout);
			}
		});

		// Statistics are queried on the main thread; a null result leaves seen and linked at "0".
		ChannelStats ss = JBV1App.primaryDatabase.getLockoutStats(lockout.alertId);

		final TextView freqText = (TextView) popupView.findViewById(R.id.freqPop);
		final TextView sizeText = (TextView) popupView.findViewById(R.id.sizePop);
		final TextView typeText = (TextView) popupView.findViewById(R.id.typePop);
		final TextView directionText = (TextView) popupView.findViewById(R.id.directionPop);
		final LinearLayout tempRow = (LinearLayout) popupView.findViewById(R.id.tempRowPop);
		final TextView tempText = (TextView) popupView.findViewById(R.id.tempPop);
		// A temperature of -273 hides the temperature row and leaves its text unset below.
		if (tempRow != null && lockout.temperature == -273) {
			tempRow.setVisibility(View.GONE);
		}

		final TextView alertIdsText = (TextView) popupView.findViewById(R.id.alertIdsPop);
		final TextView firstText = (TextView) popupView.findViewById(R.id.firstPop);
		final TextView lastText = (TextView) popupView.findViewById(R.id.lastPop);
		final TextView expiresText = (TextView) popupView.findViewById(R.id.expiresPop);
		final TextView hitsText = (TextView) popupView.findViewById(R.id.hitsPop);
		final TextView penaltyText = (TextView) popupView.findViewById(R.id.penaltyPop);
		final TextView seenText = (TextView) popupView.findViewById(R.id.seenPop);
		final TextView linkedText = (TextView) popupView.findViewById(R.id.linkedPop);
		final TextView aFreqText = (TextView) popupView.findViewById(R.id.avgFreqPop);
		final TextView bFreqText = (TextView) popupView.findViewById(R.id.bestFreqPop);
		final TextView cFreqText = (TextView) popupView.findViewById(R.id.worstFreqPop);
		final TextView dFreqText = (TextView) popupView.findViewById(R.id.currentFreqPop);
		final TextView timeSpreadText = (TextView) popupView.findViewById(R.id.timeSpreadPop);

		final Button editButton = (Button) popupView.findViewById(R.id.buttonEdit);
		final Button deleteButton = (Button) popupView.findViewById(R.id.buttonDelete);
		final Button alertsButton = (Button) popupView.findViewById(R.id.buttonAlerts);
		final Button mapButton = (Button) popupView.findViewById(R.id.button_ok);

		final LinearLayout statsRow = (LinearLayout) popupView.findViewById(R.id.lockoutStatsRow);
		final LinearLayout statsDetailRow = (LinearLayout) popupView.findViewById(R.id.statsDetailRow);

		// Frequency and tolerance are both divided by 1000: sourceCode 24150 with tolerance 10
		// shows "24.150 ± 0.010 GHz".
		String freqStr = String.format(Locale.US, "%.3f", lockout.sourceCode/1000f)
			+ " \u00B1 " + String.format(Locale.US, "%.3f", lockout.tolerance/1000f) + " GHz";
		String sizeStr = lockout.radius + " meters";
		// speedValue is shown as a rounded degree value with its 16-point compass name.
		String directionStr = Math.round(lockout.speedValue) + "\u00B0 ("
				+ JBV1Util.getCompassPoint16(lockout.speedValue) + ")";
		if (lockout.temperature != -273 && tempText != null) {
			tempText.setText(useEnglish ?
					(WeatherClient.celsiusToFahrenheitRounded(lockout.temperature) + "\u00B0F (" + lockout.temperature + "\u00B0C)") :
					(lockout.temperature + "\u00B0C (" + WeatherClient.celsiusToFahrenheitRounded(lockout.temperature) + "\u00B0F)"));
		}

		// typeCode -1 is WHITELIST, 1 is LEARNING until hitCount reaches lockoutLearnCount and
		// LEARNED after, anything else MANUAL; with the default count 3, 2 hits read LEARNING and
		// 3 read LEARNED.
		String typeStr = "MANUAL";
		if (lockout.typeCode == -1) {
			typeStr = "WHITELIST";
		} else if (lockout.typeCode == 1) {
			if (lockout.hitCount < lockoutLearnCount) {
				typeStr = "LEARNING";
			} else {
				typeStr = "LEARNED";
			}
		}

		// dateFormat formats in the device's default locale and time zone.
		String firstStr = dateFormat.format(new Date(lockout.firstSeenMillis));
		String lastStr = dateFormat.format(new Date(lockout.lastSeenMillis));
		String expiresStr = dateFormat.format(new Date(lockout.expiresMillis));
		String hitsStr = String.valueOf(lockout.hitCount);
		String penaltyStr = String.valueOf(lockout.penalty);
		String seenStr = "0";
		String linkedStr = "0";
		String aFreqStr = "";
		String bFreqStr = "";
		String cFreqStr = "";
		String dFreqStr = "";
		String timeSpreadStr = "";
		
		if (ss != null) {
			seenStr = String.valueOf(ss.seenCount);
			linkedStr = String.valueOf(ss.linkedCount);
			// Detail figures are built only when linked hits exist; each shows the absolute
			// frequency followed by its signed offset from sourceCode, so an average of 24160
			// against 24150 gives "24.160 (+0.010)".
			if (ss.linkedCount > 0) {
				int aFreq = ss.averageFrequency - lockout.sourceCode;
				int bFreq = ss.bestFrequency - lockout.sourceCode;
				int cFreq = ss.worstFrequency - lockout.sourceCode;
				
				// The stored spread is divided by 1000 and shown with five decimals and an
				// explicit sign.
				double timeSpread = JBV1App.primaryDatabase.getLockoutTimeSpread(lockout.alertId, 15) / 1000.0;

				int cur = JBV1App.primaryDatabase.getLockoutRecentFrequency(lockout.alertId, 5, 0);
				int dFreq = cur - lockout.sourceCode;
				
				aFreqStr = (" (" + (aFreq >= 0 ? "+" : "") + String.format(Locale.US, "%.3f", aFreq/1000f) + ")");
				bFreqStr = (" (" + (bFreq >= 0 ? "+" : "") + String.format(Locale.US, "%.3f", bFreq/1000f) + ")");
				cFreqStr = (" (" + (cFreq >= 0 ? "+" : "") + String.format(Locale.US, "%.3f", cFreq/1000f) + ")");
				dFreqStr = (" (" + (dFreq >= 0 ? "+" : "") + String.format(Locale.US, "%.3f", dFreq/1000f) + ")");

				aFreqStr = String.format(Locale.US, "%.3f", ss.averageFrequency/1000f) + aFreqStr;
                bFreqStr = String.format(Locale.US, "%.3f", ss.bestFrequency/1000f) + bFreqStr;
                cFreqStr = String.format(Locale.US, "%.3f", ss.worstFrequency/1000f) + cFreqStr;
                dFreqStr = String.format(Locale.US, "%.3f", cur/1000f) + dFreqStr;
                timeSpreadStr = (timeSpread >= 0 ? "+" : "") + String.format(Locale.US, "%.5f", timeSpread);
			}
		}
		
		freqText.setText(freqStr);
		sizeText.setText(sizeStr);
		directionText.setText(directionStr);
		typeText.setText(typeStr);
		alertIdsText.setText(String.valueOf(lockout.alertId));

		firstText.setText(firstStr);
		lastText.setText(lastStr);
		expiresText.setText(expiresStr);
		hitsText.setText(hitsStr);
		penaltyText.setText(penaltyStr);

		// Learning lockouts hide the statistics row and alerts button; others hide the detail row
		// and alerts button when nothing is linked.
		if (typeStr.equals("LEARNING")) {
			statsRow.setVisibility(View.GONE);
			alertsButton.setVisibility(View.GONE);
		} else {
			seenText.setText(seenStr);
			linkedText.setText(linkedStr);
			
			if (!linkedStr.equals("0")) {
				aFreqText.setText(aFreqStr);
				bFreqText.setText(bFreqStr);
				cFreqText.setText(cFreqStr);
				dFreqText.setText(dFreqStr);
				timeSpreadText.setText(timeSpreadStr);
			} else {
				statsDetailRow.setVisibility(View.GONE);
				alertsButton.setVisibility(View.GONE);
			}
		}

		final Marker popupMarker = marker;
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onEditLockoutClick(popupMarker, v);
			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteLockout(lockout, popupMarker, v);
			}
		});
		alertsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onShowAlertsClick(lockout, v);
			}
		});
		mapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				restoreLockoutCamera(v);
			}
		});

		// Selection is applied before showing so other lockouts are already hidden when the panel
		// appears.
		selectLockout(lockout);

		popupWindow.showAtLocation(rootLayout, Gravity.TOP|Gravity.END, 0, 0);
	}
	
	private void onEditLockoutClick(Marker marker, View v) {
		showLockoutEditPopup(marker);
	}

	/**
	 * Opens the edit panel for a visible lockout that has a circle. The size spinner previews a
	 * new radius on the circle at once, while tolerance and radius are written only by
	 * saveLockoutEdit. Markers titled other than LOCKOUT or WHITELIST get a toast instead.
	 */
	public void showLockoutEditPopup(Marker marker) {

		AlertMarker lockout = (AlertMarker) marker.getTag();
		if (lockout == null || lockout.circle == null || !marker.isVisible()) {
			return;
		}
		if (!marker.getTitle().equals("LOCKOUT") && !marker.getTitle().equals("WHITELIST")) {
			Toast.makeText(this, "Tap alert marker to (de)isolate", Toast.LENGTH_SHORT).show();
			return;
		}

		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupView = inflater.inflate(R.layout.map_view_lockout_edit, null);
		// Closing the detail popup here runs its dismiss cleanup, which reveals other lockouts;
		// selectLockout at the end hides them again.
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}

		popupWindow = new PopupWindow(popupView,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setElevation(5.0f);
		popupWindow.setAnimationStyle(R.style.anim);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				onLockoutPopupDismissed(lockout);
			}
		});

		String freqStr = String.format(Locale.US, "%.3f", lockout.sourceCode/1000f);
		String titleStr = "Edit " + marker.getTitle();
		((TextView) popupView.findViewById(R.id.editTitle)).setText(titleStr);
		((TextView) popupView.findViewById(R.id.editFrequency)).setText(freqStr);

		// tolerance spinner
		final Spinner tolSpinner = (Spinner) popupView.findViewById(R.id.toleranceSpinner);
		ArrayAdapter<CharSequence> tolAdapter = ArrayAdapter.createFromResource(this,
				R.array.lockout_tolerances, android.R.layout.simple_spinner_item);
		tolAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		tolSpinner.setAdapter(tolAdapter);
		int tolPosition;
		// Maps the stored tolerance to its spinner row; any unlisted value selects row 3.
		// saveLockoutEdit reads the number back from the row text, so each row must start with its
		// value.
		switch (lockout.tolerance) {
			case 5:
				tolPosition = 0;
				break;
			case 6:
				tolPosition = 1;
				break;
			case 7:
				tolPosition = 2;
				break;
			case 9:
				tolPosition = 4;
				break;
			case 10:
				tolPosition = 5;
				break;
			case 12:
				tolPosition = 6;
				break;
			case 15:
				tolPosition = 7;
				break;
			case 20:
				tolPosition = 8;
				break;
			case 35:
				tolPosition = 9;
				break;
			default:
				tolPosition = 3;
				break;
		}
		tolSpinner.setSelection(tolPosition);
		tolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// size spinner, previews the radius on the circle
		Spinner sizeSpinner = (Spinner) popupView.findViewById(R.id.sizeSpinner);
		ArrayAdapter<CharSequence> sizeAdapter = ArrayAdapter.createFromResource(this,
				R.array.lockout_sizes, android.R.layout.simple_spinner_item);
		sizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sizeSpinner.setAdapter(sizeAdapter);
		int sizePosition;
		// Same mapping for radius; unlisted radii select row 3, which the listener below treats as
		// 200 m.
		switch (lockout.radius) {
			case 100:
				sizePosition = 0;
				break;
			case 125:
				sizePosition = 1;
				break;
			case 150:
				sizePosition = 2;
				break;
			case 250:
				sizePosition = 4;
				break;
			case 500:
				sizePosition = 5;
				break;
			case 1000:
				sizePosition = 6;
				break;
			default:
				sizePosition = 3;
				break;
		}
		sizeSpinner.setSelection(sizePosition);
		// Each selection resizes the circle right away as a preview; the initial setSelection
		// above can also fire this once with the current size.
		sizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				int radius;
				switch (position) {
					case 0:
						radius = 100;
						break;
					case 1:
						radius = 125;
						break;
					case 2:
						radius = 150;
						break;
					case 4:
						radius = 250;
						break;
					case 5:
						radius = 500;
						break;
					case 6:
						radius = 1000;
						break;
					default:
						radius = 200;
						break;
				}
				// Until saving, the circle's radius is the only place the chosen size is held;
				// cancelLockoutEdit restores lockout.radius.
				if (lockout.circle != null) {
					lockout.circle.setRadius(radius);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		final Button saveButton = (Button) popupView.findViewById(R.id.buttonSave);
		final Button cancelButton = (Button) popupView.findViewById(R.id.button_no);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveLockoutEdit(lockout, tolSpinner, marker, v);
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelLockoutEdit(lockout, marker, v);
			}
		});

		popupWindow.showAtLocation(rootLayout, Gravity.TOP|Gravity.END, 0, 0);
		selectLockout(lockout);
	}

	/**
	 * Deletes in the database first, then removes the circle, the marker and the lockout from both
	 * in-memory lists, and closes the popup, whose dismiss listener still runs.
	 */
	private void deleteLockout(AlertMarker lockout, Marker marker, View v) {
		JBV1App.primaryDatabase.deleteLockout(lockout.alertId);
		Toast.makeText(this, marker.getTitle() + " deleted", Toast.LENGTH_SHORT).show();
		if (lockout.circle != null) {
			lockout.circle.remove();
			lockout.circle = null;
		}
		markerCollection.remove(marker);
		lockout.marker = null;
		if (alertLockouts != null) {
			alertLockouts.remove(lockout);
		}
		if (otherLockouts != null) {
			otherLockouts.remove(lockout);
		}
		popupWindow.dismiss();
	}

	/**
	 * Undoes the radius preview, then reopens the detail popup for the same marker.
	 */
	private void cancelLockoutEdit(AlertMarker lockout, Marker marker, View v) {
		lockout.circle.setRadius(lockout.radius);
		popupWindow.dismiss();
		showLockoutPopup(marker);
	}

	/**
	 * Takes the tolerance from the first space-separated word of the selected row, so text
	 * starting "10 " gives 10, and the radius from the previewed circle, rounded. Both are stored,
	 * then the label is redrawn with the new radius.
	 */
	private void saveLockoutEdit(AlertMarker lockout, Spinner tolSpinner, Marker marker, View v) {
		String[] parts = tolSpinner.getSelectedItem().toString().split(" ");
		lockout.tolerance = Integer.parseInt(parts[0]);
		lockout.radius = Math.round((float) lockout.circle.getRadius());
		JBV1App.primaryDatabase.updateLockoutSize(lockout.alertId, lockout.tolerance, lockout.radius);
		Toast.makeText(this, marker.getTitle() + " updated", Toast.LENGTH_SHORT).show();
		marker.setIcon(lockoutIcon(lockout, false));
		popupWindow.dismiss();
	}

	/**
	 * Loads hits inside visibleBounds on a worker thread and replaces clusterManager's items on
	 * the main thread. LOCK guards otherHits between the two threads, so overlapping runs from
	 * quick pans take turns replacing the list.
	 */
	private class OtherHitsFetchTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {

            synchronized (LOCK) {
                if (otherHits != null) {
                    otherHits.clear();
                    otherHits = null;
                }
                Log.d("MapActivity", "getOtherHits: fetching items for bounds = " + visibleBounds.toString());
                // Hits of the shown alerts are excluded so they are not drawn twice.
                otherHits = toItemsExcludingAlerts(JBV1App.primaryDatabase.getHitsInBounds(visibleBounds));
                Log.d("MapActivity", "getOtherHits: item count = " + otherHits.size());
            }

            return "Executed";
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(String result) {
            synchronized (LOCK) {
                clusterManager.clearItems();
                clusterManager.cluster();
                // Clearing and clustering before adding makes the old items disappear before the
                // new set is drawn; hitsZoom records the zoom of this load.
                clusterManager.addItems(otherHits);
                clusterManager.cluster();
                hitsZoom = currentZoom;
            }
        }
    }

    /**
     * Runs when no alert hits exist: counts lockouts for type codes 1, 0 and -1, plus alerts and
     * hits, in the background and shows them in the status bar.
     */
    private class StatusFetchTask extends AsyncTask<String, Void, String> {

		String statusText = "";

	    @Override
	    protected void onPreExecute() {
	    }

        @Override
        protected String doInBackground(String... params) {

    		statusText = "LOA=" + JBV1App.primaryDatabase.countLockouts(1) +
    			", LOM=" + JBV1App.primaryDatabase.countLockouts(0) +
    			", WL=" + JBV1App.primaryDatabase.countLockouts(-1) +
    			", A="+ JBV1App.primaryDatabase.countAlerts() +
    			", H=" + JBV1App.primaryDatabase.countHits();

            return "Executed";
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(String result) {
	    	statusView.setText(statusText);
	    	statusView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Loads all lockouts, drops those with the same id as a lockout of the current alert so they
     * are not drawn twice, and publishes the list to otherLockouts on the main thread.
     * otherLockouts is nulled first, so readers see null rather than a partial list while loading.
     */
    private class LockoutFetchTask extends AsyncTask<String, Void, String> {

    	ArrayList<AlertMarker> lockouts = null;
		
        @Override
        protected void onPreExecute() {
        }
        
        @Override
        protected String doInBackground(String... params) {
			if (otherLockouts != null) {
				otherLockouts.clear();
				otherLockouts = null;
			}
        	Log.d("MapActivity", "getOtherLockouts: fetching lockouts");
            lockouts = JBV1App.primaryDatabase.getLockouts();
            // exclude alert-related lockouts
            Iterator<AlertMarker> iterator = lockouts.iterator();
            while (iterator.hasNext()) {
                AlertMarker other = iterator.next();
                if (alertLockouts != null) {
                    for (AlertMarker alertLockout : alertLockouts) {
                        if (alertLockout.alertId == other.alertId) {   // exclude
                            iterator.remove();
                            break;
                        }
                    }
                }
            }
			Log.d("MapActivity", "getOtherLockouts: lockout count = " + lockouts.size());
			return "Executed";
        }
        
        @Override
        protected void onProgressUpdate(Void... values) {
        }
        
        @Override
        protected void onPostExecute(String result) {
        	otherLockouts = lockouts;
        }
    }
    
    /**
     * Captures selectedLockout on the main thread, loads that lockout's alerts minus those already
     * in alertHits, and draws them only if the same lockout is still selected, so a result for a
     * closed popup is discarded.
     */
    private class LockoutAlertsFetchTask extends AsyncTask<String, Void, String> {
        
    	ArrayList<AlertSample> alerts = null;
    	AlertMarker lockout = null;
    	
        @Override
        protected void onPreExecute() {
            removeAlertMarkers(lockoutAlerts);
            lockout = selectedLockout;
        }
        
        @Override
        protected String doInBackground(String... params) {
        	if (lockout == null) {
        		return "Executed";
        	}
        	Log.d("MapActivity", "getOtherLockoutAlerts: fetching");
        	alerts = JBV1App.primaryDatabase.getLockoutAlerts(lockout.alertId);
            // exclude alerts already shown on the map
            Iterator<AlertSample> iterator = alerts.iterator();
            while (iterator.hasNext()) {
                AlertSample other = iterator.next();
                if (alertHits != null) {
                    for (AlertSample alertHit : alertHits) {
                        if (other.alertId == alertHit.alertId) {   // exclude
                            iterator.remove();
                            break;
                        }
                    }
                }
            }
			Log.d("MapActivity", "getOtherLockoutAlerts: count = " + alerts.size());
			return "Executed";
        }
        
        @Override
        protected void onProgressUpdate(Void... values) {
        }
        
        @Override
        protected void onPostExecute(String result) {
        	if (lockout != null && lockout == selectedLockout) {
        		lockoutAlerts = alerts;
        		fitAlertMarkers(lockoutAlerts);
        	}
        }
    }

	/**
	 * LatLngBounds.Builder.build throws when no point was included; onMapReady calls this only
	 * with at least one alert hit, and thinning always keeps the first sample.
	 */
	LatLngBounds boundsOf(ArrayList<AlertMarkerItem> markers) {
		// gather items into a bounds object
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for (AlertMarkerItem marker : markers) {
			builder.include(marker.getPosition());
		}
		return builder.build();
	}
    
    /**
     * Loads the point lists for each heat overlay on a worker thread and computes their combined
     * bounds, falling back to a box of size 3200 around the last passive location, or null.
     * onPostExecute hands non-empty lists to existing overlays and, when no alert hits were
     * loaded, uses the bounds for the start camera.
     */
    private class HeatFetchTask extends AsyncTask<String, Void, String> {
		
        @Override
        protected void onPreExecute() {
        }
        
        @Override
        protected String doInBackground(String... params) {
        	Log.d("MapActivity", "fetching heat");
        	laserHeatPoints = JBV1App.primaryDatabase.getHeatPoints(null, 1, 0);
        	kaHeatPoints = JBV1App.primaryDatabase.getHeatPoints(null, 1, 1);
        	kHeatPoints = JBV1App.primaryDatabase.getHeatPoints(null, 1, 2);
            xHeatPoints = JBV1App.primaryDatabase.getHeatPoints(null, 1, 4);
        	kuHeatPoints = JBV1App.primaryDatabase.getHeatPoints(null, 1, 3);
        	csaHeatPoints = JBV1App.primaryDatabase.getHeatPoints(null, csaConfirmedOnly ? 1 : 0, 10);
        	Log.d("MapActivity", "heat fetched = "
        			+ (laserHeatPoints.size() + kaHeatPoints.size() + kHeatPoints.size()
        			+ xHeatPoints.size() + kuHeatPoints.size() + csaHeatPoints.size()));
        	
	        LatLngBounds.Builder builder = new LatLngBounds.Builder();
	        for (LatLng mapItem2 : laserHeatPoints) {
	            builder.include(mapItem2);
	        }
	        for (LatLng mapItem2 : kaHeatPoints) {
	            builder.include(mapItem2);
	        }
	        for (LatLng mapItem2 : kHeatPoints) {
	            builder.include(mapItem2);
	        }
	        for (LatLng mapItem2 : xHeatPoints) {
	            builder.include(mapItem2);
	        }
	        for (LatLng mapItem2 : kuHeatPoints) {
	            builder.include(mapItem2);
	        }
	        for (LatLng mapItem2 : csaHeatPoints) {
	            builder.include(mapItem2);
	        }
	        // build throws when no points were included, which is how an empty heat set reaches
	        // the location fallback.
	        try {
	            heatBounds = builder.build();
	        } catch (Exception ex) {
	        	// use current last location (if available)
	    		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
	    		if (locationManager != null) {
	    			try {
	    				// The passive provider returns the last fix obtained by any app; without
	    				// location permission a SecurityException leaves heatBounds null.
	    				Location location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
	    				if (location != null) {
	    			        GeoBox box = new GeoBox(location.getLatitude(), location.getLongitude(), (double) 3200.0f);
	    			        heatBounds = box.bounds;
	    				}
	    			} catch (SecurityException se) {
	    		        heatBounds = null;
	    			} catch (Exception ex2) {
	    		        heatBounds = null;
	    			}
	    		} else {
	    	        heatBounds = null;
	    		}
	        }

	        return "Executed";
        }
        
        @Override
        protected void onProgressUpdate(Void... values) {
        }
        
        @Override
        protected void onPostExecute(String result) {
        	
        	if (heatMapEnabled) {
				if (laserHeat != null && laserHeatPoints != null && laserHeatPoints.size() > 0) {
					laserHeat.setHits(laserHeatPoints);
		        }
				if (kaHeat != null && kaHeatPoints != null && kaHeatPoints.size() > 0) {
					kaHeat.setHits(kaHeatPoints);
				}
				if (kHeat != null && kHeatPoints != null && kHeatPoints.size() > 0) {
					kHeat.setHits(kHeatPoints);
				}
				if (xHeat != null && xHeatPoints != null && xHeatPoints.size() > 0) {
					xHeat.setHits(xHeatPoints);
				}
				if (kuHeat != null && kuHeatPoints != null && kuHeatPoints.size() > 0) {
					kuHeat.setHits(kuHeatPoints);
				}
				if (csaHeat != null && csaHeatPoints != null && csaHeatPoints.size() > 0) {
					csaHeat.setHits(csaHeatPoints);
				}
			}
        	
			// Only the no-alert view takes its camera from the heat bounds, with bearing 0; alert
			// views were already positioned in onMapReady.
			if (alertHits == null && googleMap != null && heatBounds != null) {
				try {
		        	float startZ = computeZoom(heatBounds);
		        	// set initial camera position
		    		initialCameraPosition = new CameraPosition.Builder()
		        		.target(heatBounds.getCenter())
		        		.zoom(startZ)
		        		.bearing(0f)
		        		.tilt(maps3dEnabled ? 33.34f : 0)
		        		.build();
			        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(initialCameraPosition));
		        	
				} catch (Exception ex) {
					Log.e("MapActivity", "error", ex);
				}
			}
        }
    }
    
    /**
     * Creates the overlay on first use, which needs the map and a precision above 0; enabling
     * calls setZoom with zoomThreshold and disabling hides it. The five methods below repeat this
     * for their own overlay and point code.
     */
    private void toggleLaserHeat(boolean enable) {
    	if (googleMap != null && laserHeatPrecision > 0) {
            if (laserHeat == null) {
        		laserHeat = new HitMapOverlay(googleMap, 0, laserHeatPrecision);
            }
        	if (enable) {
	        	laserHeat.setZoom(zoomThreshold);
        	} else {
        		laserHeat.setOverlayVisible(false);
        	}
        }
    }

	/**
	 * Same pattern as toggleLaserHeat for kaHeat.
	 */
	private void toggleKaHeat(boolean enable) {
		if (googleMap != null && kaHeatPrecision > 0) {
			if (kaHeat == null) {
		    	kaHeat = new HitMapOverlay(googleMap, 1, kaHeatPrecision);
			}
	    	if (enable) {
	        	kaHeat.setZoom(zoomThreshold);
	    	} else {
	    		kaHeat.setOverlayVisible(false);
	    	}
		}
	}

	/**
	 * Same pattern as toggleLaserHeat for kHeat.
	 */
	private void toggleKHeat(boolean enable) {
		if (googleMap != null && kHeatPrecision > 0) {
			if (kHeat == null) {
		    	kHeat = new HitMapOverlay(googleMap, 2, kHeatPrecision);
			}
	    	if (enable) {
	    		kHeat.setZoom(zoomThreshold);
	    	} else {
	    		kHeat.setOverlayVisible(false);
	    	}
		}
	}

	/**
	 * Same pattern as toggleLaserHeat for xHeat.
	 */
	private void toggleXHeat(boolean enable) {
		if (googleMap != null && xHeatPrecision > 0) {
			if (xHeat == null) {
		    	xHeat = new HitMapOverlay(googleMap, 4, xHeatPrecision);
			}
	    	if (enable) {
	    		xHeat.setZoom(zoomThreshold);
	    	} else {
	    		xHeat.setOverlayVisible(false);
	    	}
		}
	}

	/**
	 * Same pattern as toggleLaserHeat for kuHeat.
	 */
	private void toggleKuHeat(boolean enable) {
		if (googleMap != null && kuHeatPrecision > 0) {
			if (kuHeat == null) {
		    	kuHeat = new HitMapOverlay(googleMap, 3, kuHeatPrecision);
			}
	    	if (enable) {
	    		kuHeat.setZoom(zoomThreshold);
	    	} else {
	    		kuHeat.setOverlayVisible(false);
	    	}
		}
	}
	
	/**
	 * Same pattern as toggleLaserHeat for csaHeat, whose points were fetched with csaConfirmedOnly
	 * choosing the second query argument.
	 */
	private void toggleCsaHeat(boolean enable) {
		if (googleMap != null && csaHeatPrecision > 0) {
			if (csaHeat == null) {
				csaHeat = new HitMapOverlay(googleMap, 10, csaHeatPrecision);
			}
			if (enable) {
				csaHeat.setZoom(zoomThreshold);
			} else {
				csaHeat.setOverlayVisible(false);
			}
		}
	}
	
	/**
	 * seenDate is not passed on; only the alert id goes to the detail screen.
	 */
	protected void openAlertDetail(long alertId, String seenDate) {
		
    	Intent intent = new Intent(this, AlertLogAlertActivity.class);
    	intent.putExtra("ALERT_ID", alertId);
    	startActivity(intent);
	}

    /**
     * Zoom dividing overview from detail: above it hit fetches and lockout overlays are active.
     */
    private float zoomThreshold = 12;
    /**
     * Starts equal to the threshold, so nothing counts as above it until the first camera idle.
     */
    private float currentZoom = 12;
    /**
     * Zoom at which otherHits was last loaded; -1 before the first load.
     */
    private float hitsZoom = -1;
    /**
     * Written by OtherHitsFetchTask under LOCK.
     */
    private ArrayList<AlertMarkerItem> otherHits = null;
    private ArrayList<AlertMarkerItem> alertItems = null;
    private ClusterManager<AlertMarkerItem> clusterManager;
    private ClusterManager<AlertMarkerItem> alertManager;
    private MarkerManager.Collection markerCollection;
    private IconGenerator iconGenerator;
    /**
     * Visibility toggles start with only the alert layer shown.
     */
    boolean alertsVisible = true;
    boolean hitsVisible = false;
    boolean lockoutsVisible = false;
    boolean lockoutCirclesVisible = false;
    Marker trackMarker = null;
    boolean maps3dEnabled;		// maps3dEnabled
    boolean satelliteMode;		// mapsSat
    boolean nightMode;		// mapsNight
    String nightStyle;	// mapsNightStyle
    int lockoutLearnCount;				// lockoutLearnCount
    /**
     * Set in onMapReady; null before it.
     */
    Context activityContext;
    long alertId;
    long locationId;
    String alertDate;
    Alert alert = null;
    String titleDate = "";
    boolean filterCo = false;
    boolean filterIo = false;
    boolean filterWl = false;
    boolean filterJo = false;

    private GoogleMap googleMap;
    private PopupWindow popupWindow;
    private RelativeLayout rootLayout;
    private TextView statusView;
    private Menu optionsMenu;
    /**
     * Raw list of alert ids from the SELECTED_ALERTS extra, or null.
     */
    ArrayList selectedAlertIds = null;
    ArrayList<AlertSample> alertHits = null;
    /**
     * Lockouts of the single alert shown; null in date and selection views.
     */
    ArrayList<AlertMarker> alertLockouts = null;
    /**
     * Lockouts other than the current alert's, set by LockoutFetchTask; null until it finishes.
     */
    ArrayList<AlertMarker> otherLockouts = null;
    ArrayList<LatLng> laserHeatPoints = null;
    ArrayList<LatLng> kaHeatPoints = null;
    ArrayList<LatLng> kHeatPoints = null;
    ArrayList<LatLng> xHeatPoints = null;
    ArrayList<LatLng> kuHeatPoints = null;
    ArrayList<LatLng> csaHeatPoints = null;
    /**
     * Combined bounds of all heat points, a location fallback box, or null.
     */
    LatLngBounds heatBounds = null;

    // imperial units preference
    boolean useEnglish = true;
    double speedFactor = 1d;
    
    // map label preferences
    boolean showSpeed = true;
    boolean showFrequency = true;
    
    // filtering preference
    double alertMarkerSeparation = 0;
    
    // heat map preferences
    private boolean heatMapEnabled = false;			// enabled
    private float laserHeatPrecision = 0.02f;			// laser
    private float kaHeatPrecision = 0.02f;			// ka
    private float kHeatPrecision = 0.02f;			// k
    private float xHeatPrecision = 0.02f;			// x
    private float kuHeatPrecision = 0.02f;			// ku
    private float csaHeatPrecision = 0.02f;			// csa
    private boolean csaConfirmedOnly = false;			// csa confirmedOnly
    
    private HitMapOverlay laserHeat = null;	// laser heat
    private HitMapOverlay kaHeat = null;	// ka heat
    private HitMapOverlay kHeat = null;	// k heat
    private HitMapOverlay xHeat = null;	// x heat
    private HitMapOverlay kuHeat = null;	// ku heat
    private HitMapOverlay csaHeat = null;	// csa heat

	private SupportMapFragment mapFragment = null;
    /**
     * Alerts of the selected lockout drawn as temporary markers; cleared when the popup closes.
     */
    ArrayList<AlertSample> lockoutAlerts = null;
    private AlertMarker selectedLockout = null;
    
    private CameraPosition initialCameraPosition = null;
    private CameraPosition lastCameraPosition = null;
    /**
     * Camera before fitAlertMarkers zoomed out, restored by the popup's map button.
     */
    private CameraPosition savedCameraPosition = null;
	private boolean restoreBearing = false;

    /**
     * Icon mode that alertManager's current renderer was built with.
     */
    private int currentIconMode = 0;
    private LatLngBounds visibleBounds = null;
    private GeoBox visibleBox = null;
    
    private MarkerManager markerManager;
    /**
     * Shared formatter, used only in showLockoutPopup on the main thread.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Static, so one lock is shared by all instances; it guards otherHits between the hits task
     * and the main thread.
     */
    static final Object LOCK = new Object();
}
