/*
 * Collects nearby aircraft from several position sources, merges them into shared Aircraft
 * objects, classifies them and picks the ones to display or count as alerts. A source index from 0
 * to 15 selects its slot in every parallel per-source array. applyPreferences schedules each
 * enabled index's task from sourceTasks on the thread pool, and it is the only path that starts
 * polling. Each poll fetches a response, turns its entries into Aircraft kept in adsbAircraft or
 * callsignAircraft, updates the per-source counters and posts stats-dialog refreshes through
 * uiHandler. getVisibleAircraft then recomputes fields against JBV1App's current position and
 * heading, filters the aircraft, flags suspicious ones and sets the alert totals.
 */
package com.obrivex.jbv1;

import com.google.maps.android.SphericalUtil;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.github.luben.zstd.ZstdInputStream;
import com.google.android.gms.maps.model.LatLng;
import com.google.api.client.util.Base64;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance state is touched from the pool threads that run the polls, from MlatFeed's listener and
 * from the UI thread. The per-source counter arrays are static, so every instance shares them and
 * they are reset whenever one is constructed.
 */
public class AircraftClient {

    /**
     * One letter per source index, copied into Aircraft.sourceCode and used in log text. The
     * update paths compare a stored sourceCode with 'X' (index 15) and 'C' (index 3) to decide how
     * much newer a report must be before it may overwrite. isDisplayable allows 90 s of age
     * instead of 60 s for 'U'.
     */
    static final char[] sourceCodes = new char[] {'U', 'A', 'B', 'C', 'D', 'E', 'F', 'U', 'U', 'H', 'U', 'U', 'U', 'U', 'U', 'X'};
    /**
     * URL templates for the indices served by fetchAdsbSource (2, 4, 5 and 6); the other slots are
     * empty. fetchAdsbSource substitutes the GeoBox edges, so the box parameter reads south,
     * north, west, east.
     */
    static final String[] sourceUrls = new String[] {"", "", "https://adsb.lol/re-api/?binCraft&zstd&box=%lamin,%lamax,%lomin,%lomax", "", "https://globe.theairtraffic.com/re-api/?binCraft&zstd&box=%lamin,%lamax,%lomin,%lomax", "https://globe.adsb.fi/re-api/?binCraft&zstd&box=%lamin,%lamax,%lomin,%lomax", "https://globe.airplanes.live/re-api/?binCraft&zstd&box=%lamin,%lamax,%lomin,%lomax", "", "", "", "", "", "", "", "", ""};
    /**
     * Per-index value that fetchCompressedJson sends as the Referer header; filled for the same
     * four indices as sourceUrls.
     */
    static final String[] sourceBaseUrls = new String[] {"", "", "https://adsb.lol/", "", "https://globe.theairtraffic.com/", "https://globe.adsb.fi/", "https://globe.airplanes.live/", "", "", "", "", "", "", "", "", ""};
    /**
     * Display names per index, used only in log messages here.
     */
    static final String[] sourceLabels = new String[] {"", "(a) OpenSky", "(b) adsb.lol", "(c) Other", "(d) TAT", "(e) adsb.fi", "(f) airplanes.live", "", "", "(h) HwR", "", "", "", "", "", "(x) Carputer"};
    /**
     * Preference key per index. setSourceEnabled writes it when a stats row is tapped and does
     * nothing for an empty key. applyPreferences reads the same keys as literals, so renaming one
     * means changing both places.
     */
    static final String[] sourcePrefKeys = new String[] {"", "aircraftOpenSkyEnabled", "aircraftAdsbLolEnabled", "aircraftOtherEnabled", "aircraftOther2Enabled", "aircraftOther3Enabled", "aircraftAirplanesLiveEnabled", "", "", "aircraftHrEnabled", "", "", "", "", "", "carputerAdsb"};
    /**
     * Aircraft accepted in the latest poll of each source. Like the other counter arrays, this is
     * static, so every instance shares it and the constructor resets it.
     */
    static final int[] sourceAircraftCounts = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Running sum of accepted aircraft over all polls; refreshStatsRow divides sourceLagTotals by
     * it to show the average lag. For example, 30000 ms of lag over 10 aircraft shows 30000 / 10 /
     * 1000 = 3.0. A long click on a row resets this sum together with the lag total.
     */
    static final int[] sourceTotals = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Failure count per source. For indices 1 to 6 it grows on each failed or rejected poll and
     * returns to 0 after a parsed response. Index 15 holds the sum of the two carputer feed
     * streaks, and index 9 is written from MlatFeed through applyHrUpdate.
     */
    static final int[] sourceErrorCounts = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Error count at which notifyFailingSources announces a source as offline; it starts at 10.
     * Each announcement moves it to the current count plus 10, so 10 errors announce once and the
     * next announcement needs 20. It returns to 10 once the count is back to 0.
     */
    static final int[] sourceOfflineThresholds = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Duration of the last fetch in elapsed-realtime milliseconds. updateStatsLabel shows it in
     * seconds instead of the aircraft count when it exceeds 5000.
     */
    static final int[] sourceFetchMillis = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Smallest position lag of the last poll, or 0 when the poll accepted nothing. Lag is local
     * wall-clock time minus the position's sample time, in milliseconds.
     */
    static final int[] sourceMinLags = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Average position lag of the last poll: the lag sum divided by the accepted count.
     */
    static final int[] sourceAvgLags = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Lag sum over all polls, paired with sourceTotals to give the running average in the stats
     * dialog.
     */
    static final long[] sourceLagTotals = new long[] {0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L};

    /**
     * isMilitaryOrExcluded matches this with find() against Aircraft.model. Only the start is
     * anchored, so most alternatives also accept any longer model code that begins with them.
     */
    static final Pattern militaryTypePattern = Pattern.compile("^(A124|A225|A3|AC[689AR]|AES|A[JT]|AN[137]2|AN24|AS29|AS31|AP22|ASTR|BA1|BE(10|17|20|30|40|5[068]|65|76|80|9)|B3[0789]|B46[123]|B[C7]|C25|C7[05]0|C[569LR]|D[CH]|D228|E[1237]|EC30|E5[45]|E45X|E50P|F[\\dBU]|F2[78]|F2TH|F[57]0$|F[19]00|FA[125]0|FA7X|G[01245BFLT]|GA[56L]|MD[1389]|PC[27])");
    /**
     * Anchored at both ends, so the whole model code must equal one alternative.
     * updateFlightradar24 uses it to set isHelicopter only when the type database has no record
     * for the model.
     */
    static final Pattern helicopterTypePattern = Pattern.compile("^(A1[012348]9|A2RT|A600|AC3[13]|ALH|ALO[23]|ANST|AS3[2B]|AS5[05]|AS65|B06T?|B105|B150|B2[12]2|B214|B230|B305|B407|B412|B42[79]|B430|B47[GJT]|B5[02]5|BABY|BK17|BRB2|BSTP|CH1[24]|CH7|CHIF|COMU|DJIN|DRAG|DYH2|EC[23]0|EC[23457]5|EGL3|EH10|ELTO|EN[24]8|ES11|EXE[CJ]|EXPL|FH11|FREL|G2CA|GAZL|H12T|H160|H21?|H269|H43[AB]|H4[67]|H500|H53S?|H6[04]|HSMT|HUCO|HX2|IS2|JAG2|K[12]26|K209|KA2[567]|KA5[02]|KA62|KH4|KMAX|LAMA|LCH|LR2T|LYNX|M74|MD52|MD60|MH20|MI10|MI[2468]|MI2[68]|MI[12]4|NA40|NH90|OH1|PHIL|PSW4|PUMA|R22|R44?|R66|RMOU|RP1|RVAL|S27[48]|S285|S3[36]0|S434|S5[12]|S55[PT]|S58[PT]|S6[124]|S61R|S65C|S76|S9[27]|SCO[RU]|SH4|SUCO|SURN|SYCA|TIGR|UH1[2Y]?|ULTS|V500|W3|WASP|WESX|WG30|WZ10|X[23]|X49|YNHL|ZA6)$");
    /**
     * Searched case-sensitively anywhere in Aircraft.operator. Any hit makes isMilitaryOrExcluded
     * true, which in turn suppresses the call-sign ending, tail and operator law-enforcement
     * flags.
     */
    static final Pattern nonAviationOperatorPattern = Pattern.compile("air ?line|airways|american|jet|expres|united|connect|parcel|fedex|private| inc|trust| company|leasing|civil | club| school| train|academy|aviation|fly|skydiv|corp| fire | university| llc|hospital|medical");
    /**
     * Each listed word must start the string or follow whitespace, and it matches as a word prefix
     * because nothing bounds its end. The second branch needs a non-space character directly
     * before pd and whitespace or the end after it, so an operator ending in lapd matches while pd
     * written as a separate word does not.
     */
    static final Pattern lawEnforcementOperatorPattern = Pattern.compile("((^|\\s)(police|sheriff|highway|patrol|safety|state|county|city|hp))|\\S(pd)($|\\s)");

    /**
     * Non-null from the moment showStatsDialog builds the dialog until OK, cancel or the timeout
     * clears it. postStatsUpdate and postCarputerAvailabilityUpdate post nothing while it is null.
     */
    private Dialog statsDialog = null;
    /**
     * Last credentials given to setOpenSkyCredentials, compared there so that unchanged values
     * skip the rebuild.
     */
    public String openSkyUser = "";
    public String openSkyPassword = "";
    private String openSkyCredentials = "";
    /**
     * Base64 of user:password. Both text fetch helpers send it as a Basic Authorization header
     * when the referrer contains opensky; an empty value means no header is sent.
     */
    private String openSkyAuthHeader = "";

    /**
     * Per-index enabled state, loaded from preferences in applyPreferences; only indices 1 to 6, 9
     * and 15 are ever set.
     */
    final boolean[] sourceEnabled = new boolean[] {false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false};
    /**
     * Set when a stats row is tapped to enable a source whose preference has been written but not
     * yet applied. applyPreferences clears both pending arrays, and refreshStatsRow shows a
     * pending enable as enabled.
     */
    final boolean[] sourcePendingEnable = new boolean[] {false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false};
    /**
     * The disable counterpart of sourcePendingEnable; while it is set, refreshStatsRow shows the
     * enabled source as off.
     */
    final boolean[] sourcePendingDisable = new boolean[] {false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false};
    /**
     * True after a poll got a usable response. scheduleSource and stopSource clear it, and
     * updateStatsLabel tints the title by whether any index is true.
     */
    final boolean[] sourceActive = new boolean[] {false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false};

    /**
     * Periodic airport refresh, scheduled by applyPreferences every 10 minutes while
     * airportRadiusKm is positive. It asks for aerodromes within 40000 m of the current position
     * and keeps the previous list when the lookup fails.
     */
    private final Runnable airportRefreshTask = new Runnable() {
        @Override
        public void run() {
            ArrayList airports;

            try {
                airports = fetchNearbyAirports(40000, JBV1App.currentLatitude, JBV1App.currentLongitude);
            } catch (Exception ex) {
                Log.e("AircraftClient", "error updating airports", ex);
                airports = null;
            }

            if (airports != null) {
                // The list is swapped under airportsLock because isNearAirport iterates it under
                // the same lock from other threads.
                synchronized (airportsLock) {
                    airportPositions = airports;
                }

                Log.i("AircraftClient", "airports = " + airportPositions.size());
            } else {
                Log.w("AircraftClient", "airports = null");
            }
        }
    };

    /**
     * Handle of the airport refresh schedule; when it is null or done, applyPreferences may
     * schedule the refresh again.
     */
    private ScheduledFuture airportRefreshFuture = null;

    /**
     * Poll task per index, in the same order as the other per-source arrays. Null slots cannot be
     * scheduled, and scheduleSource returns false for them.
     */
    final Runnable[] sourceTasks;
    /**
     * Scheduled handle per index. isSourceIdle and scheduleSource treat null or done as idle, and
     * stopSource sets it back to null.
     */
    final ScheduledFuture[] sourceFutures = {null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null};
    /**
     * Stats row views per index, filled when showStatsDialog inflates the dialog. A non-null
     * statsRows[15] serves as the sign that the dialog has been built.
     */
    final LinearLayout[] statsRows = {null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null};
    final ImageView[] statsIcons = {null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null};
    final TextView[] statsCounts = {null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null};
    final TextView[] statsAverages = {null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null};
    final TextView[] statsErrors = {null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null};

    /**
     * Guards airportPositions between the refresh task and isNearAirport.
     */
    public final Object airportsLock = new Object();
    /**
     * Set at the start of each instance fetch helper and cleared in its finally block.
     */
    public boolean fetching = false;
    /**
     * Index into JBV1Util.OVERPASS_SERVER_URLS. fetchNearbyAirports moves it to the next server,
     * wrapping to 0, only when the current server fails and the next one answers.
     */
    private int airportApiIndex = 1;
    /**
     * The now value of the last telemetry applied in updateD1090Source; only a larger value
     * updates the carputer status.
     */
    long lastTempTime = 0L;
    public char separator = ' ';
    /**
     * Elapsed realtime of the last response that any source accepted.
     */
    public long lastDataTime = 0L;
    public long lastRefreshTime = 0L;

    /**
     * Enables polling of the local carputer at index 15 in applyPreferences and selects the
     * per-feed summary in updateStatsLabel.
     */
    public boolean carputerMode = false;
    public boolean defaultVisible = true;
    public boolean enableSpotter = false;
    public boolean preferTrails = false;
    public boolean useRadarbox = false;
    /**
     * Search radius in km for aircraft that are not watched; rangeKmAlt applies to watched ones,
     * and the larger of the two sizes every query box.
     */
    public int rangeKm = 10;
    public int rangeKmAlt = 10;
    /**
     * Relative altitude band in feet, inclusive at both ends, that isDisplayable requires.
     */
    public int minAltitude = 250;
    public int maxAltitude = 5000;
    /**
     * When set, parseAircraft drops emitter categories A2 to A5 and every category outside group
     * A.
     */
    public boolean useCategoryFilter = false;
    /**
     * With alertsOnly, a suspicious aircraft is returned only when hasImage is also set.
     */
    public boolean onlyPriority = false;
    /**
     * When set, the parse paths drop hex codes that do not start with 'a', and getVisibleAircraft
     * keeps only aircraft with isUs set.
     */
    public boolean onlyCivilIcao = true;
    public boolean includeHelicopters = true;
    /**
     * Raises from 1 to 2 the engine count that still counts toward the alert totals for
     * engineCategory 0 and 1.
     */
    public boolean showAllTypes = false;
    public boolean showGroundAircraft = true;
    /**
     * Enables the suspicion rules in updateAircraftDerived for aircraft within alertRadiusM.
     */
    public boolean useProximityRule = true;
    public int alertThreshold = 20;
    public int staleSeconds = 60;
    public boolean statsEnabled = false;
    /**
     * isDisplayable compares this value with the absolute vertical rate; fixed-wing aircraft
     * climbing or descending faster are hidden.
     */
    public double altitudeOffset = 1000.0;
    /**
     * Ground-speed limits in knots for isDisplayable; helicopters are exempt from the lower one.
     */
    public double slowSpeedKnots = 40.0;
    public double fastSpeedKnots = 200.0;
    /**
     * Distance in metres inside which updateAircraftDerived may mark an aircraft suspicious.
     */
    public double alertRadiusM = 10000.0;
    /**
     * Lower-case text searched for a hex, registration or flight number; it takes effect only when
     * it is longer than one character.
     */
    public String callsignFilter = "";
    public long airportRefreshMs = 60000L;
    public boolean suppressAlerts = false;
    boolean lightMode = false;
    boolean focused = false;

    private int ageLimitSeconds = 2;
    private int trailFetchCount = 0;
    private int sourceErrorCountA = 0;
    private int trailErrorCount = 0;
    private int radarboxErrorCount = 0;
    private int scheduleDelay = 2;
    private final long trailIntervalMs = 10000L;
    private long lastFr24FetchMs = 0L;
    private long lastFr24Sync = 0L;
    private long lastFr24Delay = 0L;
    private long lastRadarboxDelay = 0L;
    private final long trailRefreshMs = 5000L;
    long lastTrailDelay = 0L;

    // per carputer feed: receiver frequency, error streak and aircraft count
    private final int[] sourceTypes = {0, 0};
    private final int[] sourceErrorStreaks = {0, 0};
    private final int[] sourceSlots = {0, 0};
    private final double[] lastMessageTimes = {0.0, 0.0};

    private ArrayList airportPositions = null;
    private long lastAirportFetch = 0L;
    public double airportRadiusKm = 0.0;

    /**
     * When set, carputer-feed aircraft with a real position get bearingDelta and are saved to
     * primaryDatabase.
     */
    boolean enforceAlerts = true;
    /**
     * Checked inside each poll loop; when it is set, the poll returns at once without updating its
     * counters.
     */
    boolean cancelRequested = false;
    Handler uiHandler = null;
    TextView statsTitle = null;
    TextView statsSummary = null;

    private long pos1Interval = 250L;
    private long pos1LastFetch = 0L;
    /**
     * Minimum spacing in ms between trail requests by fetchFlightradarTrail, which sleeps for the
     * remainder.
     */
    private long fr24Interval = 250L;
    private long fr24LastFetch = 0L;
    /**
     * Minimum spacing in ms between trail requests by fetchRadarboxTrail.
     */
    private long radarboxInterval = 250L;
    private long radarboxLastFetch = 0L;

    private HashMap<String, Long> recentTrails = new HashMap<>();
    /**
     * Hidden ids mapped to the elapsed realtime at which they were hidden. A key may be an ICAO, a
     * source 3 id, a feed id or a radarbox id.
     */
    private HashMap<String, Long> hiddenIds = new HashMap<>();

    /**
     * True until the first applyPreferences, which starts the metered sources unconditionally;
     * later calls restart them only when the enabled set has changed.
     */
    private boolean firstRun = true;
    private boolean hasAircraftReference = false;
    /**
     * Set in applyPreferences when the aircraft database reports the corresponding table as
     * loaded; each flag gates one enrichment step in classifyAircraft.
     */
    private boolean hasFaaRegistry = false;
    private boolean hasOpenSkyDatabase = false;
    private boolean hasCanadaDatabase = false;

    /**
     * Created by the first run of the index 9 task and shares adsbAircraft with this client.
     */
    MlatFeed mlatFeed = null;
    /**
     * 20000 while the carputer feed is enabled in carputer mode and 0 otherwise; set in
     * applyPreferences.
     */
    long sourceRetryMs = 0L;
    /**
     * When this is false in carputer mode, applyPreferences stops the online sources and the index
     * 9 feed and uses only the carputer.
     */
    boolean carputerAdsbMerge = true;
    /**
     * Set by destroy so that failures of interrupted or shut-down requests are not logged.
     */
    private boolean shuttingDown = false;
    /**
     * Totals written at the end of each getVisibleAircraft call.
     */
    int aircraftAlertCount = 0;
    int aircraftImageCount = 0;
    private boolean notifyFailing = false;
    /**
     * Receives MlatFeed counts; the rate argument is not used.
     */
    MlatFeed.PositionListener positionListener;

    private final V1Screen screen;
    /**
     * Aircraft keyed by 6-character hex. Poll threads insert under synchronized (adsbAircraft), so
     * the check and the insert form one step across sources.
     */
    private final ConcurrentHashMap<String, Aircraft> adsbAircraft;
    /**
     * Source 3 entries keyed by that source's own id. An entry with an ICAO hex here is the same
     * object as the one in adsbAircraft.
     */
    private final ConcurrentHashMap<String, Aircraft> callsignAircraft;
    /**
     * Shared pool for the poll tasks and the airport refresh.
     */
    private final ScheduledThreadPoolExecutor scheduler;

    AircraftClient(V1Screen screen) {
        // The array position of each task must equal its source index.
        sourceTasks = new Runnable[] {
                null,
                () -> updateOpenSky(),
                () -> pollAdsbLolSource(),
                () -> updateFlightradar24(),
                () -> pollTheAirTrafficSource(),
                () -> pollAdsbFiSource(),
                () -> pollAirplanesLiveSource(),
                null,
                null,
                () -> startMlatFeed(),
                null,
                null,
                null,
                null,
                null,
                () -> updateD1090Source()
        };
        positionListener = (count, errors, rate) -> applyHrUpdate(count, errors, rate);
        shuttingDown = false;

        // The counters are static, so a new client starts from zero whatever an earlier instance
        // left.
        Arrays.fill(sourceErrorCounts, 0);
        Arrays.fill(sourceOfflineThresholds, 10);
        Arrays.fill(sourceAircraftCounts, 0);
        Arrays.fill(sourceTotals, 0);
        Arrays.fill(sourceFetchMillis, 0);
        Arrays.fill(sourceMinLags, 0);
        Arrays.fill(sourceAvgLags, 0);
        Arrays.fill(sourceLagTotals, 0L);

        this.screen = screen;
        adsbAircraft = new ConcurrentHashMap<>();
        callsignAircraft = new ConcurrentHashMap<>();
        // newScheduledThreadPool returns a ScheduledThreadPoolExecutor, which this cast relies on.
        // The remove-on-cancel policy drops cancelled sources from the queue immediately.
        scheduler = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(4);
        scheduler.setMaximumPoolSize(6);
        scheduler.setRemoveOnCancelPolicy(true);
    }

    /**
     * Cancels the index's schedule with interruption and zeroes its state. It returns true only
     * when a schedule existed; applyPreferences uses that for index 9 to decide between stopping
     * the feed and dropping it.
     */
    private boolean stopSource(int position) {
        try {
            Future future = sourceFutures[position];
            if (future != null) {
                try {
                    future.cancel(true);
                } catch (Exception e) {
                    Log.e("AircraftClient", "error canceling source " + sourceLabels[position], e);
                }

                sourceActive[position] = false;
                sourceAircraftCounts[position] = 0;
                sourceFutures[position] = null;

                return true;
            }
        } catch (Exception e) {
            Log.e("AircraftClient", "error canceling source " + sourceLabels[position], e);
        }
        return false;
    }

    private void pollTheAirTrafficSource() {
        fetchAdsbSource(4);
    }

    /**
     * Posts only when the carputer UI is enabled and the dialog rows exist; the visibility update
     * runs on the UI thread.
     */
    private void postCarputerAvailabilityUpdate() {
        try {
            if (screen.carputerUiEnabled && statsDialog != null && statsRows[15] != null) {
                uiHandler.post(() -> updateCarputerVisibility());
            }
        } catch (Exception ex) {
            Log.e("AircraftClient", "error posting carputer availability update", ex);
        }
    }

    /**
     * Called through positionListener from the feed's thread, off the UI thread, so it only writes
     * counters and posts the UI work.
     */
    private void applyHrUpdate(int count, int errors, int rate) {
        sourceAircraftCounts[9] = count;
        sourceErrorCounts[9] = errors;

        postStatsLabelUpdate(9);
        postStatsUpdate(9);
    }

    /**
     * Announces each enabled metered source whose error count has reached its threshold: it speaks
     * once and shows the stats dialog for 30 s. For example, with threshold 10 and 12 errors it
     * speaks and moves the threshold to 22. A source back at 0 errors with a raised threshold
     * returns to 10.
     */
    private void notifyFailingSources() {
        for (int ii = 0; ii < sourceEnabled.length; ++ii) {
            if (isSourceEnabled(ii) && isMeteredSource(ii)) {
                int errors = sourceErrorCounts[ii];
                int threshold = sourceOfflineThresholds[ii];
                if (errors >= threshold) {
                    sourceOfflineThresholds[ii] = errors + 10;
                    String message = "Paws source. " + sourceCodes[ii] + ". is offline.";
                    try {
                        screen.speak(message, "paws src");
                        // Dialogs must be shown from the UI thread, so the show goes through
                        // uiHandler.
                        uiHandler.post(() -> showStatsDialogTimed());
                    } catch (Exception e) {
                        Log.e("AircraftClient", "error", e);
                    }
                } else if (errors == 0 && threshold > 10) {
                    sourceOfflineThresholds[ii] = 10;
                }
            }
        }
    }

    private void pollAdsbFiSource() {
        fetchAdsbSource(5);
    }

    private void pollAirplanesLiveSource() {
        fetchAdsbSource(6);
    }

    private void startMlatFeed() {
        setMlatFeedRunning(true);
    }

    /**
     * Clearing statsDialog makes the next show build a new dialog and new row views.
     */
    private void onOkClicked(Dialog dialog, View view) {
        dialog.cancel();
        statsDialog = null;
    }

    private void onStatsDialogCancel(DialogInterface dialogInterface) {
        statsDialog = null;
    }

    private void onStatsDialogTimeout() {
        statsDialog = null;
    }

    /**
     * Only writes the preference and marks the row pending; the source actually starts or stops
     * when applyPreferences next runs.
     */
    private void onStatsRowClick(int position, View view) {
        view.performHapticFeedback(2);
        setSourceEnabled(position, !sourceEnabled[position]);
    }

    /**
     * Resets the running average for this row only; the per-poll lags stay.
     */
    private boolean onStatsRowLongClick(int position, View view) {
        view.performHapticFeedback(2);
        sourceLagTotals[position] = 0L;
        sourceTotals[position] = 0;
        statsAverages[position].setText(JBV1Util.EMPTY_TEXT);
        try {
            screen.notifier.showMessage("Avg Lag reset");
        } catch (Exception ex) { }
        return true;
    }

    static boolean isBlank(String data) {
        return data == null || data.isEmpty();
    }

    /**
     * Must run on the UI thread, hence the posting through uiHandler. A row counts as on when its
     * source is enabled and not pending disable, or is pending enable. On rows get a background
     * and an icon tint chosen by the error count and sourceActive, where the cases "no errors but
     * inactive" and "errors but active" share one tint. Off rows get no background and a neutral
     * tint.
     */
    private void refreshStatsRow(int position) {
        try {
            if ((isSourceEnabled(position) && !isPendingDisable(position)) || isSourcePending(position)) {
                statsRows[position].setBackgroundColor(0xFF006000);
                if (sourceErrorCounts[position] == 0) {
                    statsIcons[position].setColorFilter(sourceActive[position] ? 0xFF00FF00 : 0xFFF08000);
                } else {
                    statsIcons[position].setColorFilter(!sourceActive[position] ? 0xFFFF0000 : 0xFFF08000);
                }
            } else {
                statsRows[position].setBackgroundColor(0);
                statsIcons[position].setColorFilter(0xFF707070);
            }

            statsCounts[position].setText(String.valueOf(sourceAircraftCounts[position]));

            // Average lag in seconds; a zero total shows empty text rather than dividing by zero.
            if (sourceTotals[position] != 0) {
                statsAverages[position].setText(String.format(Locale.getDefault(), "%.1f", Float.valueOf(sourceLagTotals[position] / sourceTotals[position] / 1000.0F)));
            } else {
                statsAverages[position].setText(JBV1Util.EMPTY_TEXT);
            }

            statsErrors[position].setText(String.valueOf(sourceErrorCounts[position]));
        } catch (Exception ex) {
            Log.e("AircraftClient", "error updating stats for index " + position, ex);
        }

        // Runs after the row update so that the carputer row is hidden again when the carputer is
        // not connected.
        postCarputerAvailabilityUpdate();
    }

    /**
     * Cancels the dialog when it is showing; otherwise shows it with no timeout.
     */
    private void toggleStatsDialog() {
        try {
            if (statsDialog != null && statsDialog.isShowing()) {
                statsDialog.cancel();
            } else {
                showStatsDialog(screen, 0);
            }
        } catch (Exception ex) {
            Log.e("AircraftClient", "error", ex);
        }
    }

    /**
     * The title tint tracks isAnySourceActive. In carputer mode the summary joins each feed slot's
     * accepted count, or e for a slot with an error streak, for example 12:e, and copies the 1090
     * slot's streak into sourceErrorCounts[15]. With more than one enabled source it shows Z: and
     * the in-range count. Otherwise it shows the source code with its count, or with the fetch
     * time when that took over 5 s (7500 ms gives B:7.5), and e when the source has errors.
     */
    private void updateStatsLabel(int position) {
        try {
            statsTitle.setTextColor(isAnySourceActive() ? 0xFF00C000 : 0xFFF00000);

            if (statsSummary != null) {
                String flags = "";
                int count = countEnabledSources();
                String result = "e";
                if (carputerMode) {
                    for (int ii = 0; ii < sourceTypes.length; ++ii) {
                        flags = flags + ":" + (sourceErrorStreaks[ii] == 0 ? String.valueOf(sourceSlots[ii]) : "e");

                        if (sourceTypes[ii] == 1090) {
                            sourceErrorCounts[15] = sourceErrorStreaks[ii];
                        }
                    }

                    statsSummary.setText(flags.length() > 1 ? flags.substring(1) : result);
                } else if (count > 1) {
                    statsSummary.setText("Z:" + countNearbyAircraft());
                } else {
                    if (sourceErrorCounts[position] == 0) {
                        int fetchMillis = sourceFetchMillis[position];
                        result = sourceCodes[position] + ":" + (fetchMillis > 5000
                                ? (Object) String.format(Locale.US, "%.1f", Float.valueOf(fetchMillis / 1000.0F))
                                : (Object) Integer.valueOf(sourceAircraftCounts[position]));
                    }
                    statsSummary.setText(result);
                }
            }
        } catch (Exception ex) {
            Log.e("AircraftClient", "error", ex);
        }
    }

    /**
     * Looks in map for another aircraft that is likely the same one. Both tracks need more than
     * two points, the positions must be within 1000 m, the altitudes under 2000 apart, and
     * isSameTrack must be true. The first hit in the map's iteration order is returned; the result
     * is null when nothing matches or an argument is null.
     */
    static Aircraft findMatchingAircraft(Aircraft candidate, ConcurrentHashMap map) {
        if (map != null && candidate != null) {
            TrackPath path = candidate.path;
            if (path != null && path.points.size() > 2) {
                for (Aircraft other : (Collection<Aircraft>) map.values()) {
                    TrackPath otherPath = other.path;
                    if (otherPath != null && otherPath.points.size() > 2
                            && AlertMarker.haversineMeters(candidate.latitude, candidate.longitude, other.latitude, other.longitude) < 1000.0
                            && Math.abs(candidate.altitude - other.altitude) < 2000 && isSameTrack(candidate, other)) {
                        return other;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Full opacity only for an airborne aircraft in the 200 to 5000 band at 125 kn or less; others
     * get 0.45 when dim and 0.6 otherwise.
     */
    static float getAlpha(Aircraft a, boolean dim) {
        if (isInAltitudeBand(a) && isLowFlying(a)) {
            return 1.0F;
        }
        return dim ? 0.45F : 0.6F;
    }

    /**
     * True when the new point lies more than 170 degrees from the reported track as seen from the
     * stored position, so the report would move the aircraft backwards, for example track 0 with a
     * new point due south. Helicopters are never outliers.
     */
    static boolean isPositionOutlier(Aircraft a, double latitude, double longitude, double track) {
        return a != null && AlertMarker.angularSeparation(track, AlertMarker.bearing(a.latitude, a.longitude, latitude, longitude)) > 170.0 && !a.isHelicopter;
    }

    /**
     * Chooses the icon in this order: near or far (split at 1600 m) when byDistance is set, then
     * helicopter, engineTypeCode 3, two or more engines (more than three picks the larger
     * variant), one engine, and finally the emitter category string. Only the near/far,
     * helicopter, single-engine, A1, A7 and generic icons have suspect variants. A null category
     * yields 0, which the last line maps to the generic icon.
     */
    static int getIconResource(Aircraft a, boolean byDistance) {
        int icon;
        if (byDistance) {
            if (a.distance <= 1600.0) {
                icon = a.suspicious ? R.drawable.aircraft_near_suspect : R.drawable.aircraft_near;
            } else {
                icon = a.suspicious ? R.drawable.aircraft_far_suspect : R.drawable.aircraft_far;
            }
        } else if (a.isHelicopter) {
            icon = a.suspicious ? R.drawable.aircraft_heli_suspect : R.drawable.aircraft_heli;
        } else if (a.engineTypeCode == 3) {
            icon = a.engineCount > 3 ? R.drawable.aircraft_jet4 : R.drawable.aircraft_jet;
        } else if (a.engineCount >= 2) {
            icon = a.engineCount > 3 ? R.drawable.aircraft_multi4 : R.drawable.aircraft_twin;
        } else if (a.engineCount > 0) {
            icon = a.suspicious ? R.drawable.aircraft_single_suspect : R.drawable.aircraft_single;
        } else if (a.category == null) {
            icon = 0;
        } else {
            switch (a.category) {
                case "A1":
                    icon = a.suspicious ? R.drawable.aircraft_single_suspect : R.drawable.aircraft_single;
                    break;
                case "A2":
                    icon = R.drawable.aircraft_twin;
                    break;
                case "A3":
                case "A4":
                case "A5":
                case "A6":
                    icon = R.drawable.aircraft_jet;
                    break;
                case "A7":
                    icon = a.suspicious ? R.drawable.aircraft_heli_suspect : R.drawable.aircraft_heli;
                    break;
                default:
                    icon = a.suspicious ? R.drawable.aircraft_generic_suspect : R.drawable.aircraft_generic;
                    break;
            }
        }
        return icon == 0 ? (a.suspicious ? R.drawable.aircraft_generic_suspect : R.drawable.aircraft_generic) : icon;
    }

    /**
     * True within 1600 m and less than 150° from carHeading, or within 3200 m and less than 30°
     * from it.
     */
    static boolean isSlowLowAirborne(Aircraft a) {
        double distance = a.distance;
        return distance < 1600.0 && a.relativeBearing < 150.0 || distance < 3200.0 && a.relativeBearing < 30.0;
    }

    /**
     * Follows the same precedence as getIconResource without the distance mode; selected picks the
     * highlighted variant for helicopters and single-engine aircraft. It returns 0 when no field
     * decides, so callers must handle that value.
     */
    static int getMarkerResource(Aircraft a, boolean selected) {
        if (a.isHelicopter) {
            return selected ? R.drawable.aircraft_heli_selected : R.drawable.aircraft_heli_suspect;
        }
        if (a.engineTypeCode == 3) {
            return a.engineCount > 3 ? R.drawable.aircraft_jet4 : R.drawable.aircraft_jet;
        }
        int engineCount = a.engineCount;
        if (engineCount >= 2) {
            return engineCount > 3 ? R.drawable.aircraft_multi4 : R.drawable.aircraft_twin;
        }
        if (engineCount > 0) {
            return selected ? R.drawable.aircraft_single_selected : R.drawable.aircraft_single_suspect;
        }
        String category = a.category;
        if (category != null) {
            switch (category) {
                case "A0":
                    return R.drawable.aircraft_generic_suspect;
                case "A1":
                    return selected ? R.drawable.aircraft_single_selected : R.drawable.aircraft_single_suspect;
                case "A2":
                    return R.drawable.aircraft_twin;
                case "A3":
                case "A4":
                case "A5":
                case "A6":
                    return R.drawable.aircraft_jet;
                case "A7":
                    return selected ? R.drawable.aircraft_heli_selected : R.drawable.aircraft_heli_suspect;
                default:
                    break;
            }
        }
        return 0;
    }

    /**
     * True within 800 m at any bearing, or within 1600 m and less than 15° from carHeading.
     */
    static boolean isLowAndSlow(Aircraft a) {
        double distance = a.distance;
        return distance < 800.0 || distance < 1600.0 && a.relativeBearing < 15.0;
    }

    /**
     * The base tint depends on whether a type record was found (a.airport non-null). Suspicious
     * helicopters, and suspicious single-engine aircraft whose engineTypeCode is not 3, get the
     * alert tint. Aircraft more than 5000 above the car, faster than 125 kn or with engineTypeCode
     * 3 are drawn translucent: alpha 100 when dim and 140 otherwise.
     */
    static int getIconColor(Aircraft a, boolean dim) {
        int color = a.airport == null ? 0xFF00B000 : 0xFFD000D0;
        if (a.isHelicopter ? a.suspicious : a.engineTypeCode != 3 && a.engineCount == 1 && a.suspicious) {
            color = 0xFFD00000;
        }
        return a.relativeAltitude > 5000 || a.groundSpeed > 125.0 || a.engineTypeCode == 3 ? ColorUtils.setAlphaComponent(color, dim ? 100 : 140) : color;
    }

    /**
     * Classifies each aircraft once. lookupDone stays false only when classifyAircraft found
     * neither a hex nor a registration, so such aircraft are retried on every refresh. Catching
     * OutOfMemoryError keeps the error from propagating into the scheduled poll, which would
     * cancel its later runs.
     */
    private void refreshAircraftState(Aircraft a) {
        try {
            if (!a.lookupDone) {
                classifyAircraft(a);
                if (flagLawEnforcement(a)) {
                    a.suspicious = true;
                }
            }

            String model = a.model;
            if (model != null && model.equals(a.operator)) {
                a.operator = "";
            }
        } catch (Exception | OutOfMemoryError ex) {
            Log.e("AircraftClient", "error", ex);
        }
    }

    /**
     * Turns one aircraft entry of the decoded or carputer response into the shared Aircraft for
     * its hex and returns it, or null when the entry is rejected. State is stored before the
     * filters run, so a skipped or filtered aircraft still updates its map entry and sourceTimes.
     * A missing seen_pos or a hex that is not 6 characters long rejects the entry early; parse
     * failures are rethrown wrapped in Exception.
     */
    private Aircraft parseAircraft(JSONObject json, long currentTime, int position, int frequency) throws Exception {
        try {
            String hex = json.getString("hex");
            if (hex == null || hex.length() != 6) {
                return null;
            }

            if (json.has("type") && !json.isNull("type")) {
                json.getString("type");
            }

            if (!json.has("seen_pos") || json.isNull("seen_pos")) {
                return null;
            }

            double positionAge = json.getDouble("seen_pos");
            // The sample time is rebuilt from the age: currentTime 1,000,000 with seen_pos 2.5
            // gives 997,500.
            long sampleTime = Math.round(currentTime - 1000.0 * positionAge);

            // categoryCode keeps 32 when the category is missing or shorter than two characters.
            // A7 marks a helicopter, or skips it when helicopters are excluded, whatever
            // useCategoryFilter says.
            int categoryCode = 32;
            boolean skip = false;
            boolean helicopter = false;
            String category = null;

            if (json.has("category") && !json.isNull("category")) {
                category = json.getString("category");
                if (category != null && category.length() > 1) {
                    char group = category.charAt(0);
                    char subGroup = category.charAt(1);
                    if (group == 'A') {
                        if (subGroup == '7') {
                            if (includeHelicopters) {
                                helicopter = true;
                            } else {
                                skip = true;
                            }
                        } else {
                            switch (subGroup) {
                                case '1':
                                    categoryCode = 76;
                                    break;
                                case '2':
                                case '3':
                                    categoryCode = 77;
                                    break;
                                case '4':
                                case '5':
                                    categoryCode = 72;
                                    break;
                                default:
                                    categoryCode = 63;
                                    break;
                            }
                            // The category filter drops subgroups 2 to 5, which are the ones
                            // mapped to 77 or 72.
                            skip = useCategoryFilter && (categoryCode == 77 || categoryCode == 72);
                        }
                    } else {
                        skip = useCategoryFilter;
                    }
                }
            }

            double rssi = json.has("rssi") && !json.isNull("rssi") ? json.getDouble("rssi") : 0.0;
            String reg = json.has("reg") && !json.isNull("reg") ? json.getString("reg") : "";
            String flight = json.has("flight") && !json.isNull("flight") ? truncateFlight(json.getString("flight")) : "";

            // Priority 0 logs the hex as blacklisted and skips the aircraft once its state is
            // stored; priority 1 marks it watched.
            int priority = JBV1App.primaryDatabase.getPriority(hex);
            boolean watched;
            if (priority == 0) {
                Log.i("AircraftClient", "blacklisted: " + hex + "/" + flight);
                watched = false;
                skip = true;
            } else {
                watched = priority == 1;
            }

            String squawk = json.has("squawk") && !json.isNull("squawk") ? json.getString("squawk") : null;

            // geometric altitude is preferred, barometric is the fallback
            int altitude = 0;
            boolean hasAltitude = false;
            if (json.has("alt_geom") && !json.isNull("alt_geom")) {
                try {
                    altitude = json.getInt("alt_geom");
                    hasAltitude = true;
                } catch (Exception ex1) {
                    try {
                        altitude = Integer.parseInt(json.getString("alt_geom"));
                        hasAltitude = true;
                    } catch (Exception ex2) {
                        altitude = 0;
                        hasAltitude = false;
                    }
                }
            }

            // The barometric value is read only when no geometric value parsed. It is reset to 0
            // before the string parse, so a non-numeric value leaves 0.
            if (!hasAltitude && json.has("alt_baro") && !json.isNull("alt_baro")) {
                try {
                    altitude = json.getInt("alt_baro");
                } catch (Exception ex1) {
                    try {
                        altitude = 0;
                        altitude = Integer.parseInt(json.getString("alt_baro"));
                    } catch (Exception ex2) {
                        // altitude stays unknown
                    }
                }
            }

            // Ground speed is used first, then true airspeed, then indicated airspeed; a
            // non-numeric value gives 0.
            double speed;
            try {
                if (json.has("gs") && !json.isNull("gs")) {
                    speed = json.getDouble("gs");
                } else if (json.has("tas") && !json.isNull("tas")) {
                    speed = json.getDouble("tas");
                } else if (json.has("ias") && !json.isNull("ias")) {
                    speed = json.getDouble("ias");
                } else {
                    speed = 0.0;
                }
            } catch (Exception ex) {
                speed = 0.0;
            }

            // Unlike speed, a non-numeric rate throws here and rejects the whole entry through the
            // outer catch.
            double verticalRate;
            if (json.has("geom_rate") && !json.isNull("geom_rate")) {
                verticalRate = json.getDouble("geom_rate");
            } else if (json.has("baro_rate") && !json.isNull("baro_rate")) {
                verticalRate = json.getDouble("baro_rate");
            } else {
                verticalRate = 0.0;
            }

            double lat = json.has("lat") && !json.isNull("lat") ? json.getDouble("lat") : 0.0;
            double lng = json.has("lon") && !json.isNull("lon") ? json.getDouble("lon") : 0.0;

            boolean estimated;
            // Both coordinates at 0 mark an entry with no position.
            if (lat == 0.0 && lng == 0.0) {
                // The thresholds are: rssi above -2, between 300 and 5000 above carAltitudeFeet, speed
                // at most 125, and vertical rate magnitude at most 900. Anything else without a
                // position is dropped.
                double diff = altitude - JBV1App.carAltitudeFeet;

                // only place a position-less aircraft behind the user when it is plausibly close, low and slow
                if (rssi <= -2.0 || diff < 300.0 || diff > 5000.0 || speed > 125.0 || Math.abs(verticalRate) > 900.0) {
                    return null;
                }

                // The opposite direction wraps into 0..360. For example, carHeading 270 gives 450
                // - 360 = 90.
                double heading = JBV1App.carHeading + 180.0F;
                if (heading >= 360.0) {
                    heading -= 360.0;
                }
                // The estimate lies 250 m from the last known car position, in the opposite
                // direction.
                LatLng p = SphericalUtil.computeOffset(JBV1App.lastLatLng, 250.0, heading);
                lat = p.latitude;
                lng = p.longitude;
                estimated = true;
            } else {
                estimated = false;
            }

            String model = json.has("model_icao") && !json.isNull("model_icao") ? json.getString("model_icao") : "";

            double track;
            if (json.has("track") && !json.isNull("track")) {
                track = json.getDouble("track");
            } else if (json.has("true_heading") && !json.isNull("true_heading")) {
                track = json.getDouble("true_heading");
            } else {
                track = 0.0;
            }

            try {
                Aircraft a;
                boolean created = false;

                // Lookup and insert run under the map's monitor, which the other source threads
                // also take, so two sources cannot create two objects for one hex.
                synchronized (adsbAircraft) {
                    a = adsbAircraft.get(hex);

                    if (a == null) {
                        // A new aircraft is never created from a position older than 60 s or from
                        // an estimated one; such an entry is logged and dropped.
                        if (positionAge > 60.0 || estimated) {
                            Log.e("AircraftClient", "dumping old/incomplete data from " + sourceLabels[position] + ":");
                            Log.e("AircraftClient", json.toString());
                            return null;
                        }

                        a = new Aircraft(8, hex, reg, altitude, lat, lng, sampleTime, speed, verticalRate, model, "", track, 0, false, false, "");
                        adsbAircraft.putIfAbsent(hex, a);
                        a.firstSeen = JBV1Util.getElapsedRealtime();
                        a.path.addPoint(a);
                        a.sourceCode = sourceCodes[position];
                        a.sourceType = position;
                        created = true;
                    }
                }

                // Fields that depend on the car use the JBV1App position and heading at parse
                // time; getVisibleAircraft recomputes them later.
                if (created) {
                    a.serialNumber = "";
                    a.model = model;
                    a.relativeAltitude = a.altitude - JBV1App.carAltitudeFeet;
                    a.distance = AlertMarker.haversineMeters(JBV1App.currentLatitude, JBV1App.currentLongitude, a.latitude, a.longitude);
                    a.bearing = AlertMarker.bearing(JBV1App.currentLatitude, JBV1App.currentLongitude, a.latitude, a.longitude);
                    a.relativeBearing = AlertMarker.angularSeparation(JBV1App.carHeading, a.bearing);
                    a.category = category;
                    a.isHelicopter = helicopter;
                    a.categoryCode = (char) categoryCode;
                    a.callsign = flight;

                    classifyAircraft(a);

                    if (flagLawEnforcement(a)) {
                        a.suspicious = true;
                    }

                    a.positionEstimated = estimated;
                } else {
                    synchronized (a) {
                        // Stored values are replaced only when this sample is more than 3000 ms
                        // newer, or more than 12000 ms newer when the stored one came from the
                        // carputer ('X') and this report does not. For example, a carputer sample
                        // at 100,000 blocks an online one at 110,000, since 100,000 is not below
                        // 98,000.
                        if (a.sampleTime < sampleTime - (a.sourceCode == 'X' && position != 15 ? 12000 : 3000)) {
                            a.sampleTime = sampleTime;

                            // A zero altitude, speed or track counts as missing and leaves the
                            // stored value.
                            if (altitude != 0) {
                                a.altitude = altitude;
                                a.relativeAltitude = altitude - JBV1App.carAltitudeFeet;
                            }

                            if (speed != 0.0) {
                                a.groundSpeed = speed;
                            }

                            a.verticalRate = verticalRate;

                            if (track != 0.0) {
                                // The track is kept in speedValue, which isTrackMismatched reads
                                // as the track.
                                a.speedValue = track;
                            }

                            if (lat != 0.0 && lng != 0.0) {
                                a.setPosition(lat, lng);
                                a.path.addPoint(a);
                                a.distance = AlertMarker.haversineMeters(JBV1App.currentLatitude, JBV1App.currentLongitude, a.latitude, a.longitude);
                                a.bearing = AlertMarker.bearing(JBV1App.currentLatitude, JBV1App.currentLongitude, a.latitude, a.longitude);
                                a.relativeBearing = AlertMarker.angularSeparation(JBV1App.carHeading, a.bearing);
                            }

                            a.positionEstimated = estimated;
                            a.sourceCode = sourceCodes[position];
                            a.sourceType = position;
                        }
                    }
                }

                // sourceTimes is written even when the update above was skipped, so the lag
                // figures reflect this report.
                a.sourceTimes[position] = sampleTime;
                a.squawk = squawk;

                // Only the carputer feed passes a frequency: 978 marks UAT, and the rssi value is
                // stored in maxDistance.
                if (position == 15 && frequency != 0) {
                    a.frequency = frequency;
                    a.isUat = frequency == 978;
                    a.maxDistance = rssi;

                    // bearingDelta is the signed difference between the aircraft's bearing and the
                    // car heading; it is computed only for real positions, before saving.
                    if (enforceAlerts && !estimated) {
                        a.bearingDelta = AlertMarker.signedAngularDifference((float) a.bearing, JBV1App.carHeading);
                        JBV1App.primaryDatabase.saveAircraft(a);
                    }
                }

                if (skip) {
                    return null;
                }

                // This check and the callsign filter run after the state was stored, so a rejected
                // aircraft stays in adsbAircraft; returning null only keeps it out of this poll's
                // count.
                if (onlyCivilIcao && hex.charAt(0) != 'a') {
                    return null;
                }

                // The hex, lower-cased registration and lower-cased flight are matched as
                // substrings of the filter, and a filter of one character or less admits
                // everything. For example, a filter containing a1b2c3 admits hex a1b2c3 whatever
                // its flight.
                String filter = callsignFilter;
                if (filter != null && filter.length() > 1 && !callsignFilter.contains(hex)
                        && (reg.isEmpty() || !callsignFilter.contains(reg.toLowerCase())) && (flight.isEmpty() || !callsignFilter.contains(flight.toLowerCase()))) {
                    return null;
                }

                a.priority = priority;
                a.watched = watched;

                // highlighted is sticky: once set, it stays set for the object's lifetime.
                if (!a.highlighted) {
                    a.highlighted = (watched || a.suspicious) && (includeHelicopters || !a.isHelicopter);
                }

                return a;
            } catch (Exception ex) {
                Log.e("AircraftClient", "error creating alert", ex);
                throw new Exception(ex);
            }
        } catch (Exception ex) {
            Log.e("AircraftClient", "error processing alert", ex);
            throw new Exception(ex);
        }
    }

    /**
     * Fetches a zstd-compressed binary response, decompresses it into memory and hands the bytes
     * to BinCraftDecoder.decode, whose JSONObject fetchAdsbSource reads for now and ac. Each call
     * builds a fresh OkHttp client with 9 s connect and read timeouts. Any failure, or an absent
     * body, gives null.
     */
    private JSONObject fetchCompressedJson(String url, String referrer) {
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(9L, TimeUnit.SECONDS).readTimeout(9L, TimeUnit.SECONDS).build();
        JSONObject result = null;
        ByteArrayOutputStream outputStream = null;

        try {
            fetching = true;

            Request.Builder request = new Request.Builder();
            request.url(url);
            if (referrer != null) {
                request.addHeader("Referer", referrer);
            }
            request.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/110.0.0.0 Safari/537.36");
            request.addHeader("Accept", "*/*");
            request.addHeader("Accept-Encoding", "gzip, deflate, br");
            request.addHeader("Accept-Language", "en-US,en;q=0.5");
            request.addHeader("X-Requested-With", "XMLHttpRequest");

            ResponseBody body = client.newCall(request.build()).execute().body();
            if (body != null) {
                outputStream = new ByteArrayOutputStream();
                InputStream inputStream = body.byteStream();
                ZstdInputStream zstdStream = new ZstdInputStream(inputStream);
                byte[] buffer = new byte[32768];

                try {
                    int bytesRead;
                    // Reads until the stream reports 0 or end of data; the zstd stream is closed
                    // on both the normal and the failing path.
                    while ((bytesRead = zstdStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                    zstdStream.close();
                } catch (Exception e) {
                    zstdStream.close();
                    throw e;
                }

                inputStream.close();
                byte[] data = outputStream.toByteArray();
                Log.d("AircraftClient", "data length = " + data.length);
                result = BinCraftDecoder.decode(data);
            }
        } catch (Exception e) {
            if (!shuttingDown) {
                Log.e("AircraftClient", "error getting response from url", e);
            }
        } finally {
            fetching = false;

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) { }
            }
        }

        return result;
    }

    /**
     * Called at the end of each poll to classify aircraft that have not been looked up yet. In
     * callsignAircraft and the MlatFeed map, aircraft with a 6-character ICAO are skipped; in
     * callsignAircraft those are the same objects the adsbAircraft pass has already covered.
     */
    private void refreshAllAircraft() {
        try {
            for (Aircraft a : adsbAircraft.values()) {
                refreshAircraftState(a);
            }

            for (Aircraft a : callsignAircraft.values()) {
                if (!hasIcao(a)) {
                    refreshAircraftState(a);
                }
            }

            MlatFeed feed = mlatFeed;
            if (feed != null) {
                for (Aircraft a : (Collection<Aircraft>) feed.aircraft.values()) {
                    if (!hasIcao(a)) {
                        refreshAircraftState(a);
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("AircraftClient", "error", ex);
        }
    }

    /**
     * Returns the body text or null, with 15 s timeouts; sources 1 and 3 use it through
     * fetchJsonOkHttp. A referrer naming one of the two sites adds a matching Origin header, and
     * an opensky referrer adds Basic authorization when a header has been built.
     */
    private String fetchOkHttpBody(String url, String referrer) {
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(15L, TimeUnit.SECONDS).readTimeout(15L, TimeUnit.SECONDS).build();

        try {
            fetching = true;

            Request.Builder request = new Request.Builder();
            request.url(url);
            if (referrer != null) {
                if (referrer.contains("flightradar24")) {
                    request.addHeader("Origin", "https://www.flightradar24.com");
                } else if (referrer.contains("radarbox")) {
                    request.addHeader("Origin", "https://www.radarbox.com");
                } else if (referrer.contains("opensky")) {
                    if (openSkyAuthHeader != null && openSkyAuthHeader.length() > 0) {
                        request.addHeader("Authorization", "Basic " + openSkyAuthHeader);
                    }
                }
                request.addHeader("Referer", referrer);
            }
            request.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:69.0) Gecko/20100101 Firefox/69.0");
            request.addHeader("Accept", "*/*");
            request.addHeader("Accept-Language", "en-US,en;q=0.9");
            request.addHeader("X-Requested-With", "XMLHttpRequest");

            return client.newCall(request.build()).execute().body().string();
        } catch (Exception e) {
            if (!shuttingDown) {
                Log.e("AircraftClient", "error getting response from url", e);
            }
        } finally {
            fetching = false;
        }

        return null;
    }

    /**
     * Drops aircraft whose last sample is more than 120 s old by the wall clock. Each marker is
     * refreshed on the main thread before its entry is removed, and removing while iterating is
     * allowed because ConcurrentHashMap iterators are weakly consistent. callsignAircraft is keyed
     * by fr24Id, so that id is the removal key there.
     */
    private void purgeStaleAircraft() {
        long cutoff = System.currentTimeMillis() - 120000;

        try {
            for (Aircraft a : adsbAircraft.values()) {
                if (a.sampleTime < cutoff) {
                    if (a.hasMarker()) {
                        new Handler(Looper.getMainLooper()).post(() -> a.refresh());
                    }
                    adsbAircraft.remove(a.icao);
                }
            }
        } catch (Exception ex) {
            Log.e("AircraftClient", "error purging aircraft", ex);
        }

        try {
            for (Aircraft a : callsignAircraft.values()) {
                if (a.sampleTime < cutoff) {
                    if (a.hasMarker()) {
                        new Handler(Looper.getMainLooper()).post(() -> a.refresh());
                    }
                    callsignAircraft.remove(a.fr24Id);
                }
            }
        } catch (Exception ex) {
            Log.e("AircraftClient", "error purging aircraft", ex);
        }

        // MlatFeed aircraft are refreshed when stale, but they are removed only once
        // getVisibleAircraft has not returned them for 5 minutes, judged by endTime in elapsed
        // realtime.
        if (mlatFeed != null) {
            long removeCutoff = JBV1Util.getElapsedRealtime() - 300000L;
            ConcurrentHashMap map = mlatFeed.aircraft;

            try {
                for (Aircraft a : (Collection<Aircraft>) map.values()) {
                    if (a.sampleTime < cutoff) {
                        if (a.hasMarker()) {
                            new Handler(Looper.getMainLooper()).post(() -> a.refresh());
                        }

                        if (a.endTime < removeCutoff) {
                            map.remove(a.feedId);
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e("AircraftClient", "error purging aircraft", ex);
            }
        }
    }

    /**
     * HttpsURLConnection variant used for airports and trails; it gives null on a failed request
     * or an unparsable body.
     */
    private JSONObject fetchJsonHttps(String url, String referrer) {
        try {
            String body = fetchResponseString(url, referrer);
            if (body != null) {
                return new JSONObject(body);
            }
        } catch (JSONException ex) {
            Log.e("AircraftClient", "getJSONObjectFromUrl", ex);
        } catch (Exception ex) {
            Log.e("AircraftClient", "getJSONObjectFromUrl", ex);
        }

        return null;
    }

    /**
     * Blocks the calling thread for 2 s between stopping and restarting.
     */
    private void restartSources() {
        stopAllSources();
        JBV1Util.sleepQuietly(2000L);
        startMeteredSources();
    }

    private JSONObject fetchJsonOkHttp(String url, String referrer) {
        try {
            String body = fetchOkHttpBody(url, referrer);
            if (body != null) {
                return new JSONObject(body);
            }
        } catch (Exception ex) {
            Log.e("AircraftClient", "getJSONObjectFromUrl2", ex);
        }

        return null;
    }

    /**
     * Decides whether two tracks belong to one aircraft. The track with the later last point
     * supplies segments and the other supplies points, and both are walked from newest to oldest.
     * A point is measured against the segment whose time span holds it, but only when its altitude
     * is within relativeDifference 0.2 of either segment end; older points move the segment back.
     * After at most 10 measurements it needs 3 or more, an average offset under 20 and a maximum
     * under 50, in distanceToSegment's units.
     */
    static boolean isSameTrack(Aircraft a1, Aircraft a2) {
        if (a1 != null && a2 != null) {
            TrackPath later = a1.path;
            if (later != null) {
                TrackPath earlier = a2.path;
                if (earlier != null) {
                    // On equal last times, a2's track supplies the segments.
                    if (later.lastTime <= earlier.lastTime) {
                        TrackPath swap = earlier;
                        earlier = later;
                        later = swap;
                    }

                    ArrayList laterPoints = later.points;
                    ListIterator laterIter = laterPoints.listIterator(laterPoints.size());
                    ArrayList earlierPoints = earlier.points;
                    ListIterator earlierIter = earlierPoints.listIterator(earlierPoints.size());

                    if (!earlierIter.hasPrevious()) {
                        Log.e("AircraftClient", "sameTrack: no positions in t2");
                        return false;
                    }
                    TrackExporter.TrackPoint point = (TrackExporter.TrackPoint) earlierIter.previous();

                    if (!laterIter.hasPrevious()) {
                        Log.e("AircraftClient", "sameTrack: no positions in t1");
                        return false;
                    }
                    TrackExporter.TrackPoint segmentEnd = (TrackExporter.TrackPoint) laterIter.previous();

                    // The segment track needs at least two points to form a segment.
                    if (!laterIter.hasPrevious()) {
                        return false;
                    }
                    TrackExporter.TrackPoint segmentStart = (TrackExporter.TrackPoint) laterIter.previous();

                    float low = (float) Math.min(segmentStart.altitude, segmentEnd.altitude);
                    float high = (float) Math.max(segmentStart.altitude, segmentEnd.altitude);
                    float minOffset = 2.1474836E09F;
                    int matches = 0;
                    float offsetTotal = 0.0F;
                    float maxOffset = -1.0F;

                    // walk both tracks backwards, measuring how far each point lies from the other track's segments
                    while (segmentStart != null && point != null && matches < 10) {
                        long time = point.time;
                        // Points newer than the current segment end are passed over without
                        // measuring, and the next older point is taken.
                        if (time >= segmentStart.time) {
                            if (time <= segmentEnd.time && (JBV1Util.relativeDifference(point.altitude, low) < 0.2 || JBV1Util.relativeDifference(point.altitude, high) < 0.2)) {
                                float offset = TrackGeometry.distanceToSegment(point.latitude, point.longitude, segmentStart.latitude, segmentStart.longitude, segmentEnd.latitude, segmentEnd.longitude);
                                offsetTotal += offset;
                                if (offset > maxOffset) {
                                    maxOffset = offset;
                                } else if (offset < minOffset) {
                                    minOffset = offset;
                                }
                                matches++;
                            }

                            point = earlierIter.hasPrevious() ? (TrackExporter.TrackPoint) earlierIter.previous() : null;
                            continue;
                        }

                        // The point is older than the segment start, so the segment steps one
                        // point back; for example, a point at 850 against a segment from 900 to
                        // 1100 moves on to the segment that ends at 900.
                        if (laterIter.hasPrevious()) {
                            TrackExporter.TrackPoint previous = (TrackExporter.TrackPoint) laterIter.previous();
                            low = (float) Math.min(previous.altitude, segmentStart.altitude);
                            high = (float) Math.max(previous.altitude, segmentStart.altitude);
                            segmentEnd = segmentStart;
                            segmentStart = previous;
                            continue;
                        }

                        // No older segment remains, and clearing segmentStart ends the loop.
                        segmentEnd = segmentStart;
                        segmentStart = null;
                    }

                    // With no matches, averageOffset is -1, which fails the check below.
                    float averageOffset = matches > 0 ? offsetTotal / matches : -1.0F;

                    return matches >= 3 && averageOffset >= 0.0F && averageOffset < 20.0F && maxOffset < 50.0F;
                }
            }
        }

        Log.e("AircraftClient", "sameTrack: a track was null");
        return false;
    }

    /**
     * Static variant that accepts http or https. It logs failures only while JBV1App.alertScreenRunning
     * is set. Only a 200 response with valid JSON gives a result; otherwise it returns null.
     */
    static JSONObject fetchJsonDirect(String url, String referrer) {
        JSONObject result = null;
        HttpURLConnection connection = null;

        try {
            URL address = new URL(url);
            if (url.startsWith("https")) {
                connection = (HttpsURLConnection) address.openConnection();
            } else {
                connection = (HttpURLConnection) address.openConnection();
            }

            if (referrer != null) {
                if (referrer.contains("flightradar24")) {
                    connection.setRequestProperty("Origin", "https://www.flightradar24.com");
                } else if (referrer.contains("radarbox")) {
                    connection.setRequestProperty("Origin", "https://www.radarbox.com");
                }

                connection.setRequestProperty("Referer", referrer);
            }

            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:69.0) Gecko/20100101 Firefox/69.0");
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("Accept-Language", "en-US,en;q=0.9");
            connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");

            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);

            // Tags this thread's sockets so that their traffic is grouped under this tag in the
            // network statistics.
            TrafficStats.setThreadStatsTag(8888);
            connection.connect();
            int status = connection.getResponseCode();

            if (status == 200) {
                BufferedReader response = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder buffer = new StringBuilder();
                String line;

                while ((line = response.readLine()) != null) {
                    buffer.append(line);
                    buffer.append("\n");
                }

                response.close();

                try {
                    result = new JSONObject(buffer.toString());
                } catch (JSONException ex) {
                    Log.e("AircraftClient", "getJSONfromURL", ex);
                } catch (Exception ex) {
                    Log.e("AircraftClient", "getJSONfromURL", ex);
                }
            } else {
                Log.e("AircraftClient", "getJSONfromURL response was (" + status + ") = " + connection.getResponseMessage());
            }
        } catch (Exception e) {
            if (JBV1App.alertScreenRunning) {
                Log.e("AircraftClient", "error getting json from url", e);
            }
        }

        try {
            connection.disconnect();
        } catch (Exception ex) { }

        return result;
    }

    /**
     * Schedules the index's task at a fixed rate in milliseconds, unless it is already scheduled
     * and not done. sourceActive is cleared so the row shows inactive until the first good poll.
     * Fixed-rate runs never overlap, and a run that throws cancels all later runs, so poll methods
     * must not let exceptions escape. Returns true only when a schedule was created.
     */
    private boolean scheduleSource(int position, long delay, long interval) {
        try {
            Future future = sourceFutures[position];
            if (future == null || future.isDone()) {
                Runnable task = sourceTasks[position];
                if (task != null) {
                    sourceActive[position] = false;
                    sourceFutures[position] = scheduler.scheduleAtFixedRate(task, delay, interval, TimeUnit.MILLISECONDS);
                    Log.e("AircraftClient", "source scheduled repeating: " + sourceLabels[position]);
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e("AircraftClient", "error scheduling source " + sourceLabels[position], e);
        }

        return false;
    }

    /**
     * Builds a tracking page URL for sites 0 to 5 and falls back when the needed field is missing.
     * Site 0 maps to 5; 1 without an ICAO goes to 3; 3 without a callsign goes to 2; 2 with
     * neither callsign nor registration goes to 5; 4 with neither ICAO nor callsign goes to 5.
     * Site 5 never falls back, so the chain always ends, returning null when nothing is known.
     * callsign and registration must be non-null.
     */
    static String getTrackingUrl(Aircraft a, int site) {
        switch (site) {
            case 0:
                return getTrackingUrl(a, 5);
            case 1:
                if (!hasIcao(a)) {
                    return getTrackingUrl(a, 3);
                }
                return "https://tar1090.adsbexchange.com/?icao=" + a.icao;
            case 2:
                if (a.callsign.length() > 0) {
                    return "https://flightaware.com/live/flight/" + a.callsign;
                }
                if (a.registration.length() <= 0) {
                    return getTrackingUrl(a, 5);
                }
                return "https://flightaware.com/live/flight/" + a.registration;
            case 3:
                if (a.callsign.length() <= 0) {
                    return getTrackingUrl(a, 2);
                }
                return "https://www.flightradar24.com/" + a.callsign + "/";
            case 4:
                if (hasIcao(a)) {
                    return "https://planefinder.net/flight/" + a.icao;
                }
                if (a.callsign.length() <= 0) {
                    return getTrackingUrl(a, 5);
                }
                return "https://planefinder.net/flight/" + a.callsign;
            case 5:
                if (hasIcao(a)) {
                    return "https://www.radarbox.com/data/mode-s/" + a.icao;
                }
                if (a.callsign.length() > 0) {
                    return "https://www.radarbox.com/data/flights/" + a.callsign;
                }
                if (a.registration.length() <= 0) {
                    return null;
                }
                return "https://www.radarbox.com/data/registration/" + a.registration;
            default:
                return null;
        }
    }

    /**
     * Writes the preference for a tap on a stats row and marks the row pending; it does nothing
     * for indices without a key. A second tap before applyPreferences runs is ignored, because the
     * enabled state it toggles is unchanged and the pending flag is already set.
     */
    private void setSourceEnabled(int position, boolean enabled) {
        String key = sourcePrefKeys[position];

        if (key != null && key.length() > 0) {
            if (sourceEnabled[position]) {
                if (!enabled && !sourcePendingDisable[position]) {
                    sourcePendingDisable[position] = true;
                    JBV1App.defaultPrefs.edit().putBoolean(key, false).apply();
                    postStatsUpdate(position);
                }
            } else if (enabled && !sourcePendingEnable[position]) {
                sourcePendingEnable[position] = true;
                JBV1App.defaultPrefs.edit().putBoolean(key, true).apply();
                postStatsUpdate(position);
            }
        }
    }

    /**
     * For a 200 response, reads the body as text line by line and appends a newline after each
     * line; other statuses are logged and give null. The URL must be https, since the connection
     * is cast to HttpsURLConnection, and any failure also gives null.
     */
    private String fetchResponseString(String url, String referrer) {
        String result = null;
        HttpsURLConnection connection = null;

        try {
            fetching = true;
            connection = (HttpsURLConnection) new URL(url).openConnection();

            if (referrer != null) {
                if (referrer.contains("flightradar24")) {
                    connection.setRequestProperty("Origin", "https://www.flightradar24.com");
                } else if (referrer.contains("radarbox")) {
                    connection.setRequestProperty("Origin", "https://www.radarbox.com");
                } else if (referrer.contains("opensky")) {
                    if (openSkyAuthHeader != null && openSkyAuthHeader.length() > 0) {
                        connection.setRequestProperty("Authorization", "Basic " + openSkyAuthHeader);
                    }
                }

                connection.setRequestProperty("Referer", referrer);
            }

            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:69.0) Gecko/20100101 Firefox/69.0");
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("Accept-Language", "en-US,en;q=0.9");
            connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");

            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);

            connection.connect();
            int status = connection.getResponseCode();

            if (status == 200) {
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                    sb.append("\n");
                }

                in.close();

                result = sb.toString();
            } else {
                Log.e("AircraftClient", "getResponseFromUrl response was (" + status + ") = " + connection.getResponseMessage());
            }
        } catch (Exception e) {
            if (!shuttingDown) {
                Log.e("AircraftClient", "error getting response from url", e);
            }
        } finally {
            fetching = false;

            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) { }
            }
        }

        return result;
    }

    /**
     * Applies a three-character type description to a. airportCode takes the description when it
     * is null, and nothing is applied unless the stored value then has exactly three characters.
     * The second character is read as the engine count (1 when it is not a digit). A first
     * character H marks a helicopter with engineCategory 4; otherwise L gives 1, other letters
     * give 99, and 0 engines gives 0. The third character sets engineTypeCode: P gives 1, T 2, J
     * 3, anything else -1. For example, L2J gives 2 engines, category 1 and code 3.
     */
    static void applyTypeDescription(Aircraft a, String description) {
        try {
            if (a.airportCode == null) {
                a.airportCode = description;
            }
            String current = a.airportCode;
            if (current == null || current.length() != 3) {
                return;
            }
        } catch (Exception ex) {
            return;
        }

        int engines = 1;
        try {
            try {
                engines = Integer.parseInt(String.valueOf(description.charAt(1)));
            } catch (Exception ex) { }
            a.engineCount = engines;
        } catch (Exception ex) {
            return;
        }

        try {
            char kind = description.charAt(0);
            if (kind == 'H') {
                a.isHelicopter = true;
                a.engineCategory = 4;
            } else {
                a.isHelicopter = false;
                if (engines == 0) {
                    a.engineCategory = 0;
                    // This code is overwritten by the third-character step below.
                    a.engineTypeCode = 0;
                } else {
                    a.engineCategory = kind == 'L' ? 1 : 99;
                }
            }
        } catch (Exception ex) { }

        try {
            char engineKind = description.charAt(2);
            if (engineKind == 'P') {
                a.engineTypeCode = 1;
            } else if (engineKind == 'J') {
                a.engineTypeCode = 3;
            } else if (engineKind == 'T') {
                a.engineTypeCode = 2;
            } else {
                a.engineTypeCode = -1;
            }
        } catch (Exception ex) {
            try {
                a.engineTypeCode = -1;
            } catch (Exception ex2) { }
        }
    }

    static boolean isLowFlying(Aircraft a) {
        return a.groundSpeed <= 125.0;
    }

    /**
     * Starts each enabled, idle metered source on a 20 s period and spreads the first runs evenly
     * across that period. With three sources the interval is 6666 ms, so they start at 1000, 7666
     * and 14332 ms. At least one enabled metered source is required, since the count is a divisor.
     */
    private void startMeteredSources() {
        Log.d("AircraftClient", "starting metered sources");
        long interval = 20000L / countActiveSources();
        int scheduled = 0;
        for (int ii = 0; ii < sourceTasks.length; ++ii) {
            if (isMeteredSource(ii) && isSourceEnabled(ii) && isSourceIdle(ii) && scheduleSource(ii, 1000L + scheduled * interval, 20000L)) {
                scheduled++;
            }
        }
    }

    static boolean hasIcao(Aircraft a) {
        if (a != null) {
            String icao = a.icao;
            if (icao != null && icao.length() == 6) {
                return true;
            }
        }
        return false;
    }

    /**
     * Posts a row refresh only after the dialog and its rows exist; the refresh must run on the UI
     * thread.
     */
    private void postStatsUpdate(int position) {
        try {
            if (statsDialog != null && statsRows[15] != null) {
                uiHandler.post(() -> refreshStatsRow(position));
            }
        } catch (Exception ex) {
            Log.e("AircraftClient", "error posting stats update for index " + position, ex);
        }
    }

    /**
     * False when there is no carputer client or the check throws.
     */
    private boolean isCarputerConnected() {
        try {
            CarputerClient carputer = screen.carputerClient;
            return carputer != null && carputer.isConnected();
        } catch (Exception ex) {
            Log.e("AircraftClient", "error", ex);
            return false;
        }
    }

    /**
     * True when track is within 20° of carHeading or within 20° of its opposite. For example,
     * carHeading 0 and track 170 give 170.
     */
    static boolean isTrackMismatched(Aircraft a) {
        double separation = AlertMarker.angularSeparation(a.speedValue, JBV1App.carHeading);
        return separation < 20.0 || separation > 160.0;
    }

    /**
     * Skipped until uiHandler and the title view are assigned.
     */
    private void postStatsLabelUpdate(int position) {
        Handler handler = uiHandler;
        if (handler != null && statsTitle != null) {
            handler.post(() -> updateStatsLabel(position));
        }
    }

    /**
     * Polls the local carputer for index 15: its 1090 JSON when connected, its 978 JSON when it
     * has UAT, and its temperature telemetry, with short sleeps between the requests. Responses
     * fill the slots in the order obtained, so 978 takes slot 0 when 1090 is missing, and
     * sourceTypes records each slot's frequency. Each slot's aircraft go through parseAircraft
     * with position 15 and that frequency, and the per-slot error streaks add up into
     * sourceErrorCounts[15].
     */
    private void updateD1090Source() {
        Log.d("AircraftClient", "updateD1090");

        try {
            ArrayList<JSONObject> results = new ArrayList<>();
            int count = 0;

            CarputerClient carputer = screen.carputerClient;
            if (carputer != null) {
                if (carputer.isConnected()) {
                    try {
                        Thread.sleep(100L);
                    } catch (Exception e) { }

                    long snapshot = JBV1Util.getElapsedRealtime();
                    JSONObject aircraft1090 = screen.carputerClient.get1090Json();
                    // Only the 1090 request is timed.
                    sourceFetchMillis[15] = (int) (JBV1Util.getElapsedRealtime() - snapshot);

                    if (aircraft1090 != null) {
                        sourceTypes[0] = 1090;
                        sourceErrorStreaks[0] = 0;
                        sourceSlots[0] = 0;
                        results.add(aircraft1090);
                        count = 1;
                    }
                }

                if (screen.carputerClient.hasUat()) {
                    try {
                        Thread.sleep(250L);
                    } catch (Exception e) { }

                    JSONObject aircraft978 = screen.carputerClient.get978Json();
                    if (aircraft978 != null) {
                        sourceTypes[count] = 978;
                        sourceErrorStreaks[count] = 0;
                        sourceSlots[count] = 0;
                        results.add(aircraft978);
                        count++;
                    }
                }

                if (screen.carputerClient.hasTemperatures()) {
                    try {
                        Thread.sleep(100L);
                    } catch (Exception e) { }

                    DeviceInfo2 status = screen.carputerClient.getDeviceInfo();
                    JSONObject telemetry = screen.carputerClient.getTemperaturesJson();
                    // Telemetry is applied only when its now value is newer than the last one
                    // applied; each missing field gets -200.
                    if (telemetry != null && telemetry.has("now")) {
                        long time = telemetry.getLong("now");
                        if (time > lastTempTime) {
                            Log.d("AircraftClient", "temps = " + telemetry);

                            status.cpuTempC = telemetry.has("cpu_c") ? (float) telemetry.getDouble("cpu_c") : -200.0F;
                            status.cpuTempF = telemetry.has("cpu_f") ? (float) telemetry.getDouble("cpu_f") : -200.0F;
                            status.ambientTempC = telemetry.has("amb_c") ? (float) telemetry.getDouble("amb_c") : -200.0F;
                            status.ambientTempF = telemetry.has("amb_f") ? (float) telemetry.getDouble("amb_f") : -200.0F;
                            status.temp1090C = telemetry.has("1090_c") ? (float) telemetry.getDouble("1090_c") : -200.0F;
                            status.temp1090F = telemetry.has("1090_f") ? (float) telemetry.getDouble("1090_f") : -200.0F;
                            status.temp978C = telemetry.has("978_c") ? (float) telemetry.getDouble("978_c") : -200.0F;
                            status.temp978F = telemetry.has("978_f") ? (float) telemetry.getDouble("978_f") : -200.0F;

                            lastTempTime = time;
                            screen.updateCarputerStatus(status);
                        }
                    } else {
                        // Without usable telemetry every field is set to -200, but
                        // updateCarputerStatus is not called.
                        status.cpuTempC = -200.0F;
                        status.cpuTempF = -200.0F;
                        status.ambientTempC = -200.0F;
                        status.ambientTempF = -200.0F;
                        status.temp1090C = -200.0F;
                        status.temp1090F = -200.0F;
                        status.temp978C = -200.0F;
                        status.temp978F = -200.0F;
                    }
                }
            }

            boolean receivingData = false;
            int aircraftCount = 0;

            if (count == 0) {
                Log.d("AircraftClient", "Null JSON object(s)");
                sourceErrorCounts[15]++;
            } else {
                long currentTime = System.currentTimeMillis();
                long maxPositionLag = Integer.MIN_VALUE;
                long minPositionLag = Integer.MAX_VALUE;

                for (int ii = 0; ii < results.size(); ++ii) {
                    String source = "(D" + sourceTypes[ii] + ") ";
                    JSONObject json = results.get(ii);
                    int goodCount = 0;
                    boolean validData = false;

                    try {
                        boolean hasMessages = json.has("messages");
                        if (hasMessages && json.getInt("messages") > 0) {
                            lastDataTime = JBV1Util.getElapsedRealtime();
                            double epochSeconds = json.getDouble("now");

                            // A now value that is not newer than the slot's last one means the
                            // same snapshot came back again; the slot is skipped without touching
                            // its count or streak.
                            if (epochSeconds <= lastMessageTimes[ii]) {
                                Log.e("AircraftClient", "json is stale");
                                continue;
                            }

                            lastMessageTimes[ii] = epochSeconds;
                            validData = true;

                            if (json.has("aircraft") && !json.isNull("aircraft")) {
                                JSONArray jsonAlerts = json.getJSONArray("aircraft");

                                for (int index = 0; index < jsonAlerts.length(); index++) {
                                    // A cancel request ends the poll before the counters and stats
                                    // are updated.
                                    if (cancelRequested) return;

                                    try {
                                        Aircraft a = parseAircraft(jsonAlerts.getJSONObject(index), currentTime, 15, sourceTypes[ii]);

                                        if (a != null) {
                                            long lag = currentTime - a.sourceTimes[15];

                                            if (lag < minPositionLag) minPositionLag = lag;

                                            if (lag > maxPositionLag) maxPositionLag = lag;

                                            sourceLagTotals[15] += lag;
                                            ++aircraftCount;
                                            ++goodCount;
                                        }

                                        // Each entry handled without an exception resets the
                                        // slot's streak, and each entry that throws raises it.
                                        sourceErrorStreaks[ii] = 0;
                                    } catch (Exception e) {
                                        Log.e("AircraftClient", source + "error parsing alert JSONObject", e);
                                        sourceErrorStreaks[ii]++;
                                    }
                                }
                            }

                            sourceErrorStreaks[ii] = 0;
                        } else if (hasMessages) {
                            validData = true;
                            lastDataTime = JBV1Util.getElapsedRealtime();
                            sourceErrorStreaks[ii] = 0;
                        } else {
                            sourceErrorStreaks[ii]++;
                            Log.e("AircraftClient", source + "JSONObject did not have messages attribute.  This is unexpected and may indicate a rejected request.");
                        }
                    } catch (Exception ex) {
                        sourceErrorStreaks[ii]++;
                        Log.e("AircraftClient", source + "error parsing JSON object", ex);
                    }

                    if (validData) {
                        receivingData = true;
                    }

                    sourceSlots[ii] = goodCount;
                }
            }

            sourceActive[15] = receivingData;
            sourceAircraftCounts[15] = aircraftCount;
            sourceTotals[15] += aircraftCount;
            // There are only two slots, so this sum covers both feeds.
            sourceErrorCounts[15] = sourceErrorStreaks[0] + sourceErrorStreaks[1];

            postStatsLabelUpdate(15);
            postStatsUpdate(15);

            // Classifies the aircraft that the parse added without a lookup.
            refreshAllAircraft();
        } catch (Exception ex) {
            Log.e("AircraftClient", "error updating", ex);
        }
    }

    /**
     * Polls source 3. Its response holds version and full_count plus one array per flight, keyed
     * by that source's id. From each array the code reads hex at 0, latitude 1, longitude 2, track
     * 3, altitude 4, speed 5, squawk 6, model 8, registration 9, time in seconds 10, vertical rate
     * 15, callsign 16 and airline code 18; arrays with 15 or fewer elements are skipped. Aircraft
     * with a 6-character hex are shared with adsbAircraft, while the others live only in
     * callsignAircraft and may later be merged into an ICAO aircraft by track matching.
     */
    private void updateFlightradar24() {
        long minPositionLag = Integer.MAX_VALUE;
        long lagTotal = 0L;
        int aircraftCount = 0;

        try {
            boolean active = false;

            // The box spans the larger of the two ranges, since watched aircraft use rangeKmAlt.
            GeoBox box = new GeoBox(JBV1App.currentLatitude, JBV1App.currentLongitude, Math.max(rangeKm, rangeKmAlt) * 1000);
            String latitude = String.format(Locale.US, "%.2f", Double.valueOf(JBV1App.currentLatitude));
            String longitude = String.format(Locale.US, "%.2f", Double.valueOf(JBV1App.currentLongitude));
            String south = String.format(Locale.US, "%.2f", box.south);
            String north = String.format(Locale.US, "%.2f", box.north);
            String west = String.format(Locale.US, "%.2f", box.west);
            String east = String.format(Locale.US, "%.2f", box.east);

            // In this URL the bounds go north, south, west, east.
            String url = "https://data-cloud.flightradar24.com/zones/fcgi/feed.js?faa=1&bounds=%lamax,%lamin,%lomin,%lomax&satellite=1&mlat=1&flarm=1&adsb=1&gnd=0&air=1&vehicles=0&estimated=0&maxage=120&gliders=0&stats=0"
                    .replace("%lamin", south).replace("%lomin", west).replace("%lamax", north).replace("%lomax", east);
            String referrer = "https://www.flightradar24.com/%lat,%lon/13".replace("%lat", latitude).replace("%lon", longitude);

            long snapshot = JBV1Util.getElapsedRealtime();

            JSONObject json = fetchJsonOkHttp(url, referrer);

            sourceFetchMillis[3] = (int) (JBV1Util.getElapsedRealtime() - snapshot);

            if (json == null) {
                Log.d("AircraftClient", "JSON object is null");
                sourceErrorCounts[3]++;
            } else {
                try {
                    // A response without version is treated as rejected.
                    if (!json.has("version")) {
                        sourceErrorCounts[3]++;
                        Log.e("AircraftClient", "JSONObject did not have endTimeMillis attribute.  This is unexpected and may indicate a rejected request.");
                    } else {
                        lastDataTime = JBV1Util.getElapsedRealtime();
                        active = true;

                        JSONArray names = json.names();
                        if (names != null) {
                            long currentTime = System.currentTimeMillis();
                            long maxPositionLag = Integer.MIN_VALUE;

                            for (int index = 0; index < names.length(); ++index) {
                                if (cancelRequested) return;

                                String name = names.getString(index);

                                if ("full_count".equals(name) || "version".equals(name)) continue;

                                try {
                                    JSONArray alert = json.optJSONArray(name);
                                    if (alert == null || alert.length() <= 15) continue;

                                    // aircraftCount and the lag sums include entries that are
                                    // later skipped for a missing position or by the filters.
                                    ++aircraftCount;

                                    String hex = alert.getString(0).toLowerCase();
                                    String squawk = alert.getString(6);
                                    long sampleTime = alert.isNull(10) ? 0L : alert.getLong(10) * 1000L;

                                    long sampleLag = currentTime - sampleTime;
                                    lagTotal += sampleLag;

                                    if (sampleLag < minPositionLag) minPositionLag = sampleLag;

                                    if (sampleLag > maxPositionLag) maxPositionLag = sampleLag;

                                    sourceLagTotals[3] += sampleLag;

                                    double lat = alert.isNull(1) ? 0.0 : alert.getDouble(1);
                                    double lng = alert.isNull(2) ? 0.0 : alert.getDouble(2);

                                    // Entries without a position are skipped after being counted.
                                    if (lat == 0.0 && lng == 0.0) continue;

                                    int altitude = alert.isNull(4) ? 0 : alert.getInt(4);
                                    double speed = alert.isNull(5) ? 0.0 : alert.getInt(5);
                                    double verticalRate = alert.isNull(15) ? 0.0 : alert.getInt(15);
                                    String registration = alert.isNull(9) ? "" : alert.getString(9).trim();

                                    int priority = JBV1App.primaryDatabase.getPriority(hex);
                                    boolean watched = false;

                                    // The blacklist, callsign filter and civil check apply only
                                    // when a hex is present; entries without a hex always pass.
                                    if (!isBlank(hex)) {
                                        if (priority == 0) continue;

                                        watched = priority == 1;

                                        String filter = callsignFilter;
                                        if (filter != null && filter.length() > 1 && !callsignFilter.contains(hex) && (registration.isEmpty() || !callsignFilter.contains(registration.toLowerCase()))) continue;

                                        if (onlyCivilIcao && hex.charAt(0) != 'a') continue;
                                    }

                                    String callSign = alert.getString(16);
                                    String model = alert.isNull(8) ? "" : alert.getString(8);
                                    String airlineCode = alert.length() > 18 ? alert.getString(18) : "";
                                    double track = alert.getInt(3);

                                    // The source's own key is looked up first. On a miss with a
                                    // 6-character hex, the adsbAircraft object is reused and
                                    // linked to the key, or a new one is created and shared by
                                    // both maps.
                                    Aircraft a = callsignAircraft.get(name);
                                    boolean created = false;

                                    if (a == null) {
                                        if (hex.length() == 6) {
                                            synchronized (adsbAircraft) {
                                                a = adsbAircraft.get(hex);

                                                if (a != null) {
                                                    a.fr24Id = name;
                                                } else {
                                                    a = new Aircraft(3, hex, registration, altitude, lat, lng, sampleTime, speed, verticalRate, model, airlineCode, track, 0, false, false, "");
                                                    adsbAircraft.putIfAbsent(hex, a);
                                                    a.fr24Id = name;
                                                    a.firstSeen = JBV1Util.getElapsedRealtime();
                                                    a.path.addPoint(a);
                                                    a.sourceCode = sourceCodes[3];
                                                    created = true;
                                                }
                                            }
                                        } else {
                                            // Without an ICAO hex, the aircraft exists only in
                                            // callsignAircraft.
                                            a = new Aircraft(3, hex, registration, altitude, lat, lng, sampleTime, speed, verticalRate, model, airlineCode, track, 0, false, false, "");
                                            a.fr24Id = name;
                                            a.firstSeen = JBV1Util.getElapsedRealtime();
                                            a.path.addPoint(a);
                                            a.sourceCode = sourceCodes[3];
                                            created = true;
                                        }

                                        callsignAircraft.putIfAbsent(name, a);
                                    }

                                    try {
                                        if (created) {
                                            a.serialNumber = airlineCode;
                                            a.model = model;

                                            // A type record fills the engine fields through
                                            // applyTypeDescription; without one, only the
                                            // helicopter pattern is tried.
                                            if (!isBlank(model)) {
                                                AircraftInfo type = JBV1App.aircraftDatabase.findAircraftType(a.model);
                                                a.airport = type;
                                                if (type != null) {
                                                    applyTypeDescription(a, type.description);
                                                } else {
                                                    a.isHelicopter = helicopterTypePattern.matcher(model).find();
                                                }
                                            }

                                            a.relativeAltitude = altitude - JBV1App.carAltitudeFeet;
                                            a.setOnGround(false);
                                            a.distance = AlertMarker.haversineMeters(JBV1App.currentLatitude, JBV1App.currentLongitude, a.latitude, a.longitude);
                                            a.bearing = AlertMarker.bearing(JBV1App.currentLatitude, JBV1App.currentLongitude, a.latitude, a.longitude);
                                            a.relativeBearing = AlertMarker.angularSeparation(JBV1App.carHeading, a.bearing);
                                            a.callsign = callSign;
                                            a.squawk = squawk;

                                            classifyAircraft(a);

                                            if (flagLawEnforcement(a)) {
                                                a.suspicious = true;
                                            }

                                            // needsMatch asks the block below to look for the same
                                            // aircraft among the ICAO entries.
                                            if (!hasIcao(a)) {
                                                a.needsMatch = true;
                                            }
                                        } else if (lat != 0.0 && lng != 0.0) {
                                            synchronized (a) {
                                                char code = a.sourceCode;
                                                // Gap needed before overwriting: more than 16 s when
                                                // the stored report came from the carputer, any
                                                // newer report when it came from this source, and
                                                // more than 3 s otherwise.
                                                long minInterval = code == 'X' ? 16000L : code == 'C' ? 0L : 3000L;

                                                if (a.sampleTime < sampleTime - minInterval) {
                                                    // Backward jumps are logged and ignored.
                                                    if (!isPositionOutlier(a, lat, lng, track)) {
                                                        a.sampleTime = sampleTime;
                                                        a.altitude = altitude;
                                                        a.relativeAltitude = altitude - JBV1App.carAltitudeFeet;
                                                        a.setOnGround(false);
                                                        a.groundSpeed = speed;
                                                        a.verticalRate = verticalRate;

                                                        if (track != 0.0) a.speedValue = track;

                                                        a.setPosition(lat, lng);
                                                        a.path.addPoint(a);
                                                        a.distance = AlertMarker.haversineMeters(JBV1App.currentLatitude, JBV1App.currentLongitude, a.latitude, a.longitude);
                                                        a.bearing = AlertMarker.bearing(JBV1App.currentLatitude, JBV1App.currentLongitude, a.latitude, a.longitude);
                                                        a.relativeBearing = AlertMarker.angularSeparation(JBV1App.carHeading, a.bearing);

                                                        if (squawk != null && !squawk.isEmpty()) a.squawk = squawk;

                                                        if (callSign != null && !callSign.isEmpty()) a.callsign = callSign;

                                                        a.sourceCode = sourceCodes[3];
                                                        a.sourceType = 3;
                                                    } else {
                                                        Log.e("AircraftClient", "Other position error on " + a.registration);
                                                    }
                                                }
                                            }
                                        }

                                        // Stamped even without an update, so the lags reflect this
                                        // report.
                                        a.sourceTimes[3] = sampleTime;
                                        a.priority = priority;
                                        a.watched = watched;

                                        if (!a.highlighted) {
                                            a.highlighted = (watched || a.suspicious) && (includeHelicopters || !a.isHelicopter);
                                        }

                                        // an aircraft without ICAO address may be the same one another source reports
                                        if (a.needsMatch && (countEnabledSources() > 1 || carputerMode)) {
                                            Aircraft twin = findMatchingAircraft(a, adsbAircraft);
                                            if (twin != null) {
                                                synchronized (twin) {
                                                    // The twin takes this report only when it is newer,
                                                    // or more than 16 s newer when the twin's data came
                                                    // from the carputer.
                                                    if (twin.sampleTime < sampleTime - (twin.sourceCode == 'X' ? 16000 : 0)) {
                                                        twin.sampleTime = sampleTime;
                                                        twin.altitude = altitude;
                                                        twin.setOnGround(false);
                                                        twin.groundSpeed = speed;
                                                        twin.verticalRate = verticalRate;

                                                        if (track != 0.0) twin.speedValue = track;

                                                        if (lat != 0.0 && lng != 0.0) {
                                                            twin.setPosition(lat, lng);
                                                            twin.path.addPoint(twin);
                                                            twin.distance = AlertMarker.haversineMeters(JBV1App.currentLatitude, JBV1App.currentLongitude, twin.latitude, twin.longitude);
                                                            twin.bearing = AlertMarker.bearing(JBV1App.currentLatitude, JBV1App.currentLongitude, twin.latitude, twin.longitude);
                                                            twin.relativeBearing = AlertMarker.angularSeparation(JBV1App.carHeading, twin.bearing);
                                                        }

                                                        twin.sourceCode = sourceCodes[3];
                                                        twin.sourceType = 3;
                                                    }

                                                    twin.fr24Id = name;
                                                    twin.needsMatch = false;

                                                    // With the key remapped to the twin, the next poll
                                                    // updates the twin directly, and the object without
                                                    // a hex is dropped.
                                                    callsignAircraft.remove(name);
                                                    callsignAircraft.putIfAbsent(name, twin);
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        Log.e("AircraftClient", "error creating alert", e);
                                    }
                                } catch (Exception e) {
                                    // malformed entries are skipped
                                }
                            }

                            // lagTotal becomes the average lag of this poll.
                            if (aircraftCount > 0) {
                                lagTotal /= aircraftCount;
                                Log.d("AircraftClient", sourceCodes[3] + " count = " + aircraftCount + ", pos lag (avg, min, max) = " + lagTotal / 1000.0F + ", " + minPositionLag / 1000.0F + ", " + maxPositionLag / 1000.0F);
                            }
                        }

                        // Reached only when the whole response parsed, which resets the error
                        // count.
                        sourceErrorCounts[3] = 0;
                    }
                } catch (Exception ex) {
                    sourceErrorCounts[3]++;
                    Log.e("AircraftClient", "error parsing JSON object", ex);
                }
            }

            sourceAircraftCounts[3] = aircraftCount;
            sourceActive[3] = active;

            postStatsLabelUpdate(3);
            refreshAllAircraft();
        } catch (Exception ex) {
            sourceErrorCounts[3]++;
            Log.e("AircraftClient", "error updating", ex);
        }

        // With nothing accepted the minimum would still hold its starting value, so 0 is stored
        // instead.
        long effectiveMin = aircraftCount == 0 ? 0L : minPositionLag;

        sourceTotals[3] += aircraftCount;
        sourceMinLags[3] = (int) effectiveMin;
        sourceAvgLags[3] = (int) lagTotal;

        postStatsUpdate(3);
    }

    /**
     * The index 9 task calls this on each run. The first run creates the feed with adsbAircraft
     * and the listener, and later runs pass it the latest car position. With false, the feed is
     * stopped but the reference is kept.
     */
    private void setMlatFeedRunning(boolean start) {
        if (start) {
            MlatFeed feed = mlatFeed;
            if (feed == null) {
                mlatFeed = new MlatFeed(screen, adsbAircraft, positionListener);
            } else {
                feed.update(JBV1App.lastLatLng);
            }
        } else {
            MlatFeed feed = mlatFeed;
            if (feed != null) {
                try {
                    feed.stop();
                } catch (Exception e) { }
            }
        }
    }

    /**
     * Excludes an aircraft from the law-enforcement flags and the suspicion rules when its type
     * record's wtc does not start with L, when it is flagged military, when its serialNumber has
     * three characters (source 3 stores the airline code there), when its model matches
     * militaryTypePattern, or when its operator matches nonAviationOperatorPattern. serialNumber,
     * model and operator must be non-null.
     */
    static boolean isMilitaryOrExcluded(Aircraft a) {
        AircraftInfo type = a.airport;
        if (type != null && type.wtc.charAt(0) != 'L') {
            return true;
        }
        if (a.isMilitary) {
            return true;
        }
        if (a.serialNumber.length() == 3) {
            return true;
        }
        if (militaryTypePattern.matcher(a.model).find()) {
            return true;
        }
        if (nonAviationOperatorPattern.matcher(a.operator).find()) {
            return true;
        }
        return false;
    }

    /**
     * Polls OpenSky's state vectors for index 1. Each state is an array read by position: hex 0,
     * callsign 1, time in seconds 3, longitude 5, latitude 6, on-ground 8, track 10 and squawk 14;
     * altitude, speed and vertical rate are converted to feet, knots and feet per minute. With
     * more than one enabled source, states older than 14 s are counted but not applied. A stored
     * aircraft is overwritten only by a report more than 15 s newer, or more than 16 s newer after
     * a carputer report.
     */
    private void updateOpenSky() {
        long minPositionLag = Integer.MAX_VALUE;
        long lagTotal = 0L;
        int aircraftCount = 0;

        try {
            boolean active = false;

            GeoBox box = new GeoBox(JBV1App.currentLatitude, JBV1App.currentLongitude, Math.max(rangeKm, rangeKmAlt) * 1000);
            String url = "https://opensky-network.org/api/states/all?lamin=%lamin&lomin=%lomin&lamax=%lamax&lomax=%lomax"
                    .replace("%lamin", String.valueOf(box.south))
                    .replace("%lomin", String.valueOf(box.west))
                    .replace("%lamax", String.valueOf(box.north))
                    .replace("%lomax", String.valueOf(box.east));

            long snapshot = JBV1Util.getElapsedRealtime();

            JSONObject response = fetchJsonOkHttp(url, "https://opensky-network.org/network/explorer");

            sourceFetchMillis[1] = (int) (JBV1Util.getElapsedRealtime() - snapshot);

            if (response == null) {
                Log.d("AircraftClient", "JSON object is null");
                sourceErrorCounts[1]++;
            } else {
                try {
                    if (response.has("time")) {
                        lastDataTime = JBV1Util.getElapsedRealtime();
                        long currentTime = System.currentTimeMillis();
                        // The response time in seconds is compared with local time only to log the
                        // data lag.
                        float dataLag = (currentTime - response.getLong("time") * 1000L) / 1000.0F;

                        try {
                            Log.d("AircraftClient", sourceCodes[1] + " data lag = " + dataLag + " secs");
                        } catch (Exception e) {
                            Log.e("AircraftClient", "error", e);
                        }

                        active = true;

                        if (response.has("states") && !response.isNull("states")) {
                            JSONArray states = response.getJSONArray("states");
                            if (states != null && states.length() > 0) {
                                int enabledCount = countEnabledSources();
                                long maxPositionLag = Integer.MIN_VALUE;

                                for (int index = 0; index < states.length(); index++) {
                                    if (cancelRequested) return;

                                    try {
                                        JSONArray entry = states.getJSONArray(index);

                                        if (entry.length() <= 1) {
                                            Log.d("AircraftClient", "alert is null");
                                            continue;
                                        }

                                        aircraftCount++;

                                        long sampleTime = entry.isNull(3) ? 0L : entry.getLong(3) * 1000L;
                                        long lag = currentTime - sampleTime;
                                        lagTotal += lag;

                                        if (lag < minPositionLag) minPositionLag = lag;

                                        if (lag > maxPositionLag) maxPositionLag = lag;

                                        sourceLagTotals[1] += lag;

                                        // Stale states are skipped only when another source can
                                        // fill in.
                                        if (enabledCount > 1 && lag > 14000L) continue;

                                        String hex = entry.getString(0);
                                        if (hex == null || hex.length() != 6 || (onlyCivilIcao && hex.charAt(0) != 'a')) continue;

                                        String squawk = entry.isNull(14) ? "" : entry.getString(14);
                                        String callsign = entry.isNull(1) ? "" : entry.getString(1).trim();

                                        int priority = JBV1App.primaryDatabase.getPriority(hex);
                                        if (priority == 0) continue;

                                        boolean watched = priority == 1;

                                        String filter = callsignFilter;
                                        if (filter != null && filter.length() > 1 && !callsignFilter.contains(hex) && (callsign.isEmpty() || !callsignFilter.contains(callsign.toLowerCase()))) continue;

                                        double lat = entry.isNull(6) ? 0.0 : entry.getDouble(6);
                                        double lng = entry.isNull(5) ? 0.0 : entry.getDouble(5);
                                        if (lat == 0.0 && lng == 0.0) continue;

                                        boolean onGround = !entry.isNull(8) && entry.getBoolean(8);

                                        int altitude;
                                        if (!entry.isNull(13)) {
                                            // Index 13 is preferred; when it is missing, or rounds
                                            // to 0, index 7 is used. Both are multiplied by
                                            // 3.28084, so 100 gives 328.
                                            altitude = (int) Math.round(entry.getDouble(13) * 3.28084);
                                            if (altitude == 0 && !entry.isNull(7)) {
                                                altitude = (int) Math.round(entry.getDouble(7) * 3.28084);
                                            }
                                        } else if (entry.isNull(7)) {
                                            altitude = 0;
                                        } else {
                                            altitude = (int) Math.round(entry.getDouble(7) * 3.28084);
                                        }

                                        // Speed is multiplied by 1.943844, and the rate by 3.28084
                                        // and then 60, each rounded; a speed of 50 gives 97 and a
                                        // rate of 5 gives 984.
                                        double speed = entry.isNull(9) ? 0.0 : Math.round(entry.getDouble(9) * 1.943844);
                                        double verticalRate = entry.isNull(11) ? 0.0 : Math.round(entry.getDouble(11) * 3.28084 * 60.0);
                                        double track = entry.getDouble(10);

                                        Aircraft a;
                                        boolean created = false;

                                        synchronized (adsbAircraft) {
                                            a = adsbAircraft.get(hex);

                                            if (a == null) {
                                                a = new Aircraft(1, hex, callsign, altitude, lat, lng, sampleTime, speed, verticalRate, "", "", track, 0, false, false, "");
                                                adsbAircraft.putIfAbsent(hex, a);
                                                a.firstSeen = JBV1Util.getElapsedRealtime();
                                                a.path.addPoint(a);
                                                a.sourceCode = sourceCodes[1];
                                                created = true;
                                            }
                                        }

                                        try {
                                            if (created) {
                                                a.serialNumber = "";
                                                a.model = "";
                                                a.relativeAltitude = a.altitude - JBV1App.carAltitudeFeet;
                                                a.setOnGround(onGround);
                                                a.distance = AlertMarker.haversineMeters(JBV1App.currentLatitude, JBV1App.currentLongitude, a.latitude, a.longitude);
                                                a.bearing = AlertMarker.bearing(JBV1App.currentLatitude, JBV1App.currentLongitude, a.latitude, a.longitude);
                                                a.relativeBearing = AlertMarker.angularSeparation(JBV1App.carHeading, a.bearing);
                                                a.callsign = callsign;

                                                classifyAircraft(a);

                                                if (flagLawEnforcement(a)) {
                                                    a.suspicious = true;
                                                }
                                            } else if (lat != 0.0 && lng != 0.0) {
                                                synchronized (a) {
                                                    // When the stored report came from the carputer,
                                                    // this one must be more than 16 s newer; otherwise
                                                    // more than 15 s newer.
                                                    if (a.sampleTime < sampleTime - (a.sourceCode == 'X' ? 16000 : 15000)) {
                                                        if (!isPositionOutlier(a, lat, lng, track)) {
                                                            a.setPosition(lat, lng);
                                                            a.path.addPoint(a);
                                                            a.distance = AlertMarker.haversineMeters(JBV1App.currentLatitude, JBV1App.currentLongitude, a.latitude, a.longitude);
                                                            a.bearing = AlertMarker.bearing(JBV1App.currentLatitude, JBV1App.currentLongitude, a.latitude, a.longitude);
                                                            a.relativeBearing = AlertMarker.angularSeparation(JBV1App.carHeading, a.bearing);
                                                            a.sampleTime = sampleTime;
                                                            a.altitude = altitude;
                                                            a.relativeAltitude = altitude - JBV1App.carAltitudeFeet;
                                                            a.setOnGround(onGround);
                                                            a.groundSpeed = speed;
                                                            a.verticalRate = verticalRate;

                                                            if (track != 0.0) a.speedValue = track;

                                                            a.sourceCode = sourceCodes[1];
                                                            a.sourceType = 1;
                                                        } else {
                                                            Log.e("AircraftClient", "OS position error on " + a.registration);
                                                        }
                                                    }
                                                }
                                            }

                                            a.sourceTimes[1] = sampleTime;
                                            a.squawk = squawk;
                                            a.priority = priority;
                                            a.watched = watched;

                                            if (!a.highlighted) {
                                                a.highlighted = (watched || a.suspicious) && (includeHelicopters || !a.isHelicopter);
                                            }
                                        } catch (Exception e) {
                                            Log.e("AircraftClient", "error creating alert", e);
                                        }
                                    } catch (Exception e) {
                                        Log.e("AircraftClient", "error parsing alert object", e);
                                    }
                                }

                                if (aircraftCount > 0) {
                                    lagTotal /= aircraftCount;
                                    Log.d("AircraftClient", sourceCodes[1] + " count = " + aircraftCount + ", pos lag (avg, min, max) = " + lagTotal / 1000.0F + ", " + minPositionLag / 1000.0F + ", " + maxPositionLag / 1000.0F);
                                }
                            } else {
                                Log.d("AircraftClient", "(A) aircraft = 0");
                            }
                        } else {
                            Log.d("AircraftClient", "(A) aircraft = 0");
                        }

                        // Reached for any response that has time, even one without states.
                        sourceErrorCounts[1] = 0;
                    } else {
                        sourceErrorCounts[1]++;
                        Log.e("AircraftClient", "JSONObject did not have endTimeMillis attribute.  This is unexpected and may indicate a rejected request.");
                    }
                } catch (Exception e) {
                    sourceErrorCounts[1]++;
                    Log.e("AircraftClient", "error parsing JSON object", e);
                }
            }

            sourceAircraftCounts[1] = aircraftCount;
            sourceActive[1] = active;

            postStatsLabelUpdate(1);
            refreshAllAircraft();
        } catch (Exception ex) {
            sourceErrorCounts[1]++;
            Log.e("AircraftClient", "error updating", ex);
        }

        long effectiveMin = aircraftCount == 0 ? 0L : minPositionLag;

        sourceTotals[1] += aircraftCount;
        sourceMinLags[1] = (int) effectiveMin;
        sourceAvgLags[1] = (int) lagTotal;

        postStatsUpdate(1);
    }

    /**
     * Rule for path-based suspicion: in the altitude band, close and ahead by isSlowLowAirborne,
     * at most 125 kn, a low vertical rate and not excluded.
     */
    private boolean isPrioritized(Aircraft a) {
        return isInAltitudeBand(a) && isSlowLowAirborne(a) && isLowFlying(a) && hasLowVerticalRate(a) && !isMilitaryOrExcluded(a);
    }

    /**
     * Shared poll for indices 2, 4, 5 and 6. It builds the box URL, fetches and decodes the
     * response, and parses each entry of ac with the response's now as the reference time. The
     * source counts as active whenever ac exists, even if parsing then fails. Lag is local time
     * minus each accepted aircraft's sample time for this index.
     */
    private void fetchAdsbSource(int position) {
        long minLag = Integer.MAX_VALUE;
        long lagTotal = 0L;
        int aircraftCount = 0;

        try {
            boolean active = false;

            GeoBox box = new GeoBox(JBV1App.currentLatitude, JBV1App.currentLongitude, Math.max(rangeKm, rangeKmAlt) * 1000);
            String url = sourceUrls[position].replace("%lamin", String.valueOf(box.south))
                    .replace("%lomin", String.valueOf(box.west)).replace("%lamax", String.valueOf(box.north))
                    .replace("%lomax", String.valueOf(box.east));

            long snapshot = JBV1Util.getElapsedRealtime();

            JSONObject json = fetchCompressedJson(url, sourceBaseUrls[position]);

            sourceFetchMillis[position] = (int) (JBV1Util.getElapsedRealtime() - snapshot);

            if (json == null) {
                Log.d("AircraftClient", "JSON object is null");
                sourceErrorCounts[position]++;
            } else {
                long currentTime = System.currentTimeMillis();
                long responseTime = currentTime;

                // now is treated as milliseconds, since it is subtracted from
                // System.currentTimeMillis; without it, local time is the reference.
                if (json.has("now")) {
                    try {
                        responseTime = json.getLong("now");
                        float dataLag = (currentTime - responseTime) / 1000.0F;
                        Log.d("AircraftClient", sourceCodes[position] + " data lag = " + dataLag + " secs");
                    } catch (Exception ex) {
                        Log.e("AircraftClient", "error", ex);
                    }
                }

                if (json.has("ac")) {
                    try {
                        JSONArray jsonAlerts = json.getJSONArray("ac");

                        if (jsonAlerts != null && jsonAlerts.length() > 0) {
                            long maxLag = Integer.MIN_VALUE;

                            for (int index = 0; index < jsonAlerts.length(); index++) {
                                if (cancelRequested) return;

                                // An exception from parseAircraft ends this loop and is counted by
                                // the catch below.
                                Aircraft a = parseAircraft(jsonAlerts.getJSONObject(index), responseTime, position, 0);

                                if (a != null) {
                                    ++aircraftCount;

                                    long lag = currentTime - a.sourceTimes[position];
                                    lagTotal += lag;

                                    if (lag < minLag) minLag = lag;

                                    if (lag > maxLag) maxLag = lag;

                                    sourceLagTotals[position] += lag;
                                }
                            }

                            if (aircraftCount > 0) {
                                lagTotal /= aircraftCount;
                                Log.d("AircraftClient", sourceCodes[position] + " count = " + aircraftCount + ", pos lag (avg, min, max) = " + lagTotal / 1000L + ", " + minLag / 1000L + ", " + maxLag / 1000L);
                            }
                        }

                        sourceErrorCounts[position] = 0;
                    } catch (Exception | OutOfMemoryError ex) {
                        sourceErrorCounts[position]++;
                        Log.e("AircraftClient", "error parsing JSON object from " + sourceCodes[position], ex);
                    }

                    active = true;
                } else {
                    sourceErrorCounts[position]++;
                    Log.e("AircraftClient", "JSONObject from " + sourceCodes[position] + " did not have ac attribute.  This is unexpected and may indicate a rejected request.");
                }
            }

            sourceAircraftCounts[position] = aircraftCount;
            sourceActive[position] = active;

            postStatsLabelUpdate(position);
            refreshAllAircraft();
        } catch (Exception | OutOfMemoryError ex) {
            sourceErrorCounts[position]++;
            Log.e("AircraftClient", "error updating", ex);
        }

        long effectiveMin = aircraftCount == 0 ? 0L : minLag;

        sourceTotals[position] += aircraftCount;
        sourceMinLags[position] = (int) effectiveMin;
        sourceAvgLags[position] = (int) lagTotal;

        postStatsUpdate(position);
    }

    /**
     * Display filter, applied after updateAircraftDerived has set age. In order, it rejects
     * samples older than 60 s (90 s for sourceCode U), aircraft on the ground, excluded
     * helicopters, aircraft beyond the range for their watched state, entries whose altitude,
     * speed and rate are all 0, and relative altitudes outside minAltitude to maxAltitude. Inside
     * the band, speed must lie within the slow and fast limits (helicopters ignore the slow one),
     * and a fixed-wing vertical rate must not exceed altitudeOffset. For example, 1200 ft, 90 kn
     * and 400 ft/min pass with the defaults.
     */
    private boolean isDisplayable(Aircraft a) {
        if (a.age > (a.sourceCode != 'U' ? 60000 : 90000)) return false;

        if (a.onGround) return false;

        if (!includeHelicopters && a.isHelicopter) return false;

        if (a.distance > (a.watched ? rangeKmAlt : rangeKm) * 1000) return false;

        if (a.altitude == 0 && Math.round(a.groundSpeed) == 0L && Math.round(a.verticalRate) == 0L) return false;

        int relativeAltitude = a.relativeAltitude;
        if (relativeAltitude >= minAltitude && relativeAltitude <= maxAltitude) {
            double speed = a.groundSpeed;
            if (speed < slowSpeedKnots && !a.isHelicopter || speed > fastSpeedKnots) return false;

            return a.isHelicopter || !(Math.abs(a.verticalRate) > altitudeOffset);
        }

        return false;
    }

    /**
     * Helicopters always pass; other aircraft need an absolute vertical rate under 1000.
     */
    static boolean hasLowVerticalRate(Aircraft a) {
        return a.isHelicopter || Math.abs(a.verticalRate) < 1000.0;
    }

    /**
     * Sets the four suspicious* flags and returns true when any of them is set. The excluded
     * result from isMilitaryOrExcluded gates the PD call-sign ending, tail and operator checks,
     * but not the POLICE, SHERIFF or LE tag checks. For example, registration N123PD on an
     * aircraft that is not excluded sets suspiciousTail.
     */
    static boolean flagLawEnforcement(Aircraft a) {
        boolean excluded = isMilitaryOrExcluded(a);

        // engineTypeCode 3 returns false before any flag is touched unless engineCategory is 4, so
        // flags from earlier calls remain.
        if (a.engineTypeCode == 3 && a.engineCategory != 4) return false;

        String tag = a.label;
        if (tag != null) {
            a.suspiciousTag = "LE".equals(tag);
            if (a.suspiciousTag) Log.d("AircraftClient", "LE - suspicious tag " + a.label);
        } else {
            a.suspiciousTag = false;
        }

        if (!isBlank(a.callsign)) {
            // POLICE and SHERIFF are compared case-insensitively, the PD ending case-sensitively.
            a.suspiciousCall = a.callsign.equalsIgnoreCase("POLICE") || a.callsign.equalsIgnoreCase("SHERIFF") || (a.callsign.endsWith("PD") && !excluded);
            if (a.suspiciousCall) Log.d("AircraftClient", "LE - suspicious call sign " + a.callsign);
        } else {
            a.suspiciousCall = false;
        }

        if (a.registration.length() > 2) {
            String registration = a.registration;
            // Registrations of three or more characters are checked by their last two characters.
            switch (registration.substring(registration.length() - 2)) {
                case "HP":
                case "LE":
                case "PD":
                case "SP":
                    a.suspiciousTail = !excluded;
                    break;
                default:
                    a.suspiciousTail = false;
                    break;
            }

            if (a.suspiciousTail) Log.d("AircraftClient", "LE - suspicious tail number " + a.registration);
        } else {
            a.suspiciousTail = false;
        }

        a.suspiciousOperator = lawEnforcementOperatorPattern.matcher(a.operator).find() && !excluded;
        if (a.suspiciousOperator) Log.d("AircraftClient", "LE - suspicious operator " + a.operator);

        return a.suspiciousTag || a.suspiciousCall || a.suspiciousTail || a.suspiciousOperator;
    }

    /**
     * Static form of isCandidateAlert without the exclusion check.
     */
    static boolean isLowAndSlowCandidate(Aircraft a) {
        return isInAltitudeBand(a) && isLowAndSlow(a) && isLowFlying(a) && hasLowVerticalRate(a) && isTrackMismatched(a);
    }

    /**
     * Rule for the movement-based alert: in the band, very close or just ahead by isLowAndSlow, at
     * most 125 kn, a low vertical rate, a track along or against the car's heading, and not
     * excluded.
     */
    private boolean isCandidateAlert(Aircraft a) {
        return isInAltitudeBand(a) && isLowAndSlow(a) && isLowFlying(a) && hasLowVerticalRate(a) && isTrackMismatched(a) && !isMilitaryOrExcluded(a);
    }

    /**
     * Relative altitude must be strictly between 200 and 5000 above carAltitudeFeet, and the aircraft
     * must be airborne.
     */
    static boolean isInAltitudeBand(Aircraft a) {
        if (!a.onGround) {
            int relativeAltitude = a.relativeAltitude;
            if (relativeAltitude < 5000 && relativeAltitude > 200) {
                return true;
            }
        }
        return false;
    }

    /**
     * Must run on the UI thread; it is called only through a post.
     */
    private void updateCarputerVisibility() {
        try {
            statsRows[15].setVisibility(isCarputerConnected() ? View.VISIBLE : View.GONE);
        } catch (Exception ex) {
            Log.e("AircraftClient", "error updating carputer availability", ex);
        }
    }

    /**
     * Recomputes age, distance, bearing, relative bearing and relative altitude from the current
     * globals, then applies the suspicion rules. The rules run only with useProximityRule, for
     * aircraft not yet suspicious, within alertRadiusM and not near an airport. The path rule
     * needs the track's enforcement flag and isPrioritized, and the movement rule needs
     * isCandidateAlert. A suspicious aircraft skips the rules, so the flag stays set.
     */
    private void updateAircraftDerived(Aircraft a) {
        a.age = System.currentTimeMillis() - a.sampleTime;
        a.distance = AlertMarker.haversineMeters(JBV1App.currentLatitude, JBV1App.currentLongitude, a.latitude, a.longitude);
        a.bearing = AlertMarker.bearing(JBV1App.currentLatitude, JBV1App.currentLongitude, a.latitude, a.longitude);
        a.relativeBearing = AlertMarker.angularSeparation(JBV1App.carHeading, a.bearing);
        a.relativeAltitude = a.altitude - JBV1App.carAltitudeFeet;

        if (useProximityRule && !a.suspicious && a.distance <= alertRadiusM && !isNearAirport(a)) {
            TrackPath path = a.path;
            if (path != null && path.enforcement && isPrioritized(a)) {
                a.suspiciousPath = true;
                a.suspicious = true;
                Log.d("AircraftClient", "suspicious path " + a.registration);
            }

            if (!a.suspicious) {
                boolean isAlert = isCandidateAlert(a);
                a.suspiciousMo = isAlert;
                a.suspicious = isAlert;

                if (isAlert) Log.d("AircraftClient", "suspicious MO " + a.registration);
            }
        }

        if (a.suspicious && a.distance <= MapMatcher.searchLimit) {
            long time = JBV1Util.getElapsedRealtime();

            // isClose is recomputed at most every 900 ms per aircraft, and only for suspicious
            // aircraft within searchLimit. All other aircraft get false.
            if (time >= a.nextProximityCheck) {
                // hasImage means the aircraft is within 800 of the route by distanceToRouteFor, in
                // the altitude band and at most 125 kn.
                a.hasImage = MapMatcher.MatchState.distanceToRouteFor(a, 800.0F) <= 800.0F && isInAltitudeBand(a) && isLowFlying(a);
                a.nextProximityCheck = time + 900L;
            }
        } else {
            a.hasImage = false;
        }
    }

    /**
     * The stats dialog closes itself after 30 s.
     */
    private void showStatsDialogTimed() {
        showStatsDialog(screen, 30);
    }

    /**
     * Trims the text and keeps at most seven characters, so " ABC12345 " becomes ABC1234; null
     * stays null.
     */
    static String truncateFlight(String data) {
        String result = data;

        if (result != null) {
            result = result.trim();
            if (result.length() > 7) result = result.substring(0, 7);
        }

        return result;
    }

    /**
     * Must run on the main thread because it refreshes markers; clearAll posts it there.
     */
    private void clearAircraft() {
        for (Aircraft a : adsbAircraft.values()) {
            if (a.hasMarker()) {
                a.refresh();
            }
        }
        adsbAircraft.clear();

        for (Aircraft a : callsignAircraft.values()) {
            if (a.hasMarker()) {
                a.refresh();
            }
        }
        callsignAircraft.clear();
    }

    /**
     * Leaves the carputer and index 9 sources running.
     */
    private void stopAllSources() {
        for (int ii = 0; ii < sourceFutures.length; ++ii) {
            if (isMeteredSource(ii)) stopSource(ii);
        }
    }

    private void pollAdsbLolSource() {
        fetchAdsbSource(2);
    }

    /**
     * The history is cleared on the caller's thread, the maps on the main thread.
     */
    void clearAll() {
        clearHistory();
        new Handler(Looper.getMainLooper()).post(() -> clearAircraft());
    }

    void clearHistory() {
        recentTrails.clear();
    }

    void dismissStatsDialogOnMain() {
        uiHandler.post(this::dismissStatsDialog);
    }

    void dismissStatsDialog() {
        try {
            if (statsDialog != null && statsDialog.isShowing()) {
                statsDialog.cancel();
            }
        } catch (Exception ex) {
            Log.e("AircraftClient", "error", ex);
        }
    }

    /**
     * Counts ICAO aircraft within the larger of the two ranges of the current position.
     */
    int countNearbyAircraft() {
        int result = 0;

        if (adsbAircraft != null) {
            for (Aircraft a : adsbAircraft.values()) {
                if (isNearby(a)) result++;
            }
        }

        return result;
    }

    /**
     * shuttingDown is set first so that failures of in-flight requests are not logged. With the
     * default policy, shutdown stops the periodic polls but lets a running one finish. The dialog
     * is then dismissed on the UI thread before the index 9 feed is stopped and the maps are
     * cleared.
     */
    void destroy() {
        shuttingDown = true;
        scheduler.shutdown();
        dismissStatsDialogOnMain();
        Log.d("AircraftClient", "destroy");
        setMlatFeedRunning(false);
        clearAll();
    }

    /**
     * Records the aircraft under the first id it has, in the order ICAO, source 3 id, feed id,
     * radarbox id; unhiding removes the same key. isHidden checks all four, so an id hidden
     * through one aircraft also hides any other aircraft that carries it.
     */
    public void setAircraftHidden(Aircraft a, boolean hidden) {
        if (a != null) {
            a.hidden = hidden;

            if (hasIcao(a)) {
                if (hidden) {
                    hiddenIds.put(a.icao, JBV1Util.getElapsedRealtime());
                } else {
                    hiddenIds.remove(a.icao);
                }
            } else if (a.fr24Id != null) {
                if (hidden) {
                    hiddenIds.put(a.fr24Id, JBV1Util.getElapsedRealtime());
                } else {
                    hiddenIds.remove(a.fr24Id);
                }
            } else if (a.feedId != null) {
                if (hidden) {
                    hiddenIds.put(a.feedId, JBV1Util.getElapsedRealtime());
                } else {
                    hiddenIds.remove(a.feedId);
                }
            } else if (a.radarboxId != null) {
                if (hidden) {
                    hiddenIds.put(a.radarboxId, JBV1Util.getElapsedRealtime());
                } else {
                    hiddenIds.remove(a.radarboxId);
                }
            }
        }
    }

    /**
     * Enabled sources other than the carputer and index 9; startMeteredSources divides by this
     * count.
     */
    int countActiveSources() {
        int count = 0;
        for (int ii = 0; ii < sourceEnabled.length; ++ii) {
            if (isSourceEnabled(ii) && isMeteredSource(ii)) {
                count++;
            }
        }

        return count;
    }

    /**
     * Includes the carputer and index 9. A count above one switches the summary to the in-range
     * count and enables source 3 track matching.
     */
    int countEnabledSources() {
        int count = 0;
        for (int ii = 0; ii < sourceEnabled.length; ++ii) {
            if (isSourceEnabled(ii)) {
                count++;
            }
        }

        return count;
    }

    /**
     * Builds the dialog once from its layout and reuses it while statsDialog is set. Every child
     * row after the header whose content description holds an index and which has five children is
     * bound to that index: its views go into the stats arrays, and its taps toggle the source.
     * statsDialog is assigned before the row updates are posted, because postStatsUpdate posts
     * nothing while it is null. A timeout of 0 leaves the dialog open until it is dismissed;
     * otherwise DialogTimeout closes it.
     */
    void showStatsDialog(Context context, int timeout) {
        try {
            if (statsDialog == null) {
                final Dialog dialog = new Dialog(context);

                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                dialog.setContentView(R.layout.stats_dialog);

                View okButton = (TextView) dialog.findViewById(R.id.stats_dialog_ok_button);
                LinearLayout linearLayout = (LinearLayout) dialog.findViewById(R.id.stats_rows);
                if (linearLayout != null) {
                    // the first child is the header row
                    for (int ii = 1; ii < linearLayout.getChildCount(); ++ii) {
                        View view = linearLayout.getChildAt(ii);
                        if (view instanceof LinearLayout) {
                            LinearLayout row = (LinearLayout) view;

                            String tag = row.getContentDescription().toString();
                            if (tag.length() > 0 && row.getChildCount() == 5) {
                                // A tag that is not a number throws and ends the build through the
                                // catch below.
                                int position = Integer.parseInt(tag);

                                statsIcons[position] = (ImageView) row.getChildAt(1);
                                statsCounts[position] = (TextView) row.getChildAt(2);
                                statsAverages[position] = (TextView) row.getChildAt(3);
                                statsErrors[position] = (TextView) row.getChildAt(4);

                                row.setOnClickListener(v -> onStatsRowClick(position, v));
                                row.setOnLongClickListener(v -> onStatsRowLongClick(position, v));

                                statsRows[position] = row;
                            }
                        }
                    }

                    if (okButton != null) {
                        okButton.setOnClickListener(v -> onOkClicked(dialog, v));
                    }

                    if (timeout == 0) {
                        // Only the untimed dialog gets the cancel listener; the timed one clears
                        // statsDialog through the timeout callback.
                        dialog.setOnCancelListener(dialogInterface -> onStatsDialogCancel(dialogInterface));
                    } else {
                        new DialogTimeout(dialog, timeout, () -> onStatsDialogTimeout());
                    }

                    statsDialog = dialog;

                    postStatsUpdate(15);
                    postStatsUpdate(1);
                    postStatsUpdate(2);
                    postStatsUpdate(3);
                    postStatsUpdate(4);
                    postStatsUpdate(5);
                    postStatsUpdate(6);
                    postStatsUpdate(9);

                    statsDialog.show();
                } else {
                    Log.e("AircraftClient", "stats dialog root is null!");
                }
            } else if (!statsDialog.isShowing()) {
                statsDialog.show();
            }
        } catch (Exception e) {
            Log.e("AircraftClient", "error", e);
        }
    }

    /**
     * Returns the aircraft to show for the given position and sets aircraftAlertCount and
     * aircraftImageCount. adsbAircraft is scanned first. The MlatFeed map then takes the place of
     * callsignAircraft as the second pool whenever the feed exists and reports aircraft, and only
     * entries of that pool without a hex are used. Each candidate must not be blacklisted, must be
     * US when onlyCivilIcao is set, and must be within range and not hidden; the hidden result is
     * stored on the aircraft. With alertsOnly, only watched aircraft or counted suspicious ones
     * are returned.
     */
    ArrayList getVisibleAircraft(double latitude, double longitude, boolean alertsOnly) {
        ArrayList<Aircraft> result = new ArrayList<>();
        long now = JBV1Util.getElapsedRealtime();
        int alertCount = 0;
        int closeCount = 0;

        for (Aircraft a : adsbAircraft.values()) {
            if (a.priority != 0 && (!onlyCivilIcao || a.isUs)
                    && !(AlertMarker.haversineMeters(latitude, longitude, a.latitude, a.longitude) / 1000.0 > (a.watched ? rangeKmAlt : rangeKm))
                    && !(a.hidden = isHidden(a))) {
                updateAircraftDerived(a);

                // only light aircraft and helicopters count toward the alert totals
                boolean counted = true;
                int aircraftClass = a.engineCategory;
                if (aircraftClass == 0 || aircraftClass == 1) {
                    if (a.engineTypeCode <= 2) {
                        // For engineCategory 0 or 1, an aircraft counts only with engineTypeCode
                        // up to 2 and at most one engine, or two with showAllTypes; for example, a
                        // twin counts only with showAllTypes. Other categories always count.
                        if (a.engineCount > (showAllTypes ? 2 : 1)) {
                            counted = false;
                        }
                    } else {
                        counted = false;
                    }
                }

                if (isDisplayable(a) && (!alertsOnly || a.watched || counted && a.suspicious && (!onlyPriority || a.hasImage))) {
                    // endTime records when the aircraft was last returned; purgeStaleAircraft uses
                    // it for the MlatFeed entries.
                    a.endTime = now;
                    result.add(a);

                    if (counted) {
                        if (a.suspicious) alertCount++;
                        if (a.hasImage) closeCount++;
                    }
                }
            }
        }

        MlatFeed feed = mlatFeed;
        if (feed != null && sourceAircraftCounts[9] > 0) {
            for (Aircraft a : (Collection<Aircraft>) feed.aircraft.values()) {
                if (!hasIcao(a) && a.priority != 0 && (!onlyCivilIcao || a.isUs)
                        && !(AlertMarker.haversineMeters(latitude, longitude, a.latitude, a.longitude) / 1000.0 > (a.watched ? rangeKmAlt : rangeKm))
                        && !(a.hidden = isHidden(a))) {
                    updateAircraftDerived(a);

                    int aircraftClass = a.engineCategory;
                    // Same rule as in the first loop, written as one expression.
                    boolean counted = aircraftClass != 0 && aircraftClass != 1 || a.engineTypeCode <= 2 && a.engineCount <= (showAllTypes ? 2 : 1);

                    if (isDisplayable(a) && (!alertsOnly || a.watched || counted && a.suspicious && (!onlyPriority || a.hasImage))) {
                        a.endTime = now;
                        result.add(a);

                        if (counted) {
                            if (a.suspicious) alertCount++;
                            if (a.hasImage) closeCount++;
                        }
                    }
                }
            }
        } else {
            for (Aircraft a : callsignAircraft.values()) {
                if (!hasIcao(a) && a.priority != 0 && (!onlyCivilIcao || a.isUs)
                        && !(AlertMarker.haversineMeters(latitude, longitude, a.latitude, a.longitude) / 1000.0 > (a.watched ? rangeKmAlt : rangeKm))
                        && !(a.hidden = isHidden(a))) {
                    updateAircraftDerived(a);

                    int aircraftClass = a.engineCategory;
                    boolean counted = aircraftClass != 0 && aircraftClass != 1 || a.engineTypeCode <= 2 && a.engineCount <= (showAllTypes ? 2 : 1);

                    if (isDisplayable(a) && (!alertsOnly || a.watched || counted && a.suspicious && (!onlyPriority || a.hasImage))) {
                        a.endTime = now;
                        result.add(a);

                        if (counted) {
                            if (a.suspicious) alertCount++;
                            if (a.hasImage) closeCount++;
                        }
                    }
                }
            }
        }

        this.aircraftAlertCount = alertCount;
        this.aircraftImageCount = closeCount;
        return result;
    }

    /**
     * Looks up registry details. The FAA table is tried for a US hex or an N registration, then
     * the Canadian table for a c0 to c3 hex or a C- or CF- registration, then the OpenSky table,
     * each only when loaded. An FAA or Canada hit returns true at once; otherwise a US aircraft's
     * registration is replaced by the one decoded from its hex. Any hit reruns the law-enforcement
     * check. With neither hex nor registration, it returns false without setting lookupDone.
     */
    boolean classifyAircraft(Aircraft a) {
        boolean hasHexValue = hasIcao(a);
        String registration = a.registration;
        boolean hasRegValue = registration != null && !registration.isEmpty();

        boolean isUS = hasHexValue && a.icao.charAt(0) == 'a';
        a.isUs = isUS;
        boolean isCA = hasHexValue && a.icao.charAt(0) == 'c'
                && (a.icao.charAt(1) == '0' || a.icao.charAt(1) == '1' || a.icao.charAt(1) == '2' || a.icao.charAt(1) == '3');

        if (!hasHexValue && !hasRegValue) return false;

        if (isUS) {
            a.altRegistration = NNumberDecoder.hexToNNumber(a.icao);
        }

        if (hasFaaRegistry && (isUS || hasRegValue && a.registration.charAt(0) == 'N') && JBV1App.aircraftDatabase.enrichFromFaa(a)) {
            if (!a.suspicious && flagLawEnforcement(a)) {
                a.suspicious = true;
            }

            a.lookupDone = true;
            return true;
        }

        if (hasCanadaDatabase && (isCA || hasRegValue && (a.registration.startsWith("C-") || a.registration.startsWith("CF-"))) && JBV1App.aircraftDatabase.enrichFromCanada(a)) {
            if (!a.suspicious && flagLawEnforcement(a)) {
                a.suspicious = true;
            }

            a.lookupDone = true;
            return true;
        }

        boolean result = false;
        if (hasOpenSkyDatabase && JBV1App.aircraftDatabase.enrichFromOpensky(a)) {
            if (!a.suspicious && flagLawEnforcement(a)) {
                a.suspicious = true;
            }

            result = true;
        }

        if (isUS) {
            a.registration = a.altRegistration;
        }

        a.lookupDone = true;

        return result;
    }

    /**
     * Queries an Overpass server for aerodrome ways within range metres that are not tagged
     * military, and returns their centers. The current server is tried first, then the next one in
     * the list, and only a successful fallback changes airportApiIndex. The result is null when
     * both fail, otherwise a list that may be empty.
     */
    ArrayList fetchNearbyAirports(int range, double latitude, double longitude) {
        String params = "?data=[out:json];way(around:" + range + "," + latitude + "," + longitude + ")[aeroway=aerodrome][!military];out%20center%20tags;";
        JSONObject json;

        try {
            json = fetchJsonHttps(JBV1Util.OVERPASS_SERVER_URLS[airportApiIndex] + params, null);
        } catch (Exception ex) {
            Log.e("AircraftClient", "getNearbyAirports error", ex);
            json = null;
        }

        try {
            if (json != null && json.has("elements")) {
                return parseAirports(json);
            }

            int altIndex = airportApiIndex + 1;
            if (altIndex >= JBV1Util.OVERPASS_SERVER_URLS.length) altIndex = 0;

            JSONObject altJson = fetchJsonHttps(JBV1Util.OVERPASS_SERVER_URLS[altIndex] + params, null);
            if (altJson != null && altJson.has("elements")) {
                airportApiIndex = altIndex;
                return parseAirports(altJson);
            }

            return null;
        } catch (Exception ex) {
            Log.e("AircraftClient", "getNearbyAirports error", ex);
        }

        return null;
    }

    /**
     * Returns early when the credentials are unchanged. Both values must be non-empty to build a
     * header, which is "user:password" encoded by Base64.encodeBase64 and later sent as Basic; otherwise the
     * header is cleared.
     */
    void setOpenSkyCredentials(String username, String password) {
        try {
            if (openSkyUser.equals(username) && openSkyPassword.equals(password)) return;

            openSkyUser = username;
            openSkyPassword = password;

            if (username != null && username.length() > 0 && openSkyPassword != null && openSkyPassword.length() > 0) {
                openSkyCredentials = openSkyUser + ":" + openSkyPassword;
                openSkyAuthHeader = new String(Base64.encodeBase64(openSkyCredentials.getBytes()));
                return;
            }

            openSkyCredentials = "";
            openSkyAuthHeader = "";
        } catch (Exception | OutOfMemoryError ex) {
            Log.e("AircraftClient", "error in opensky auth config", ex);
            openSkyUser = "";
            openSkyPassword = "";
            openSkyAuthHeader = "";
        }
    }

    /**
     * Collects the centers of elements that have both lat and lon. Malformed elements are skipped
     * one by one, and an unreadable elements array yields the entries collected so far.
     */
    ArrayList parseAirports(JSONObject json) {
        ArrayList<LatLng> result = new ArrayList<>();

        if (json != null) {
            try {
                JSONArray list = json.getJSONArray("elements");

                for (int airportIndex = 0; airportIndex < list.length(); ++airportIndex) {
                    JSONObject element = list.getJSONObject(airportIndex);
                    try {
                        if (element.has("center")) {
                            JSONObject position = element.getJSONObject("center");
                            if (position.has("lat")) {
                                double lat = position.getDouble("lat");
                                if (position.has("lon")) {
                                    double lng = position.getDouble("lon");
                                    result.add(new LatLng(lat, lng));
                                }
                            }
                        }
                    } catch (Exception ex1) {
                        Log.e("AircraftClient", "error adding airport", ex1);
                    }
                }
            } catch (Exception ex) {
                Log.e("AircraftClient", "getNearbyAirports error", ex);
            }
        }

        return result;
    }

    /**
     * Loads a history trail once per aircraft. The trailLock check and the isLoading flag keep two
     * threads from fetching the same trail, while the network call itself runs outside the lock.
     * Source 3 ids take precedence over radarbox ids. An aircraft with only an ICAO is marked
     * loaded without a request, and one with none of these ids stays unloaded.
     */
    void fetchTrail(Aircraft a) {
        synchronized (a.trailLock) {
            if (a.trailLoaded || a.isLoading) return;
            a.isLoading = true;
        }

        if (a.fr24Id != null) {
            fetchFlightradarTrail(a);
        } else if (a.radarboxId != null) {
            fetchRadarboxTrail(a);
        } else if (hasIcao(a)) {
            a.trailLoaded = true;
        }

        synchronized (a.trailLock) {
            a.isLoading = false;
        }
    }

    /**
     * Null or completed schedules count as idle.
     */
    boolean isSourceIdle(int position) {
        Future future = sourceFutures[position];
        return future == null || future.isDone();
    }

    /**
     * Fetches the source 3 trail for ids longer than four characters, waiting so that requests are
     * at least fr24Interval apart. fr24TrailJson is set just before new TrackPath(a) and cleared
     * after it. trailLoaded is set whenever a non-empty trail array arrives; a null response
     * leaves it false, so the trail is tried again.
     */
    void fetchFlightradarTrail(Aircraft a) {
        if (a != null && a.fr24Id != null && a.fr24Id.length() > 4) {
            String url = "https://data-live.flightradar24.com/clickhandler/?version=1.5&flight=%flightId".replace("%flightId", a.fr24Id);
            String latitude = String.format(Locale.US, "%.2f", Double.valueOf(a.latitude));
            String longitude = String.format(Locale.US, "%.2f", Double.valueOf(a.longitude));
            String referer = "https://www.flightradar24.com/%lat,%lon/13".replace("%lat", latitude).replace("%lon", longitude);

            // keep requests at least fr24Interval apart
            long sendMillis = JBV1Util.getElapsedRealtime();
            // For example, a last fetch at 10,000 with interval 250 and now at 10,100 sleeps 150
            // ms.
            long quiet = fr24LastFetch + fr24Interval - sendMillis;
            if (quiet > 0L) {
                JBV1Util.sleepQuietly(quiet);
                sendMillis = JBV1Util.getElapsedRealtime();
            }

            JSONObject json = fetchJsonHttps(url, referer);

            // The recorded delay is the duration of the request itself.
            lastTrailDelay = lastFr24Delay = (fr24LastFetch = JBV1Util.getElapsedRealtime()) - sendMillis;

            if (json == null) {
                a.fr24TrailJson = null;
                Log.d("AircraftClient", "JSON object (recent trail) is null");
                trailErrorCount++;
            } else if (json.has("trail")) {
                JSONArray jsonPoints;
                try {
                    jsonPoints = json.getJSONArray("trail");
                } catch (Exception ex) {
                    Log.e("AircraftClient", "error getting trail", ex);
                    jsonPoints = null;
                }

                if (jsonPoints != null && jsonPoints.length() > 0) {
                    a.fr24TrailJson = json;
                    TrackPath trail = new TrackPath(a);
                    synchronized (a.trailLock) {
                        a.trailLoaded = true;
                    }

                    a.fr24TrailJson = null;
                    trailErrorCount = 0;

                    if (trail.points.size() > 0) {
                        TrackPath current = a.path;
                        // The fetched trail replaces the live path only when it ends no more than
                        // 60 s before the path does and starts more than 120 s earlier; for
                        // example, a path from 1,000,000 to 1,100,000 and a trail from 800,000 to
                        // 1,090,000 qualify.
                        if (current == null || trail.lastTime > current.lastTime - 60000L && trail.firstTime < current.firstTime - 120000L) {
                            a.path = trail;
                            a.trailTime = trail.lastTime;
                        }
                    }
                }
            } else {
                Log.e("AircraftClient", "JSON object has no trail array");
            }
        }
    }

    /**
     * Counterpart of fetchFlightradarTrail for radarboxId, spaced by radarboxInterval and reading
     * the pos object, with the same replacement rule. trailLoaded is set whenever pos is present.
     */
    void fetchRadarboxTrail(Aircraft a) {
        if (a != null && a.radarboxId != null && a.radarboxId.length() > 0) {
            String url = "https://data.rb24.com/live-route?fid=%flightId".replace("%flightId", a.radarboxId);
            String latitude = String.format(Locale.US, "%.5f", Double.valueOf(a.latitude));
            String longitude = String.format(Locale.US, "%.5f", Double.valueOf(a.longitude));
            String referer = "https://www.radarbox.com/@%lat,%lon,z13".replace("%lat", latitude).replace("%lon", longitude);

            // keep requests at least radarboxInterval apart
            long sendMillis = JBV1Util.getElapsedRealtime();
            long quiet = radarboxLastFetch + radarboxInterval - sendMillis;
            if (quiet > 0L) {
                JBV1Util.sleepQuietly(quiet);
                sendMillis = JBV1Util.getElapsedRealtime();
            }

            JSONObject json = fetchJsonHttps(url, referer);

            lastTrailDelay = lastRadarboxDelay = (radarboxLastFetch = JBV1Util.getElapsedRealtime()) - sendMillis;

            if (json == null) {
                a.radarboxTrailJson = null;
                Log.d("AircraftClient", "JSON object (recent trail) is null");
                radarboxErrorCount++;
            } else if (json.has("pos")) {
                JSONObject pos;
                try {
                    pos = json.getJSONObject("pos");
                } catch (Exception ex) {
                    Log.e("AircraftClient", "error getting trail", ex);
                    pos = null;
                }

                if (pos != null) {
                    a.radarboxTrailJson = pos;
                    TrackPath trail = new TrackPath(a);
                    synchronized (a.trailLock) {
                        a.trailLoaded = true;
                    }

                    a.radarboxTrailJson = null;
                    radarboxErrorCount = 0;

                    if (trail.points.size() > 0) {
                        TrackPath current = a.path;
                        if (current == null || trail.lastTime > current.lastTime - 60000L && trail.firstTime < current.firstTime - 120000L) {
                            a.path = trail;
                            a.trailTime = trail.lastTime;
                        }
                    }
                }
            } else {
                Log.e("AircraftClient", "JSON object has no trail array");
            }
        }
    }

    /**
     * Lets callers off the UI thread toggle the dialog.
     */
    void toggleStatsDialogOnMain() {
        uiHandler.post(() -> toggleStatsDialog());
    }

    boolean isPendingDisable(int position) {
        return sourcePendingDisable[position];
    }

    /**
     * True when any of the aircraft's four ids has been hidden.
     */
    public boolean isHidden(Aircraft a) {
        return a != null && (isHiddenId(a.icao) || isHiddenId(a.fr24Id) || isHiddenId(a.feedId) || isHiddenId(a.radarboxId));
    }

    public boolean isHiddenId(String id) {
        return id != null && hiddenIds.containsKey(id);
    }

    /**
     * Applies the current preferences. It schedules or cancels the airport refresh, optionally
     * announces failing sources, reloads the enabled flags and database availability, purges stale
     * aircraft, and then starts or stops the carputer, index 9 and metered sources. Metered
     * sources start on the first call, restart when any of indices 1 to 6 changed, and stop when
     * none is enabled or the carputer is used without merging. The pending flags are cleared here
     * because the preferences they wrote are now applied.
     */
    void applyPreferences() {
        if (airportRadiusKm > 0.0) {
            Future future = airportRefreshFuture;
            if (future == null || future.isDone()) {
                // The first run is immediate, then one every 10 minutes.
                airportRefreshFuture = scheduler.scheduleAtFixedRate(airportRefreshTask, 0L, 10L, TimeUnit.MINUTES);
            }
        } else {
            Future future = airportRefreshFuture;
            if (future != null) {
                try {
                    future.cancel(false);
                } catch (Exception e) { }
                airportRefreshFuture = null;
            }
        }

        notifyFailing = JBV1App.defaultPrefs.getBoolean("aircraftNotifyFailing", false);
        if (notifyFailing) {
            notifyFailingSources();
        }

        carputerAdsbMerge = JBV1App.defaultPrefs.getBoolean("carputerAdsbMerge", true);
        sourceEnabled[15] = JBV1App.defaultPrefs.getBoolean("carputerAdsb", false);
        sourceEnabled[9] = JBV1App.defaultPrefs.getBoolean("aircraftHrEnabled", false);

        // The old values are captured before reloading so that a change can trigger a restart.
        boolean wasAdsbLol = isSourceEnabled(2);
        boolean wasOpenSky = isSourceEnabled(1);
        boolean wasOther = isSourceEnabled(3);
        boolean wasOther2 = isSourceEnabled(4);
        boolean wasOther3 = isSourceEnabled(5);
        boolean wasAirplanesLive = isSourceEnabled(6);

        sourceEnabled[2] = JBV1App.defaultPrefs.getBoolean("aircraftAdsbLolEnabled", true);
        sourceEnabled[1] = JBV1App.defaultPrefs.getBoolean("aircraftOpenSkyEnabled", true);
        sourceEnabled[3] = JBV1App.defaultPrefs.getBoolean("aircraftOtherEnabled", false);
        sourceEnabled[4] = JBV1App.defaultPrefs.getBoolean("aircraftOther2Enabled", true);
        sourceEnabled[5] = JBV1App.defaultPrefs.getBoolean("aircraftOther3Enabled", true);
        sourceEnabled[6] = JBV1App.defaultPrefs.getBoolean("aircraftAirplanesLiveEnabled", true);

        boolean meteredSourcesChanged = isSourceEnabled(2) != wasAdsbLol
                || isSourceEnabled(1) != wasOpenSky
                || isSourceEnabled(3) != wasOther
                || isSourceEnabled(4) != wasOther2
                || isSourceEnabled(5) != wasOther3
                || isSourceEnabled(6) != wasAirplanesLive;

        Arrays.fill(sourcePendingEnable, false);
        Arrays.fill(sourcePendingDisable, false);

        hasAircraftReference = JBV1App.aircraftDatabase.getParameterLong("aircraft_reference", 0L) > 0L;
        hasFaaRegistry = JBV1App.aircraftDatabase.getParameterLong("faa_registry", 0L) > 0L;
        hasOpenSkyDatabase = JBV1App.aircraftDatabase.getParameterLong("opensky_database", 0L) > 0L;
        hasCanadaDatabase = JBV1App.aircraftDatabase.getParameterLong("canada_database", 0L) > 0L;

        purgeStaleAircraft();
        postCarputerAvailabilityUpdate();

        // The carputer is polled every 5 s, starting after 500 ms.
        if (carputerMode && isSourceEnabled(15)) {
            sourceRetryMs = 20000L;
            if (isSourceIdle(15)) {
                scheduleSource(15, 500L, 5000L);
            }
        } else {
            sourceRetryMs = 0L;
            stopSource(15);
        }

        // online sources are not polled when the carputer feed is used without merging
        boolean useOnlineSources = !carputerMode || carputerAdsbMerge;

        int activeSources = countActiveSources();
        // Index 9 runs every 60 s. When it should not run, a scheduled feed is stopped, while a
        // feed without a schedule is simply dropped.
        if (useOnlineSources && isSourceEnabled(9)) {
            if (isSourceIdle(9)) {
                scheduleSource(9, 1000L, 60000L);
            }
        } else if (mlatFeed != null) {
            if (stopSource(9)) {
                mlatFeed.stop();
            } else {
                mlatFeed = null;
            }
            sourceActive[9] = false;
        }

        if (useOnlineSources && activeSources > 0) {
            if (firstRun) {
                startMeteredSources();
            } else if (meteredSourcesChanged) {
                Log.e("AircraftClient", "metered sources have changed");
                restartSources();
            }
        } else {
            stopAllSources();
        }

        firstRun = false;
    }

    boolean isSourceEnabled(int position) {
        return sourceEnabled[position];
    }

    boolean isSourcePending(int position) {
        return sourcePendingEnable[position];
    }

    boolean isAnySourceActive() {
        for (boolean value : sourceActive) {
            if (value) return true;
        }

        return false;
    }

    /**
     * Every index except the carputer (15) and index 9 counts as metered.
     */
    boolean isMeteredSource(int position) {
        return position != 15 && position != 9;
    }

    /**
     * A radius of 0 disables the check; otherwise the result is true when any airport center is
     * closer than airportRadiusKm. The list is read under airportsLock.
     */
    boolean isNearAirport(Aircraft a) {
        if (airportRadiusKm == 0.0) {
            return false;
        }

        synchronized (airportsLock) {
            if (a != null) {
                ArrayList airports = airportPositions;
                if (airports != null) {
                    for (Object item : airports) {
                        LatLng p = (LatLng) item;
                        if (AlertMarker.haversineMeters(a.latitude, a.longitude, p.latitude, p.longitude) < airportRadiusKm * 1000.0) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }

    /**
     * Uses the larger of the two ranges around the current car position.
     */
    boolean isNearby(Aircraft a) {
        return AlertMarker.haversineMeters(a.latitude, a.longitude, JBV1App.currentLatitude, JBV1App.currentLongitude) <= Math.max(rangeKm, rangeKmAlt) * 1000;
    }
}
