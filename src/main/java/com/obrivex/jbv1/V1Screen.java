/*
 * Runs the live alert screen, the delegate that V1Manager hands display packets, alert tables and
 * connection events to while it is shown. onCreate reads the default preferences into the many
 * fields that DisplayCallback, AlertList, the rows and the other helpers read. It then binds the
 * views, starts the optional helpers and queues repeating runnables on two main-thread handlers;
 * chief among them is serviceAlerts, which rebuilds the alert table, the road targets and the
 * priority bar every second. Location fixes pass through onFix to the map and speedometer, and
 * through feedFix to a single worker that fetches what lies around the car and checks the profile
 * overrides.
 */
package com.obrivex.jbv1;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.esplibrary.bluetooth.ConnectionEvent;
import com.esplibrary.data.AlertData;
import com.esplibrary.data.Direction;
import com.esplibrary.data.SweepDefinition;
import com.esplibrary.data.V19UserSettings;
import com.esplibrary.packets.InfDisplayData;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.maps.android.clustering.ClusterManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The live alert screen. It links to the V1 through V1Manager (DisplayCallback turns display
 * packets into the screen, AlertList the alert table), holds the settings its helper classes read,
 * and starts the map, aircraft, report, weather, tracker and speech helpers. Opened with the extras
 * MODE (1 = standalone, no V1), WAKE_SCREEN and FROM.
 */
public class V1Screen extends AppCompatActivity implements V1Manager.V1Listener {
    private static final String TAG = "V1Screen";

    // ---- settings, read from the default preferences in loadPreferences ----
    boolean heatMapEnabled = false, trafficEnabled = false, weatherRangeOverride = false, autoDefenseMode = false;
    /**
     * Each field's initial value is the fallback that loadPreferences passes for its key. An
     * absent or unreadable key therefore leaves the field as declared here on the first load, and
     * keeps the value already loaded on any later load.
     */
    boolean brightnessOverride = false, carputerAdsb = false, carputerEnabled = false, carputerGps = false;
    boolean dimAlertScreen = false, crossroadsEnabled = false, rssiMonitor = false, miniV1Display = false;
    boolean showClock = false, handsFreeEnabled = false, weatherEnabled = false, weatherInset = false;
    boolean geocoderEnabled = false, showMap = false, band0MuteExempt = false, band1MuteExempt = false;
    boolean band2MuteExempt = false, band3MuteExempt = false, band4MuteExempt = false, band1FilterEnabled = false;
    boolean band1Silenced = false, band1OtbMute = false, band1OtbAutoClear = false, band2FilterEnabled = false;
    boolean band2Silenced = false, band2OtbMute = false, band2OtbAutoClear = false, band3FilterEnabled = false;
    boolean band3Silenced = false, band3OtbMute = false, band3OtbAutoClear = false, band4FilterEnabled = false;
    boolean band4Silenced = false, band4OtbMute = false, band4OtbAutoClear = false, band2ExcludeFlagged = false;
    boolean band3ExcludeFlagged = false, band4ExcludeFlagged = false, band0RearMute = false, band0Muted = false;
    boolean band2Muted = false, band4Muted = false, band1Range3ItbMute = false, band1Range3ItbAutoClear = false;
    boolean band1Range4ItbMute = false, band1Range4ItbAutoClear = false, band1Range5ItbMute = false, band1Range5ItbAutoClear = false;
    boolean band2Range1ItbMute = false, band2Range1ItbAutoClear = false, band2Range2ItbMute = false, band2Range2ItbAutoClear = false;
    boolean band2Range3ItbMute = false, band2Range3ItbAutoClear = false, band2Range4ItbMute = false, band2Range4ItbAutoClear = false;
    boolean band2Range5ItbMute = false, band2Range5ItbAutoClear = false, band4Range1ItbMute = false, band4Range1ItbAutoClear = false;
    boolean band4Range2ItbMute = false, band4Range2ItbAutoClear = false, aircraftAltIcon = false, alertSoundsEnabled = false;
    boolean allowCustom = false, allowHeat = false, allowLaser = false, allowPrimaryBand = false;
    boolean allowSecondaryBand = false, altArrowIcons = false, altMode = false, autoTheme = false;
    boolean bandFilterEnabled = false, boldPriorityFreq = false, btLedAlwaysPref = false, cardStyle = false;
    boolean chartOnlyWithImage = false, closeFlaggedAlerts = false, closeLogicMutedAlerts = false, closeUnmutedAlerts = false;
    boolean closeV1MutedAlerts = false, dimInactive = false, flagMutedPriority = false, flagStrongAlerts = false;
    boolean fuelEnabled = false, geoAltIcon = false, gpsAltIcon = false, graphAutoScale = false;
    boolean graphScanWidth = false, hideOnLowSpeed = false, holdEnabled = false, ignoreGeneralCommands = false;
    boolean ignorePriority = false, insetForced = false, invertDim = false, italicHitAlerts = false;
    boolean italicHits = false, itbOtbEnabled = false, junkResetEnabled = false, kMuteEnabled = false;
    boolean kMuteUnmuteAtStart = false, kMuteUnmuteLater = false, learningDisabled = false, learningOverride = false;
    boolean lowPriorityMute = false, maskForced = false, muteOffOverride = false, muteRearAlerts = false;
    boolean navEnabled = false, orientationAlert = false, pickerEnabled = false, policeDiamondIcon = false;
    boolean pulseAnimation = false, quickRemute = false, radarAltIcon = false, rearFacing = false;
    boolean rearUsesFrontStrength = false, rotateBias = false, shortMuteLabel = false, showAircraftChart = false;
    boolean showBiasArrow = false, showBiasBar = false, showFrontRearRatio = false, showPeakStrength = false;
    boolean showSignalBarIcon = false, showSignalGraph = false, soundButtonsDisabled = false, suppressMutedPriority = false;
    boolean sweepAltIcon = false, useAlternateLevels = false, useCompactLayout = false, useModeB = false;
    boolean usePriorityCompare = false, useRearLabel = false, useRecordUpdate = false, priorityOnly = false;
    boolean logicUnmuteBlocked = false, serialRequired = true;
    boolean overlayEnabled = true, v1NoActionIfCd = true, useMiles = true, band0Enabled = true;
    boolean band1Enabled = true, band2Enabled = true, band3Enabled = true, band4Enabled = true;
    boolean band2Announce = true, band3Announce = true, band4Announce = true, band2Range1Visible = true;
    boolean band2Range2Visible = true, band2Range3Visible = true, band2Range4Visible = true, band2Range5Visible = true;
    boolean band4Range1Visible = true, band4Range2Visible = true, alertingEnabled = true, alertsActive = true;
    boolean displayEnabled = true, announceOn = true, autoScan = true, bandEnabledCsa = true;
    boolean bandEnabledK = true, bandEnabledKa = true, bandEnabledLaser = true, bandEnabledX = true;
    boolean carputerUiEnabled = true, checkRepeats = true, confirmAircraftActions = true, confirmAlertActions = true;
    boolean confirmMarkActions = true, confirmRowActions = true, detailedRows = true, displayMonitorEnabled = true;
    boolean handleUnmutedAlerts = true, insetAllowed = true, ledPanelEnabled = true, mapControlsEnabled = true;
    boolean maskEnabled = true, modeUpdatesEnabled = true, muteOffAllowed = true, muteOffEnabled = true;
    boolean policeIcon = true, postDisplayUpdates = true, reportingEnabled = true, sabreEnabled = true;
    boolean showDistance = true, showLaserIcon = true, showSignalBars = true, showStrengthMax = true;
    boolean threatReportingEnabled = true, useMetricDistance = true;
    /**
     * applyDisplayMode acts only on modes 0, 1 and 2, so the default 9 leaves the V1's display as
     * it is until a preference or nextV1DisplayMode picks one of them.
     */
    int v1DisplayMode = 9, band2Range1FlashStrength = 9, band2Range2FlashStrength = 9, band2Range3FlashStrength = 9;
    int band2Range4FlashStrength = 9, band2Range5FlashStrength = 9, band4Range1FlashStrength = 9, band4Range2FlashStrength = 9;
    int v1TechDisplayMode = 0, mapOrientation = 0, band1TimeMute = 0, band1TimeMuteStrength = 0;
    int band1RearMuteStrength = 0, band1SideMuteStrength = 0, band1OtbStrength = 0, band1OtbDirections = 0;
    int band2TimeMute = 0, band2TimeMuteStrength = 0, band2RearMuteStrength = 0, band2SideMuteStrength = 0;
    int band2OtbStrength = 0, band2OtbDirections = 0, band3TimeMute = 0, band3TimeMuteStrength = 0;
    int band3RearMuteStrength = 0, band3SideMuteStrength = 0, band3OtbStrength = 0, band3OtbDirections = 0;
    int band4TimeMute = 0, band4TimeMuteStrength = 0, band4RearMuteStrength = 0, band4SideMuteStrength = 0;
    int band4OtbStrength = 0, band4OtbDirections = 0, band0TimeMute = 0, band1Range1Min = 0;
    int band1Range1Max = 0, band1Range1Repeat = 0, band1Range2Min = 0, band1Range2Max = 0;
    int band1Range2Repeat = 0, band1Range3Min = 0, band1Range3Max = 0, band1Range3Repeat = 0;
    int band1Range3ItbStrength = 0, band1Range3ItbDirections = 0, band1Range4Min = 0, band1Range4Max = 0;
    int band1Range4Repeat = 0, band1Range4ItbStrength = 0, band1Range4ItbDirections = 0, band1Range5Min = 0;
    int band1Range5Max = 0, band1Range5Repeat = 0, band1Range5ItbStrength = 0, band1Range5ItbDirections = 0;
    int band2Range1Min = 0, band2Range1Max = 0, band2Range1Repeat = 0, band2Range1ItbStrength = 0;
    int band2Range1ItbDirections = 0, band2Range2Min = 0, band2Range2Max = 0, band2Range2Repeat = 0;
    int band2Range2ItbStrength = 0, band2Range2ItbDirections = 0, band2Range3Min = 0, band2Range3Max = 0;
    int band2Range3Repeat = 0, band2Range3ItbStrength = 0, band2Range3ItbDirections = 0, band2Range4Min = 0;
    int band2Range4Max = 0, band2Range4Repeat = 0, band2Range4ItbStrength = 0, band2Range4ItbDirections = 0;
    int band2Range5Min = 0, band2Range5Max = 0, band2Range5Repeat = 0, band2Range5ItbStrength = 0;
    int band2Range5ItbDirections = 0, band3Range1Min = 0, band3Range1Max = 0, band4Range1Min = 0;
    int band4Range1Max = 0, band4Range1Repeat = 0, band4Range1ItbStrength = 0, band4Range1ItbDirections = 0;
    int band4Range2Min = 0, band4Range2Max = 0, band4Range2Repeat = 0, band4Range2ItbStrength = 0;
    int band4Range2ItbDirections = 0, alertColorScheme = 0, bandColorMode = 0, directionColor = 0;
    int distanceMode = 0, freqColorMode = 0, headerColorMode = 0, iconColorMode = 0;
    int linkMode = 0, logicMode = 0, muteAction = 0, muteLabelStyle = 0;
    int overlayMode = 0, rankMode = 0, sortOrder = 0, statusCodeMode = 0;
    int strengthColorMode = 0, symbolStyle = 0, tableMode = 0, chartOptions = 0;
    int chartStyle = 0, displayModeA = 0, techDisplayModeA = 0, repeatLimit = 0;
    int secondaryPollInterval = 0;
    int band1Threshold = 1, band2Threshold = 1, band3Threshold = 1, band4Threshold = 1;
    int alertTableType = 1, overlayType = 1, displayModeB = 1, techDisplayModeB = 1;
    int alertLogTarget = 1;
    String band1Range1Title = "", band1Range2Title = "", band1Range3Title = "", band1Range4Title = "";
    String band1Range5Title = "", band2Range1Title = "", band2Range2Title = "", band2Range3Title = "";
    String band2Range4Title = "", band2Range5Title = "", band3Range1Title = "", band4Range1Title = "";
    String band4Range2Title = "";
    int frontStrengthMax = 8, hondaMaxStrength = 8, mazdaFrontStrengthMax = 8, mazdaRearStrengthMax = 8;
    int kUnmuteStrength = 8, pingClearStrength = 8, maxBarStrength = 8, strengthFloor = 8;
    int kaLimit = 8, kLimit = 8, xLimit = 8;
    int freqTolerance = 5, secondaryTolerance = 5, insetZoom = 5;
    int burstWindowMs = 1500;
    int nearDistance = 100;
    /**
     * isRecent compares an age against this limit: with the default, an age of 29999 counts as
     * recent and 30000 does not.
     */
    int recentLimit = 30000;
    int chartRange = 300;
    long timeoutType1 = 0L, timeoutType2 = 0L, timeoutType3 = 0L, timeoutType4 = 0L;
    /**
     * getAlertTimeout returns this one value for every alert, whatever the alert.
     */
    long alertTimeout = 5000L, kMuteWindow = 5000L, expireDelay = 5000L;
    /**
     * snoozeAlert pushes a snoozed alert's lastPing this far ahead. The mute picker overwrites it
     * with 1, 5 or 15 minutes, and the value holds until loadPreferences reads the preference
     * again.
     */
    long snoozeDuration = 60000L;
    /**
     * Handed to alertClient.fetchAlerts with each fetch of what lies around the car.
     */
    long staleAgeMillis = 1800000L;
    long pingInterval = 10000L;
    float expiredAlpha = 1.0f, kHandledAlpha = 1.0f, kRecentAlpha = 1.0f, kSyncedAlpha = 1.0f;
    float kaHandledAlpha = 1.0f, kaRecentAlpha = 1.0f, kaSyncedAlpha = 1.0f, laserHandledAlpha = 1.0f;
    float laserSyncedAlpha = 1.0f, popHandledAlpha = 1.0f, staleAlertAlpha = 1.0f, xHandledAlpha = 1.0f;
    float xRecentAlpha = 1.0f, xSyncedAlpha = 1.0f;
    /**
     * Sizes both the box fetched around the car and each heat map's box. feedFix fetches again
     * once the car leaves a box built from half of this range.
     */
    double radarRange = 3200.0;
    double gpsAlertRange = 800.0;
    String businessTitle = "Business";
    String businessShortTitle = "BIZ";
    String cameraTitle = "Camera";
    String cameraShortTitle = "CAM";
    /**
     * markTitle names the user mark in storeUserMark's confirmation message.
     */
    String markTitle = "Mark";
    String markShortTitle = "MRK";
    String labelType4 = "Type 4", markType4Label = "Type 4", sweepType4Label = "Type 4", type4Label = "Type 4";
    String labelType7 = "Type 7", markType7Label = "Type 7", sweepType7Label = "Type 7", type7Label = "Type 7";
    String labelType8 = "Type 8", markType8Label = "Type 8", sweepType8Label = "Type 8", type8Label = "Type 8";
    String sweepType4ShortLabel = "T4", type4ShortLabel = "T4";
    String sweepType7ShortLabel = "T7", type7ShortLabel = "T7";
    String sweepType8ShortLabel = "T8", type8ShortLabel = "T8";
    // ---- runtime state ----
    boolean adsbAvailable, autoModeOn, autoVolumeOn, averageSpeedOn, bogeyColorSet, bsmPlus;
    boolean carputerReady, connectionStable, countPending, customSweep, dayMode, dialogOpen;
    boolean displayMonitorStopped, displayStateHandled, euroWarningShown, gen2Mode, gpsAvailable, hasForegroundAlerts;
    boolean hasInset, hasPriority, insetReady, isCompact, isFixedMode, isInBackground;
    boolean kBand, laserActive, laserFront, laserRear, ledPanelShown, listening;
    boolean mapHidden, mapVisible, modeChangePending, modeUpdatePending, muteRequested;
    boolean muteState, mutedAlertsPresent, overlayAvailable, overlayShown, pickerSuppressed, portraitLayout;
    boolean prevUserMode, priorityAlertFlag, priorityChanged, rearMode, repeatSuppressed, restingDisplay;
    boolean scanPaused, shutdownMode, soundMuted, suppressAlerts, tall;
    boolean uiUpdatePending, userMode, userMute, v1Ready, weatherAvailable, soundOff;
    boolean forceRedraw, metricUnits, rangeUnitsMetric;
    int alertsPending, callbackCount, displayDataIntervalCount, displayOnErrorCount, displayStateCount, displayedFrequency;
    int errorCount, holdCount, iconOverride, lastAlertCount, lockedMapRange, mapWidth;
    int minorErrorCount, mode, muteOffErrorCount, pendingCount, priorityRepeatCount, themeState;
    int unrecognizedCount, v1Mode, audioStream;
    long autoZoomHoldUntil, burstStartTime, hondaSince, lastDisplayDataTime, lastPriorityTime, mapHiddenAt;
    long mapHoldUntil, maxDisplayDataInterval, mazdaTimeout, nextExpireTime, sessionId, startMillis;
    long totalDisplayDataInterval, lastFixTime;
    float accuracyValue, altitudeValue, currentHeading, currentSpeed, heading, mapBearing;
    float screenAccuracy;
    /**
     * Unit factors and thresholds, all set together by applyUnits from metricUnits. Distances stay
     * in metres and are multiplied by these only for display.
     */
    double latitude, longitude, screenAltitude, screenLat, screenLng, largeUnitFactor;
    double largeUnitThreshold, smallUnitFactor, longDistanceFactor, longDistanceThreshold, shortDistanceFactor, decimalScale;
    double distanceThreshold, integerScale;
    byte v1ModeCode;
    String bogeyImage, lastBogeyImage, rawCodeValue, initialSelection;
    boolean brightness;
    /**
     * Replaced by the V1's own setting when startAlertData reads the user bytes.
     */
    V19UserSettings.AutoMute autoMute = V19UserSettings.AutoMute.Off;
    InfDisplayData displayData;
    /**
     * The V1's sweeps. They are set when read at alert start (gen 2 only), when pushSweeps writes
     * the latest saved set, or when they are read back after pushSweepSet.
     */
    List<SweepDefinition> customSweeps;
    AddressInfo lastAddress;
    /**
     * The enabled override the car was last found in, or null. checkOverrides acts only when this
     * changes, so staying inside one override applies its profile once.
     */
    ProfileOverride geofence;
    private ArrayList<ProfileOverride> overrides;   // loaded by the first fix
    /**
     * Created on the first override check, and only with autoProfile on. It applies an override's
     * preset on entry and reverses the auto presets on leaving.
     */
    private PresetManager overridePresets;
    /**
     * The weather alert the car was in at the last fix, so the dialog opens only on entering a
     * different one.
     */
    private WeatherAlert shownWeatherAlert;
    AlertRecord2 priorityAlert, lastPriorityAlert, pendingAlert, selectedAlert, laserAlert, lastAlert, currentAlert;
    /**
     * Records the table shows besides AlertList's own. They are read under alertsLock, and
     * refreshAlertTable appends them after AlertList's records.
     */
    final ArrayList<AlertRecord2> alerts = new ArrayList<>();
    /**
     * Checked by isTrackedAlert and emptied by resetForJunk, both under alertListLock.
     */
    final ArrayList<AlertRecord2> alertList = new ArrayList<>();
    final HashMap<String, AircraftHighlight> aircraftGraphics = new HashMap<>();
    final FeatureSetting pulseSettings = new FeatureSetting(0, 0);
    Dialog activeDialog;
    /**
     * A single space trims to empty, so updateModeText shows "U" in user mode, or nothing, until
     * updateViews copies a bogey image in.
     */
    String modeIndicator = " ";
    /**
     * MODE 1 means standalone: no V1 delegate is set, no startup timeout is armed, and
     * isV1Connected always returns false.
     */
    private boolean standalone;
    /** Set while the demo plays: its end disconnects before returnToMain asks. */
    private boolean demoRun;
    /**
     * WAKE_SCREEN from the opening intent; with it, onCreate shows the screen over the lock screen
     * and turns the display on.
     */
    private boolean wakeScreen;
    /**
     * Set first in onDestroy. serviceAlerts, onFix, feedFix, the connection events and the switch
     * panel's reconnect check it, so late callbacks stop there.
     */
    private boolean destroyed;
    /** Counted in JBV1App.runningCount. */
    private boolean running;

    // ---- locks ----
    final Object alertListLock = new Object();
    /**
     * alertListLock guards alertDisplayList and alertList, and alertsLock guards alerts. muteLock
     * makes handleMuteButton run one call at a time.
     */
    final Object alertLock = new Object();
    final Object alertMonitor = new Object();
    final Object alertsLock = new Object();
    final Object clusterLock = new Object();
    final Object laserLock = new Object();
    final Object mapLock = new Object();
    final Object muteLock = new Object();
    final Object snoozeLock = new Object();

    // ---- views ----
    RelativeLayout M6;
    View alertPanel, ledPanel, priorityLayer, priorityMask, priorityInfoView, priorityOverlayView;
    View insetView, mainSpeedoView, overlayView;
    ImageView priorityBackground, priorityBiasIcon, priorityDirIcon, priorityStrengthIcon, priorityStrengthMax;
    ImageView frontArrowImage, sideArrowImage, rearArrowImage, strengthImage, displayIcon, displayIconCopy, tintIcon;
    TextView priorityBandText, priorityFreqText, priorityDistText, priorityMuteText;
    TextView bogeyCounterView, modeText, statusText, autoModeLabel, clockText, volumeText, weatherText;
    ImageView gpsStatusIcon;
    TextView accuracyText, altitudeText, bearingText, v1SettingsText, muteButton;
    View settingsButton, markButton;
    ViewGroup tableContainer, overlayContainer;
    RelativeLayout mapControlsLayout;
    MyTableLayout gridContainer;
    ValueAnimator blinkAnimator;

    // ---- helpers and clients ----
    final Handler handler = new Handler(Looper.getMainLooper());
    final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * One Toaster under three names; onCreate assigns the same instance to all of them.
     */
    Toaster statusBar, messageBar, notifier;
    AlertList alertDisplayList;
    GridManager alertGrid;
    V1Manager v1Control;
    AudioManager audioManager;
    TextToSpeech textToSpeech;
    SpeechRecognizer speechRecognizer;
    BluetoothHeadset bluetoothHeadset;
    BluetoothDevice headsetDevice;
    AircraftClient aircraftClient;
    AlertClient alertClient;
    AlertMarkClient alertMarkClient;
    SabreClient sabreClient, threatReporter;
    TrackerDetector trackerDetector;
    LocationTracker locationTracker;
    MapMatcher mapMatcher;
    CarputerLink carputerLink;
    CarputerClient carputerClient;
    ObdMonitor obdMonitor;
    SignalTracker signalTracker;
    SwitchPanel switchPanel;
    // fetches what lies around the car (reports, marks, address, weather alerts) and checks overrides, one fix at a time
    private final ExecutorService aroundWorker = Executors.newSingleThreadExecutor();
    /**
     * Set on the UI thread in feedFix and cleared on aroundWorker, hence volatile. While it is
     * true, each new fix skips the work around the car, so at most one such task is ever queued.
     */
    private volatile boolean aroundBusy;
    private GeoBox aroundBox;   // the car leaving it, or a minute passing, fetches again
    /**
     * Elapsed realtime of the last fetch. Together with aroundBox, it decides when a fix fetches
     * again.
     */
    private long aroundTime;
    // hands fixes to the map matcher, which fetches road tiles over the network
    private final ExecutorService mapWorker = Executors.newSingleThreadExecutor();
    GoogleMap googleMap, detailMap;
    ClusterManager clusterManager;
    ClusterMarkerRenderer clusterRenderer;
    TileOverlay weatherOverlay;
    final MutePicker muteHelper = new MutePicker();
    final DisplayInfo deviceInfo = new DisplayInfo();
    final TrackerPanel trackerPanel = new TrackerPanel();
    final SweepChart chart = new SweepChart();

    // ---- runnables ----
    final Runnable clockUpdater = this::updateClock;
    /**
     * Posted 10 s after each resume when dimAlertScreen is on; onPause removes it and undims.
     */
    final Runnable dimRunnable = () -> setDimmed(true);
    final Runnable displayMonitorRunnable = () -> DisplayCallback.startDisplayMonitor(this);
    final Runnable signalUpdateRunnable = this::updateSignal;
    final Runnable secondaryPollRunnable = this::pollSecondary;
    final Runnable startupRunnable = this::onStartupDone;
    /**
     * Posted 30 s after onCreate unless standalone; onStartupTimeout describes what it does.
     */
    final Runnable timeoutRunnable = this::onStartupTimeout;
    final Runnable obdStatsUpdater = this::refreshObdStats;
    /**
     * The one-second table tick; serviceAlerts posts it again at its end, so it keeps running
     * until destroyed.
     */
    private final Runnable tableRunnable = this::serviceAlerts;
    /**
     * Quits on ForegroundService's SHUTDOWN action. shutdownMode is set before finish, so a V1
     * disconnect that arrives afterwards does not send the user back to MainActivity.
     */
    private final BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            shutdownMode = true;
            finish();
        }
    };

    // ---- lifecycle ----

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // MODE 1 is standalone: the screen runs without the V1.
        standalone = intent.getIntExtra("MODE", 0) == 1;
        wakeScreen = intent.getBooleanExtra("WAKE_SCREEN", false);
        // Without the database the launcher waits for it and, given FROM = V1Screen, comes back.
        if (!JBV1App.isPrimaryDatabaseReady()) {
            Intent i = new Intent(this, LauncherActivity.class);
            // The extras are passed through, so the launcher can reopen this screen with the same
            // MODE and WAKE_SCREEN.
            if (intent.getExtras() != null) i.putExtras(intent.getExtras());
            i.putExtra("FROM", "V1Screen");
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            finish();
            // Returning here leaves statusBar null, which onDestroy takes to mean there is nothing
            // to undo.
            return;
        }
        // Counted only once the database is ready. stopRunning, guarded by running, takes the
        // count off again exactly once.
        JBV1App.runningCount.incrementAndGet();
        JBV1App.alertScreenRunning = running = true;
        // ForegroundService's auto quit arrives app-wide (car mode, BT device) or locally (Wi-Fi).
        IntentFilter quitFilter = new IntentFilter("com.obrivex.jbv1.intent.action.SHUTDOWN");
        // From API 33 a context-registered receiver takes an export flag; RECEIVER_NOT_EXPORTED
        // accepts the action only from this app.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(shutdownReceiver, quitFilter, RECEIVER_NOT_EXPORTED);
        else registerReceiver(shutdownReceiver, quitFilter);
        // The same receiver also listens on the local broadcast manager; onDestroy unregisters
        // both registrations.
        LocalBroadcastManager.getInstance(this).registerReceiver(shutdownReceiver, quitFilter);
        if (wakeScreen) {
            // API 27 added these activity methods; older versions get the equivalent window flags
            // instead.
            if (Build.VERSION.SDK_INT >= 27) {
                setShowWhenLocked(true);
                setTurnScreenOn(true);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            }
        }
        // The display stays on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.v1_screen);
        bindViews();
        // DisplayUtil blinks the priority icons of a new priority alert with it.
        blinkAnimator = ValueAnimator.ofInt(255, 0, 255);
        blinkAnimator.setDuration(500);
        blinkAnimator.setRepeatCount(2);
        blinkAnimator.addUpdateListener(a -> DisplayUtil.setIconsAlpha(this, (int) a.getAnimatedValue()));
        // Must come before startHelpers and the enable calls below. Those read sabreEnabled,
        // carputerEnabled, handsFreeEnabled, showMap, weatherEnabled and showClock from the fields
        // this fills.
        loadPreferences();
        // bindControls needs the views that bindViews found, so it runs after it.
        bindControls();
        startMillis = System.currentTimeMillis();
        // Both start from the same wall-clock millisecond.
        sessionId = startMillis;
        portraitLayout = isPortrait();

        statusBar = new Toaster(this);
        messageBar = statusBar;
        notifier = statusBar;
        // AlertList keeps the alert records; the table and the switch panel read its alerts under
        // alertListLock.
        alertDisplayList = new AlertList(this);
        alertGrid = new GridManager(this, gridContainer);
        v1Control = JBV1App.radarManager;
        // MainActivity took the Connected event and then opened this screen.
        connectionStable = isV1Connected();
        // Only a demo run sets DEMO in returnToMain's intent.
        demoRun = JBV1App.radarManager != null && JBV1App.radarManager.isDemoMode();
        // DisplayCallback restarts this when the V1 is ready and removes it once the V1 gives its version.
        if (!standalone) uiHandler.postDelayed(timeoutRunnable, 30000);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The stream whose volume panel setAudioControl shows.
        audioStream = AudioManager.STREAM_MUSIC;
        // The utterance listener is attached only when the engine reports SUCCESS on starting.
        textToSpeech = new TextToSpeech(getApplicationContext(), status -> {
            if (status == TextToSpeech.SUCCESS) textToSpeech.setOnUtteranceProgressListener(new SpeechListener());
        });
        startHelpers();
        if (carputerEnabled) enableCarputer();
        if (handsFreeEnabled) connectHeadset();
        // showMapView sets mapVisible, and updateMapVisibility then recomputes it from showMap and
        // mapHidden and sets the containers to match.
        if (showMap) showMapView();
        updateMapVisibility();
        // Started again in configureMap once the map is ready; that second start adds the weather
        // tile overlay.
        if (weatherEnabled) startWeatherUpdates();
        setStatusMessage(standalone ? "Standalone" : "Connecting...");
        updateModeText();
        // updateClock reposts itself every 15 s for as long as showClock stays on.
        if (showClock) handler.post(clockUpdater);
        logEvent("v1screen", standalone ? "standalone start" : "start", 0);
    }

    /** The optional helpers; one that cannot start is logged and left out, the screen runs on. */
    private void startHelpers() {
        try {
            aircraftClient = new AircraftClient(this);
            aircraftClient.uiHandler = uiHandler;
        } catch (Exception e) {
            Log.e(TAG, "aircraft client", e);
        }
        try {
            alertMarkClient = new AlertMarkClient(this);
            // Both clients share one try, so if AlertClient throws, alertMarkClient can be set
            // while alertClient stays null.
            alertClient = new AlertClient(getApplicationContext(), null, this);
        } catch (Exception e) {
            Log.e(TAG, "alert clients", e);
        }
        try {
            // Only with the Sabre setting on and its plug-in present. Otherwise sabreClient stays
            // null, and canReportAlert and canVote return false.
            if (sabreEnabled && SabreClient.isPluginInstalled(this)) {
                sabreClient = new SabreClient(getApplicationContext(), (client, version) ->
                        logEvent("sabre", "plugin " + version, 0));
                // The same client also serves threat reports through dismissThreat.
                threatReporter = sabreClient;
            }
        } catch (Exception e) {
            Log.e(TAG, "sabre client", e);
        }
        try {
            // The four callbacks only keep scanPaused in step with the scanner.
            trackerDetector = new TrackerDetector(getApplicationContext(), new TrackerDetector.ScanListener() {
                @Override public void onScanStarted() { scanPaused = false; }
                @Override public void onAutoStop(boolean auto) { scanPaused = true; }
                @Override public void onScanPaused() { scanPaused = true; }
                @Override public void onScanResumed() { scanPaused = false; }
            });
        } catch (Exception e) {
            Log.e(TAG, "tracker detector", e);
        }
        try {
            // outside devices set up in Preferences: the OBD-II adapter and the BLE switch panel
            if (!ps("obd2Device", "").isEmpty()) {
                // The stats view is inflated into the root view, and refreshObdStats starts a
                // second later, then reposts itself each second.
                obdMonitor = new ObdMonitor(getApplicationContext());
                getLayoutInflater().inflate(R.layout.obd_stats, M6, true);
                handler.postDelayed(obdStatsUpdater, 1000);
            }
            // The panel starts only with switchEnabled on and a stored switchDevice of exactly 17
            // characters. Otherwise switchPanel stays null and updateSwitchPanel does nothing.
            if (pb("switchEnabled", false) && ps("switchDevice", "").length() == 17) {
                switchPanel = new SwitchPanel(getApplicationContext(), false, new SwitchPanelEvents());
            }
        } catch (Exception e) {
            Log.e(TAG, "obd or switch panel", e);
        }
        try {
            // Fixes arrive in onFix; the tracker itself starts on resume.
            locationTracker = new LocationTracker(getApplicationContext(), this::onFix);
            mapMatcher = new MapMatcher(getApplicationContext());
        } catch (Exception e) {
            Log.e(TAG, "location", e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // shouldTrackLocation reads this: in the background, location is still wanted only with
        // the overlay on.
        isInBackground = false;
        // Checked on each resume, because the user may have granted or revoked the overlay
        // permission meanwhile.
        overlayAvailable = Settings.canDrawOverlays(this);
        // Set again on each resume so that V1 events come to this screen. A standalone screen
        // never takes them.
        if (JBV1App.radarManager != null && !standalone) JBV1App.radarManager.setDelegate(this);
        try {
            // A start failure is only logged; the screen stays up, without fixes or tracker scans.
            if (locationTracker != null) locationTracker.startAll();
            if (trackerDetector != null) trackerDetector.start();
        } catch (Exception e) {
            Log.e(TAG, "location or tracker start", e);
        }
        // Removing the tick first keeps a single table tick running, however many times the screen
        // resumes.
        uiHandler.removeCallbacks(tableRunnable);
        uiHandler.postDelayed(tableRunnable, 1000);
        overrides = null;   // the override list may have been edited meanwhile
        // Runs on aroundWorker, queued behind any fetch in progress, so it stays off the UI
        // thread.
        aroundWorker.execute(() -> {
            // ADS-B polling follows the aircraft settings, which may have changed meanwhile
            try {
                if (aircraftClient != null) aircraftClient.applyPreferences();
            } catch (Exception e) {
                Log.e(TAG, "aircraft sources", e);
            }
        });
        // Dimming restarts its 10 s delay on each resume.
        if (dimAlertScreen) {
            handler.removeCallbacks(dimRunnable);
            handler.postDelayed(dimRunnable, 10000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isInBackground = true;
        // Leaving the screen cancels a pending dim and undims, so the screen comes back at full
        // brightness.
        handler.removeCallbacks(dimRunnable);
        setDimmed(false);
        // isFinishing is already known here, before the next screen resumes, so the running count
        // drops in time.
        if (isFinishing()) stopRunning();
    }

    /**
     * Once per screen, on finishing or destroy. A finishing screen pauses before the screen it
     * started opens, and MainActivity then must not count it as running.
     */
    private void stopRunning() {
        // The guard makes onPause and onDestroy together decrement the count only once.
        if (!running) return;
        running = false;
        JBV1App.runningCount.decrementAndGet();
        // Stays true while another alert screen is still counted.
        JBV1App.alertScreenRunning = JBV1App.runningCount.get() > 0;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // statusBar is null only when onCreate returned early because the database was not ready;
        // none of the registrations below exist then.
        if (statusBar == null) return;
        destroyed = true;
        stopRunning();
        // Both receiver registrations from onCreate are undone.
        unregisterReceiver(shutdownReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(shutdownReceiver);
        // Clears every queued runnable, including the table tick, the clock, dimming, OBD stats
        // and the voice restart.
        handler.removeCallbacksAndMessages(null);
        uiHandler.removeCallbacksAndMessages(null);
        // The delegate is dropped even when this screen is standalone and never set it.
        if (JBV1App.radarManager != null) JBV1App.radarManager.setDelegate(null);
        stopListening();
        if (locationTracker != null) locationTracker.stop();
        if (trackerDetector != null) trackerDetector.stop();
        if (aircraftClient != null) aircraftClient.destroy();
        if (alertMarkClient != null) alertMarkClient.destroy();
        if (alertClient != null) alertClient.release();
        if (obdMonitor != null) obdMonitor.stop();
        if (switchPanel != null) switchPanel.disconnect();
        if (signalTracker != null) signalTracker.destroy();
        // shutdownNow interrupts any fetch or map-matching task in progress and drops the tasks
        // still queued.
        aroundWorker.shutdownNow();
        mapWorker.shutdownNow();
        if (overridePresets != null) overridePresets.removeListener(null);
        if (alertGrid != null) alertGrid.unregisterListener();
        stopWeatherUpdates();
        // A recording still running is stopped and released.
        if (recorder != null) stopRecording();
        if (textToSpeech != null) textToSpeech.shutdown();
        if (bluetoothHeadset != null) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // The proxy obtained by connectHeadset is handed back.
            if (adapter != null) adapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
        }
        if (activeDialog != null && activeDialog.isShowing()) activeDialog.dismiss();
    }

    /** Reopened over itself (CLEAR_TOP): the wake request of the new intent is applied. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this intent rather than the first one.
        setIntent(intent);
        // Only turning the display on is applied, and only from API 27; show-over-lock from
        // onCreate stays as it was.
        if (intent.getBooleanExtra("WAKE_SCREEN", false) && Build.VERSION.SDK_INT >= 27) setTurnScreenOn(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Kept in step here because the activity is not recreated for this change.
        portraitLayout = isPortrait();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Keys that handleKeyEvent takes are consumed; all others go on to the system.
        if (handleKeyEvent(event)) return true;
        return super.dispatchKeyEvent(event);
    }

    private void bindViews() {
        // Each view is looked up once. An id missing from the layout leaves its field null, and
        // statusText, modeText, clockText and others are checked for null before use.
        M6 = findViewById(R.id.v1ScreenRoot);
        alertPanel = findViewById(R.id.alertPanel);
        ledPanel = findViewById(R.id.ledPanel);
        priorityLayer = findViewById(R.id.priorityLayer);
        priorityMask = findViewById(R.id.priorityMask);
        priorityInfoView = findViewById(R.id.priorityInfo);
        priorityOverlayView = findViewById(R.id.priorityOverlay);
        priorityBackground = findViewById(R.id.priorityBackground);
        priorityBiasIcon = findViewById(R.id.priorityBias);
        priorityDirIcon = findViewById(R.id.priorityDirection);
        priorityStrengthIcon = findViewById(R.id.priorityStrength);
        priorityStrengthMax = findViewById(R.id.priorityStrengthMax);
        priorityBandText = findViewById(R.id.priorityBand);
        priorityFreqText = findViewById(R.id.priorityFrequency);
        priorityDistText = findViewById(R.id.priorityDistance);
        priorityMuteText = findViewById(R.id.priorityMute);
        frontArrowImage = findViewById(R.id.frontArrow);
        sideArrowImage = findViewById(R.id.sideArrow);
        rearArrowImage = findViewById(R.id.rearArrow);
        strengthImage = findViewById(R.id.strengthImage);
        displayIcon = findViewById(R.id.displayIcon);
        tintIcon = findViewById(R.id.speedIcon);
        bogeyCounterView = findViewById(R.id.bogeyCounter);
        modeText = findViewById(R.id.modeText);
        statusText = findViewById(R.id.statusText);
        autoModeLabel = findViewById(R.id.autoModeLabel);
        clockText = findViewById(R.id.clockText);
        volumeText = findViewById(R.id.volumeText);
        weatherText = findViewById(R.id.weatherText);
        mainSpeedoView = findViewById(R.id.speedoText);
        insetView = findViewById(R.id.insetContainer);
        tableContainer = findViewById(R.id.alertTable);
        overlayContainer = findViewById(R.id.overlayTable);
        gridContainer = findViewById(R.id.alertGrid);
        mapControlsLayout = findViewById(R.id.mapControls);
        // The helper panels keep their own view references.
        deviceInfo.view = findViewById(R.id.deviceInfo);
        trackerPanel.view = findViewById(R.id.trackerPanel);
        chart.view = findViewById(R.id.sweepChart);
        gpsStatusIcon = findViewById(R.id.gpsStatusIcon);
        accuracyText = findViewById(R.id.accuracyText);
        altitudeText = findViewById(R.id.altitudeText);
        bearingText = findViewById(R.id.bearingText);
        v1SettingsText = findViewById(R.id.v1SettingsText);
        settingsButton = findViewById(R.id.settingsButton);
        markButton = findViewById(R.id.markButton);
        muteButton = findViewById(R.id.muteButton);
    }

    /** The controls the help legend describes: taps and long presses on the live screen. */
    private void bindControls() {
        // A tap on the priority area is forwarded to the priority alert's own click listener, if
        // it has one.
        alertPanel.setOnClickListener(v -> {
            if (priorityAlert != null && priorityAlert.clickListener != null) priorityAlert.clickListener.onClick(v);
        });
        alertPanel.setOnLongClickListener(v -> {
            togglePriorityDisplay();
            return true;
        });
        mainSpeedoView.setOnClickListener(v -> showMinimumSpeedDialog());
        displayIcon.setOnClickListener(v -> nextV1DisplayMode());
        settingsButton.setOnClickListener(v -> startActivity(new Intent(this, PrefsActivity.class)));
        // The mark button's visibility is read only once, here, so changing markButton takes
        // effect on the next screen.
        markButton.setVisibility(pb("markButton", false) ? View.VISIBLE : View.GONE);
        markButton.setOnClickListener(v -> storeUserMark());
        // userMute stays true until setSoundStartButton sees the V1 unmute.
        muteButton.setOnClickListener(v -> {
            userMute = true;
            handleMuteButton(false, false);
        });
        // The settings text, the device info and the sweep chart all open the same push dialog.
        View.OnClickListener push = v -> showPushDialog();
        v1SettingsText.setOnClickListener(push);
        deviceInfo.view.setOnClickListener(push);
        chart.view.setOnClickListener(push);
        gridContainer.setOnLongClickListener(v -> {
            GridSettingsDialog.showGridDialog(this);
            return true;
        });
        // Fills in the settings text at start.
        showV1Settings();
    }

    /** GPS status (green with a fix in the last 5 s, else red), accuracy, altimeter, compass, and the settings button below 2 m/s. */
    private void updateGpsViews() {
        // A fix counts as current for 5 s: a fix 4.2 s old shows green, one 5.1 s old shows red
        // with its readings blank.
        boolean fix = lastFixTime > 0 && JBV1Util.getElapsedRealtime() - lastFixTime <= 5000;
        String unit = metricUnits ? " m" : " ft";
        gpsStatusIcon.setColorFilter(fix ? Color.GREEN : Color.RED);
        // Accuracy and altitude are metres times smallUnitFactor: 10 m shows as 10 m, or in US
        // units as 32.8, rounded to 33 ft.
        accuracyText.setText(fix ? Math.round(screenAccuracy * smallUnitFactor) + unit : "");
        altitudeText.setText(fix ? Math.round(screenAltitude * smallUnitFactor) + unit : "");
        // Shows the compass point and whole degrees of the last heading, which onFix updates only
        // above 2 m/s.
        bearingText.setText(fix ? JBV1Util.getCompassPoint(heading) + " " + Math.round(heading) + "\u00b0" : "");
        // The settings button appears only below 2 m/s, about 7.2 km/h or 4.5 mph.
        settingsButton.setVisibility(currentSpeed < 2f ? View.VISIBLE : View.GONE);
    }

    // ---- settings ----

    private SharedPreferences prefs() {
        // The default preferences are cached app-wide on first use.
        if (JBV1App.defaultPrefs == null) JBV1App.defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        return JBV1App.defaultPrefs;
    }

    private boolean pb(String key, boolean def) {
        // A value stored under another type throws ClassCastException, and the default is then
        // returned.
        try { return prefs().getBoolean(key, def); } catch (Exception e) { return def; }
    }

    /** List preferences keep numbers as strings, seek bars as ints; both are read. */
    private int pi(String key, int def) {
        // getInt fails on a string value; the string is then parsed instead, so "3" reads as 3,
        // and "abc" returns def.
        try { return prefs().getInt(key, def); } catch (Exception e) {
            try { return Integer.parseInt(prefs().getString(key, String.valueOf(def)).trim()); } catch (Exception e2) { return def; }
        }
    }

    private long pl(String key, long def) {
        try { return prefs().getLong(key, def); } catch (Exception e) {
            try { return Long.parseLong(prefs().getString(key, String.valueOf(def)).trim()); } catch (Exception e2) { return def; }
        }
    }

    private float pf(String key, float def) {
        try { return prefs().getFloat(key, def); } catch (Exception e) {
            try { return Float.parseFloat(prefs().getString(key, String.valueOf(def)).trim()); } catch (Exception e2) { return def; }
        }
    }

    private double pd(String key, double def) {
        // Read through pf, so the value has only float precision: 3200.0 stays exact, but many
        // decimal fractions do not.
        return pf(key, (float) def);
    }

    private String ps(String key, String def) {
        try { return prefs().getString(key, def); } catch (Exception e) { return def; }
    }

    void loadPreferences() {
        // Reads every setting the screen and its helpers use. applyPreset calls this again after
        // loading a preset, and any key absent from the preferences then keeps the field's present
        // value.
        heatMapEnabled = pb("alertHeatMapHR", heatMapEnabled);
        trafficEnabled = pb("alertMapTraffic", trafficEnabled);
        weatherRangeOverride = pb("alertMapWeatherRangeOverride", weatherRangeOverride);
        autoDefenseMode = pb("autoSwitchTMG", autoDefenseMode);
        brightnessOverride = pb("brightnessOverride", brightnessOverride);
        carputerAdsb = pb("carputerAdsb", carputerAdsb);
        carputerEnabled = pb("carputerEnabled", carputerEnabled);
        carputerGps = pb("carputerGps", carputerGps);
        dimAlertScreen = pb("dimAlertScreen", dimAlertScreen);
        crossroadsEnabled = pb("displayCross", crossroadsEnabled);
        rssiMonitor = pb("leRssiMonitor", rssiMonitor);
        miniV1Display = pb("miniV1Display", miniV1Display);
        showClock = pb("showClock", showClock);
        overlayEnabled = pb("useOverlay", overlayEnabled);
        handsFreeEnabled = pb("voiceHandsFree", handsFreeEnabled);
        weatherEnabled = pb("weatherInfo", weatherEnabled);
        weatherInset = pb("weatherInset", weatherInset);
        // Read as an int; a list preference's string value is parsed by pi.
        v1DisplayMode = pi("v1DisplayMode", v1DisplayMode);
        v1TechDisplayMode = pi("v1TechDisplayMode", v1TechDisplayMode);
        v1NoActionIfCd = pb("v1NoActionIfCd", v1NoActionIfCd);
        geocoderEnabled = pb("geocoderEnabled", geocoderEnabled);
        showMap = pb("mapsEnabled", showMap);
        mapOrientation = pi("mapOrientation", mapOrientation);
        // useEnglish true means US units; metricUnits is derived from it at the end of this
        // method.
        useMiles = pb("useEnglish", useMiles);
        band0Enabled = pb("band0Enabled", band0Enabled);
        band0MuteExempt = pb("band0MuteExempt", band0MuteExempt);
        band1Enabled = pb("band1Enabled", band1Enabled);
        band1MuteExempt = pb("band1MuteExempt", band1MuteExempt);
        band2Enabled = pb("band2Enabled", band2Enabled);
        band2MuteExempt = pb("band2MuteExempt", band2MuteExempt);
        band3Enabled = pb("band3Enabled", band3Enabled);
        band3MuteExempt = pb("band3MuteExempt", band3MuteExempt);
        band4Enabled = pb("band4Enabled", band4Enabled);
        band4MuteExempt = pb("band4MuteExempt", band4MuteExempt);
        // Bands 1 to 4 each read their threshold, time mute, filter, silence, rear and side mute
        // strengths, and Otb settings under the same key pattern.
        band1Threshold = pi("band1Threshold", band1Threshold);
        band1TimeMute = pi("band1TimeMute", band1TimeMute);
        band1TimeMuteStrength = pi("band1TimeMuteStrength", band1TimeMuteStrength);
        band1FilterEnabled = pb("band1FilterEnabled", band1FilterEnabled);
        band1Silenced = pb("band1Silenced", band1Silenced);
        band1RearMuteStrength = pi("band1RearMuteStrength", band1RearMuteStrength);
        band1SideMuteStrength = pi("band1SideMuteStrength", band1SideMuteStrength);
        band1OtbMute = pb("band1OtbMute", band1OtbMute);
        band1OtbStrength = pi("band1OtbStrength", band1OtbStrength);
        band1OtbDirections = pi("band1OtbDirections", band1OtbDirections);
        band1OtbAutoClear = pb("band1OtbAutoClear", band1OtbAutoClear);
        band2Threshold = pi("band2Threshold", band2Threshold);
        band2TimeMute = pi("band2TimeMute", band2TimeMute);
        band2TimeMuteStrength = pi("band2TimeMuteStrength", band2TimeMuteStrength);
        band2FilterEnabled = pb("band2FilterEnabled", band2FilterEnabled);
        band2Silenced = pb("band2Silenced", band2Silenced);
        band2RearMuteStrength = pi("band2RearMuteStrength", band2RearMuteStrength);
        band2SideMuteStrength = pi("band2SideMuteStrength", band2SideMuteStrength);
        band2OtbMute = pb("band2OtbMute", band2OtbMute);
        band2OtbStrength = pi("band2OtbStrength", band2OtbStrength);
        band2OtbDirections = pi("band2OtbDirections", band2OtbDirections);
        band2OtbAutoClear = pb("band2OtbAutoClear", band2OtbAutoClear);
        band3Threshold = pi("band3Threshold", band3Threshold);
        band3TimeMute = pi("band3TimeMute", band3TimeMute);
        band3TimeMuteStrength = pi("band3TimeMuteStrength", band3TimeMuteStrength);
        band3FilterEnabled = pb("band3FilterEnabled", band3FilterEnabled);
        band3Silenced = pb("band3Silenced", band3Silenced);
        band3RearMuteStrength = pi("band3RearMuteStrength", band3RearMuteStrength);
        band3SideMuteStrength = pi("band3SideMuteStrength", band3SideMuteStrength);
        band3OtbMute = pb("band3OtbMute", band3OtbMute);
        band3OtbStrength = pi("band3OtbStrength", band3OtbStrength);
        band3OtbDirections = pi("band3OtbDirections", band3OtbDirections);
        band3OtbAutoClear = pb("band3OtbAutoClear", band3OtbAutoClear);
        band4Threshold = pi("band4Threshold", band4Threshold);
        band4TimeMute = pi("band4TimeMute", band4TimeMute);
        band4TimeMuteStrength = pi("band4TimeMuteStrength", band4TimeMuteStrength);
        band4FilterEnabled = pb("band4FilterEnabled", band4FilterEnabled);
        band4Silenced = pb("band4Silenced", band4Silenced);
        band4RearMuteStrength = pi("band4RearMuteStrength", band4RearMuteStrength);
        band4SideMuteStrength = pi("band4SideMuteStrength", band4SideMuteStrength);
        band4OtbMute = pb("band4OtbMute", band4OtbMute);
        band4OtbStrength = pi("band4OtbStrength", band4OtbStrength);
        band4OtbDirections = pi("band4OtbDirections", band4OtbDirections);
        band4OtbAutoClear = pb("band4OtbAutoClear", band4OtbAutoClear);
        // Announce and exclude-flagged settings exist only for bands 2 to 4.
        band2Announce = pb("band2Announce", band2Announce);
        band2ExcludeFlagged = pb("band2ExcludeFlagged", band2ExcludeFlagged);
        band3Announce = pb("band3Announce", band3Announce);
        band3ExcludeFlagged = pb("band3ExcludeFlagged", band3ExcludeFlagged);
        band4Announce = pb("band4Announce", band4Announce);
        band4ExcludeFlagged = pb("band4ExcludeFlagged", band4ExcludeFlagged);
        band0TimeMute = pi("band0TimeMute", band0TimeMute);
        band0RearMute = pb("band0RearMute", band0RearMute);
        band0Muted = pb("band0Muted", band0Muted);
        band2Muted = pb("band2Muted", band2Muted);
        band4Muted = pb("band4Muted", band4Muted);
        // Each band range reads Min, Max, Title and Repeat. Band 1 ranges 3 to 5 add Itb mute,
        // strength, directions and auto-clear keys. Band 2 ranges 1 to 5 and band 4 ranges 1 and 2
        // add Visible and FlashStrength as well. Band 3 range 1 has only Min, Max and Title.
        band1Range1Min = pi("band1Range1Min", band1Range1Min);
        band1Range1Max = pi("band1Range1Max", band1Range1Max);
        band1Range1Title = ps("band1Range1Title", band1Range1Title);
        band1Range1Repeat = pi("band1Range1Repeat", band1Range1Repeat);
        band1Range2Min = pi("band1Range2Min", band1Range2Min);
        band1Range2Max = pi("band1Range2Max", band1Range2Max);
        band1Range2Title = ps("band1Range2Title", band1Range2Title);
        band1Range2Repeat = pi("band1Range2Repeat", band1Range2Repeat);
        band1Range3Min = pi("band1Range3Min", band1Range3Min);
        band1Range3Max = pi("band1Range3Max", band1Range3Max);
        band1Range3Title = ps("band1Range3Title", band1Range3Title);
        band1Range3Repeat = pi("band1Range3Repeat", band1Range3Repeat);
        band1Range3ItbMute = pb("band1Range3ItbMute", band1Range3ItbMute);
        band1Range3ItbStrength = pi("band1Range3ItbStrength", band1Range3ItbStrength);
        band1Range3ItbDirections = pi("band1Range3ItbDirections", band1Range3ItbDirections);
        band1Range3ItbAutoClear = pb("band1Range3ItbAutoClear", band1Range3ItbAutoClear);
        band1Range4Min = pi("band1Range4Min", band1Range4Min);
        band1Range4Max = pi("band1Range4Max", band1Range4Max);
        band1Range4Title = ps("band1Range4Title", band1Range4Title);
        band1Range4Repeat = pi("band1Range4Repeat", band1Range4Repeat);
        band1Range4ItbMute = pb("band1Range4ItbMute", band1Range4ItbMute);
        band1Range4ItbStrength = pi("band1Range4ItbStrength", band1Range4ItbStrength);
        band1Range4ItbDirections = pi("band1Range4ItbDirections", band1Range4ItbDirections);
        band1Range4ItbAutoClear = pb("band1Range4ItbAutoClear", band1Range4ItbAutoClear);
        band1Range5Min = pi("band1Range5Min", band1Range5Min);
        band1Range5Max = pi("band1Range5Max", band1Range5Max);
        band1Range5Title = ps("band1Range5Title", band1Range5Title);
        band1Range5Repeat = pi("band1Range5Repeat", band1Range5Repeat);
        band1Range5ItbMute = pb("band1Range5ItbMute", band1Range5ItbMute);
        band1Range5ItbStrength = pi("band1Range5ItbStrength", band1Range5ItbStrength);
        band1Range5ItbDirections = pi("band1Range5ItbDirections", band1Range5ItbDirections);
        band1Range5ItbAutoClear = pb("band1Range5ItbAutoClear", band1Range5ItbAutoClear);
        band2Range1Min = pi("band2Range1Min", band2Range1Min);
        band2Range1Max = pi("band2Range1Max", band2Range1Max);
        band2Range1Title = ps("band2Range1Title", band2Range1Title);
        band2Range1Repeat = pi("band2Range1Repeat", band2Range1Repeat);
        band2Range1Visible = pb("band2Range1Visible", band2Range1Visible);
        band2Range1FlashStrength = pi("band2Range1FlashStrength", band2Range1FlashStrength);
        band2Range1ItbMute = pb("band2Range1ItbMute", band2Range1ItbMute);
        band2Range1ItbStrength = pi("band2Range1ItbStrength", band2Range1ItbStrength);
        band2Range1ItbDirections = pi("band2Range1ItbDirections", band2Range1ItbDirections);
        band2Range1ItbAutoClear = pb("band2Range1ItbAutoClear", band2Range1ItbAutoClear);
        band2Range2Min = pi("band2Range2Min", band2Range2Min);
        band2Range2Max = pi("band2Range2Max", band2Range2Max);
        band2Range2Title = ps("band2Range2Title", band2Range2Title);
        band2Range2Repeat = pi("band2Range2Repeat", band2Range2Repeat);
        band2Range2Visible = pb("band2Range2Visible", band2Range2Visible);
        band2Range2FlashStrength = pi("band2Range2FlashStrength", band2Range2FlashStrength);
        band2Range2ItbMute = pb("band2Range2ItbMute", band2Range2ItbMute);
        band2Range2ItbStrength = pi("band2Range2ItbStrength", band2Range2ItbStrength);
        band2Range2ItbDirections = pi("band2Range2ItbDirections", band2Range2ItbDirections);
        band2Range2ItbAutoClear = pb("band2Range2ItbAutoClear", band2Range2ItbAutoClear);
        band2Range3Min = pi("band2Range3Min", band2Range3Min);
        band2Range3Max = pi("band2Range3Max", band2Range3Max);
        band2Range3Title = ps("band2Range3Title", band2Range3Title);
        band2Range3Repeat = pi("band2Range3Repeat", band2Range3Repeat);
        band2Range3Visible = pb("band2Range3Visible", band2Range3Visible);
        band2Range3FlashStrength = pi("band2Range3FlashStrength", band2Range3FlashStrength);
        band2Range3ItbMute = pb("band2Range3ItbMute", band2Range3ItbMute);
        band2Range3ItbStrength = pi("band2Range3ItbStrength", band2Range3ItbStrength);
        band2Range3ItbDirections = pi("band2Range3ItbDirections", band2Range3ItbDirections);
        band2Range3ItbAutoClear = pb("band2Range3ItbAutoClear", band2Range3ItbAutoClear);
        band2Range4Min = pi("band2Range4Min", band2Range4Min);
        band2Range4Max = pi("band2Range4Max", band2Range4Max);
        band2Range4Title = ps("band2Range4Title", band2Range4Title);
        band2Range4Repeat = pi("band2Range4Repeat", band2Range4Repeat);
        band2Range4Visible = pb("band2Range4Visible", band2Range4Visible);
        band2Range4FlashStrength = pi("band2Range4FlashStrength", band2Range4FlashStrength);
        band2Range4ItbMute = pb("band2Range4ItbMute", band2Range4ItbMute);
        band2Range4ItbStrength = pi("band2Range4ItbStrength", band2Range4ItbStrength);
        band2Range4ItbDirections = pi("band2Range4ItbDirections", band2Range4ItbDirections);
        band2Range4ItbAutoClear = pb("band2Range4ItbAutoClear", band2Range4ItbAutoClear);
        band2Range5Min = pi("band2Range5Min", band2Range5Min);
        band2Range5Max = pi("band2Range5Max", band2Range5Max);
        band2Range5Title = ps("band2Range5Title", band2Range5Title);
        band2Range5Repeat = pi("band2Range5Repeat", band2Range5Repeat);
        band2Range5Visible = pb("band2Range5Visible", band2Range5Visible);
        band2Range5FlashStrength = pi("band2Range5FlashStrength", band2Range5FlashStrength);
        band2Range5ItbMute = pb("band2Range5ItbMute", band2Range5ItbMute);
        band2Range5ItbStrength = pi("band2Range5ItbStrength", band2Range5ItbStrength);
        band2Range5ItbDirections = pi("band2Range5ItbDirections", band2Range5ItbDirections);
        band2Range5ItbAutoClear = pb("band2Range5ItbAutoClear", band2Range5ItbAutoClear);
        band3Range1Min = pi("band3Range1Min", band3Range1Min);
        band3Range1Max = pi("band3Range1Max", band3Range1Max);
        band3Range1Title = ps("band3Range1Title", band3Range1Title);
        band4Range1Min = pi("band4Range1Min", band4Range1Min);
        band4Range1Max = pi("band4Range1Max", band4Range1Max);
        band4Range1Title = ps("band4Range1Title", band4Range1Title);
        band4Range1Repeat = pi("band4Range1Repeat", band4Range1Repeat);
        band4Range1Visible = pb("band4Range1Visible", band4Range1Visible);
        band4Range1FlashStrength = pi("band4Range1FlashStrength", band4Range1FlashStrength);
        band4Range1ItbMute = pb("band4Range1ItbMute", band4Range1ItbMute);
        band4Range1ItbStrength = pi("band4Range1ItbStrength", band4Range1ItbStrength);
        band4Range1ItbDirections = pi("band4Range1ItbDirections", band4Range1ItbDirections);
        band4Range1ItbAutoClear = pb("band4Range1ItbAutoClear", band4Range1ItbAutoClear);
        band4Range2Min = pi("band4Range2Min", band4Range2Min);
        band4Range2Max = pi("band4Range2Max", band4Range2Max);
        band4Range2Title = ps("band4Range2Title", band4Range2Title);
        band4Range2Repeat = pi("band4Range2Repeat", band4Range2Repeat);
        band4Range2Visible = pb("band4Range2Visible", band4Range2Visible);
        band4Range2FlashStrength = pi("band4Range2FlashStrength", band4Range2FlashStrength);
        band4Range2ItbMute = pb("band4Range2ItbMute", band4Range2ItbMute);
        band4Range2ItbStrength = pi("band4Range2ItbStrength", band4Range2ItbStrength);
        band4Range2ItbDirections = pi("band4Range2ItbDirections", band4Range2ItbDirections);
        band4Range2ItbAutoClear = pb("band4Range2ItbAutoClear", band4Range2ItbAutoClear);
        aircraftAltIcon = pb("aircraftAltIcon", aircraftAltIcon);
        alertSoundsEnabled = pb("alertSoundsEnabled", alertSoundsEnabled);
        allowCustom = pb("allowCustom", allowCustom);
        allowHeat = pb("allowHeat", allowHeat);
        allowLaser = pb("allowLaser", allowLaser);
        allowPrimaryBand = pb("allowPrimaryBand", allowPrimaryBand);
        allowSecondaryBand = pb("allowSecondaryBand", allowSecondaryBand);
        altArrowIcons = pb("altArrowIcons", altArrowIcons);
        altMode = pb("altMode", altMode);
        autoTheme = pb("autoTheme", autoTheme);
        bandFilterEnabled = pb("bandFilterEnabled", bandFilterEnabled);
        boldPriorityFreq = pb("boldPriorityFreq", boldPriorityFreq);
        btLedAlwaysPref = pb("btLedAlwaysPref", btLedAlwaysPref);
        cardStyle = pb("cardStyle", cardStyle);
        chartOnlyWithImage = pb("chartOnlyWithImage", chartOnlyWithImage);
        closeFlaggedAlerts = pb("closeFlaggedAlerts", closeFlaggedAlerts);
        closeLogicMutedAlerts = pb("closeLogicMutedAlerts", closeLogicMutedAlerts);
        closeUnmutedAlerts = pb("closeUnmutedAlerts", closeUnmutedAlerts);
        closeV1MutedAlerts = pb("closeV1MutedAlerts", closeV1MutedAlerts);
        dimInactive = pb("dimInactive", dimInactive);
        flagMutedPriority = pb("flagMutedPriority", flagMutedPriority);
        flagStrongAlerts = pb("flagStrongAlerts", flagStrongAlerts);
        fuelEnabled = pb("fuelEnabled", fuelEnabled);
        geoAltIcon = pb("geoAltIcon", geoAltIcon);
        gpsAltIcon = pb("gpsAltIcon", gpsAltIcon);
        graphAutoScale = pb("graphAutoScale", graphAutoScale);
        graphScanWidth = pb("graphScanWidth", graphScanWidth);
        hideOnLowSpeed = pb("hideOnLowSpeed", hideOnLowSpeed);
        holdEnabled = pb("holdEnabled", holdEnabled);
        ignoreGeneralCommands = pb("ignoreGeneralCommands", ignoreGeneralCommands);
        ignorePriority = pb("ignorePriority", ignorePriority);
        insetForced = pb("insetForced", insetForced);
        invertDim = pb("invertDim", invertDim);
        italicHitAlerts = pb("italicHitAlerts", italicHitAlerts);
        italicHits = pb("italicHits", italicHits);
        itbOtbEnabled = pb("itbOtbEnabled", itbOtbEnabled);
        junkResetEnabled = pb("junkResetEnabled", junkResetEnabled);
        kMuteEnabled = pb("kMuteEnabled", kMuteEnabled);
        kMuteUnmuteAtStart = pb("kMuteUnmuteAtStart", kMuteUnmuteAtStart);
        kMuteUnmuteLater = pb("kMuteUnmuteLater", kMuteUnmuteLater);
        learningDisabled = pb("learningDisabled", learningDisabled);
        learningOverride = pb("learningOverride", learningOverride);
        lowPriorityMute = pb("lowPriorityMute", lowPriorityMute);
        maskForced = pb("maskForced", maskForced);
        muteOffOverride = pb("muteOffOverride", muteOffOverride);
        muteRearAlerts = pb("muteRearAlerts", muteRearAlerts);
        navEnabled = pb("navEnabled", navEnabled);
        orientationAlert = pb("orientationAlert", orientationAlert);
        pickerEnabled = pb("pickerEnabled", pickerEnabled);
        policeDiamondIcon = pb("policeDiamondIcon", policeDiamondIcon);
        pulseAnimation = pb("pulseAnimation", pulseAnimation);
        quickRemute = pb("quickRemute", quickRemute);
        radarAltIcon = pb("radarAltIcon", radarAltIcon);
        rearFacing = pb("rearFacing", rearFacing);
        rearUsesFrontStrength = pb("rearUsesFrontStrength", rearUsesFrontStrength);
        rotateBias = pb("rotateBias", rotateBias);
        shortMuteLabel = pb("shortMuteLabel", shortMuteLabel);
        showAircraftChart = pb("showAircraftChart", showAircraftChart);
        showBiasArrow = pb("showBiasArrow", showBiasArrow);
        showBiasBar = pb("showBiasBar", showBiasBar);
        showFrontRearRatio = pb("showFrontRearRatio", showFrontRearRatio);
        showPeakStrength = pb("showPeakStrength", showPeakStrength);
        showSignalBarIcon = pb("showSignalBarIcon", showSignalBarIcon);
        showSignalGraph = pb("showSignalGraph", showSignalGraph);
        soundButtonsDisabled = pb("soundButtonsDisabled", soundButtonsDisabled);
        suppressMutedPriority = pb("suppressMutedPriority", suppressMutedPriority);
        sweepAltIcon = pb("sweepAltIcon", sweepAltIcon);
        useAlternateLevels = pb("useAlternateLevels", useAlternateLevels);
        useCompactLayout = pb("useCompactLayout", useCompactLayout);
        useModeB = pb("useModeB", useModeB);
        usePriorityCompare = pb("usePriorityCompare", usePriorityCompare);
        useRearLabel = pb("useRearLabel", useRearLabel);
        useRecordUpdate = pb("useRecordUpdate", useRecordUpdate);
        priorityOnly = pb("priorityOnly", priorityOnly);
        logicUnmuteBlocked = pb("logicUnmuteBlocked", logicUnmuteBlocked);
        serialRequired = pb("serialRequired", serialRequired);
        alertingEnabled = pb("alertingEnabled", alertingEnabled);
        alertsActive = pb("alertsActive", alertsActive);
        displayEnabled = pb("displayEnabled", displayEnabled);
        announceOn = pb("announceOn", announceOn);
        autoScan = pb("autoScan", autoScan);
        bandEnabledCsa = pb("bandEnabledCsa", bandEnabledCsa);
        bandEnabledK = pb("bandEnabledK", bandEnabledK);
        bandEnabledKa = pb("bandEnabledKa", bandEnabledKa);
        bandEnabledLaser = pb("bandEnabledLaser", bandEnabledLaser);
        bandEnabledX = pb("bandEnabledX", bandEnabledX);
        carputerUiEnabled = pb("carputerUiEnabled", carputerUiEnabled);
        checkRepeats = pb("checkRepeats", checkRepeats);
        confirmAircraftActions = pb("confirmAircraftActions", confirmAircraftActions);
        confirmAlertActions = pb("confirmAlertActions", confirmAlertActions);
        confirmMarkActions = pb("confirmMarkActions", confirmMarkActions);
        confirmRowActions = pb("confirmRowActions", confirmRowActions);
        detailedRows = pb("detailedRows", detailedRows);
        displayMonitorEnabled = pb("displayMonitorEnabled", displayMonitorEnabled);
        handleUnmutedAlerts = pb("handleUnmutedAlerts", handleUnmutedAlerts);
        insetAllowed = pb("insetAllowed", insetAllowed);
        ledPanelEnabled = pb("ledPanelEnabled", ledPanelEnabled);
        mapControlsEnabled = pb("mapControlsEnabled", mapControlsEnabled);
        maskEnabled = pb("maskEnabled", maskEnabled);
        modeUpdatesEnabled = pb("modeUpdatesEnabled", modeUpdatesEnabled);
        muteOffAllowed = pb("muteOffAllowed", muteOffAllowed);
        muteOffEnabled = pb("muteOffEnabled", muteOffEnabled);
        policeIcon = pb("policeIcon", policeIcon);
        postDisplayUpdates = pb("postDisplayUpdates", postDisplayUpdates);
        reportingEnabled = pb("reportingEnabled", reportingEnabled);
        sabreEnabled = pb("sabreEnabled", sabreEnabled);
        showDistance = pb("showDistance", showDistance);
        showLaserIcon = pb("showLaserIcon", showLaserIcon);
        showSignalBars = pb("showSignalBars", showSignalBars);
        showStrengthMax = pb("showStrengthMax", showStrengthMax);
        threatReportingEnabled = pb("threatReportingEnabled", threatReportingEnabled);
        useMetricDistance = pb("useMetricDistance", useMetricDistance);
        alertColorScheme = pi("alertColorScheme", alertColorScheme);
        bandColorMode = pi("bandColorMode", bandColorMode);
        directionColor = pi("directionColor", directionColor);
        distanceMode = pi("distanceMode", distanceMode);
        freqColorMode = pi("freqColorMode", freqColorMode);
        headerColorMode = pi("headerColorMode", headerColorMode);
        iconColorMode = pi("iconColorMode", iconColorMode);
        linkMode = pi("linkMode", linkMode);
        logicMode = pi("logicMode", logicMode);
        muteAction = pi("muteAction", muteAction);
        muteLabelStyle = pi("muteLabelStyle", muteLabelStyle);
        overlayMode = pi("overlayMode", overlayMode);
        rankMode = pi("rankMode", rankMode);
        sortOrder = pi("sortOrder", sortOrder);
        statusCodeMode = pi("statusCodeMode", statusCodeMode);
        strengthColorMode = pi("strengthColorMode", strengthColorMode);
        symbolStyle = pi("symbolStyle", symbolStyle);
        tableMode = pi("tableMode", tableMode);
        chartOptions = pi("chartOptions", chartOptions);
        chartStyle = pi("chartStyle", chartStyle);
        displayModeA = pi("displayModeA", displayModeA);
        techDisplayModeA = pi("techDisplayModeA", techDisplayModeA);
        alertTableType = pi("alertTableType", alertTableType);
        overlayType = pi("overlayType", overlayType);
        displayModeB = pi("displayModeB", displayModeB);
        techDisplayModeB = pi("techDisplayModeB", techDisplayModeB);
        alertLogTarget = pi("alertLogTarget", alertLogTarget);
        frontStrengthMax = pi("frontStrengthMax", frontStrengthMax);
        hondaMaxStrength = pi("hondaMaxStrength", hondaMaxStrength);
        mazdaFrontStrengthMax = pi("mazdaFrontStrengthMax", mazdaFrontStrengthMax);
        mazdaRearStrengthMax = pi("mazdaRearStrengthMax", mazdaRearStrengthMax);
        kUnmuteStrength = pi("kUnmuteStrength", kUnmuteStrength);
        pingClearStrength = pi("pingClearStrength", pingClearStrength);
        maxBarStrength = pi("maxBarStrength", maxBarStrength);
        strengthFloor = pi("strengthFloor", strengthFloor);
        kaLimit = pi("kaLimit", kaLimit);
        kLimit = pi("kLimit", kLimit);
        xLimit = pi("xLimit", xLimit);
        freqTolerance = pi("freqTolerance", freqTolerance);
        secondaryTolerance = pi("secondaryTolerance", secondaryTolerance);
        burstWindowMs = pi("burstWindowMs", burstWindowMs);
        nearDistance = pi("nearDistance", nearDistance);
        recentLimit = pi("recentLimit", recentLimit);
        repeatLimit = pi("repeatLimit", repeatLimit);
        secondaryPollInterval = pi("secondaryPollInterval", secondaryPollInterval);
        chartRange = pi("chartRange", chartRange);
        insetZoom = pi("insetZoom", insetZoom);
        // The timeouts are read as longs, parsed from strings where a list preference keeps them.
        timeoutType1 = pl("timeoutType1", timeoutType1);
        timeoutType2 = pl("timeoutType2", timeoutType2);
        timeoutType3 = pl("timeoutType3", timeoutType3);
        timeoutType4 = pl("timeoutType4", timeoutType4);
        alertTimeout = pl("alertTimeout", alertTimeout);
        kMuteWindow = pl("kMuteWindow", kMuteWindow);
        snoozeDuration = pl("snoozeDuration", snoozeDuration);
        staleAgeMillis = pl("staleAgeMillis", staleAgeMillis);
        pingInterval = pl("pingInterval", pingInterval);
        expireDelay = pl("expireDelay", expireDelay);
        // The alpha values are read as floats, parsed from strings where needed.
        expiredAlpha = pf("expiredAlpha", expiredAlpha);
        kHandledAlpha = pf("kHandledAlpha", kHandledAlpha);
        kRecentAlpha = pf("kRecentAlpha", kRecentAlpha);
        kSyncedAlpha = pf("kSyncedAlpha", kSyncedAlpha);
        kaHandledAlpha = pf("kaHandledAlpha", kaHandledAlpha);
        kaRecentAlpha = pf("kaRecentAlpha", kaRecentAlpha);
        kaSyncedAlpha = pf("kaSyncedAlpha", kaSyncedAlpha);
        laserHandledAlpha = pf("laserHandledAlpha", laserHandledAlpha);
        laserSyncedAlpha = pf("laserSyncedAlpha", laserSyncedAlpha);
        popHandledAlpha = pf("popHandledAlpha", popHandledAlpha);
        staleAlertAlpha = pf("staleAlertAlpha", staleAlertAlpha);
        xHandledAlpha = pf("xHandledAlpha", xHandledAlpha);
        xRecentAlpha = pf("xRecentAlpha", xRecentAlpha);
        xSyncedAlpha = pf("xSyncedAlpha", xSyncedAlpha);
        // Read through pd, so with float precision only.
        radarRange = pd("radarRange", radarRange);
        gpsAlertRange = pd("gpsAlertRange", gpsAlertRange);
        businessTitle = ps("businessTitle", businessTitle);
        businessShortTitle = ps("businessShortTitle", businessShortTitle);
        cameraTitle = ps("cameraTitle", cameraTitle);
        cameraShortTitle = ps("cameraShortTitle", cameraShortTitle);
        markTitle = ps("markTitle", markTitle);
        markShortTitle = ps("markShortTitle", markShortTitle);
        labelType4 = ps("labelType4", labelType4);
        labelType7 = ps("labelType7", labelType7);
        labelType8 = ps("labelType8", labelType8);
        markType4Label = ps("markType4Label", markType4Label);
        markType7Label = ps("markType7Label", markType7Label);
        markType8Label = ps("markType8Label", markType8Label);
        sweepType4Label = ps("sweepType4Label", sweepType4Label);
        sweepType7Label = ps("sweepType7Label", sweepType7Label);
        sweepType8Label = ps("sweepType8Label", sweepType8Label);
        sweepType4ShortLabel = ps("sweepType4ShortLabel", sweepType4ShortLabel);
        sweepType7ShortLabel = ps("sweepType7ShortLabel", sweepType7ShortLabel);
        sweepType8ShortLabel = ps("sweepType8ShortLabel", sweepType8ShortLabel);
        type4Label = ps("type4Label", type4Label);
        type7Label = ps("type7Label", type7Label);
        type8Label = ps("type8Label", type8Label);
        type4ShortLabel = ps("type4ShortLabel", type4ShortLabel);
        type7ShortLabel = ps("type7ShortLabel", type7ShortLabel);
        type8ShortLabel = ps("type8ShortLabel", type8ShortLabel);
        // pulseMarkers falls back to true on every read, not to the present value.
        pulseSettings.enabled = pb("pulseMarkers", true);
        String startPreset = ps("presetToLoadDefault", "");   // applied once the V1 is ready; empty: none
        // initialSelection stays null for an empty preference.
        initialSelection = startPreset.isEmpty() ? null : startPreset;
        // metricUnits follows useEnglish, and rangeUnitsMetric copies it.
        metricUnits = !useMiles;
        rangeUnitsMetric = metricUnits;
        // Must come after metricUnits is set, since its value picks the factors.
        applyUnits();
        // mapsNight off means day mode.
        dayMode = !pb("mapsNight", false);
        // The tech display takes its own A/B modes when useModeB selects them.
        isCompact = useCompactLayout;
        // "Tall" means a screen height over 700 dp.
        tall = getResources().getConfiguration().screenHeightDp > 700;
    }

    /** Distances are held in meters; these pick km/m or miles/feet for display. */
    private void applyUnits() {
        // Metric: 2500 m times 0.001 shows 2.5 km, and 300 m times 1.0 shows 300 m.
        if (metricUnits) {
            largeUnitFactor = longDistanceFactor = decimalScale = 0.001;
            smallUnitFactor = shortDistanceFactor = integerScale = 1.0;
            largeUnitThreshold = longDistanceThreshold = distanceThreshold = 1000.0;
        } else {
            // US units: 1609.344 m is one mile, so 3218.688 m shows 2 mi, and 100 m times 3.28084
            // shows 328 ft. The threshold of 160.9344 m is a tenth of a mile, as 1000 m is one
            // kilometre.
            largeUnitFactor = longDistanceFactor = decimalScale = 1.0 / 1609.344;
            smallUnitFactor = shortDistanceFactor = integerScale = 3.28084;
            largeUnitThreshold = longDistanceThreshold = distanceThreshold = 160.9344;
        }
    }

    void toggleUnits() {
        // Flips the units for this screen, stores useEnglish and updates the app-wide copy, so the
        // next loadPreferences and other screens keep the choice.
        metricUnits = !metricUnits;
        rangeUnitsMetric = metricUnits;
        useMiles = !metricUnits;
        prefs().edit().putBoolean("useEnglish", useMiles).apply();
        JBV1App.useEnglish = useMiles;
        applyUnits();
        statusBar.showStatus(metricUnits ? "Metric units" : "US units");
    }

    // ---- V1 link ----

    @Override
    public void onDisplayData(InfDisplayData data) {
        // Every display packet goes straight to DisplayCallback, which reads and updates this
        // screen's fields.
        DisplayCallback.displayCallback(this, data);
    }

    @Override
    public void onAlertTableReceived(List alertData) {
        // The table may hold AlertDataWrapper objects or raw AlertData. Raw entries are wrapped,
        // and anything else is dropped.
        ArrayList<AlertDataWrapper> wrapped = new ArrayList<>();
        for (Object o : alertData) {
            if (o instanceof AlertDataWrapper) wrapped.add((AlertDataWrapper) o);
            else if (o instanceof AlertData) wrapped.add(new AlertDataWrapper((AlertData) o));
        }
        // One timestamp is used for both the list update and the table refresh.
        final long now = JBV1Util.getElapsedRealtime();
        alertsPending = wrapped.size();
        synchronized (alertListLock) {
            alertDisplayList.updateAlerts(wrapped, now);
        }
        // The table views change on the UI thread.
        runOnUiThread(() -> refreshAlertTable(now));
    }

    @Override
    public void onConnectionChanged(ConnectionEvent event) {
        logEvent("v1 connection", String.valueOf(event), 0);
        // Connected and ConnectionLost only change the status line and the link flag; only a
        // failure or a disconnect leaves the screen.
        if (event == ConnectionEvent.Connected) {
            connectionStable = true;
            runOnUiThread(() -> setStatusMessage("Connected"));
        } else if (event == ConnectionEvent.ConnectionLost) {
            connectionStable = false;
            runOnUiThread(() -> setStatusMessage("Connection lost"));
        } else if (event == ConnectionEvent.ConnectionFailed || event == ConnectionEvent.Disconnected) {
            connectionStable = false;
            v1Ready = false;
            // Skipped after onDestroy or the shutdown receiver, which are already closing the
            // screen. ConnectionFailed sets FAIL on the way home.
            if (!destroyed && !shutdownMode) runOnUiThread(() -> returnToMain(event == ConnectionEvent.ConnectionFailed));
        }
    }

    /** Back to the connect screen: FAIL when the V1 did not answer, DEMO when a demo ended. */
    private void returnToMain(boolean failed) {
        // ForegroundService is told of the disconnect before the home screen opens.
        sendAction("com.obrivex.jbv1.action.disconnected");
        Intent i = new Intent(this, MainActivity.class);
        // The end of a demo run sets DEMO, and FAIL is then left out even when the link failed.
        if (demoRun) i.putExtra("DEMO", true);
        else if (failed) i.putExtra("FAIL", true);
        // CLEAR_TOP brings the existing MainActivity to the top and finishes any screens above it.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }

    boolean isV1Connected() {
        // Always false when standalone.
        return !standalone && JBV1App.radarManager != null && JBV1App.radarManager.isConnected();
    }

    void startAlertData() {
        alertsActive = true;
        // Three requests go out one after another, without waiting. Each answer is handled in its
        // own callback, and each error is counted.
        JBV1App.radarManager.requestStartAlertData(err -> {
            if (err != null) {
                errorCount++;
                logEventDetail("v1 alert data", "start error", 0, String.valueOf(err));
            }
        });
        JBV1App.radarManager.requestUserBytes((data, err) -> {
            // autoMute takes the V1's own setting from its user bytes.
            if (err == null && data instanceof V19UserSettings) autoMute = ((V19UserSettings) data).getAutoMute();
        });
        // Sweep definitions are read only from a gen 2 V1, that is version 4.0 or above, as
        // v1VersionCallback sets it.
        if (gen2Mode) JBV1App.radarManager.requestAllSweepDefinitions((data, err) -> {
            if (err == null && data instanceof List) customSweeps = (List<SweepDefinition>) data;
        });
    }

    void v1VersionCallback(String version) {
        // Version 4.0 or above counts as gen 2: 4.0 is gen 2, 3.9 is not.
        gen2Mode = DisplayCallback.v1Version >= 4.0f;
        runOnUiThread(() -> deviceInfo.showConnected("V1 " + version));
    }

    void v1SerialCallback(String serial) {
        if (serial != null) logEvent("v1 serial", serial, 0);
    }

    void sendAction(String action) {
        try {
            Intent serviceIntent = new Intent(this, ForegroundService.class);
            serviceIntent.setAction(action);
            // From API 26, a service started while the app may be in the background has to be
            // started with startForegroundService.
            if (Build.VERSION.SDK_INT >= 26) startForegroundService(serviceIntent);
            else startService(serviceIntent);
        } catch (Exception e) {
            Log.e(TAG, "sendAction", e);
        }
    }

    void sendKillCommand(String label) {
        logEvent("v1 kill", label, 0);
        // Asks the V1 to mute, then speaks "Kill." whether or not the request succeeds.
        if (JBV1App.radarManager != null) JBV1App.radarManager.requestMute(true, err -> { if (err != null) errorCount++; });
        speak("Kill.", "kill");
    }

    void setIdleState() {
        setStatusMessage("Ready");
        resetPriorityViews();
        // Auto display mode picks its state again from DisplayCallback.hasActiveAlerts.
        if (v1DisplayMode == 2) applyDisplayMode();
    }

    void setStatusMessage(String message) {
        if (statusText != null) statusText.setText(message);
    }

    void showMessage(String message, int duration) {
        // A positive duration shows a long status message; zero or less shows a warning.
        if (duration > 0) statusBar.showStatusLong(message);
        else statusBar.showWarning(message);
    }

    private void onStartupDone() {
        setStatusMessage(isV1Connected() ? "Connected" : "Ready");
    }

    /** No version from the V1 within 30 s: the link is dropped and home says the V1 did not respond. */
    private void onStartupTimeout() {
        logEvent("v1 info", "startup timeout", 0);
        // The delegate is cleared before disconnecting, so this screen is no longer the one the
        // disconnect is reported to, and returnToMain runs from here.
        JBV1App.radarManager.setDelegate(null);
        JBV1App.radarManager.disconnect();
        returnToMain(true);
    }

    private void updateSignal() {
        // The 5 s loop ends once the link is gone, because it is not rescheduled then.
        if (JBV1App.radarManager == null || !isV1Connected()) return;
        // The RSSI shows in the status line only with rssiMonitor on; the loop keeps running
        // either way.
        if (rssiMonitor) JBV1App.radarManager.readRssi(rssi -> runOnUiThread(() -> {
            if (statusText != null) statusText.setText(rssi + " dBm");
        }));
        handler.postDelayed(signalUpdateRunnable, 5000);
    }

    private void pollSecondary() {
        // The interval is in seconds, so 10 reposts every 10000 ms. An interval of 0 or less, or a
        // lost link, ends the polling.
        if (secondaryPollInterval <= 0 || !isV1Connected()) return;
        // Only an error is acted on, by counting it.
        JBV1App.radarManager.requestCurrentVolume((data, err) -> { if (err != null) minorErrorCount++; });
        handler.postDelayed(secondaryPollRunnable, secondaryPollInterval * 1000L);
    }

    // ---- display mode, mute and V1 settings ----

    void applyDisplayMode() {
        // 0 = off, 1 = on, 2 = auto (dark while no alerts); other modes are left alone.
        if (v1DisplayMode == 0) setV1Display(false, false);
        else if (v1DisplayMode == 1) setV1Display(true, false);
        else if (v1DisplayMode == 2) DisplayCallback.setDisplayMode(DisplayCallback.hasActiveAlerts ? 3 : 2);
    }

    /** Tap on the V1 display button: on, off (dark), auto, in turn. */
    void nextV1DisplayMode() {
        // Auto (2) goes to on (1); otherwise a lit display goes to off (0) and a dark one to auto.
        // Mode 1 with the display on gives 0, and mode 0 with it off gives 2.
        v1DisplayMode = v1DisplayMode == 2 ? 1 : DisplayCallback.isDisplayOn() ? 0 : 2;
        applyDisplayMode();
        statusBar.showStatus(v1DisplayMode == 2 ? "V1 display auto" : v1DisplayMode == 1 ? "V1 display on" : "V1 display off");
    }

    void setV1Display(boolean on, boolean announce) {
        if (JBV1App.radarManager == null) return;
        // DisplayCallback records the new state only once the V1 accepts it; a refusal counts an
        // error.
        JBV1App.radarManager.requestSetDisplayState(DisplayCallback.v1DeviceId, on, false, err -> {
            if (err == null) DisplayCallback.setDisplayOn(on);
            else errorCount++;
        });
        if (announce) speak(on ? "Display on." : "Display off.", "v1 display");
    }

    /** Tap on the speedometer: the SAVVY's minimum alert speed for this run; the startup setting stays. */
    void showMinimumSpeedDialog() {
        // Index 0 writes 0, meaning none; any other index writes its number, so "40" at index 3
        // writes 40.
        String[] speeds = {"None", "20", "30", "40", "50", "60"};
        new android.app.AlertDialog.Builder(this).setTitle("Minimum alert speed").setItems(speeds, (d, which) ->
                JBV1App.radarManager.requestOverrideThumbwheel((byte) (which == 0 ? 0 : Integer.parseInt(speeds[which])), err -> runOnUiThread(() -> {
                    if (err == null) statusBar.showStatus("Minimum alert speed " + speeds[which]);
                    else statusBar.showWarning("SAVVY: " + err);
                }))).show();
    }

    void handleMuteButton(boolean silent, boolean fromV1) {
        synchronized (muteLock) {
            // muteRequested stays set until MutePicker.onUnmuted clears it.
            muteRequested = true;
            if (alertDisplayList != null) {
                if (silent) alertDisplayList.muteAllSilently();
                else alertDisplayList.muteAll();
            }
            // A mute that came from the V1 is not sent back to it.
            if (!fromV1 && JBV1App.radarManager != null) JBV1App.radarManager.requestMute(true, err -> { if (err != null) errorCount++; });
        }
    }

    void muteAlerts(boolean silent, boolean fromV1) {
        handleMuteButton(silent, fromV1);
    }

    void muteAlert(AlertRecord2 alert) {
        // Marking the alert as played keeps processUnmutedAlert from announcing it later.
        alert.isMuted = true;
        alert.isAudioPlayed = true;
    }

    void setMuteColor(int color) {
        if (priorityMuteText != null) priorityMuteText.setTextColor(color);
        // The mode letter takes the mute colour only outside user mode.
        if (modeText != null && !userMode) modeText.setTextColor(color);
    }

    /** DisplayCallback: false once the V1 mutes, true once it unmutes; the mute button follows. */
    void setSoundStartButton(boolean enabled) {
        if (enabled) userMute = false;
        muteButton.setEnabled(enabled);
    }

    /** false while the V1 is muted; on unmute the records' mutes end. */
    void setSoundStopButton(boolean enabled) {
        muteState = !enabled;
        if (enabled && alertDisplayList != null) alertDisplayList.unmuteAll();
    }

    void setSoundMuted(boolean muted) {
        // soundMuted silences both speak and triggerAlert until it is cleared.
        soundMuted = soundOff = muted;
        statusBar.showStatus(muted ? "Sound off" : "Sound on");
    }

    void setAudioControl(boolean enabled) {
        // ADJUST_SAME with FLAG_SHOW_UI only brings up the system volume panel and leaves the
        // volume as it is. Nothing happens when enabled is false.
        if (audioManager != null && enabled) audioManager.adjustStreamVolume(audioStream, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
    }

    void setAutoVolume(boolean on, boolean write, boolean quiet, boolean announce) {
        // Only the flag and the spoken confirmation change here.
        autoVolumeOn = on;
        if (announce) speak(on ? "Auto volume on." : "Auto volume off.", "auto volume");
    }

    void showVolume() {
        if (volumeText != null) volumeText.setText("VOL " + DisplayCallback.volumeCur);
    }

    void showPreviousVolume() {
        // Shows both the current and the previous volume, as in "VOL 5/3".
        if (volumeText != null) volumeText.setText("VOL " + DisplayCallback.volumeCur + "/" + DisplayCallback.volumePrev);
    }

    /** Reads the user bytes, lets change edit them and writes them back. */
    private void writeUserBytes(java.util.function.Consumer<byte[]> change, String message) {
        // Without a V1 link nothing is read or written, and nothing is said.
        if (!isV1Connected()) return;
        JBV1App.radarManager.requestUserBytes((data, err) -> {
            // A failed read counts an error and writes nothing.
            if (err != null || !(data instanceof V19UserSettings)) {
                errorCount++;
                return;
            }
            // Read-modify-write: change edits the V1's present bytes in place, so bits it leaves
            // alone keep the V1's values.
            byte[] bytes = ((V19UserSettings) data).getUserBytes();
            change.accept(bytes);
            JBV1App.radarManager.requestWriteUserBytes(bytes, err2 -> {
                // The confirmation is spoken only after the write succeeds.
                if (err2 == null) speak(message, "v1 settings");
                else errorCount++;
            });
        });
    }

    void setKaSensitivity(V19UserSettings.KaSensitivity sensitivity) {
        writeUserBytes(bytes -> {
            // V19UserSettings is built from the read bytes and sets the Ka sensitivity. At most
            // the first 6 of its bytes are copied back into the array that is written.
            V19UserSettings settings = new V19UserSettings(bytes);
            settings.setKaSensitivity(sensitivity);
            System.arraycopy(settings.getUserBytes(), 0, bytes, 0, Math.min(bytes.length, 6));
        }, "Ka " + sensitivity.name().toLowerCase(Locale.US) + ".");
    }

    // Bit places as V1SettingsActivity (K, X, BSM) and V1Profile (laser) write them.
    void setKBandEnabled(boolean on) {
        writeUserBytes(bytes -> JBV1Util.setBit(bytes, 2, 0, on), on ? "K band on." : "K band off.");
    }

    void setXBandEnabled(boolean on) {
        writeUserBytes(bytes -> JBV1Util.setBit(bytes, 2, 1, on), on ? "X band on." : "X band off.");
    }

    void setLaserEnabled(boolean on) {
        writeUserBytes(bytes -> JBV1Util.setBit(bytes, 0, 3, on), on ? "Laser on." : "Laser off.");
    }

    void toggleBsmPlus() {
        // bsmPlus flips here, before the write is sent; on is captured for the lambda and the
        // message.
        bsmPlus = !bsmPlus;
        final boolean on = bsmPlus;
        writeUserBytes(bytes -> JBV1Util.setBit(bytes, 1, 2, on), on ? "BSM plus on." : "BSM plus off.");
    }

    void toggleRestingDisplay() {
        restingDisplay = !restingDisplay;
        statusBar.showStatus(restingDisplay ? "Resting display on" : "Resting display off");
    }

    void setCustomFrequencies(boolean on) {
        customSweep = on;
        // Turning on writes the latest saved sweep set; turning off writes nothing to the V1.
        if (on) pushSweeps();
        statusBar.showStatus(on ? "Custom frequencies on" : "Custom frequencies off");
    }

    /** Writes the custom sweep set saved last to the V1. */
    void pushSweeps() {
        // The set with the greatest end is taken as the latest saved; when ends are equal, the
        // first one listed stays.
        TimedPayload latest = null;
        for (TimedPayload set : JBV1App.primaryDatabase.getCustomSweeps()) {
            if (latest == null || set.end > latest.end) latest = set;
        }
        // Nothing is written without a link or without a saved set.
        if (!isV1Connected() || latest == null) return;
        List<SweepDefinition> sweeps = savedSweeps(latest.label);
        JBV1App.radarManager.requestWriteSweepDefinitions(sweeps, (result, err) -> {
            // Only a 0 result with no error counts as written; customSweeps then takes the pushed
            // list.
            if (err == null && Integer.valueOf(0).equals(result)) {
                customSweeps = sweeps;
                speak("Sweeps pushed.", "sweeps");
            } else {
                errorCount++;
                speak("Sweeps not pushed.", "sweeps");
            }
        });
    }

    /** Tap on the V1 settings display: a saved profile or custom sweep set is written to the V1. */
    void showPushDialog() {
        ArrayList<TimedPayload> profiles = JBV1App.primaryDatabase.getProfiles();
        ArrayList<TimedPayload> sweepSets = JBV1App.primaryDatabase.getCustomSweeps();
        ArrayList<String> items = new ArrayList<>();
        for (TimedPayload p : profiles) items.add("Profile: " + p.label);
        for (TimedPayload p : sweepSets) items.add("Custom sweeps: " + p.label);
        // Profiles come first in the list and sweep sets after them: with 2 profiles, item 3 is
        // sweep set index 1.
        new android.app.AlertDialog.Builder(this).setTitle("Push to V1").setItems(items.toArray(new String[0]), (d, which) -> {
            if (which < profiles.size()) pushProfile(profiles.get(which).label);
            else pushSweepSet(sweepSets.get(which - profiles.size()).label);
        }).show();
    }

    /** A stored profile is the mode byte, the 6 user bytes and its label (V1SettingsActivity). */
    private void pushProfile(String name) {
        byte[] stored = JBV1App.primaryDatabase.getProfile(name);
        // A stored profile shorter than 7 bytes has no user bytes to write, and nothing happens
        // then.
        if (stored.length < 7 || !isV1Connected()) return;
        // Bytes 1 to 6 are the user bytes; byte 0, the mode byte, is not written.
        JBV1App.radarManager.requestWriteUserBytes(Arrays.copyOfRange(stored, 1, 7), err -> runOnUiThread(() -> {
            if (err != null) {
                statusBar.showWarning("Profile not written: " + err);
                return;
            }
            // The name is kept only once the V1 accepts the bytes, so the settings text shows what
            // the V1 holds.
            JBV1App.lastProfileName = name;
            showV1Settings();
        }));
    }

    /** Writes a saved sweep set to the V1; the V1's sweeps are read back into the chart. */
    private void pushSweepSet(String name) {
        List<SweepDefinition> sweeps = savedSweeps(name);
        // An empty set writes nothing.
        if (sweeps.isEmpty() || !isV1Connected()) return;
        JBV1App.radarManager.requestWriteSweepDefinitions(sweeps, (result, err) -> runOnUiThread(() -> {
            // A nonzero result shows in the warning as "sweep" followed by its value.
            if (err != null || !Integer.valueOf(0).equals(result)) {
                statusBar.showWarning("Sweeps not written: " + (err != null ? err : "sweep " + result));
                return;
            }
            JBV1App.lastSweepSetName = name;
            showV1Settings();
            // The V1's sweeps are read back, so the chart shows what the V1 holds rather than what
            // was sent.
            JBV1App.radarManager.requestAllSweepDefinitions((data, err2) -> runOnUiThread(() -> {
                if (err2 != null) return;
                customSweeps = (List<SweepDefinition>) data;
                chart.setChannels(toChannelArray(customSweeps));
                redrawChart();
            }));
        }));
    }

    /** A saved sweep set, 5 bytes a sweep (CustomSweepsActivity). */
    private List<SweepDefinition> savedSweeps(String label) {
        byte[] stored = JBV1App.primaryDatabase.readSweepSet(label);
        List<SweepDefinition> sweeps = new ArrayList<>();
        // Takes whole 5-byte groups only: 12 stored bytes give 2 sweeps, and the last 2 bytes are
        // left unread.
        for (int i = 0; i + 5 <= stored.length; i += 5) {
            SweepDefinition sweep = new SweepDefinition();
            sweep.buildFromBytes(stored, i);
            sweeps.add(sweep);
        }
        return sweeps;
    }

    /** The V1 settings display: the profile and custom sweeps last pushed. */
    void showV1Settings() {
        // An empty name shows as "-".
        v1SettingsText.setText("V1 settings: " + (JBV1App.lastProfileName.isEmpty() ? "-" : JBV1App.lastProfileName)
                + " / sweeps: " + (JBV1App.lastSweepSetName.isEmpty() ? "-" : JBV1App.lastSweepSetName));
    }

    /**
     * One {lower edge, upper edge} pair per sweep, in the list's order, for SweepChart.
     */
    int[][] toChannelArray(List<SweepDefinition> sweeps) {
        int[][] channels = new int[sweeps.size()][];
        for (int i = 0; i < sweeps.size(); i++) {
            SweepDefinition sweep = sweeps.get(i);
            channels[i] = new int[] {sweep.getLowerEdge(), sweep.getUpperEdge()};
        }
        return channels;
    }

    void redrawChart() {
        chart.draw();
    }

    /** Shows the mode letter the V1 displays while idle (see updateViews). */
    void updateModeText() {
        if (modeText == null) return;
        // Only the first letter shows. " " trims to empty and gives "U" in user mode, or nothing
        // otherwise; "A" shows A, and a longer image shows its first letter.
        String letter = modeIndicator.trim();
        modeText.setText(letter.isEmpty() ? (userMode ? "U" : "") : letter.substring(0, 1));
    }

    void updateHeader() {
        updateModeText();
        setStatusMessage(isV1Connected() ? "Connected" : (standalone ? "Standalone" : "Ready"));
    }

    void updateViews() {
        // The V1's bogey image becomes the mode letter only while no alert is active.
        if (bogeyImage != null && !bogeyImage.isEmpty() && !DisplayCallback.hasActiveAlerts) modeIndicator = bogeyImage;
        // With ledPanelEnabled off the LED panel is hidden here; this method never shows it again.
        if (ledPanel != null && !ledPanelEnabled) ledPanel.setVisibility(View.GONE);
    }

    void setAlertingState() {
        // An alert undims the screen, and auto display mode follows the new alert state.
        hasForegroundAlerts = DisplayCallback.hasActiveAlerts;
        if (hasForegroundAlerts && dimAlertScreen) setDimmed(false);
        if (v1DisplayMode == 2) applyDisplayMode();
    }

    void resetForJunk() {
        // The list is emptied under its lock, then the priority views are blanked.
        synchronized (alertListLock) {
            alertList.clear();
        }
        resetPriorityViews();
    }

    // ---- alert table and priority alert ----

    /** Runs every second: refreshes the records and keeps the table in step. */
    private void serviceAlerts() {
        // Once destroyed, the tick stops for good, because it is not reposted.
        if (destroyed) return;
        long now = JBV1Util.getElapsedRealtime();
        // Errors are only logged, so the repost below still happens and the tick keeps running.
        try {
            synchronized (alertListLock) {
                alertDisplayList.updateAlertDisplay(now);
            }
            refreshAlertTable(now);
            // The GPS views share the tick, so the fix indicator turns red 5 s after the last fix
            // even when no new fix arrives.
            updateGpsViews();
        } catch (Exception e) {
            Log.e(TAG, "serviceAlerts", e);
        }
        uiHandler.postDelayed(tableRunnable, 1000);
    }

    /**
     * Records that have a row in the table; used to find rows whose record is gone.
     */
    private final ArrayList<AlertRecord2> tableAlerts = new ArrayList<>();

    /** Adds a row for every tracked record that has none, refreshes the others, drops rows of records gone. */
    void refreshAlertTable(long now) {
        // The records are copied under their locks, so the rows are built with no lock held.
        ArrayList<AlertRecord2> records = new ArrayList<>();
        synchronized (alertListLock) {
            for (Object o : alertDisplayList.alerts) records.add((AlertRecord2) o);
        }
        synchronized (alertsLock) {
            records.addAll(alerts);
        }
        for (AlertRecord2 alert : records) {
            try {
                // The priority alert gets no table row while the priority bar shows it.
                if (alert == priorityAlert && !ignorePriority) {
                    // shown in the priority bar, which drops its row (DisplayUtil)
                } else if (alert.clusterView == null) {
                    // A record's row lives on the record, as clusterView, until the record leaves
                    // the list or closeAlert drops it.
                    alert.clusterView = new AlertRow(alert, this, now);
                    // with the priority alert display off, the priority alert's row heads the table
                    if (alert.clusterView.row != null && tableContainer != null)
                        tableContainer.addView(alert.clusterView.row, alert == priorityAlert ? 0 : tableContainer.getChildCount());
                    tableAlerts.add(alert);
                } else {
                    alert.clusterView.refresh(now);
                }
            } catch (Exception e) {
                Log.e(TAG, "alert row", e);
            }
        }
        // Iterates over a copy because rows are removed from tableAlerts inside the loop.
        for (AlertRecord2 alert : new ArrayList<>(tableAlerts)) {
            if (records.contains(alert)) continue;
            tableAlerts.remove(alert);
            if (alert.clusterView != null) {
                AlertTableUtil.removeTableRow(alert.clusterView.row);
                alert.clusterView.release();
                alert.clusterView = null;
            }
        }
        // When the priority alert is gone or missing, it falls back to the first record, and
        // AlertList's records come before the others.
        if (priorityAlert == null || !records.contains(priorityAlert)) {
            priorityAlert = records.isEmpty() ? null : records.get(0);
        }
        refreshTargets(now);
        // refreshAlertBar resets priorityChanged.
        refreshAlertBar(priorityChanged);
    }

    private ArrayList<ScreenTarget> shownTargets = new ArrayList<>();
    private int targetMode;   // 0 table rows, 1 overlay rows, 2 grid slots

    /**
     * Shows the road reports, marks, aircraft and trackers around the car, nearest first, each in
     * a grid slot when the table is minified to a grid, in an overlay row over the map when the
     * overlay is on, else in a table row; drops those no longer around.
     */
    private void refreshTargets(long now) {
        TargetList list = new TargetList();
        // reports within 45 degrees of the heading, or on the route when navigating
        if (alertClient != null) list.addBeaconEntries(alertClient.getNearbyAlerts(latitude, longitude, heading, navEnabled, 0, 45));
        if (alertMarkClient != null) list.addAlertMarkers(alertMarkClient.getVisibleAlerts(latitude, longitude, heading));
        if (aircraftClient != null) list.addAircraft(aircraftClient.getVisibleAircraft(latitude, longitude, false));
        ArrayList trackers = trackerDetector == null ? null : trackerDetector.getAlertTrackers();
        if (trackers != null) list.addBleTrackers(trackers);
        // Sorted by the car's position and heading; each target's index i below is its place on
        // screen.
        ArrayList<ScreenTarget> targets = list.sortByPriority(latitude, longitude, heading);
        ArrayList<Object> around = new ArrayList<>();
        // The grid takes precedence over the overlay, and the overlay needs the map to be shown.
        boolean grid = GridManager.minifyAlertTable, overlay = overlayEnabled && mapVisible;
        int mode = grid ? 2 : overlay ? 1 : 0;
        // When the display kind changes, every shown target is taken down, so none keeps a row of
        // the old kind.
        if (mode != targetMode) {
            for (ScreenTarget t : shownTargets) dropTarget(t);
            targetMode = mode;
        }
        for (int i = 0; i < targets.size(); i++) {
            ScreenTarget t = targets.get(i);
            around.add(t.getTarget());
            try {
                if (grid) {
                    // addSlot followed by moveSlot puts the target at place i.
                    alertGrid.addSlot(t, i);
                    alertGrid.moveSlot(t, i);
                    t.getGridItem().updateLastTouch();
                } else if (overlay) {
                    AlertTableUtil.setRowPosition(showOverlayRow(t, now).row, i);
                } else {
                    // Targets go below the alert records' rows: with 3 record rows, target 1 goes
                    // to position 4.
                    AlertTableUtil.setRowPosition(showTableRow(t, now).row, tableAlerts.size() + i);
                }
            } catch (Exception e) {
                Log.e(TAG, "target row", e);
                dropTarget(t);   // built for another table or overlay type: the next refresh builds it anew
            }
        }
        // Targets no longer returned are taken down; they are compared by their underlying object.
        for (ScreenTarget t : shownTargets) {
            if (!around.contains(t.getTarget())) dropTarget(t);
        }
        shownTargets = targets;
        if (grid) alertGrid.refresh();
    }

    /** The target's table row, refreshed, or a new one added to the table. */
    private AlertRow showTableRow(ScreenTarget t, long now) throws Exception {
        // Each kind caches its row on its own object: 1 on the screen model, 2 on the beacon
        // entry, 3 on the aircraft, and any other kind on the tracker entry.
        AlertRow row = t.kind == 1 ? t.screenModel.section : t.kind == 2 ? t.beaconEntry.iconInfo
                : t.kind == 3 ? t.aircraft.markerIcon : t.trackEntry.alertData;
        if (row != null) {
            row.refresh(now);
            return row;
        }
        if (t.kind == 1) row = t.screenModel.section = new AlertRow(t.screenModel, this, now);
        else if (t.kind == 2) row = t.beaconEntry.iconInfo = new AlertRow(t.beaconEntry, this, now);
        else if (t.kind == 3) row = t.aircraft.markerIcon = new AlertRow(t.aircraft, this, now);
        else row = t.trackEntry.alertData = new AlertRow(t.trackEntry, this, now);
        // Appended at the end; refreshTargets then moves it to its place.
        tableContainer.addView(row.row);
        return row;
    }

    /** The target's overlay row, refreshed, or a new one added to the overlay table. */
    private AlertOverlayRow showOverlayRow(ScreenTarget t, long now) throws Exception {
        // The overlay row uses a second field on the same objects, so a target can hold a table
        // row and an overlay row at once.
        AlertOverlayRow row = t.kind == 1 ? t.screenModel.alertGroup : t.kind == 2 ? t.beaconEntry.styleInfo
                : t.kind == 3 ? t.aircraft.iconSet : t.trackEntry.infoData;
        if (row != null) {
            row.UpdateDisplay(now);
            return row;
        }
        if (t.kind == 1) row = t.screenModel.alertGroup = new AlertOverlayRow(t.screenModel, this, now);
        else if (t.kind == 2) row = t.beaconEntry.styleInfo = new AlertOverlayRow(t.beaconEntry, this, now);
        else if (t.kind == 3) row = t.aircraft.iconSet = new AlertOverlayRow(t.aircraft, this, now);
        else row = t.trackEntry.infoData = new AlertOverlayRow(t.trackEntry, this, now);
        overlayContainer.addView(row.row);
        return row;
    }

    /** Takes the target off the table, the overlay and the grid. */
    private void dropTarget(ScreenTarget t) {
        // Clears and removes the target's rows, then a tracker's overlay row, then its grid slot.
        AlertTableUtil.clearAlertRow(t);
        AlertTableUtil.removeAlertRow(t);
        if (t.kind == 4 && t.trackEntry.infoData != null) {   // removeAlertRow leaves trackers alone
            AlertTableUtil.removeTableRow(t.trackEntry.infoData.row);
            t.trackEntry.infoData.ReleaseReferences();
            t.trackEntry.infoData = null;
        }
        alertGrid.removeFromSlot(t);
    }

    void refreshAlertBar(boolean changed) {
        // Read before posting, so the bar uses the time of this call.
        final long now = JBV1Util.getElapsedRealtime();
        // The priority views change on the UI thread.
        runOnUiThread(() -> {
            AlertRecord2 alert = priorityAlert;
            if (alert != null && !ignorePriority) DisplayUtil.showPriorityAlert(this, alert, now);
            else resetPriorityViews();
            updateSwitchPanel();
            // the mute control button is large while the priority alert is not muted
            muteButton.setTextSize(alert != null && !muteState && !JBV1Util.isMuted(alert) ? 28f : 14f);
        });
        // Reset at once, while the posted update runs later.
        priorityChanged = false;
    }

    /** Long press on the priority area: the priority alert shows at the top of the table instead, or back. */
    void togglePriorityDisplay() {
        ignorePriority = !ignorePriority;
        statusBar.showStatus(ignorePriority ? "Priority alert display off" : "Priority alert display on");
        // With the display turned off, this refresh gives the priority alert a row at the top of
        // the table.
        refreshAlertTable(JBV1Util.getElapsedRealtime());
    }

    void resetPriorityViews() {
        // All these views come from bindViews together, so one null check covers them all.
        if (priorityFreqText == null) return;
        priorityFreqText.setText("");
        priorityBandText.setText("");
        priorityDistText.setText("");
        priorityMuteText.setText("");
        priorityDirIcon.setImageDrawable(null);
        priorityStrengthIcon.setImageDrawable(null);
        priorityStrengthMax.setVisibility(View.INVISIBLE);
        priorityBiasIcon.setVisibility(View.INVISIBLE);
    }

    void clearPending() {
        pendingAlert = null;
        countPending = false;
        pendingCount = 0;
    }

    boolean isAlertActive(AlertRecord2 alert) {
        return alert != null && !alert.isClosed && !alert.isRemoved && !alert.isExpired;
    }

    boolean isTrackedAlert(AlertRecord2 alert) {
        synchronized (alertListLock) {
            return alertList.contains(alert);
        }
    }

    boolean isSilentRide(AlertRecord2 alert) {
        return alert.isRepeating && alert.isMuted;
    }

    boolean isRecent(long age) {
        // With the default limit, an age of 29999 is recent and 30000 is not.
        return age < recentLimit;
    }

    long getAlertTimeout(AlertRecord2 alert) {
        // The same alertTimeout is returned for every alert; the alert argument is not read.
        return alertTimeout;
    }

    boolean hasOption(int option) {
        // Tests one bit of the alertOptions preference, read fresh on each call: alertOptions 5
        // (binary 101) has options 0 and 2 set.
        return (pi("alertOptions", 0) & (1 << option)) != 0;
    }

    void closeAlert(AlertRecord2 alert) {
        // Closing marks the record, takes it off the priority bar and out of the table, and clears
        // priorityAlert so that the next refresh picks another.
        alert.isClosed = true;
        AlertTableUtil.removePriorityRow(alert);
        if (alert.clusterView != null) {
            AlertTableUtil.removeTableRow(alert.clusterView.row);
            alert.clusterView.release();
            alert.clusterView = null;
        }
        if (alert == priorityAlert) priorityAlert = null;
    }

    /** The existing-entry dialog's Remove: the alert's lockout, whitelist or snooze ends (isRemoved drops its marks). */
    void removeAlert(AlertRecord2 alert) {
        alert.isRemoved = true;
        // A whitelist stores the negated id (see whitelistAlert), so the absolute value is always
        // the stored mark's id.
        if (alert.lastSeenTime != 0) JBV1App.primaryDatabase.removeAlert(Math.abs(alert.lastSeenTime));
        // Zeroing lastPing also ends any snooze.
        alert.lastSeenTime = alert.lastPing = 0;
        alert.isExpired = false;
        statusBar.showMessage(alert.frequencyText + " removed");
    }

    void processUnmutedAlert(AlertRecord2 alert) {
        // An alert is announced only once, because triggerAlert and muteAlert both set
        // isAudioPlayed.
        if (handleUnmutedAlerts && !alert.isAudioPlayed) triggerAlert(alert, 0);
    }

    void startAlertSequence(AlertRecord2 alert) {
        lastAlert = alert;
        triggerAlert(alert, 0);
    }

    /** Plays the alert's voice announcement once unless sound is off or the alert is muted. */
    void triggerAlert(AlertRecord2 alert, int repeat) {
        if (alert.isMuted || soundMuted || !alertSoundsEnabled) return;
        // The alert is marked as played only after passing the checks above; an alert stopped by
        // them stays unplayed.
        alert.isAudioPlayed = true;
        announceAlert(alert);
    }

    void announceAlert(AlertRecord2 alert) {
        lastAlert = alert;
        if (!announceOn) return;
        // Band index 0 is spoken as "Laser" with no frequency; any other band is spoken as its
        // name followed by its frequency text.
        String text = alert.bandIndex == 0 ? "Laser" : alert.bandName + " " + alert.frequencyText;
        speak(text, "alert");
    }

    void announce(String text, String tag) {
        if (announceOn) speak(text, tag);
    }

    void repeatLastAlert() {
        // The last announced alert is repeated, or the priority alert when there is none.
        AlertRecord2 alert = lastAlert != null ? lastAlert : priorityAlert;
        if (alert != null) speak(alert.bandName + " " + alert.frequencyText, "repeat");
        else speak("No alerts.", "repeat");
    }

    /** Counts the alerts logged in the last minutes. */
    void recallAlerts(int minutes, boolean speakCount) {
        // Minutes become milliseconds: 10 minutes looks back 600000 ms from now.
        int count = JBV1App.primaryDatabase.getAlertsSince(System.currentTimeMillis() - minutes * 60000L).size();
        // Singular only for a count of 1: "1 alert in 10 minutes.", "0 alerts in 10 minutes."
        String text = count + (count == 1 ? " alert" : " alerts") + " in " + minutes + " minutes.";
        statusBar.showStatus(text);
        if (speakCount) speak(text, "recall");
    }

    void reportStatus() {
        StringBuilder sb = new StringBuilder();
        sb.append(isV1Connected() ? "V1 connected. " : "V1 not connected. ");
        sb.append(metricUnits ? "Metric units. " : "US units. ");
        if (autoDefenseMode) sb.append("Auto defense mode. ");
        speak(sb.toString(), "status");
    }

    /** A future lastPing snoozes the alert: AlertList and AlertRecords keep it ahead while the alert lasts. */
    void snoozeAlert(AlertRecord2 alert) {
        // With the default of 60000, an alert snoozed at 100000 gets a lastPing of 160000.
        alert.lastPing = JBV1Util.getElapsedRealtime() + snoozeDuration;
        statusBar.showMessage(alert.frequencyText + " snoozed");
    }

    /** Once the alert has gone, AlertList stores the lockout (a type 0 mark) where it was seen. */
    void lockOutAlert(AlertRecord2 alert) {
        // isRemoved is cleared, so an earlier Remove does not cancel the lockout.
        alert.isRemoved = false;
        alert.isExpired = true;
        statusBar.showMessage(alert.frequencyText + " locked out");
    }

    /** A whitelist mark (type -1) where the alert is; the record keeps its negated id. */
    void whitelistAlert(AlertRecord2 alert) {
        alert.isRemoved = false;
        // announceAt stores the mark and returns its id, and negating that id marks the record as
        // whitelisted.
        alert.lastSeenTime = -JBV1App.primaryDatabase.announceAt(-1, alert.bearing, alert.speed, heading, alert.frequency, 0, 150,
                WeatherClient.getTemperatureCelsius());
        statusBar.showMessage(alert.frequencyText + " whitelisted");
    }

    /** The alert log keeps the classification (CO or IO) that the log screens and histograms read. */
    void classifyConstantOn(AlertRecord2 alert) {
        JBV1App.primaryDatabase.setAlertClassification(alert.recordId, "CO");
        statusBar.showMessage(alert.frequencyText + " constant on");
    }

    void classifyInstantOn(AlertRecord2 alert) {
        JBV1App.primaryDatabase.setAlertClassification(alert.recordId, "IO");
        statusBar.showMessage(alert.frequencyText + " instant on");
    }

    /** The mark button: a user mark (type 4, shown as markTitle) where the car is. */
    void storeUserMark() {
        // lastFixTime stays 0 until the first fix, so no mark can be stored before one.
        if (lastFixTime == 0) {
            statusBar.showWarning("No location fix");
            return;
        }
        // Stored at the screen position of the last fix.
        JBV1App.primaryDatabase.insertMark(new AlertMarker(4, 0, screenLat, screenLng, 0.0));
        statusBar.showMessage(markTitle + " stored");
    }

    // ---- icons and colours for rows ----

    int getDirectionIconRes(AlertRecord2 alert) {
        // Any direction other than Rear and Side gets the front icon, null included.
        Direction d = alert.signalDirection;
        if (d == Direction.Rear) return R.drawable.direction_rear_24p;
        if (d == Direction.Side) return R.drawable.direction_side_24p;
        return R.drawable.direction_front_24p;
    }

    int getPriorityDirectionRes(AlertRecord2 alert) {
        return getDirectionIconRes(alert);
    }

    int getAlertIconRes(AlertRecord2 alert) {
        return getDirectionIconRes(alert);
    }

    /** mode 0 white, 1 band colour, 2 mute colour. */
    int getDirectionColor(AlertRecord2 alert, int mode) {
        // Any mode other than 1 and 2 gives white.
        if (mode == 1) return JBV1Util.getBandColor(alert.frequency);
        if (mode == 2) return JBV1Util.getMuteColor(alert);
        return Color.WHITE;
    }

    int getPriorityDirectionColor(AlertRecord2 alert, int mode) {
        return getDirectionColor(alert, mode);
    }

    int getAlertIconColor(AlertRecord2 alert, int mode) {
        return getDirectionColor(alert, mode);
    }

    // ---- map ----

    void showMapView() {
        mapVisible = true;
        View container = findViewById(R.id.mapContainer);
        if (container != null) container.setVisibility(View.VISIBLE);
        // The width is read after layout, since it is 0 before then.
        if (container != null) container.post(() -> mapWidth = container.getWidth());
        // The fragment is added only once, and configureMap runs when its map is ready.
        if (getSupportFragmentManager().findFragmentById(R.id.mapContainer) == null) {
            TouchableSupportMapFragment fragment = new TouchableSupportMapFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.mapContainer, fragment).commitAllowingStateLoss();
            fragment.getMapAsync(this::configureMap);
        }
    }

    void updateMapVisibility() {
        // mapVisible also decides whether refreshTargets puts targets in the overlay.
        mapVisible = showMap && !mapHidden;
        View container = findViewById(R.id.mapContainer);
        if (container != null) container.setVisibility(mapVisible ? View.VISIBLE : View.GONE);
        if (mapControlsLayout != null) mapControlsLayout.setVisibility(mapVisible && mapControlsEnabled ? View.VISIBLE : View.GONE);
    }

    /** Called when a map is ready: the main map gets the clusters, alert layers and style. */
    void configureMap(GoogleMap map) {
        if (map == null) return;
        // Only the first map becomes the main map; later maps only lose their toolbar, below.
        if (googleMap == null) {
            googleMap = map;
            clusterManager = new ClusterManager(getApplicationContext(), map);
            clusterRenderer = new ClusterMarkerRenderer(this, map, clusterManager);
            clusterManager.setRenderer(clusterRenderer);
            // The cluster manager receives the camera-idle and marker-click events.
            map.setOnCameraIdleListener(clusterManager);
            // mapBearing follows the camera while it moves.
            map.setOnCameraMoveListener(() -> mapBearing = map.getCameraPosition().bearing);
            map.setOnMarkerClickListener(clusterManager);
            LocationTracker.addListener(new LocationEventForwarder(clusterRenderer, new HashMap(), new HashMap(), new HashMap(), new HashMap(), new HashMap()));
            if (mapMatcher != null) mapMatcher.setMap(map);
            map.setTrafficEnabled(trafficEnabled);
            // setMapStyle and setThreeDMode store these values as strings, and pi parses them.
            setMapStyle(pi("mapStyle", 0));
            setThreeDMode(pi("map3dMode", 0));
            // a tapped weather alert outline opens its alert
            map.setOnPolygonClickListener(p -> {
                if (p.getTag() instanceof WeatherAlert) WeatherAlertDialog.show(this, (WeatherAlert) p.getTag());
            });
            // Weather may have started before the map existed; starting it again now adds the tile
            // overlay.
            if (weatherEnabled) startWeatherUpdates();
        }
        map.getUiSettings().setMapToolbarEnabled(false);
    }

    private int mapStyle;

    void setMapStyle(int style) {
        mapStyle = style;
        if (googleMap == null) return;
        // Style 1, and any value outside 2 to 4, gives the normal map.
        switch (style) {
            case 2: googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE); break;
            case 3: googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN); break;
            case 4: googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID); break;
            default: googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
        // Stored as a string and read back by pi.
        prefs().edit().putString("mapStyle", String.valueOf(style)).apply();
    }

    void toggleMapStyle() {
        // Styles 0 and 1 swap; any other style goes to 0.
        setMapStyle(mapStyle == 0 ? 1 : 0);
    }

    void nextMapStyle() {
        // Steps through 0 to 4, so 4 wraps to 0.
        setMapStyle((mapStyle + 1) % 5);
    }

    void previousMapStyle() {
        // Adding 4 before the modulo steps back without going negative: 0 gives 4.
        setMapStyle((mapStyle + 4) % 5);
    }

    /** 0 flat, 1 tilted, 2 tilted above 20 m/s. */
    void setThreeDMode(int mode3d) {
        // Stored first, so the mode is kept even while there is no map.
        prefs().edit().putString("map3dMode", String.valueOf(mode3d)).apply();
        if (googleMap == null) return;
        // Mode 2 tilts only above 20 m/s (72 km/h), judged at the moment of this call.
        float tilt = (mode3d == 1 || (mode3d == 2 && currentSpeed > 20f)) ? 60f : 0f;
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                new com.google.android.gms.maps.model.CameraPosition.Builder(googleMap.getCameraPosition()).tilt(tilt).build()));
    }

    /**
     * One overlay per band index 0 to 4, each created on first use.
     */
    private final HitMapOverlay[] heatMaps = new HitMapOverlay[5];

    /** One overlay a band (laser, Ka, K, Ku, X) of the logged alerts within the radar range. */
    void updateHeatMap(boolean enabled) {
        heatMapEnabled = enabled;
        // Without a map the loop does nothing, although heatMapEnabled is still set.
        for (int band = 0; band < heatMaps.length && googleMap != null; band++) {
            if (heatMaps[band] == null) heatMaps[band] = new HitMapOverlay(googleMap, band, 0.2f);
            if (!enabled) {
                heatMaps[band].clearHits();
                continue;
            }
            // Each overlay loads the hits in a box built from radarRange around the car.
            heatMaps[band].refreshBox(new GeoBox(latitude, longitude, radarRange), 1000);
            heatMaps[band].updateOverlay();
        }
    }

    void zoomIn() {
        if (googleMap != null) googleMap.moveCamera(CameraUpdateFactory.zoomIn());
        setManualZoom(true);
    }

    void zoomOut(boolean far) {
        // far jumps to zoom level 8; otherwise the map zooms out one level.
        if (googleMap != null) googleMap.moveCamera(far ? CameraUpdateFactory.zoomTo(8f) : CameraUpdateFactory.zoomOut());
        setManualZoom(true);
    }

    void zoomWayOut() {
        zoomOut(true);
    }

    void resetZoom() {
        lockedMapRange = 0;
        setManualZoom(false);
    }

    void setManualZoom(boolean manual) {
        // For 15 s after a manual zoom, onFix does not recentre the map.
        mapHoldUntil = manual ? JBV1Util.getElapsedRealtime() + 15000L : 0L;
    }

    void setMapMoved(boolean moved) {
        // autoZoomHoldUntil is set the same way, 15 s ahead, or cleared.
        autoZoomHoldUntil = moved ? JBV1Util.getElapsedRealtime() + 15000L : 0L;
    }

    void refreshInset() {
        // The inset shows only with both weatherInset and insetAllowed on.
        if (insetView != null) insetView.setVisibility(weatherInset && insetAllowed ? View.VISIBLE : View.GONE);
        hasInset = insetView != null && insetView.getVisibility() == View.VISIBLE;
    }

    void hideInset() {
        if (insetView != null) insetView.setVisibility(View.GONE);
        hasInset = false;
    }

    boolean shouldTrackLocation() {
        // True in the foreground; in the background, true only with the overlay on.
        return !isInBackground || overlayEnabled;
    }

    private void onFix(LocationTracker src, Location l, int provider, boolean fusedMock) {
        latitude = screenLat = l.getLatitude();
        longitude = screenLng = l.getLongitude();
        screenAltitude = l.getAltitude();
        screenAccuracy = accuracyValue = l.getAccuracy();
        altitudeValue = (float) l.getAltitude();
        currentSpeed = l.getSpeed();
        // The bearing is taken only above 2 m/s, so a stopped car keeps its last heading.
        if (l.hasBearing() && currentSpeed > 2f) heading = currentHeading = l.getBearing();
        gpsAvailable = true;
        // feedFix reads latitude, longitude and heading, so those are set first.
        feedFix(l);
        lastFixTime = JBV1Util.getElapsedRealtime();
        // Road matching runs on mapWorker, one fix after another.
        if (mapMatcher != null && !destroyed) mapWorker.execute(() -> mapMatcher.setLocation(l));
        // While a manual zoom holds, the camera stays where the user put it.
        if (googleMap != null && mapHoldUntil < JBV1Util.getElapsedRealtime()) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)));
        }
        if (mainSpeedoView instanceof TextView) {
            // Converts m/s to the speedometer's unit: 25 m/s shows 90 km/h or 56 mph.
            float speed = metricUnits ? currentSpeed * 3.6f : currentSpeed * 2.23694f;
            ((TextView) mainSpeedoView).setText(String.valueOf(Math.round(speed)));
        }
        // Runs after the speed text is set, because the average is appended to that text.
        showAverageSpeed();
        updateTheme();
    }

    /** Auto theme: 2 at night at the car's position (SunTimes), when rows take their dark look (AlertRow); else 0. */
    private void updateTheme() {
        themeState = autoTheme && SunTimes.isOutsideWindow(latitude, longitude, 1, 0, 0) ? 2 : 0;
    }

    /** Hands the fix to what reads the app's position (aircraft, trackers, marks) and to what lies around the car. */
    private void feedFix(Location l) {
        JBV1App.updateLocation(l);
        JBV1App.gpsFixed = true;
        JBV1App.setCarHeading(heading);                                 // the car's heading
        JBV1App.carAltitudeFeet = (int) Math.round(l.getAltitude() * 3.28084);   // the car's altitude in feet
        if (weatherEnabled) showWeatherAlertAt(new LatLng(latitude, longitude));
        // One task at a time. Fixes that arrive during a fetch still update the app's position
        // above.
        if (aroundBusy || destroyed) return;
        aroundBusy = true;
        final double lat = latitude, lon = longitude;
        final float bearing = heading;
        long now = JBV1Util.getElapsedRealtime();
        // Fetches on the first fix, once the car leaves the current box, or after 60 s; otherwise
        // only the override check runs.
        final boolean fetch = aroundBox == null || !aroundBox.contains(new LatLng(lat, lon)) || now > aroundTime + 60000L;
        if (fetch) {
            // The next trigger box uses half the range: with 3200, a box built from 1600 around
            // this fix.
            aroundBox = new GeoBox(lat, lon, radarRange / 2);
            aroundTime = now;
        }
        aroundWorker.execute(() -> {
            try {
                if (fetch) {
                    // The fetch itself covers the full radar range.
                    GeoBox box = new GeoBox(lat, lon, radarRange);
                    if (alertClient != null) alertClient.fetchAlerts(lat, lon, bearing, box, staleAgeMillis, false);
                    if (alertMarkClient != null) alertMarkClient.updateAlerts(bearing, box);
                    if (geocoderEnabled) lastAddress = address(lat, lon);
                    if (weatherEnabled) WeatherClient.loadAlerts(getApplicationContext(), googleMap, detailMap);
                }
                checkOverrides(lat, lon);
            } catch (Exception e) {
                Log.e(TAG, "around the car", e);
            }
            // Outside the try, so a failed task still lets the next fix in.
            aroundBusy = false;
        });
    }

    /** The address at the car: from a ready web geocoder (a key that passed its test), else the Android geocoder. */
    private static AddressInfo address(double lat, double lon) {
        // The first ready service is used, with the Android geocoder last.
        if (GeoapifyClient.isGeoapifyReady()) return GeoapifyClient.reverseGeocode(lat, lon, null);
        if (Geocodify.isGeocodifyReady()) return Geocodify.reverseGeocode(lat, lon, null);
        if (GeocodingApi.isMapsEnabled()) return GeocodingApi.reverseGeocode(lat, lon, null);
        return GeocoderHelper.reverseGeocode(lat, lon, null);
    }

    /**
     * Keeps geofence on the enabled override the car is in. With autoProfile on, entering one
     * applies its V1 profile and preset; leaving it applies the default profile and reverses the
     * presets it loaded. Runs on aroundWorker.
     */
    private void checkOverrides(double lat, double lon) {
        // autoProfile is read on every check, so turning it on takes effect at the next fix.
        boolean autoProfile = pb("autoProfile", false);
        // Loaded again after onResume has cleared it.
        if (overrides == null) {
            overrides = JBV1App.primaryDatabase.getOverrides();
            // no listener: the screen shows no preset state
            if (autoProfile && overridePresets == null) overridePresets = PresetManager.getInstance(null);
        }
        ProfileOverride inside = null;
        for (ProfileOverride o : overrides) {
            // Overrides marked "Disabled" in extraInfo are skipped.
            if ("Disabled".equals(o.extraInfo)) continue;
            o.ensurePolygons();
            if (o.containsPoint(lat, lon)) {
                inside = o;
                // The first override in list order that contains the car wins.
                break;
            }
        }
        // Nothing happens while the car stays in the same override, or stays outside all of them.
        if (inside == geofence) return;
        geofence = inside;
        // geofence is kept up to date even with autoProfile off; only the profile and preset
        // changes need autoProfile.
        if (!autoProfile || overridePresets == null) return;
        if (inside != null) {
            logEvent("override", inside.name, inside.count);
            applyProfile(inside.category);
            // count carries the preset number, and 0 loads no preset.
            if (inside.count > 0) overridePresets.togglePresetWithProfile(inside.count, true, inside.name);
        } else {
            // Leaving applies the default profile stored as override_default_profile; "None"
            // writes nothing.
            applyProfile(JBV1App.primaryDatabase.getSetting("override_default_profile", "None"));
            overridePresets.reverseAutoPresets();
        }
    }

    /** Writes a stored profile's user bytes (after its mode byte) to the V1; "None", "Current" and unknown names store nothing. */
    private void applyProfile(String name) {
        byte[] profile = JBV1App.primaryDatabase.getProfile(name);
        if (profile.length < 7 || !isV1Connected()) return;
        JBV1App.radarManager.requestWriteUserBytes(Arrays.copyOfRange(profile, 1, 7), err -> {
            if (err == null) speak("Profile " + name + ".", "profile");
            else errorCount++;
        });
    }

    // ---- weather ----

    void startWeatherUpdates() {
        // Replaces any earlier listener; refreshWeatherView reads the temperature itself.
        WeatherClient.setListener(new WeatherClient.WeatherUpdateListener() {
            @Override public void onUpdateFailure() { weatherAvailable = false; }
            @Override public void onUpdate(int tempCelsius) {
                weatherAvailable = true;
                runOnUiThread(V1Screen.this::refreshWeatherView);
            }
        });
        // 0,0 means no fix has come yet, so nothing is fetched now.
        if (latitude != 0 || longitude != 0) WeatherClient.fetchWeather(latitude, longitude);
        // The tile overlay is added only once, and only when there is a map.
        if (googleMap != null && weatherOverlay == null) {
            weatherOverlay = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(new WeatherTileProvider()));
        }
    }

    void stopWeatherUpdates() {
        WeatherClient.setListener(null);
        weatherAvailable = false;
        if (weatherOverlay != null) weatherOverlay.remove();
        weatherOverlay = null;
        WeatherClient.scheduleClearAlerts(this);
    }

    /** Opens the weather alert whose outline the car has just entered (WeatherClient.loadAlerts fills them). */
    private void showWeatherAlertAt(LatLng here) {
        try {
            WeatherAlert alert = WeatherClient.findAlertAt(here);
            // Remembering null as well means that leaving an alert's area and coming back opens
            // its dialog again.
            if (alert != null && alert != shownWeatherAlert) WeatherAlertDialog.show(this, alert);
            shownWeatherAlert = alert;
        } catch (RuntimeException e) {
            Log.e(TAG, "weather alert", e);   // the alert list was being refilled; the next fix looks again
        }
    }

    void refreshWeatherView() {
        if (weatherText == null) return;
        if (weatherEnabled && WeatherClient.hasRecentReading()) {
            weatherText.setText(WeatherClient.getTemperatureText(metricUnits));
            weatherText.setVisibility(View.VISIBLE);
        } else {
            weatherText.setVisibility(View.GONE);
        }
        if (weatherInset) refreshInset();
    }

    // ---- reports (crowd-sourced alerts through the Sabre plug-in) ----

    boolean canReportAlert(MapAlert alert, boolean quiet) {
        return reportingEnabled && sabreClient != null && sabreClient.isAvailable();
    }

    boolean canVote(MapAlert hit, boolean quiet) {
        return threatReportingEnabled && sabreClient != null && sabreClient.isAvailable();
    }

    void voteUp(MapAlert hit) {
        // Votes carry the car's position, whereas confirmReport and discardReport send the
        // report's own position.
        if (canVote(hit, true)) sabreClient.sendConfirm(latitude, longitude, hit.origin);
    }

    void voteDown(MapAlert hit) {
        if (canVote(hit, true)) sabreClient.sendDiscard(latitude, longitude, hit.origin);
    }

    void prepareAlertReport() {
        clearPending();
    }

    void prepareSabreAction() {
        clearPending();
    }

    void prepareThreatReport() {
        clearPending();
    }

    boolean confirmReport(MapAlert alert) {
        if (!canReportAlert(alert, false)) return false;
        boolean sent = sabreClient.sendConfirm(alert.latitude, alert.longitude, alert.origin);
        if (sent) statusBar.showMessage("Report confirmed");
        return sent;
    }

    boolean discardReport(MapAlert alert) {
        if (!canReportAlert(alert, false)) return false;
        boolean sent = sabreClient.sendDiscard(alert.latitude, alert.longitude, alert.origin);
        if (sent) {
            // A discarded report is marked stale, so refreshAlertRow no longer treats it as live.
            alert.isStale = true;
            statusBar.showMessage("Report discarded");
        }
        return sent;
    }

    void confirmAlert(MapAlert alert) {
        if (confirmReport(alert)) speak("Confirmed.", "report");
    }

    void markNotThere(MapAlert alert) {
        if (discardReport(alert)) speak("Not there.", "report");
    }

    void acknowledgeSabreAlert(MapAlert alert) {
        confirmReport(alert);
    }

    void dismissSabreAlert(MapAlert alert) {
        discardReport(alert);
    }

    void reportAlertPrimary(MapAlert alert) {
        confirmReport(alert);
    }

    void reportAlertSecondary(MapAlert alert) {
        discardReport(alert);
    }

    /** Reports the report as gone (AlertRow calls this only while reporting is available). */
    void dismissThreat(MapAlert alert) {
        alert.isDismissed = alert.isStale = true;
        // threatReporter is the Sabre client set up in startHelpers.
        threatReporter.sendDiscard(latitude, longitude, alert.origin);
        // force redraws the row even though the report is now stale.
        refreshAlertRow(alert, true);
    }

    void silenceThreat(MapAlert alert) {
        alert.isMuted = true;
        refreshAlertRow(alert, true);
        statusBar.showMessage("Alert silenced");
    }

    /** Redraws the report's row; true while the report is live (its dialog then shows its actions). */
    boolean refreshAlertRow(MapAlert alert, boolean force) {
        // A report is live while it is still among alertClient's alerts and not stale.
        boolean live = alertClient != null && alertClient.alerts.contains(alert) && !alert.isStale;
        try {
            if (alert.iconInfo != null && (live || force)) alert.iconInfo.refresh(JBV1Util.getElapsedRealtime());
        } catch (Exception e) {
            Log.e(TAG, "report row", e);
        }
        return live;
    }

    void submitReport(double lat, double lon, double heading, double altitude, String type, boolean opposite) {
        if (sabreClient == null) return;
        if (sabreClient.sendReport(lat, lon, heading, altitude, type, opposite)) statusBar.showMessage("Reported");
        else notifier.showError("Report not sent");
    }

    // ---- aircraft, carputer ----

    /** How far the aircraft flies above the car, in feet: the rows show it beside the ground distance. */
    int getAircraftDistance(Aircraft aircraft) {
        return aircraft.relativeAltitude;
    }

    void enableCarputer() {
        // Each part is made once and reused when the carputer is enabled again.
        if (carputerLink == null) carputerLink = new CarputerLink(getApplicationContext());
        if (carputerClient == null) carputerClient = new CarputerClient(getApplicationContext());
        if (signalTracker == null) signalTracker = new SignalTracker(getApplicationContext(), carputerClient);
        // The carputer's GPS replaces the phone's only with carputerGps on.
        if (locationTracker != null && carputerGps) locationTracker.setCarputerGps(carputerLink);
        carputerReady = true;
        updateCarputerAdsb();
    }

    void disableCarputer() {
        carputerReady = false;
        if (locationTracker != null) locationTracker.setCarputerGps(null);
        carputerLink = null;
        carputerClient = null;
        if (signalTracker != null) signalTracker.destroy();
        signalTracker = null;
        updateCarputerAdsb();
    }

    void updateCarputerAdsb() {
        if (aircraftClient == null) return;
        aircraftClient.carputerMode = carputerReady;   // the carputer's 1090 feed (source 15) is polled only in carputer mode
        aircraftClient.applyPreferences();
    }

    void updateCarputerStatus(DeviceInfo2 status) {
        // A null status marks both ADS-B and the carputer as unavailable.
        adsbAvailable = status != null;
        carputerReady = status != null;
    }

    void showCarputerStatus() {
        if (carputerClient != null) StatusWebDialog.showWebDialog(this, carputerClient.getDeviceInfo().getStatusUrl());
    }

    /** The carputer's signals of the next minute are stored under the label. */
    void startSignalRecording(String label) {
        if (signalTracker == null) return;
        logEvent("signals", "recording " + label, 0);
        // 60000 ms is one minute; the callback reports the start and the end in the status line.
        boolean started = signalTracker.startRecording(60000L, label, recording -> runOnUiThread(() ->
                statusBar.showStatus(recording ? "Recording signals" + (label.isEmpty() ? "" : ": " + label) : "Signal recording ended")));
        if (!started) notifier.showError("Signals not recorded");
    }

    /** Compares the OBD speed with the GPS speed and tells by how much the OBD speed is off. */
    void calibrateSpeed() {
        // GPS 25 m/s is 90 km/h; an OBD reading of 93 gives (93 - 90) × 100 / 90 = 3.3, rounded to
        // 3, so "3 percent high".
        float gpsKmh = currentSpeed * 3.6f;
        // No fix or a standstill gives nothing to compare, and returning here also avoids dividing
        // by zero.
        if (!gpsAvailable || gpsKmh <= 0f) {
            speak("No GPS speed.", "obd");
            return;
        }
        int obdKmh = obdMonitor.speedKmh;
        int percent = Math.round((obdKmh - gpsKmh) * 100f / gpsKmh);
        logEvent("obd", "speed calibration", percent);
        String text = "OBD " + formatKmh(obdKmh) + ", GPS " + formatKmh(gpsKmh) + ": "
                + (percent == 0 ? "OBD speed is right." : "OBD speed is " + Math.abs(percent) + (percent > 0 ? " percent high." : " percent low."));
        statusBar.showStatusLong(text);
        speak(text, "obd");
    }

    private String formatKmh(float kmh) {
        // 90 km/h shows as 56 mph, since 90 / 1.609344 = 55.9.
        return metricUnits ? Math.round(kmh) + " km/h" : Math.round(kmh / 1.609344f) + " mph";
    }

    /** Shows the OBD speed and the temperatures the adapter reports, once a second while it runs. */
    private void refreshObdStats() {
        TextView view = findViewById(R.id.obdStatsText);
        // The 1 s loop stops when there is no monitor or no stats view.
        if (obdMonitor == null || view == null) return;
        StringBuilder sb = new StringBuilder();
        if (obdMonitor.isSpeedAvailable()) sb.append(formatKmh(obdMonitor.speedKmh));
        // Shown in this order, each only when the adapter has reported it; 20 °C shows as 68 °F in
        // US units.
        for (String sensor : new String[] {"IAT", "AMB", "ECT", "EOT"}) {
            Float celsius = obdMonitor.temperatures.get(sensor);
            if (celsius == null) continue;
            sb.append(sb.length() > 0 ? "  " : "").append(sensor).append(' ')
                    .append(metricUnits ? Math.round(celsius) + "°C" : Math.round(celsius * 1.8f + 32f) + "°F");
        }
        view.setText(sb);
        handler.postDelayed(obdStatsUpdater, 1000);
    }

    // ---- BLE switch panel ----

    /** 0 no alert, 1 muted alerts, 2 alert. */
    private int switchPanelState = 0;

    /**
     * The switch panel follows the alerts: when one comes, master power goes on, then all its
     * buttons, and it takes the "true" colour; with all alerts muted, the "false" colour. When the
     * alerts go, the buttons go off, master power returns to switchMasterOn and the colour to the panel's.
     */
    void updateSwitchPanel() {
        if (switchPanel == null || !switchPanel.isConnected()) return;
        int found = 0;
        synchronized (alertListLock) {
            for (Object o : alertDisplayList.alerts) {
                AlertRecord2 alert = (AlertRecord2) o;
                // Only reportable records count, and any unmuted one makes the state 2: one muted
                // and one unmuted record give 2, muted records alone give 1.
                if (alert.isReportable) found = Math.max(found, alert.isMuted ? 1 : 2);
            }
        }
        final int state = found;
        // The panel is written only when the state changes.
        if (state == switchPanelState) return;
        boolean wasOff = switchPanelState == 0;
        switchPanelState = state;
        SwitchPanel.PanelBleManager panel = switchPanel.panelManager;
        Runnable color = () -> {
            if (pb("switchButtonStateColorEnabled", false)) {
                // The colours come from the preferences, each with its own default, and only with
                // switchButtonStateColorEnabled on.
                panel.writeColor(state == 2 ? pi("switchButtonStateColorTrue", 0xff00f000) : pi("switchButtonStateColorFalse", 0xfff00000));
            }
        };
        if (state == 0) {
            // Going to 0: the buttons go off, then master power goes to switchMasterOn, then the
            // panel's own colour returns, each step starting after the last completes.
            panel.writeControl(switchControl(false), () -> panel.setMasterPower(pb("switchMasterOn", true), () -> switchPanel.applyColor(true)));
        } else if (wasOff) {
            // Coming from 0: master power goes on, then all buttons go on, then the state colour
            // is written.
            panel.setMasterPower(true, () -> panel.writeControl(switchControl(true), color));
        } else {
            // Between states 1 and 2, only the colour changes.
            color.run();
        }
    }

    /** A control string that turns each of the panel's buttons on or off. */
    private String switchControl(boolean on) {
        // Buttons are numbered from 1 to buttonCount.
        SwitchPanel.ControlStringBuilder control = new SwitchPanel.ControlStringBuilder(switchPanel.buttonCount);
        for (int i = 1; i <= switchPanel.buttonCount; i++) control.setButton(i, on, switchPanel.stateChars);
        return control.toControlString();
    }

    /** The switch panel's events: once it is ready it follows the alerts; a lost panel is connected again. */
    private class SwitchPanelEvents implements SwitchPanel.PanelListener {
        @Override public void onError(String errorMessage) { Log.e(TAG, "switch panel: " + errorMessage); }
        @Override public void onConnecting(SwitchPanel panel, BluetoothDevice device) {}
        @Override public void onConnectFailed(SwitchPanel panel, BluetoothDevice device, int reason) { logEvent("switch panel", "connect failed", reason); }
        /**
         * Reconnects after every drop until the screen is destroyed.
         */
        @Override public void onDisconnected(SwitchPanel panel) { if (!destroyed) panel.reconnect(); }
        @Override public void onReconnected(SwitchPanel panel, BluetoothDevice device, int reason) {}
        @Override public void onReady(SwitchPanel panel, BluetoothDevice device, int buttonCount, char[] k9chars) {
            runOnUiThread(() -> {
                // Resetting the state to 0 makes the update below write power, buttons and colour
                // afresh to the new connection.
                switchPanelState = 0;
                statusBar.showStatus("Switch panel connected");
                updateSwitchPanel();
            });
        }
        @Override public void onK9Changed(int buttonCount, char[] k9Chars, char[] oldk9Chars) {}
        @Override public void onStateChanged(int buttonCount, char[] k9Chars, char[] oldk9Chars) {}
        @Override public void onClosed() {}
    }

    void showFuel() {
        launchApp("com.google.android.apps.maps", false);
    }

    void navigate() {
        try {
            // A geo: URI of the car's position; any app that handles it may open, and none gives
            // the error.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + latitude + "," + longitude)));
        } catch (ActivityNotFoundException e) {
            notifier.showError("No navigation app");
        }
    }

    private double speedSum;
    private int speedCount;

    /** On (or reset) starts the average from the next fix; off stops it. */
    void setAverageSpeed(boolean on) {
        averageSpeedOn = on;
        speedSum = 0;
        speedCount = 0;
        statusBar.showStatus(on ? "Average speed on" : "Average speed off");
    }

    /** Per fix while averaging: the average speed follows the speedometer's reading. */
    private void showAverageSpeed() {
        if (!averageSpeedOn || !(mainSpeedoView instanceof TextView)) return;
        // Fixes of 20 and 30 m/s average 25, which shows as " / 90" in km/h.
        speedSum += currentSpeed;
        speedCount++;
        ((TextView) mainSpeedoView).append(" / " + Math.round(speedSum / speedCount * (metricUnits ? 3.6 : 2.23694)));
    }

    void setLargeSpeedo(boolean large) {
        if (mainSpeedoView instanceof TextView) ((TextView) mainSpeedoView).setTextSize(large ? 64f : 32f);
    }

    /** "load preset 3": applies the preset of that number ("3", "one") or name; false when none matches. */
    boolean handlePreset(String name) {
        return applyPreset(name.trim(), false);
    }

    void applySelection(String selection, boolean quiet) {
        if (selection != null) applyPreset(selection.trim(), quiet);
    }

    private boolean applyPreset(String label, boolean quiet) {
        // A preset matches by its label in any case, by its id as digits, or by a number word that
        // SpeechUtil parses.
        for (Preset preset : PresetDialogUtils.getPresetArray()) {
            if (!label.equalsIgnoreCase(preset.label) && !label.equals(String.valueOf(preset.id))
                    && SpeechUtil.parseNumberWord(label) != preset.id) continue;
            PresetDialogUtils.activatePreset(preset.id, true, null);
            // The preset has changed preferences, so the fields are read again.
            loadPreferences();
            if (!quiet) speak("Preset " + preset.label + " loaded.", "preset");
            return true;
        }
        return false;
    }

    // ---- screen, sound, speech ----

    boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /** Acts on the press: the live screen's dialogs (AlertDialogWindow) forward only ACTION_DOWN. */
    boolean handleKeyEvent(KeyEvent event) {
        // Any action other than ACTION_DOWN returns false and goes on to the system.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // The headset hook and play/pause mute as the on-screen button does, but without
                // setting userMute.
                handleMuteButton(false, false);
                return true;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                repeatLastAlert();
                return true;
            default:
                return false;
        }
    }

    void bringToFront(boolean wake) {
        Intent i = new Intent(this, V1Screen.class);
        // REORDER_TO_FRONT brings the running screen forward instead of opening another one, and
        // onNewIntent applies the wake request.
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("WAKE_SCREEN", wake);
        startActivity(i);
    }

    void launchApp(String packageName, boolean splitScreen) {
        Intent i = getPackageManager().getLaunchIntentForPackage(packageName);
        if (i == null) {
            notifier.showError("App not installed");
            return;
        }
        // LAUNCH_ADJACENT asks for the app to open beside this one in split screen.
        if (splitScreen) i.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    void launchSplitScreen(String packageName) {
        launchApp(packageName, true);
    }

    void setSplitScreen(boolean on) {
        // Acts only when turning on and not already in multi-window mode; turning off does
        // nothing.
        if (on && !isInMultiWindowMode()) launchApp("com.google.android.apps.maps", true);
    }

    void takeScreenshot() {
        try {
            View root = getWindow().getDecorView().getRootView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Saved in the app's external files folder, named by the current time.
            File file = new File(getExternalFilesDir(null), "screenshot_" + System.currentTimeMillis() + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            statusBar.showStatus("Screenshot saved");
        } catch (Exception e) {
            notifier.showError("Screenshot failed");
        }
    }

    float getCurrentBrightness() {
        return pf("brightnessLevel", 1.0f);
    }

    /** A negative value returns the window to the system brightness. */
    void setBrightness(float level) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Levels run from 0 to 1, as WindowManager takes them.
        lp.screenBrightness = level < 0 ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE : level;
        getWindow().setAttributes(lp);
    }

    void setDimmed(boolean dimmed) {
        // Only dimming needs dimAlertScreen; undimming always applies.
        if (dimmed && !dimAlertScreen) return;
        View root = M6;
        // An alpha of 0.3 fades the whole screen.
        if (root != null) root.setAlpha(dimmed ? 0.3f : 1.0f);
    }

    private void updateClock() {
        // With showClock off, the clock is hidden and the loop ends.
        if (!showClock || clockText == null) {
            if (clockText != null) clockText.setVisibility(View.GONE);
            return;
        }
        clockText.setVisibility(View.VISIBLE);
        clockText.setText(android.text.format.DateFormat.getTimeFormat(this).format(new java.util.Date()));
        // Repeats every 15 s.
        handler.postDelayed(clockUpdater, 15000);
    }

    void playSoundCheck() {
        AudioUtil.playSoundNamed(this, "alertSoundCsa", 1.0f);
        speak("Sound check.", "sound check");
    }

    void speak(String text, String tag) {
        speak(text, TextToSpeech.QUEUE_ADD, tag);
    }

    void speak(String text, int queueMode) {
        speak(text, queueMode, "speak");
    }

    /** With the rate and announcement volume AudioUtil speaks with (speechRate, volAnnouncement %). */
    private void speak(String text, int queueMode, String tag) {
        // Nothing is said for null or empty text, with sound off, or with no engine.
        if (text == null || text.isEmpty() || soundMuted || textToSpeech == null) return;
        AudioUtil.requestAudioFocus(this);
        Bundle params = new Bundle();
        // volAnnouncement is a percentage: 80 gives a volume of 0.8.
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, pi("volAnnouncement", 100) / 100.0f);
        float rate = pf("speechRate", 1.25f);
        // A rate of 0 or less keeps the engine's current rate.
        if (rate > 0) textToSpeech.setSpeechRate(rate);
        // The two-argument speak passes QUEUE_ADD, so its text queues behind any speech already
        // playing.
        textToSpeech.speak(text, queueMode, params, tag);
    }

    boolean isRecording() {
        return JBV1App.recordingActive;
    }

    private MediaRecorder recorder;

    /** Records sound from the audio source (0 = default microphone) to recordings/ in the app's files. */
    void startRecording(int source) {
        try {
            File dir = getExternalFilesDir("recordings");
            recorder = new MediaRecorder();
            recorder.setAudioSource(source);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(new File(dir, "recording_" + System.currentTimeMillis() + ".m4a").getPath());
            // MediaRecorder needs its source, format, encoder and file set in this order before
            // prepare and start.
            recorder.prepare();
            recorder.start();
            JBV1App.recordingActive = true;
            logEvent("recording", "start", source);
            statusBar.showStatus("Recording");
        } catch (Exception e) {
            Log.e(TAG, "recording", e);
            notifier.showError("Recording failed");
        }
    }

    void stopRecording() {
        if (recorder != null) {
            try {
                // stop throws when nothing was recorded; the recorder is released anyway.
                recorder.stop();
            } catch (RuntimeException e) {
                Log.e(TAG, "recording stop", e);
            }
            recorder.release();
            recorder = null;
        }
        JBV1App.recordingActive = false;
        logEvent("recording", "stop", 0);
        statusBar.showStatus("Recording saved");
    }

    private void connectHeadset() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) return;
        try {
            // The proxy arrives in a callback; the first connected headset is kept, or null when
            // there is none.
            adapter.getProfileProxy(this, new BluetoothProfile.ServiceListener() {
                @Override public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    bluetoothHeadset = (BluetoothHeadset) proxy;
                    List<BluetoothDevice> devices = bluetoothHeadset.getConnectedDevices();
                    headsetDevice = devices.isEmpty() ? null : devices.get(0);
                }
                @Override public void onServiceDisconnected(int profile) {
                    bluetoothHeadset = null;
                    headsetDevice = null;
                }
            }, BluetoothProfile.HEADSET);
        } catch (SecurityException e) {
            Log.e(TAG, "headset", e);
        }
    }

    /** Voice commands: results go to SpeechUtil.handleSpeechResults. */
    void startListening() {
        if (!SpeechRecognizer.isRecognitionAvailable(this)) return;
        // One recognizer is made and kept until stopListening destroys it.
        if (speechRecognizer == null) {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
            speechRecognizer.setRecognitionListener(new RecognitionListener() {
                @Override public void onReadyForSpeech(Bundle params) {}
                @Override public void onBeginningOfSpeech() {}
                @Override public void onRmsChanged(float rmsdB) {}
                @Override public void onBufferReceived(byte[] buffer) {}
                @Override public void onEndOfSpeech() {}
                @Override public void onError(int error) {
                    listening = false;
                    // In hands-free mode, an error starts listening again, just as a result does.
                    if (handsFreeEnabled) restartVoiceListening();
                }
                @Override public void onResults(Bundle results) {
                    listening = false;
                    SpeechUtil.handleSpeechResults(V1Screen.this, results);
                    if (handsFreeEnabled) restartVoiceListening();
                }
                @Override public void onPartialResults(Bundle partialResults) {}
                @Override public void onEvent(int eventType, Bundle params) {}
            });
        }
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        speechRecognizer.startListening(i);
        listening = true;
    }

    void stopListening() {
        if (speechRecognizer != null) {
            speechRecognizer.cancel();
            speechRecognizer.destroy();
            speechRecognizer = null;
        }
        listening = false;
    }

    void restartVoiceListening() {
        // After 500 ms a fresh recognizer starts, if hands-free is still on.
        handler.postDelayed(() -> {
            stopListening();
            if (handsFreeEnabled) startListening();
        }, 500);
    }

    void handleUnrecognized(int count) {
        // Asks again only for the first two misses: a count of 0 or 1 speaks, 2 and up stay
        // silent.
        unrecognizedCount = count + 1;
        if (unrecognizedCount <= 2) speak("Say again?", "voice");
    }

    void logEvent(String tag, String event, int value) {
        JBV1Util.logEvent(tag, event, value);
    }

    void logEventDetail(String tag, String event, int value, String detail) {
        JBV1Util.logEventWithDetail(tag, event, value, detail);
    }

    // ---- statics called by the row and action listeners ----

    /** An action row's label was tapped: shows its value and unit and restarts the dialog's timer. */
    static void handleActionClick(V1Screen screen, TextView labelView, TextView valueView, TextView unitView, DialogAutoDismiss timer, View view) {
        valueView.setVisibility(View.VISIBLE);
        unitView.setVisibility(View.VISIBLE);
        labelView.setTypeface(null, Typeface.BOLD);
        // Restarting the timer keeps the dialog open after each tap.
        if (timer != null) timer.startTimer();
    }

    /** The alternate action hides the value and unit again. */
    static void handleAltActionClick(V1Screen screen, TextView labelView, TextView valueView, TextView unitView, DialogAutoDismiss timer, View view) {
        valueView.setVisibility(View.GONE);
        unitView.setVisibility(View.GONE);
        labelView.setTypeface(null, Typeface.NORMAL);
        if (timer != null) timer.startTimer();
    }

    /** Expands or collapses a row's detail and extra parts, swapping the text colours to mark it. */
    static void onAlertRowClick(TextView primaryText, int primaryColor, TextView secondaryText, int secondaryColor,
                                TextView tertiaryText, LinearLayout rowLayout, LinearLayout detailLayout,
                                LinearLayout extraLayout, DialogAutoDismiss timer, View view) {
        // Expands when the detail is hidden, and collapses when it is shown.
        boolean expand = detailLayout.getVisibility() != View.VISIBLE;
        detailLayout.setVisibility(expand ? View.VISIBLE : View.GONE);
        extraLayout.setVisibility(expand ? View.VISIBLE : View.GONE);
        // The primary and secondary colours swap while the row is expanded.
        primaryText.setTextColor(expand ? secondaryColor : primaryColor);
        secondaryText.setTextColor(expand ? primaryColor : secondaryColor);
        tertiaryText.setVisibility(expand ? View.VISIBLE : View.GONE);
        rowLayout.setSelected(expand);
        if (timer != null) timer.startTimer();
    }

    // ---- small screen parts the helpers address ----

    /** The mute-length picker shown when the V1 mute button is pressed with pickerEnabled. */
    class MutePicker {
        void showPicker() {
            runOnUiThread(() -> {
                Dialog dialog = new Dialog(V1Screen.this);
                LinearLayout list = new LinearLayout(V1Screen.this);
                list.setOrientation(LinearLayout.VERTICAL);
                // Three fixed lengths are offered: 1, 5 and 15 minutes.
                for (int minutes : new int[] {1, 5, 15}) {
                    TextView item = new TextView(V1Screen.this);
                    item.setText("Mute " + minutes + " min");
                    item.setPadding(40, 30, 40, 30);
                    item.setOnClickListener(v -> {
                        // The chosen length replaces snoozeDuration until loadPreferences runs
                        // again.
                        snoozeDuration = minutes * 60000L;
                        // fromV1 is true because the V1 already muted, so no mute request is sent
                        // to it.
                        handleMuteButton(false, true);
                        dialog.dismiss();
                    });
                    list.addView(item);
                }
                dialog.setContentView(list);
                // Kept so that onDestroy can dismiss the dialog.
                activeDialog = dialog;
                dialog.show();
            });
        }

        void onUnmuted() {
            pickerSuppressed = false;
            muteRequested = false;
        }
    }

    /** Shows the remote display (tech or concealed) found on the V1 bus. */
    static class DisplayInfo {
        TextView view;

        void showConnected(String description) {
            // Posted to the view, so callers may run off the UI thread.
            if (view != null) view.post(() -> view.setText(description));
        }

        void showDisconnected(String description) {
            if (view != null) view.post(() -> view.setText(description));
        }
    }

    /** The panel listing the BLE trackers that follow the car. */
    class TrackerPanel {
        LinearLayout view;

        void refreshPanel() {
            if (view == null || trackerDetector == null) return;
            // Cleared first; with no alerting trackers the panel stays empty.
            view.removeAllViews();
            ArrayList trackers = trackerDetector.getAlertTrackers();   // null while none alerts
            if (trackers == null) return;
            for (Object o : trackers) {
                BleTracker tracker = (BleTracker) o;
                TextView row = new TextView(V1Screen.this);
                row.setText(tracker.getTypeName());
                view.addView(row);
            }
        }

        void showPanel() {
            refreshPanel();
            if (view != null) view.setVisibility(View.VISIBLE);
        }
    }

    /** The custom sweep ranges shown while the V1 is in user mode. */
    static class SweepChart {
        TextView view;
        /**
         * Empty until setChannels is called.
         */
        int[][] channels = new int[0][];

        void setChannels(int[][] channels) {
            this.channels = channels;
        }

        void draw() {
            if (view == null) return;
            StringBuilder sb = new StringBuilder();
            // {{10, 20}, {30, 40}} draws "10 - 20", a newline, then "30 - 40".
            for (int[] c : channels) {
                if (sb.length() > 0) sb.append('\n');
                sb.append(c[0]).append(" - ").append(c[1]);
            }
            view.setText(sb.toString());
        }
    }
}
