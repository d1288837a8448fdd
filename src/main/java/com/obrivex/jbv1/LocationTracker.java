/*
 * Tracks location from three sources: a carputer gpsd link (index 0), Android's GPS provider (1)
 * and Play Services fused location (2). Fixes from the selected source go to the owner's listener
 * and to a static, process-wide listener list. Every fix enters onFix, which records per-source
 * timing, accuracy and freshness in parallel arrays indexed by source. A monitor thread started by
 * the constructor re-marks stale sources every 3 s, picks a source with chooseProvider, switches
 * with a 2.5 s suppression window and restarts a silent gpsd link. The constructor starts no
 * source itself; callers use startAll or startSources.
 */
package com.obrivex.jbv1;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Iterator;

public class LocationTracker {

    /**
     * Receives each dispatched fix with its source index and whether a fused mock location has
     * been issued.
     */
    interface FixListener {
        void onFix(LocationTracker src, Location l, int provider, boolean fusedMockActive);
    }

    private Context context;
    private boolean hasFinePermission;
    private boolean mockEnabled;
    final private FixListener listener;
    /**
     * Shared by every instance, and stop() on any instance clears it for all of them; it is a
     * plain ArrayList with no locking.
     */
    private static final ArrayList<FixListener> listeners = new ArrayList<>();

    final private Toaster notifier;
    final private Handler mainHandler;
    private final static Object staticLock = new Object();

    // provider indices: 0 = carputer, 1 = android gps, 2 = fused
    final private String[] providerNames = {"Carputer", "Android", "Fused"};
    final private String[] providerCodes = {"cGPS", "GPS", "fGPS"};

    /**
     * Parallel arrays indexed by source 0-2; providerStale starts true so no source counts as
     * fresh before its first fix.
     */
    final private Location[] lastLocations = {null, null, null};
    final private boolean[] providerActive = {false, false, false};
    final private boolean[] providerStale = {true, true, true};
    final private long[] lastFixTimes = {0, 0, 0};
    final private long[] lastFixReceived = {0, 0, 0};
    /**
     * Holds each fix's horizontal accuracy in metres, or 999 when the fix reports none.
     */
    final private float[] accuracies = {0.0f, 0.0f, 0.0f};

    final private float[] fixRates = {0.0f, 0.0f, 0.0f};
    /**
     * The last ten fix timestamps per source, newest at index 0; a 0 marks an unused slot.
     */
    final private long[][] fixTimeHistory = {
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
    };

    // carputer/android provider
    final private LocationManager locationManager;
    final private LocationListener gpsListener;
    private boolean testProvidersAdded = false;
    private boolean mockGpsPermitted = false;
    private boolean testProvidersEnabled = false;

    // google fused provider
    private final FusedLocationProviderClient fusedClient;
    private final LocationRequest fusedRequest;
    private final LocationCallback fusedCallback;
    private boolean fusedMockPermitted = false;
    private boolean fusedMockEnabled = false;
    private boolean fusedMockLocationSet = false;

    // carputer gpsd provider
    private CarputerLink carputerGps;
    private long lastCheckTime = 0;
    private long lastRestartTime = 0;
    private final GpsdManager.LocationCallback carputerListener;

    // provider selection
    private final Object modeLock = new Object();
    /**
     * Elapsed-realtime deadline set by suppressFor; until it passes, onFix won't promote the
     * current source to preferred.
     */
    private long suppressUntil = 0;
    private final Object suppressLock = new Object();

    /**
     * Both start at fused (2); the constructor drops currentProvider to 1 when Play Services is
     * missing.
     */
    private int currentProvider = 2;
    private int preferredProvider = 2;

    /**
     * Shifts the history one slot right, dropping the oldest entry, then stores the new time at
     * index 0.
     */
    private void recordFixTime(int provider, long fixTime) {
        int arrayLen = fixTimeHistory[provider].length;
        System.arraycopy(fixTimeHistory[provider], 0, fixTimeHistory[provider], 1, arrayLen - 1);
        fixTimeHistory[provider][0] = fixTime;
    }

    @SuppressLint("MissingPermission")
    public LocationTracker(Context context, FixListener l) {
        this.context = context;
        this.notifier = new Toaster(context);
        this.mainHandler = new Handler(Looper.getMainLooper());
        // Checked only once, here. Without this permission, mock mode stays off and sources 1 and
        // 2 can't be started.
        this.hasFinePermission = (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);

        if (hasFinePermission) {
            if (JBV1App.defaultPrefs.getBoolean("carputerGpsMockEnabled", false) == true) {
                mockEnabled = true;
            }
        }

        listener = l;
        locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

        // carputer/android locationmanager
        if (mockGpsPermitted) {
            try {
                // Registers GPS and network test providers for applyMockLocation to feed; any
                // failure turns the test-provider path off.
                locationManager.addTestProvider(LocationManager.GPS_PROVIDER, false, false, false, false, true, true, true, 0, Criteria.ACCURACY_FINE);
                locationManager.addTestProvider(LocationManager.NETWORK_PROVIDER, false, false, false, false, true, true, true, 0, Criteria.ACCURACY_FINE);
                testProvidersAdded = true;
                Log.d("MyLocationManager", "mock location permitted");
            } catch (Exception ex) {
                testProvidersAdded = false;
                mockGpsPermitted = false;
                Log.e("MyLocationManager", "mock location not permitted");
            }
        }

        // android locationlistener
        gpsListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Android GPS fixes enter onFix as source 1; the status callbacks below are
                // ignored.
                onFix(location, 1);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                // unused
            }
            @Override
            public void onProviderEnabled(String provider) {
                // unused
            }
            @Override
            public void onProviderDisabled(String arg0) {
                // unused
            }
        };

        // fused locationmanager
        if (isPlayServicesAvailable()) {
            fusedClient = LocationServices.getFusedLocationProviderClient(context);

            if (mockEnabled) {
                try {
                    fusedMockEnabled = false;
                    // Probes fused mock-mode access by turning it on and straight back off; a
                    // throw from either call turns mock use off entirely.
                    fusedClient.setMockMode(true);
                    fusedMockPermitted = true;
                    fusedClient.setMockMode(false);
                    Log.d("MyLocationManager", "fused mock location permitted");
                } catch (Exception ex) {
                    fusedMockPermitted = false;
                    mockEnabled = false;
                    Log.e("MyLocationManager", "fused mock location not permitted");
                }
            }

            fusedRequest = LocationRequest.create();
            // Priority 100 is the library's high-accuracy level. Updates are asked for every 100
            // ms and may be batched for up to 1 s.
            fusedRequest.setPriority(100);
            fusedRequest.setInterval(100L);
            fusedRequest.setFastestInterval(100L);
            fusedRequest.setMaxWaitTime(1000L);
            fusedRequest.setWaitForAccurateLocation(false);
            fusedCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    // Only the newest location of a batch is used, as source 2.
                    if (locationResult != null) {
                        Location l = locationResult.getLastLocation();
                        onFix(l, 2);
                    }
                }
            };
        } else {
            // Without Play Services there is no fused source, so mock use is off and selection
            // starts on Android GPS.
            mockEnabled = false;
            fusedClient = null;
            fusedRequest = null;
            fusedCallback = null;
            currentProvider = 1;
        }

        // carputer gps interface
        carputerGps = null;
        // Carputer fixes enter onFix as source 0 once a link is attached by setCarputerGps or
        // startProvider.
        carputerListener = location -> onCarputerFix(location);

        // initial last-known location
        loadLastLocation();

        // monitor thread
        monitorThread = new GpsMonitorThread();
        // The monitor runs from here, before any source has been started.
        monitorThread.start();
    }

    /**
     * Fixes per millisecond over the history. It walks from the newest entry to the first empty
     * slot, then divides (count - 1) by newest minus oldest time. Example: 3000, 2000, 1000 then
     * zeros gives 2 / 2000 = 0.001. A single entry, or equal times, gives 0.
     */
    private float fixRate(int provider) {
        long t0 = -1;
        long t1 = -1;
        int count = 0;

        for (long f : fixTimeHistory[provider]) {
            if (f <= 0) {
                break;
            } else {
                if (t0 < 0) t0 = f;
                t1 = f;
                count++;
            }
        }
        long deltaT = t0 - t1;
        if (deltaT > 0) {
            return (count-1f) / (float) deltaT;
        } else {
            return 0f;
        }
    }

    private void onFix(Location l, int provider) {

        // Arrival time on the elapsed-realtime clock drives staleness, while the fix's own
        // wall-clock time feeds the rate history.
        long fixTime = JBV1Util.getElapsedRealtime();
        lastFixReceived[provider] = fixTime;
        lastFixTimes[provider] = l.getTime();
        recordFixTime(provider, lastFixTimes[provider]);
        fixRates[provider] = fixRate(provider);
        accuracies[provider] = l.hasAccuracy() ? l.getAccuracy() : 999;
        lastLocations[provider] = l;
        providerStale[provider] = false;

        // With mock locations on, a carputer fix is only injected as a mock location and is not
        // dispatched from here.
        if ((provider == 0) && (mockGpsPermitted || mockEnabled)) {

            // if mock location is enabled, then just do that and be done with it
            this.mainHandler.removeCallbacksAndMessages(null);
            this.mainHandler.post(() -> {
                applyMockLocation(l);
            });
        } else {

            // Fixes from a source that isn't current are recorded above but never dispatched.
            if (provider == getProvider()) {
                if (provider == preferredProvider) {
                    if (Looper.myLooper() != Looper.getMainLooper()) {
                        // if we're not on the main thread, then use a handler
                        // to call handleFixOnMain which will do the work on
                        // the main thread.  first we clear any pending calls
                        // to it, then initiate this call.
                        this.mainHandler.removeCallbacksAndMessages(null);
                        this.mainHandler.post(() -> {
                            handleFixOnMain(l, provider);
                        });
                    } else {
                        // we're on the main thread, so just finish off the work
                        dispatchFix(l, provider);
                    }
                } else {
                    // once the switch suppression period has passed, this
                    // provider becomes the preferred one
                    if (getSuppressUntil() < fixTime) {
                        // After a switch, the first fix from the new source past the suppression
                        // deadline only makes it preferred; its later fixes are dispatched.
                        // Example: a switch at 10000 sets the deadline to 12500, so a fix at 12600
                        // promotes the source and the next one is delivered.
                        preferredProvider = provider;
                    }
                }
            }
        }
    }

    /**
     * Null results from the last-location request are ignored.
     */
    private void onFusedFix(Location l) {
        if (l != null) {
            onFix(l, 2);
        }
    }

    /**
     * A failed fused last-location request falls back to Android's passive last-known location.
     */
    private void onFusedLocationError(Exception ex) {
        useLastKnownLocation();
    }

    private static void ignoreResult(Void v) {
        // function exists only for the sake of ignoring the v parameter
    }

    /**
     * An asynchronous failure of a fused mock update turns fused mock mode and mock use off.
     */
    private void onFusedMockError(Exception ex) {
        Log.e("MyLocationManager", "error setting fused mock location", ex);
        try {
            fusedClient.setMockMode(false);
        } catch (Exception ex2) {
            // whatever
        }
        this.fusedMockEnabled = false;
        this.mockEnabled = false;
    }

    /**
     * Takes one of two paths: LocationManager test providers when mockGpsPermitted is set,
     * otherwise fused mock mode. Either one is switched on at first use and left on between fixes.
     */
    private void applyMockLocation(Location l) {
        if (mockGpsPermitted) {
            // mockgps-enabled version
            try {
                if (!testProvidersEnabled) {
                    try {
                        locationManager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);
                        locationManager.setTestProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
                        testProvidersEnabled = true;
                        Log.e("MyLocationManager", "mock provider enabled");
                    } catch (Exception ex) {
                        Log.e("MyLocationManager", "error enabling mock provider", ex);
                        try { locationManager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, false); } catch (Exception ex2) {}
                        testProvidersEnabled = false;
                        mockGpsPermitted = false;
                    }
                }
                if (testProvidersEnabled) {
                    // Restamps the fix with the current wall-clock and elapsed-realtime times so
                    // it is accepted as a current, complete location. l is the same object kept in
                    // lastLocations[0], so the stored time changes too.
                    l.setTime(System.currentTimeMillis());
                    l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                    locationManager.setTestProviderLocation(LocationManager.GPS_PROVIDER, l);
                    locationManager.setTestProviderLocation(LocationManager.NETWORK_PROVIDER, l);
                    Log.e("MyLocationManager", "mock location set");
                }
            } catch (Exception ex) {
                // Any failure disables both test providers and turns the test-provider path off.
                Log.e("MyLocationManager", "error setting mock location", ex);
                try { locationManager.setTestProviderEnabled(LocationManager.NETWORK_PROVIDER, false); } catch (Exception ex2) {}
                try { locationManager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, false); } catch (Exception ex2) {}
                testProvidersEnabled = false;
                mockGpsPermitted = false;
            }
        } else {
            // mockgps-disabled version
            try {
                if (!fusedMockEnabled) {
                    try {
                        fusedClient.setMockMode(true);
                        fusedMockEnabled = true;
                        Log.e("MyLocationManager", "fused mock provider enabled");
                    } catch (Exception ex) {
                        Log.e("MyLocationManager", "error enabling fused mock provider", ex);
                        fusedMockEnabled = false;
                        mockEnabled = false;
                    }
                }
                if (fusedMockEnabled) {
                    l.setTime(System.currentTimeMillis());
                    l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                    // fused client's setMockLocation is asynchronous
                    fusedClient.setMockLocation(l).addOnSuccessListener(result -> ignoreResult((Void) result)).addOnFailureListener(this::onFusedMockError);
                    // Set as soon as the request is issued, before the asynchronous result
                    // arrives; isFusedMockActive reports this flag.
                    fusedMockLocationSet = true;
                }
            } catch (Exception ex) {
                Log.e("MyLocationManager", "error setting fused mock location", ex);
                fusedMockEnabled = false;
                mockEnabled = false;
                fusedMockLocationSet = false;
            }
        }
    }

    private void handleFixOnMain(Location l, int provider) {
        this.dispatchFix(l, provider);
    }

    private void onCarputerFix(Location l) {
        onFix(l, 0);
    }

    /**
     * A carputer fix takes its altitude and bearing from a fresh Android fix, else from a fresh
     * fused fix, unless the app settings enable the carputer's own values. If neither source is
     * fresh, the carputer values stay.
     */
    private void dispatchFix(Location l, int provider) {
        if (provider == 0) {
            if (!JBV1App.carputerGpsAltitudeEnabled) {
                try {
                    if (!providerStale[1]) {
                        l.setAltitude(lastLocations[1].getAltitude());
                    } else if (!providerStale[2]) {
                        l.setAltitude(lastLocations[2].getAltitude());
                    }
                } catch (Exception ex2) {

                }
            }
            if (!JBV1App.carputerGpsHeadingEnabled) {
                try {
                    if (!providerStale[1]) {
                        l.setBearing(lastLocations[1].getBearing());
                    } else if (!providerStale[2]) {
                        l.setBearing(lastLocations[2].getBearing());
                    }
                } catch (Exception ex2) {

                }
            }
        }
        // The owner's listener is called first, then every static listener, all with the same
        // Location object.
        this.listener.onFix(this, l, provider, this.isFusedMockActive());
        LocationTracker.notifyListeners(this, l, provider, this.isFusedMockActive());
    }

    public static void addListener(FixListener l) {
        // Duplicates are allowed; a listener added twice is called twice.
        listeners.add(l);
    }

    public static void removeListener(FixListener l) {
        // Removes only the first entry that is the same object (==).
        for (Iterator<FixListener> itr = listeners.iterator(); itr.hasNext(); ) {
            FixListener x = itr.next();
            if (x == l) {
                itr.remove();
                break;
            }
        }
    }

    /**
     * An exception from one listener is logged and the remaining listeners are still called.
     */
    static void notifyListeners(LocationTracker src, Location l, int provider, boolean f) {
        try {
            if (!listeners.isEmpty()) {
                for (FixListener x : listeners) {
                    try {
                        x.onFix(src, l, provider, f);
                    } catch (Exception ex2) {
                        Log.e("MyLocationManager", ex2.getMessage() != null ? ex2.getMessage() : "error calling other listeners");
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("MyLocationManager", "error", ex);
        }
    }

    /*
        prefer a fresh carputer fix when no mock location is in use, unless
        it reports a horizontal accuracy worse than 30m and a fresh android
        or fused fix is more accurate.
     */
    private int chooseProvider() {
        // Stays 0 when the carputer is fresh and within 30 m, or when no other fresh source
        // reports better accuracy.
        int result = 0;
        if (!providerStale[0] && !mockGpsPermitted && !mockEnabled) {
            // Example: carputer at 50 m with Android fresh at 8 m gives 1; carputer at 50 m,
            // Android at 60 m and fused at 20 m gives 2.
            if (accuracies[0] > 30) {
                // carputer fix is poor, so look for a better fix.
                if (!providerStale[1] && accuracies[1] < accuracies[0]) {
                    result = 1;
                } else if (!providerStale[2] && accuracies[2] < accuracies[0]) {
                    result = 2;
                }
            }
        } else if (providerStale[1] || mockEnabled) {
            // android gps is stale or mock locations are in use: take fused
            // if it's fresh, otherwise keep the current provider.
            if (!providerStale[2]) {
                result = 2;
            } else {
                result = currentProvider;
            }
        } else {
            result = 1;
        }
        return result;
    }

    /**
     * Watchdog loop. stop() ends it by interrupting it, which sets stopRequested.
     */
    class GpsMonitorThread extends Thread {
        boolean stopRequested = false;
        Thread pendingThread = null;
        private final long monitorRateMs = 3000;

        @Override
        public void run() {
            stopRequested = false;
            int consecutiveRestartCount = 0;

            while (!stopRequested) {
                if (Thread.interrupted() == true) break;

                // did a fix occur within the last monitor period?
                final long t = JBV1Util.getElapsedRealtime();
                // A source is stale if nothing arrived within the last 3000 ms or it has never had
                // a fix.
                final long expirationTime = t - monitorRateMs;

                for(int i = 0; i < providerNames.length; i++) {
                    providerStale[i] = (lastFixReceived[i] < expirationTime) || lastLocations[i] == null;
                }

                // evaluate provider logic to see if we need to update anything
                int preferredProvider = chooseProvider();

                // The preferredProvider tested here is a local variable; it shadows the field of
                // that name used by onFix and does not update it.
                if (preferredProvider != currentProvider) {

                    // switching to carputer without mock locations: stop fused gps
                    if (preferredProvider == 0 && !mockEnabled) {
                        if (providerActive[2]) {
                            stopProvider(2);
                        }
                        JBV1App.lastDbWrite = t + 5000;
                    }

                    JBV1Util.logEventWithDetail("location", "provider switch", 0,
                                        getProviderName(currentProvider) + " -> " + getProviderName(preferredProvider));
                    // A switch opens a 2.5 s window during which onFix won't promote the new
                    // source to preferred.
                    suppressFor(2500);
                    setProvider(preferredProvider);
                } else {
                    if (providerStale[preferredProvider]) {
                        JBV1Util.logEventWithDetail("location", "expired", 0, "provider = " + getProviderName(currentProvider));
                    } else {
                        // carputer is the chosen provider and no mock location
                        // is in use, so fused gps isn't needed.
                        if (preferredProvider == 0 && !mockEnabled && providerActive[2] == true) {
                            stopProvider(2);
                        }
                    }
                }

                try {
                    // When the carputer link has been silent for over 5 s while active, fused mock
                    // mode and the test providers are turned off first.
                    if ((carputerGps != null) && (carputerGps.getFixAge() > 5000) && providerActive[0] == true) {
                        if (mockEnabled && fusedClient != null) {
                            try { fusedClient.setMockMode(false); } catch (Exception ex) { }
                            fusedMockEnabled = false;
                        }
                        if (mockGpsPermitted && locationManager != null) {
                            try { locationManager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, false); } catch (Exception ex) { }
                            try { locationManager.setTestProviderEnabled(LocationManager.NETWORK_PROVIDER, false); } catch (Exception ex) { }
                            testProvidersEnabled = false;
                        }

                        // Restarts are spaced at least 30 s apart. The sixth consecutive silent
                        // window stops the carputer source, which clears providerActive[0], so the
                        // else branch resets the count on the next pass.
                        if (lastRestartTime < (t - 30000)) {  // at most once every 30s
                            consecutiveRestartCount++;
                            if (consecutiveRestartCount <= 5) {
                                JBV1Util.logEvent("location", "restarting gpsd", 0);
                                notifier.showError("Restarting Carputer GPS");
                                carputerGps.restartGpsd();
                                lastRestartTime = t;
                            } else {
                                stopProvider(0);
                            }
                        }
                    } else {
                        // The count resets whenever the link is fresh, absent or inactive.
                        consecutiveRestartCount = 0;
                    }
                } catch (Exception ex) {
                    Log.e("MyLocationManager", "error", ex);
                }

                // sleep
                try {
                    // An interrupt during sleep ends the loop; an interrupt between sleeps is
                    // caught by the check at the top.
                    Thread.sleep(monitorRateMs);
                } catch (Exception ex) {
                    stopRequested = true;
                }
            }

            Log.i("MyLocationManager", "GpsMonitor THREAD ENDING");
            // Clearing the field lets a later stop() find no thread to interrupt.
            monitorThread = null;
        };
    }
    private GpsMonitorThread monitorThread;

    /**
     * Index -1 starts all three sources. Android and fused need fine-location permission, the
     * carputer needs a connected link, and sources already active are skipped. Returns false if
     * any call throws, leaving earlier starts in place.
     */
    private boolean startProvider(int provider) {
        this.updatingProviders = true;
        try {
            if (((provider == 1) || (provider == -1)) && hasFinePermission) {
                if (locationManager != null && providerActive[1] == false) {
                    // Asks for Android GPS updates at most every 100 ms, with no minimum distance.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 0, gpsListener);
                    providerActive[1] = true;
                    JBV1Util.logEvent("location", "gps started", 0);
                }
            }
            if (((provider == 2) || (provider == -1)) && hasFinePermission) {
                if (fusedClient != null && providerActive[2] == false) {
                    // Fused callbacks run on the main looper.
                    fusedClient.requestLocationUpdates(fusedRequest, fusedCallback, Looper.getMainLooper());
                    providerActive[2] = true;
                    JBV1Util.logEvent("location", "fgps started", 0);
                }
            }
            if ((provider == 0) || (provider == -1)) {
                if (carputerGps != null && carputerGps.isConnected() && providerActive[0] == false) {
                    carputerGps.gpsdManager.setListenerOnLooper(carputerListener, Looper.getMainLooper());
                    providerActive[0] = true;
                    JBV1Util.logEvent("location", "cgps started", 0);
                }
            }
        } catch (Exception ex) {
            Log.e("MyLocationManager", "error starting location provider", ex);
            return false;
        }
        return true;
    }

    /**
     * Index -1 stops all sources. Each source is marked inactive and stale even if unregistering
     * throws, so the monitor won't pick it until new fixes arrive.
     */
    private void stopProvider(int provider) {
        try {
            if ((provider == 1) || (provider == -1)) {
                if (locationManager != null) {
                    try {
                        locationManager.removeUpdates(gpsListener);
                        JBV1Util.logEvent("location", "gps stopped", 0);
                    } catch (Exception e) {}
                }
                providerActive[1] = false;
                providerStale[1] = true;
            }
            if ((provider == 2) || (provider == -1)) {
                if (fusedClient != null) {
                    try {
                        fusedClient.removeLocationUpdates(fusedCallback);
                        JBV1Util.logEvent("location", "fgps stopped", 0);
                    } catch (Exception e) {
                    }
                }
                providerActive[2] = false;
                providerStale[2] = true;
            }
            // Stopping the carputer also turns off the test providers and fused mock mode, but
            // only while the link is still connected.
            if ((provider == 0) || (provider == -1)) {
                if (carputerGps != null && carputerGps.isConnected()) {
                    try {
                        carputerGps.gpsdManager.clearListener();
                        JBV1Util.logEvent("location", "cgps stopped", 0);
                    } catch (Exception e) {}
                    if (locationManager != null) {
                        try {
                            locationManager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, false);
                        } catch (Exception e) {}
                        try {
                            locationManager.setTestProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
                        } catch (Exception e) {}
                        testProvidersEnabled = false;
                    }
                    if (fusedClient != null) {
                        try {
                            fusedClient.setMockMode(false);
                        } catch (Exception e) {}
                        fusedMockEnabled = false;
                        fusedMockLocationSet = false;
                    }
                }
                providerActive[0] = false;
                providerStale[0] = true;
            }
        } catch (Exception ex) {
            Log.e("MyLocationManager", "error", ex);
        }
        this.updatingProviders = false;
    }

    /**
     * -1 selects every source.
     */
    public void startAll() {
        startSources(-1);
    }

    public void startSources(int mask) {
        startProvider(mask);
    }

    public void stopSources(int mask) {
        stopProvider(mask);
    }

    /**
     * Interrupts the monitor, stops every source, drops the carputer link and clears the static
     * listener list shared by all instances.
     */
    public void stop() {
        Thread thread = monitorThread;
        if (thread != null) {
            thread.interrupt();
        }
        stopSources(-1);
        carputerGps = null;
        listeners.clear();
    }

    public float getCurrentAccuracy() {
        return getAccuracy(currentProvider);
    }

    /**
     * Returns the source's fix rate from the history scaled by 1000, which is fixes per second
     * when fix times are in milliseconds.
     */
    public float getAccuracy(int provider) {
        return fixRate(provider) * 1000;
    }

    public void loadLastLocation() {
        try {
            requestFusedLastLocation();
        } catch (SecurityException ex) {
            Log.e("MyLocationManager", "security error getting last location", ex);
        } catch (Exception ex) {
            Log.e("MyLocationManager", "error getting last location", ex);
        }
    }

    /**
     * Uses the passive provider's cached fix and feeds it in as source 1; nothing happens without
     * permission or a cached fix.
     */
    @SuppressLint("MissingPermission")
    void useLastKnownLocation() {
        Location l = null;
        if (hasFinePermission && locationManager != null) {
            l = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        }
        if (l != null) {
            onFix(l, 1);
        } else {
            Log.w("MyLocationManager", "Error trying to get last location from Android");
        }
    }

    /**
     * Asynchronous with a fused client: the result arrives later through onFusedFix or
     * onFusedLocationError. Without a fused client, Android's cached fix is used at once. Nothing
     * happens without fine-location permission.
     */
    @SuppressLint("MissingPermission")
    void requestFusedLastLocation() {
        if (hasFinePermission == true) {
            if (fusedClient != null) {
                fusedClient.getLastLocation().addOnSuccessListener(l -> onFusedFix((Location) l)).addOnFailureListener(ex -> onFusedLocationError(ex));
            } else {
                useLastKnownLocation();
            }
        }
    }

    public int getProvider() {
        synchronized (modeLock) {
            return currentProvider;
        }
    }

    public long getSuppressUntil() {
        synchronized (suppressLock) {
            return suppressUntil;
        }
    }

    /**
     * Negative indices return false and leave the provider unchanged; values above 2 are not
     * checked.
     */
    public boolean setProvider(int provider) {
        if (provider >= 0) {
            synchronized (modeLock) {
                currentProvider = provider;
            }
            return true;
        }
        return false;
    }

    public void suppressFor(long ms) {
        synchronized (suppressLock) {
            suppressUntil = JBV1Util.getElapsedRealtime() + ms;
        }
    }

    /**
     * Out-of-range indices return "Unknown".
     */
    String getProviderName(int providerNum) {
        if (providerNum < 0 || providerNum > 2) return "Unknown";
        try {
            return providerNames[providerNum];
        } catch (Exception ex) {
            Log.e("MyLocationManager", "error", ex);
        }
        return "Unknown";
    }

    public boolean isFusedMockActive() {
        return fusedMockLocationSet;
    }

    boolean isPlayServicesAvailable() {
        boolean result = false;
        try {
            // 0 is the library's success code.
            result = (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == 0);
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Detaches the carputer listener from the old link if it is connected, then attaches it to the
     * new link. Setting lastRestartTime to now keeps the watchdog from restarting gpsd for 30 s. A
     * null or disconnected link, or a failed attach, marks source 0 inactive.
     */
    void setCarputerGps(CarputerLink gps) {
        if (carputerGps != null && carputerGps.isConnected()) {
            try {
                carputerGps.getGpsdManager().clearListener();
            } catch (Exception ex) {
                // whatever
            }
        }
        this.carputerGps = gps;
        if (gps != null && gps.isConnected()) {
            try {
                carputerGps.getGpsdManager().setListenerOnLooper(carputerListener, Looper.getMainLooper());
                lastRestartTime = JBV1Util.getElapsedRealtime();
                providerActive[0] = true;
            } catch (Exception ex) {
                providerActive[0] = false;
            }
        } else {
            providerActive[0] = false;
        }
    }
    /**
     * Set true by startProvider and false by stopProvider.
     */
    private boolean updatingProviders;
}
