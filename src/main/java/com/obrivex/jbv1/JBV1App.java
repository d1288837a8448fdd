/*
 * Keeps the app's process-wide state in static fields and sets it up when the process starts.
 * onCreate stores the instance, opens the two preference stores under prefsLock, and copies the
 * demo sounds when the default store already holds settings. It then builds the database listener
 * list and a relay callback, starts both databases on a background thread, registers notification
 * channels, and loads fonts, dimensions, flags and band colors. Static helpers that read instance,
 * defaultPrefs, privatePrefs or databaseListeners work only after onCreate has set them.
 * databaseState records the last database event so that listeners registered later are brought up
 * to date.
 */
package com.obrivex.jbv1;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.preference.PreferenceManager;

import com.esplibrary.bluetooth.ConnectionType;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import dispatch.MainHandler;

/**
 * Apart from onCreate, onTerminate, beforeUpgrade and afterUpgrade, every member is static, so any
 * class can read this state without holding the Application object.
 */
@SuppressWarnings({"ConstantConditions", "StaticVariableMayNotBeInitialized", "Convert2Diamond", "StaticVariableUsedBeforeInitialization", "rawtypes", "RedundantSuppression", "CanBeFinal", "unused", "Convert2Lambda"})
public class JBV1App extends Application {
    public static final Object alertLock = new Object();
    // loadBandColors holds this lock while it rewrites all band color fields and arrays, so a
    // reader that synchronizes on it sees a complete set.
    public static final Object bandColorLock = new Object();
    public static AtomicInteger sequenceCounter = new AtomicInteger(0);
    public static boolean forceRefresh = false;
    public static int appMode;
    public static int marginSmall;
    public static int marginMedium;
    public static int marginLarge;
    public static int iconSize;
    public static String upArrow = "\u2191";
    public static String downArrow = "\u2193";
    public static char upTriangle = '\u25b2';
    public static char downTriangle = '\u25bc';
    // These strings are built from the char fields once, when the class initializes, so a later
    // change to upTriangle or downTriangle does not reach them.
    public static String upTriangleText = "" + upTriangle;
    public static String downTriangleText = "" + downTriangle;
    public static int bandSelector = 0, bandSelectorAlt = 0;
    // These initializers hold only until loadBandColors runs, and its preference defaults are not
    // always the same: kaBg starts as 0xFF0080F0 here but becomes 0xFFD00202 when no Ka color is
    // stored.
    public static int laserBgPrimary = 0xFFF00000;
    public static int laserFg = 0xFFF00000;
    public static int laserBg = 0xFFFFFFFF;
    // loadBandColors never writes kaFgPrimary, so it keeps this initializer while the BgPrimary
    // fields follow the stored background colors.
    public static int kaBgPrimary = 0xFF0080F0;
    public static int kaFgPrimary = 0xFF00B0F8;
    public static int kaFg = 0xFFFFFFFF;
    public static int kaBg = 0xFF0080F0;
    public static int kBgPrimary = 0xFFF08000;
    public static int kFg = 0xFF000000;
    public static int kBg = 0xFFF08000;
    public static int xBgPrimary = 0xFF00B000;
    public static int xFg = 0xFF000000;
    public static int xBg = 0xFF00B000;
    public static int kuBgPrimary = 0xFF00B000;
    public static int kuFg = 0xFF000000;
    public static int kuBg = 0xFF00B000;
    public static int lastBand = 0;
    public static int alertColorBase = 0xFFF08000;
    public static int colorCustomA = 0xBBD07000;
    public static int colorCustomB = 0xBB0080F0;
    public static int colorCustomC = 0xBBBB0000;
    public static int csaPoliceHeat = 0xFF0080F0;
    public static int hrCustomHeat = 0xFF0080F0;
    public static int colorSpare = 0x00000000;
    public static int colorGrey = 0xFF660066;
    public static int colorTranslucent = 0xBB660066;
    public static boolean bandColorsEnabled = true;
    // per band (laser, Ka, K, Ku, X): index 0 is the band itself, further indexes are its boxes
    public static boolean[][] customColorEnabled = {{false}, {false, false, false, false, false, false},
            {false, false, false, false, false, false}, {false, false}, {false, false, false}};
    // Each row is the same length as its row in customColorEnabled (1, 6, 6, 2 and 3 entries), and
    // loadBandColors overwrites every entry in it.
    public static int[][] bandFgColors = {{0xFFF00000}, {0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000},
            {0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000}, {0xFF000000, 0xFF000000},
            {0xFF000000, 0xFF000000, 0xFF000000}};
    // Box backgrounds start at the K orange in every row; loadBandColors replaces them with each
    // band's own defaults.
    public static int[][] bandBgColors = {{0xFFFFFFFF}, {0xFFFF9F00, 0xFFFF9F00, 0xFFFF9F00, 0xFFFF9F00, 0xFFFF9F00, 0xFFFF9F00},
            {0xFFFF9F00, 0xFFFF9F00, 0xFFFF9F00, 0xFFFF9F00, 0xFFFF9F00, 0xFFFF9F00}, {0xFFFF9F00, 0xFFFF9F00},
            {0xFFFF9F00, 0xFFFF9F00, 0xFFFF9F00}};
    public static String lastProfileName = "";
    public static String lastSweepSetName = "";
    // These raw maps stay null until onCreate builds new ones, so code that runs before then must
    // not use them.
    public static HashMap mapMarkers = null;
    public static HashMap mapPolylines = null;
    public static HashMap altitudeLabels = null;
    public static boolean reloadRequired = false;
    public static boolean restartRequired = false;
    // Parallel arrays filled by loadNotificationSounds, with the same length and index order; they
    // are null until that method has run once.
    public static CharSequence[] notificationSoundLabels = null;
    public static CharSequence[] notificationSoundValues = null;
    public static String languageCode = "";
    public static String regionCode = "";
    public static String countryName = "";
    public static String deviceModel = "";
    public static String firmwareVersion = "";
    // copyDemoSounds fills these in once, under the app's files directory, and keeps any value
    // that is already set.
    public static File soundsDir = null;
    public static File bloopFile = null;
    public static File bloopBloopFile = null;
    public static File sirenBuzzerFile = null;
    public static File sirenShortFile = null;
    public static File sirenWhoopFile = null;
    public static File uhOhFile = null;
    public static File uiFxFile = null;
    public static String otherLabel = "Other";
    public static String otherLabel2 = "Other2";
    public static String otherLabel3 = "Other3";
    public static String otherCode = "OTH";
    public static String otherCode2 = "OTH2";
    public static String otherCode3 = "OTH3";
    public static DocumentFile documentTree = null;
    public static final Object listLock = new Object();
    public static Set<BluetoothDevice> selectedItems = null;
    public static volatile boolean scanningActive;
    public static final Object databaseLock = new Object();
    @SuppressLint("StaticFieldLeak")
    public static AlertDatabase primaryDatabase;
    @SuppressLint("StaticFieldLeak")
    public static AircraftDatabase aircraftDatabase;
    public static V1Manager radarManager;
    public static TmgManager tmgManager;
    public static double reportLatitude, reportLongitude, reportHeading, maxLongitude, reportAltitude;
    public static volatile DownloadTask currentDownload = null;
    // Set only by updateLocation, so it is null until the first location arrives.
    public static LatLng lastLatLng;
    public static BluetoothDevice v1Device;
    public static String v1DeviceName;
    public static String v1DeviceAddress;
    // Stays null until setV1Device first runs, and is set to Invalid whenever the device is
    // cleared.
    public static ConnectionType connectionType;
    // Below API 26, or when building a channel throws, the matching field stays null.
    public static NotificationChannel statusChannel;
    public static NotificationChannel alertChannel;
    public static NotificationChannel carputerChannel;
    @SuppressLint("StaticFieldLeak")
    public static Location lastLocation;
    public static boolean useEnglish = true;
    public static boolean markMapDistanceEnabled = true;
    public static boolean csaMapDistanceEnabled = true;
    public static boolean altSignalScale = true;
    public static double mapRange;
    public static Typeface boldTypeface;
    public static Typeface regularTypeface;
    // The default of 0.7 is below 1, so isTranslucent returns true until the alpha is raised to 1.
    public static float mapAlpha = 0.7f;
    public static float mapZoom;
    public static volatile long lastDbWrite;
    public static long filtersChangedTime = 0L;
    public static long lastListUpdate = 0L;
    public static ArrayList<BluetoothDevice> pairedDevices = null;
    public static ArrayList<InstalledAppPreferenceX.AppEntry> installedApps = null;
    public static int alertCount;
    public static int alertLimit;
    public static double alertDistance;
    public static int carAltitudeFeet;
    public static float carHeading;
    public static String tilesUrl = "https://tiles.highwayradar.com";
    public static String appVersion;
    @SuppressLint({"StaticFieldLeak", "StaticVariableMayNotBeInitialized"})
    private static JBV1App instance;
    // Each store is created once in onCreate under prefsLock. Methods that read them, such as
    // copyDemoSounds and loadBandColors, must run after that.
    public static SharedPreferences defaultPrefs;
    public static SharedPreferences privatePrefs;
    // volatile, so a flag written on one thread is seen by readers on other threads without a
    // lock.
    public static volatile boolean gpsFixed, recordingActive, mutedByUser, alertScreenRunning, bluetoothConnected, v1Connected;
    public static boolean backupPostponed;
    // Read from privatePrefs in onCreate, so its value carries across restarts of the process.
    public static int lowMemoryCount = 0;
    public static int rearRssiOffset;
    public static volatile int scanState = 0;
    public static boolean mapReady;
    public static float currentSpeed;
    public static double currentLatitude;
    public static double currentLongitude;
    public static boolean autoMute;
    public static boolean extraDebugLogging;
    public static volatile boolean soundsLoaded;
    public static boolean carputerGpsAltitudeEnabled = true;
    public static boolean carputerGpsHeadingEnabled = true;
    public static boolean gpsEnabled = true;
    public static int sideStrengthMargin = 3;
    public static int frontRssiOffset = 0;
    public static int failureCount = 0;
    public static boolean hasBluetoothLe = true;
    // Created in onCreate. Each event it receives is logged, may update databaseState, and is
    // passed on to every registered listener.
    public static DatabaseListener databaseCallback;
    // Holds DatabaseListener objects. It is null until onCreate creates it, so addDatabaseListener
    // and removeDatabaseListener must not be called before then.
    private static ArrayList databaseListeners = null;
    // The last state reported through databaseCallback: 0 closed (also the start value), -1 error,
    // 2 opening, 3 creating, 4 upgrading, 5 ready. onOpen and onUpgraded do not change it.
    private static int databaseState = 0;
    // Makes the null check and creation of the two preference stores in onCreate a single step.
    public static final Object prefsLock = new Object();
    // Alert screens currently open; V1Screen counts itself in.
    public static final AtomicInteger runningCount = new AtomicInteger(0);
    // Set only by initialize, and true only when primaryDatabase exists after its synchronous
    // start.
    private static volatile boolean initialized = false;
    public static volatile boolean carputerConnected, exiting, mainActivityActive;
    public static long installedAppsTime = 0L;
    public static boolean showUserMarkText = true;
    // background resource of a masked priority alert; 0 clears it
    public static int priorityMaskBackground = 0;
    public static int policeColor = 0xFF0080F0;
    public static int reportedPoliceColor = 0xFFFF4040;
    public static int vehicleColor = 0xFFF0C000;

    // Creates the directory on demand. If mkdirs fails, the error is logged and the File is still
    // returned, so the caller may receive a directory that does not exist.
    public static File getAlertLogDir() {
        // java.io.File joins a child that starts with a separator onto the parent, so the result
        // is <files>/alertLog.
        File dir = new File(getFilesDirectory(), "/alertLog");
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e("JBV1App", "Failed to create alertLog directory");
        }
        return dir;
    }

    // Uses instance, so it gives a usable result only after onCreate has run.
    public static File getFilesDirectory() {
        return instance.getFilesDir();
    }

    // See databaseState for what each code means.
    public static int getDatabaseState() {
        return databaseState;
    }

    // Any failure, including a read before privatePrefs is set, returns 0, the same value as never
    // accepted.
    public static long getEulaAcceptanceDate() {
        long eulaDate = 0;
        try {
            eulaDate = privatePrefs.getLong("eulaAcceptanceDate20210109", 0);
        } catch (Exception ignored) {
        }
        return eulaDate;
    }

    // Returns null until updateLocation has run.
    public static LatLng getLatLng() {
        return lastLatLng;
    }

    public static JBV1App getInstance() {
        return instance;
    }

    // Works the same way as getAlertLogDir, using the exported subdirectory.
    public static File getExportedSettingsDir() {
        File dir = new File(getFilesDirectory(), "/exported");
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e("JBV1App", "failed to create exported settings directory");
        }
        return dir;
    }

    // Works the same way as getAlertLogDir, using the settings subdirectory.
    public static File getSettingsDir() {
        File dir = new File(getFilesDirectory(), "/settings");
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e("JBV1App", "failed to create settings directory");
        }
        return dir;
    }

    // The sound lists of the notification sound settings (NotificationPreference): "None", then
    // each sound in the sounds directory, stored as its file URI the way copyDemoSounds stores one.
    public static void loadNotificationSounds(Context context) {
        // listFiles returns null when the directory is missing or unreadable. That case becomes an
        // empty array, so the lists then hold only the "None" entry.
        File[] files = new File(context.getFilesDir(), "/sounds").listFiles();
        if (files == null) {
            files = new File[0];
        }
        // File sorts by path, and all these files share one parent, so the list comes out in
        // file-name order.
        Arrays.sort(files);
        // One extra slot for "None" at index 0: the seven demo sounds produce eight entries.
        notificationSoundLabels = new CharSequence[files.length + 1];
        notificationSoundValues = new CharSequence[files.length + 1];
        notificationSoundLabels[0] = "None";
        // An empty value means no sound, the same empty string that copyDemoSounds treats as
        // unset.
        notificationSoundValues[0] = "";
        for (int i = 0; i < files.length; i++) {
            // Removes only the last extension: "jbv1_bloop.mp3" becomes "jbv1_bloop" and "a.b.mp3"
            // becomes "a.b"; a name with no dot stays as it is.
            notificationSoundLabels[i + 1] = files[i].getName().replaceFirst("\\.[^.]*$", "");
            notificationSoundValues[i + 1] = Uri.fromFile(files[i]).toString();
        }
    }

    // Copies any missing demo sound from the app assets into the sounds directory and, on the
    // copies that mark a first run, sets sound preferences to point at them. Every step shares one
    // try block, so the first exception skips the remaining copies and is only logged. It reads
    // defaultPrefs, so it must run after onCreate has set it.
    public static void copyDemoSounds(Context context) {
        try {
            if (soundsDir == null) {
                soundsDir = new File(context.getFilesDir(), "/sounds");
            }

            if (!soundsDir.exists()) {
                // The mkdir result is not checked; if the directory cannot be created, the copies
                // below fail and the catch logs the error.
                soundsDir.mkdir();
            }

            if (bloopFile == null) {
                bloopFile = new File(soundsDir, "jbv1_bloop.mp3");
            }
            if (bloopBloopFile == null) {
                bloopBloopFile = new File(soundsDir, "jbv1_bloop_bloop.mp3");
            }
            if (sirenBuzzerFile == null) {
                sirenBuzzerFile = new File(soundsDir, "jbv1_siren_buzzer.mp3");
            }
            if (sirenShortFile == null) {
                sirenShortFile = new File(soundsDir, "jbv1_siren_short.mp3");
            }
            if (sirenWhoopFile == null) {
                sirenWhoopFile = new File(soundsDir, "jbv1_siren_whoop.mp3");
            }
            if (uhOhFile == null) {
                uhOhFile = new File(soundsDir, "icq_uh_oh.mp3");
            }
            if (uiFxFile == null) {
                uiFxFile = new File(soundsDir, "ui_fx1.mp3");
            }

            // A missing bloop file counts as a first run: after copying, it overwrites all six
            // listed sound preferences with the bloop file URI, even ones that already hold a
            // value.
            if (!bloopFile.exists()) {
                Log.d("JBV1App", "copying bloop");
                JBV1Util.copyAssetIfMissing(context, "demo/bloop.mp3", bloopFile);
                String s = Uri.fromFile(bloopFile).toString();
                // apply() updates the in-memory preferences at once and writes them to disk in the
                // background.
                defaultPrefs.edit()
                        .putString("alertSoundLimitDecrease", s)
                        .putString("alertSoundPaws", s)
                        .putString("alertSoundMarks", s)
                        .putString("alertSoundCsa", s)
                        .putString("alertSoundCsaShort", s)
                        .putString("alertSoundCsaReminder", s)
                        .apply();
            } else if ("".equals(defaultPrefs.getString("alertSoundCsaShort", ""))) {
                // fill the short and reminder CSA sounds from the main CSA sound
                String s1 = defaultPrefs.getString("alertSoundCsa", "");
                // If the main CSA sound is empty too, nothing is written and the same check runs
                // again on the next call.
                if (s1 != null && s1.length() > 0) {
                    defaultPrefs.edit()
                            .putString("alertSoundCsaShort", s1)
                            .putString("alertSoundCsaReminder", s1)
                            .apply();
                }
            }

            if (!bloopBloopFile.exists()) {
                Log.d("JBV1App", "copying bloop bloop");
                JBV1Util.copyAssetIfMissing(context, "demo/bloop_bloop.mp3", bloopBloopFile);
            }

            if (!sirenBuzzerFile.exists()) {
                Log.d("JBV1App", "copying siren buzzer");
                JBV1Util.copyAssetIfMissing(context, "demo/siren_buzzer.mp3", sirenBuzzerFile);
            }

            if (!sirenWhoopFile.exists()) {
                Log.d("JBV1App", "copying siren whoop");
                JBV1Util.copyAssetIfMissing(context, "demo/siren_whoop.mp3", sirenWhoopFile);
            }

            // The TMG sound gets its default only when this file is copied, and only if the
            // preference is empty, so a sound the user chose is kept.
            if (!sirenShortFile.exists()) {
                Log.d("JBV1App", "copying siren short");
                JBV1Util.copyAssetIfMissing(context, "demo/siren_short.mp3", sirenShortFile);
                String alertSoundHR = defaultPrefs.getString("alertSoundTMG", "");
                if ((alertSoundHR == null) || (alertSoundHR.length() == 0)) {
                    // Uses the same file URI form that loadNotificationSounds lists, so the
                    // setting shows up as a match in that list.
                    alertSoundHR = Uri.fromFile(sirenShortFile).toString();
                    defaultPrefs.edit()
                            .putString("alertSoundTMG", alertSoundHR)
                            .apply();
                }
            }
            if (!uhOhFile.exists()) {
                Log.d("JBV1App", "copying uh oh");
                JBV1Util.copyAssetIfMissing(context, "demo/icq_uh_oh.mp3", uhOhFile);
            }
            if (!uiFxFile.exists()) {
                Log.d("JBV1App", "copying ui fx1");
                JBV1Util.copyAssetIfMissing(context, "demo/ui_fx1.mp3", uiFxFile);
            }
        } catch (Exception e) {
            Log.e("JBV1App", "error", e);
        }
    }

    // True only when the database object exists and getDatabase() returns non-null; a null database is
    // treated as not ready.
    public static boolean isPrimaryDatabaseReady() {
        if (primaryDatabase == null) {
            return false;
        }
        return primaryDatabase.getDatabase() != null;
    }

    // Map markers are drawn see-through whenever the map alpha is below 1.
    public static boolean isTranslucent() {
        return mapAlpha < 1.0f;
    }

    // Loads the databases on the calling thread; MainActivity runs this off the UI thread.
    public static void initialize(Context context) {
        // Runs the synchronous path. Because startDatabases and loadDatabases lock the class, this
        // call waits for a background load started by onCreate; it then finds the databases
        // already built and skips them.
        startDatabases((Application) context.getApplicationContext(), false);
        // Only the primary database is checked; a null aircraftDatabase still counts as
        // initialized.
        initialized = primaryDatabase != null;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    // The upgrade replaces files under the databases, so they are closed around it.
    public void beforeUpgrade() {
        // The null check allows the upgrade hooks to run before the databases have been built.
        if (primaryDatabase != null) {
            primaryDatabase.closeDatabase();
        }
    }

    // Reopens the primary database after the upgrade; as in beforeUpgrade, the aircraft database
    // is not touched.
    public void afterUpgrade() {
        if (primaryDatabase != null) {
            primaryDatabase.openDatabase();
        }
    }

    public static boolean isUseEnglish() {
        return useEnglish;
    }

    public static boolean isGpsEnabled() {
        return gpsEnabled;
    }

    // Runs on the thread started by startDatabases. As a static synchronized method it waits for
    // the class lock, so it starts only after startDatabases returns and never overlaps a
    // synchronous start.
    private static synchronized void loadDatabases(final Application application) {
        Log.d("JBV1App", "loading database library");
        // Repeated System.loadLibrary calls for the same library in one class loader are ignored,
        // so loading again on each call does no harm.
        System.loadLibrary("sqlcipher");
        Log.d("JBV1App", "database library loaded");

        if (primaryDatabase == null) {
            Log.d("JBV1App", "starting primary database");
            primaryDatabase = new AlertDatabase(application);
        }

        if (aircraftDatabase == null) {
            Log.d("JBV1App", "starting aircraft database");
            aircraftDatabase = new AircraftDatabase(application);
        }
    }

    // Both paths load the native sqlcipher library before constructing either database. In async
    // mode a thread starts only if at least one database is null, and loadDatabases checks each
    // one again. The class lock covers that check and the thread start, and the thread takes the
    // same lock while it loads.
    public static synchronized void startDatabases(final Application application, final boolean async) {
        if (async) {
            Log.d("JBV1App", "starting databases with a thread");
            if ((primaryDatabase == null) || (aircraftDatabase == null)) {
                // The thread is not kept or joined; startDatabases returns at once, and the
                // databases can still be null for a while afterwards.
                new Thread(() -> loadDatabases(application)).start();
            }
        } else {
            // Repeats the steps of loadDatabases inline on the caller's thread while it holds the
            // class lock.
            Log.d("JBV1App", "loading database library");
            System.loadLibrary("sqlcipher");
            Log.d("JBV1App", "database library loaded");
            Log.d("JBV1App", "starting databases without a thread");
            if (primaryDatabase == null) {
                Log.d("JBV1App", "starting primary database");
                primaryDatabase = new AlertDatabase(application);
            }

            if (aircraftDatabase == null) {
                Log.d("JBV1App", "starting aircraft database");
                aircraftDatabase = new AircraftDatabase(application);
            }
        }
    }

    // Ignores a listener that is already registered (by equals) and replays the current
    // databaseState to a new one once, so a late subscriber catches up. The replay depends on the
    // state: -1 calls onError, 2 onOpening, 3 onCreating, 4 onUpgrading and 5 onReady. State 0
    // triggers no call, and onOpen and onUpgraded are never replayed because they set no state. An
    // exception from the listener is logged, and the listener stays registered.
    public static void addDatabaseListener(DatabaseListener listener) {
        if (!databaseListeners.contains(listener)) {
            databaseListeners.add(listener);
            switch (databaseState) {
                case -1: { // error opening
                    try {
                        // The text of the first error is not stored, so a late listener receives
                        // this fixed message instead.
                        listener.onError("Error opening database");
                    } catch (Exception e) {
                        Log.e("JBV1App", "error", e);
                    }
                    break;
                }
                case 2: { // opening
                    try {
                        listener.onOpening();
                    } catch (Exception e) {
                        Log.e("JBV1App", "error", e);
                    }
                    break;
                }
                case 3: { // being created
                    try {
                        listener.onCreating();
                    } catch (Exception e) {
                        Log.e("JBV1App", "error", e);
                    }
                    break;
                }
                case 4: { // being upgraded
                    try {
                        listener.onUpgrading();
                    } catch (Exception e) {
                        Log.e("JBV1App", "error", e);
                    }
                    break;
                }
                case 5: { // ready to use
                    try {
                        listener.onReady();
                    } catch (Exception e) {
                        Log.e("JBV1App", "error", e);
                    }
                    break;
                }
            }
        }
    }

    // Distance and the car's altitude in feet are stored together.
    public static void setAlertDistance(double distance, int altitudeFeet) {
        alertDistance = distance;
        carAltitudeFeet = altitudeFeet;
    }

    public static void setCarHeading(float carHeading) {
        JBV1App.carHeading = carHeading;
    }

    // Reads all band and box colors from defaultPrefs, so it must run after onCreate has set the
    // store. Box preferences go to the matching array index; for example, "boxColorBgkabox3" goes
    // to bandBgColors[1][3], and the Ku keys go to row 3. Each box default is a fixed literal
    // equal to that band's default, so it does not follow a band color the user has changed.
    // customColorEnabled[row][0] is never written here and stays false.
    public static void loadBandColors() {
        synchronized (bandColorLock) {
            laserFg = defaultPrefs.getInt("bandColorFgLaser", 0xFFFF0000);
            // The chained assignment sets the Bg field and its BgPrimary copy to the same stored
            // value.
            laserBgPrimary = laserBg = defaultPrefs.getInt("bandColorBgLaser", 0xFFFFFFFF);
            kaFg = defaultPrefs.getInt("bandColorFgKa", 0xFFFFFFFF);
            kaBgPrimary = kaBg = defaultPrefs.getInt("bandColorBgKa", 0xFFD00202);
            kFg = defaultPrefs.getInt("bandColorFgK", 0xFF000000);
            kBgPrimary = kBg = defaultPrefs.getInt("bandColorBgK", 0xFFFF9F00);
            xFg = defaultPrefs.getInt("bandColorFgX", 0xFF000000);
            xBgPrimary = xBg = defaultPrefs.getInt("bandColorBgX", 0xFF00B000);
            kuFg = defaultPrefs.getInt("bandColorFgKu", 0xFF000000);
            kuBgPrimary = kuBg = defaultPrefs.getInt("bandColorBgKu", 0xFF00B000);

            // Index 0 of each row takes the band's own colors, so a lookup at box index 0 returns
            // the band colors.
            bandFgColors[0][0] = laserFg;
            bandBgColors[0][0] = laserBg;

            bandFgColors[1][0] = kaFg;
            bandBgColors[1][0] = kaBg;
            customColorEnabled[1][1] = defaultPrefs.getBoolean("boxCustomColorskabox1", false);
            bandFgColors[1][1] = defaultPrefs.getInt("boxColorFgkabox1", 0xFFFFFFFF);
            bandBgColors[1][1] = defaultPrefs.getInt("boxColorBgkabox1", 0xFFD00202);
            customColorEnabled[1][2] = defaultPrefs.getBoolean("boxCustomColorskabox2", false);
            bandFgColors[1][2] = defaultPrefs.getInt("boxColorFgkabox2", 0xFFFFFFFF);
            bandBgColors[1][2] = defaultPrefs.getInt("boxColorBgkabox2", 0xFFD00202);
            customColorEnabled[1][3] = defaultPrefs.getBoolean("boxCustomColorskabox3", false);
            bandFgColors[1][3] = defaultPrefs.getInt("boxColorFgkabox3", 0xFFFFFFFF);
            bandBgColors[1][3] = defaultPrefs.getInt("boxColorBgkabox3", 0xFFD00202);
            customColorEnabled[1][4] = defaultPrefs.getBoolean("boxCustomColorskabox4", false);
            bandFgColors[1][4] = defaultPrefs.getInt("boxColorFgkabox4", 0xFFFFFFFF);
            bandBgColors[1][4] = defaultPrefs.getInt("boxColorBgkabox4", 0xFFD00202);
            customColorEnabled[1][5] = defaultPrefs.getBoolean("boxCustomColorskabox5", false);
            bandFgColors[1][5] = defaultPrefs.getInt("boxColorFgkabox5", 0xFFFFFFFF);
            bandBgColors[1][5] = defaultPrefs.getInt("boxColorBgkabox5", 0xFFD00202);

            bandFgColors[2][0] = kFg;
            bandBgColors[2][0] = kBg;
            customColorEnabled[2][1] = defaultPrefs.getBoolean("boxCustomColorskbox1", false);
            bandFgColors[2][1] = defaultPrefs.getInt("boxColorFgkbox1", 0xFF000000);
            bandBgColors[2][1] = defaultPrefs.getInt("boxColorBgkbox1", 0xFFFF9F00);
            customColorEnabled[2][2] = defaultPrefs.getBoolean("boxCustomColorskbox2", false);
            bandFgColors[2][2] = defaultPrefs.getInt("boxColorFgkbox2", 0xFF000000);
            bandBgColors[2][2] = defaultPrefs.getInt("boxColorBgkbox2", 0xFFFF9F00);
            customColorEnabled[2][3] = defaultPrefs.getBoolean("boxCustomColorskbox3", false);
            bandFgColors[2][3] = defaultPrefs.getInt("boxColorFgkbox3", 0xFF000000);
            bandBgColors[2][3] = defaultPrefs.getInt("boxColorBgkbox3", 0xFFFF9F00);
            customColorEnabled[2][4] = defaultPrefs.getBoolean("boxCustomColorskbox4", false);
            bandFgColors[2][4] = defaultPrefs.getInt("boxColorFgkbox4", 0xFF000000);
            bandBgColors[2][4] = defaultPrefs.getInt("boxColorBgkbox4", 0xFFFF9F00);
            customColorEnabled[2][5] = defaultPrefs.getBoolean("boxCustomColorskbox5", false);
            bandFgColors[2][5] = defaultPrefs.getInt("boxColorFgkbox5", 0xFF000000);
            bandBgColors[2][5] = defaultPrefs.getInt("boxColorBgkbox5", 0xFFFF9F00);

            bandFgColors[3][0] = kuFg;
            bandBgColors[3][0] = kuBg;
            customColorEnabled[3][1] = defaultPrefs.getBoolean("boxCustomColorskubox1", false);
            bandFgColors[3][1] = defaultPrefs.getInt("boxColorFgkubox1", 0xFF000000);
            bandBgColors[3][1] = defaultPrefs.getInt("boxColorBgkubox1", 0xFF00B000);

            bandFgColors[4][0] = xFg;
            bandBgColors[4][0] = xBg;
            customColorEnabled[4][1] = defaultPrefs.getBoolean("boxCustomColorsxbox1", false);
            bandFgColors[4][1] = defaultPrefs.getInt("boxColorFgxbox1", 0xFF000000);
            bandBgColors[4][1] = defaultPrefs.getInt("boxColorBgxbox1", 0xFF00B000);
            customColorEnabled[4][2] = defaultPrefs.getBoolean("boxCustomColorsxbox2", false);
            bandFgColors[4][2] = defaultPrefs.getInt("boxColorFgxbox2", 0xFF000000);
            bandBgColors[4][2] = defaultPrefs.getInt("boxColorBgxbox2", 0xFF00B000);

            // These two colors are read inside the same lock as the band colors, although they
            // belong to no band row.
            csaPoliceHeat = defaultPrefs.getInt("colorCsaPoliceHeat", 0xFF0080F0);
            hrCustomHeat = defaultPrefs.getInt("colorHrCustomHeat", 0xFF0080F0);
        }
    }

    public static void setMapZoom(float mapZoom) {
        JBV1App.mapZoom = mapZoom;
    }

    public static void setUseEnglish(boolean useEnglish) {
        JBV1App.useEnglish = useEnglish;
    }

    // Stores the current time in milliseconds. A failure, such as a call before privatePrefs is
    // set, is only logged.
    public static void saveEulaAcceptance() {
        try {
            privatePrefs.edit().putLong("eulaAcceptanceDate20210109", System.currentTimeMillis()).apply();
        } catch (Exception e) {
            Log.e("JBV1App", "error", e);
        }
    }

    // The location must not be null. Latitude, longitude, the LatLng and the speed (in metres per
    // second, per Location.getSpeed) all come from the same fix.
    public static void updateLocation(Location location) {
        lastLocation = location;
        currentLatitude = location.getLatitude();
        currentLongitude = location.getLongitude();
        lastLatLng = new LatLng(currentLatitude, currentLongitude);
        currentSpeed = location.getSpeed();
    }

    public static void setGpsEnabled(boolean gpsEnabled) {
        JBV1App.gpsEnabled = gpsEnabled;
    }

    // A type passed in takes priority. Without one, the type comes from getType(): classic (1)
    // gives SPP, and LE or dual gives LE. A SecurityException, which newer Android throws when a
    // Bluetooth permission is missing, or any other failure, falls back to LE. The name and
    // address fall back to "" on failure. A null device sets Invalid and clears both strings.
    public static void setV1Device(BluetoothDevice device, ConnectionType type) {
        // Only the address is written to the log, never the device name.
        Log.d("JBV1App", "setV1Device: device=" + (device == null ? "null" : device.getAddress()) + " type=" + type);

        v1Device = device;
        if (v1Device != null) {
            try {
                if (type != null) {
                    connectionType = type;
                } else {
                    // no type given: derive it from the device
                    try {
                        connectionType = (v1Device.getType() == 1) ? ConnectionType.SPP : ConnectionType.LE;
                    } catch (SecurityException e) {
                        connectionType = ConnectionType.LE;
                    }
                }
            } catch (Exception e) {
                connectionType = ConnectionType.LE;
            }

            try {
                v1DeviceName = v1Device.getName();
            } catch (SecurityException e) {
                v1DeviceName = "";
            }

            try {
                v1DeviceAddress = v1Device.getAddress();
            } catch (Exception e) {
                v1DeviceAddress = "";
            }
        } else {
            connectionType = ConnectionType.Invalid;
            v1DeviceName = "";
            v1DeviceAddress = "";
        }
    }

    // Always passes setV1Device a type that is not null, so that method's own fallback branch is
    // never used from here. For example, a dual-mode device (3) is treated as LE.
    public static void setV1DeviceDetectType(BluetoothDevice device) {
        ConnectionType type;
        if (device != null) {
            try {
                // 1 = CLASSIC/SPP, 2 = LE, 3 = DUAL
                type = (device.getType() == 1) ? ConnectionType.SPP : ConnectionType.LE;
            } catch (SecurityException e) {
                type = ConnectionType.LE;
            }
        } else {
            type = ConnectionType.Invalid;
        }
        setV1Device(device, type);
    }

    // ArrayList.remove(Object) removes the first equal entry; a listener that is not registered is
    // ignored.
    public static void removeDatabaseListener(DatabaseListener listener) {
        databaseListeners.remove(listener);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("JBV1App", "onCreate");
        // Set before anything else so that static helpers called later can reach the files
        // directory.
        instance = this;
        
        synchronized (prefsLock) {
            // Each store is created only when its field is still null, so a store that already
            // exists is kept.
            if (defaultPrefs == null) {
                Log.d("JBV1App", "getting default shared preferences");
                defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                Log.d("JBV1App", "default shared preferences loaded");
            }
            if (privatePrefs == null) {
                Log.d("JBV1App", "getting private shared preferences");
                privatePrefs = getSharedPreferences("jbv1PrivatePrefFile", Context.MODE_PRIVATE);
                Log.d("JBV1App", "private shared preferences loaded");
            }
        }
        // A first start leaves the store empty for the EULA screen, which fills the screens'
        // defaults and then copies the sounds (EulaActivity.logInitResult).
        if (!defaultPrefs.getAll().isEmpty()) {
            copyDemoSounds(this);
        }

        // The list and the callback are built before startDatabases, so both are in place by the
        // time the database objects are constructed.
        databaseListeners = new ArrayList();
        
        // Each method logs the event, updates databaseState (except onOpen and onUpgraded), then
        // calls every listener inside its own try. A listener that throws is logged and does not
        // stop the rest.
        databaseCallback = new DatabaseListener() {
            @Override
            public void onError(String error) {
                Log.e("JBV1App", "database error:  " + error);
                databaseState = -1;
                // Listeners must not register or unregister from inside a callback: the ArrayList
                // iterator would then throw on its next step, outside the per-listener catch.
                for (DatabaseListener listener : (ArrayList<DatabaseListener>) databaseListeners) {
                    try {
                        listener.onError(error);
                    } catch (Exception e) {
                        Log.e("JBV1App", "error", e);
                    }
                }
            }

            @Override
            public void onClosed() {
                Log.d("JBV1App", "database is closed");
                // State 0 is the value that addDatabaseListener does not replay, so a listener
                // added while the database is closed receives no call.
                databaseState = 0;
                for (DatabaseListener listener : (ArrayList<DatabaseListener>) databaseListeners) {
                    try {
                        listener.onClosed();
                    } catch (Exception e) {
                        Log.e("JBV1App", "error", e);
                    }
                }
            }

            @Override
            public void onOpen() {
                Log.d("JBV1App", "database is open");
                // The state does not change here; it becomes 5 only when onReady arrives.
                for (DatabaseListener listener : (ArrayList<DatabaseListener>) databaseListeners) {
                    try {
                        listener.onOpen();
                    } catch (Exception e) {
                        Log.e("JBV1App", "error", e);
                    }
                }
            }

            @Override
            public void onReady() {
                Log.d("JBV1App", "database is ready");
                databaseState = 5;
                for (DatabaseListener listener : (ArrayList<DatabaseListener>) databaseListeners) {
                    try {
                        listener.onReady();
                    } catch (Exception e) {
                        Log.e("JBV1App", "error", e);
                    }
                }
            }

            @Override
            public void onCreating() {
                Log.d("JBV1App", "database is being created");
                databaseState = 3;
                for (DatabaseListener listener : (ArrayList<DatabaseListener>) databaseListeners) {
                    try {
                        listener.onCreating();
                    } catch (Exception e) {
                        Log.e("JBV1App", "error", e);
                    }
                }
            }

            @Override
            public void onUpgraded() {
                Log.d("JBV1App", "database is upgraded");
                for (DatabaseListener listener : (ArrayList<DatabaseListener>) databaseListeners) {
                    try {
                        listener.onUpgraded();
                    } catch (Exception e) {
                        Log.e("JBV1App", "error", e);
                    }
                }
            }

            @Override
            public void onUpgrading() {
                Log.d("JBV1App", "database is upgrading");
                databaseState = 4;
                for (DatabaseListener listener : (ArrayList<DatabaseListener>) databaseListeners) {
                    try {
                        listener.onUpgrading();
                    } catch (Exception e) {
                        Log.e("JBV1App", "error", e);
                    }
                }
            }

            @Override
            public void onOpening() {
                Log.d("JBV1App", "database is opening");
                databaseState = 2;
                for (DatabaseListener listener : (ArrayList<DatabaseListener>) databaseListeners) {
                    try {
                        listener.onOpening();
                    } catch (Exception e) {
                        Log.e("JBV1App", "error", e);
                    }
                }
            }
        };

        // Started asynchronously, so onCreate does not wait for the native library to load or for
        // the databases to be built.
        startDatabases(this, true);

        try {
            // If reading the version fails, appVersion stays null.
            appVersion = JBV1Util.getAppVersion(this);
        } catch (Exception e) {
            Log.e("JBV1App", "app version error", e);
        }

        lowMemoryCount = privatePrefs.getInt("lowMemoryCount", 0);

        // NotificationChannel exists only from API 26, so older devices skip this block and all
        // three channel fields stay null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // If from() throws, the channels are still built but not registered with the system.
            NotificationManagerCompat notificationManager = null;
            try {
                notificationManager = NotificationManagerCompat.from(this);
            } catch (Exception ignored) {
            }
            try {
                // Android keeps the settings of a channel id after it is first created, so
                // changing the importance or sound here has no effect on devices where the channel
                // already exists.
                statusChannel = new NotificationChannel("JBV1_CHANNEL", "JBV1 Status", NotificationManager.IMPORTANCE_LOW);
                statusChannel.setDescription("JBV1 Status");
                statusChannel.setShowBadge(false);
                try {
                    statusChannel.setSound(null, null);
                } catch (Exception ignored) {
                }
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(statusChannel);
                }
            } catch (Exception e) {
                // If building this channel fails, the field is cleared so callers see no channel
                // instead of one that was only partly set up.
                statusChannel = null;
            }
            try {
                alertChannel = new NotificationChannel("ALERT_CHANNEL", "V1 Alerts", NotificationManager.IMPORTANCE_HIGH);
                alertChannel.setDescription("V1 Alerts");
                alertChannel.setShowBadge(false);
                try {
                    alertChannel.setSound(null, null);
                } catch (Exception ignored) {
                }
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(alertChannel);
                }
            } catch (Exception e) {
                alertChannel = null;
            }
            try {
                carputerChannel = new NotificationChannel("CARPUTER_CHANNEL", "Carputer", NotificationManager.IMPORTANCE_HIGH);
                carputerChannel.setDescription("Carputer");
                carputerChannel.setShowBadge(false);
                try {
                    carputerChannel.setSound(null, null);
                } catch (Exception ignored) {
                }
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(carputerChannel);
                }
            } catch (Exception e) {
                carputerChannel = null;
            }
        }

        boldTypeface = ResourcesCompat.getFont(this, R.font.avenir_roman);
        regularTypeface = ResourcesCompat.getFont(this, R.font.avenir_light);
        // The range is stored as a string preference, so it is parsed here; the default "0" gives
        // 0.0.
        mapRange = Double.parseDouble(defaultPrefs.getString("mapRange", "0"));
        // getDimension returns pixels as a float, and Math.round turns them into whole pixels, so
        // 10.5 becomes 11.
        marginSmall = Math.round(getResources().getDimension(R.dimen.activity_vertical_margin_small));
        marginMedium = Math.round(getResources().getDimension(R.dimen.activity_vertical_margin_medium));
        marginLarge = Math.round(getResources().getDimension(R.dimen.activity_vertical_margin_large));
        iconSize = Math.round(getResources().getDimension(R.dimen.icon_dimension));
        hasBluetoothLe = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

        // Taken from their getInstance methods on every onCreate and stored for static access.
        radarManager = V1Manager.getInstance();
        tmgManager = TmgManager.getInstance(getApplicationContext());
        // Handler() with no arguments binds to the current thread's Looper, which is the main
        // thread while onCreate runs.
        MainHandler.init(getApplicationContext(), new Handler());

        // New, empty maps on every process start, so nothing from an earlier process carries over.
        mapMarkers = new HashMap();
        mapPolylines = new HashMap();
        altitudeLabels = new HashMap();
        // Session flags are reset here rather than read from preferences.
        alertScreenRunning = false;
        gpsFixed = false;
        recordingActive = false;
        mutedByUser = false;
        backupPostponed = false;

        extraDebugLogging = defaultPrefs.getBoolean("extraDebugLogging", false);
        useEnglish = defaultPrefs.getBoolean("useEnglish", true);
        csaMapDistanceEnabled = defaultPrefs.getBoolean("csaMapDistance", true);
        markMapDistanceEnabled = defaultPrefs.getBoolean("markMapDistance", true);

        appMode = 1;
        carputerGpsAltitudeEnabled = defaultPrefs.getBoolean("carputerGpsAltitude", true);
        carputerGpsHeadingEnabled = defaultPrefs.getBoolean("carputerGpsHeading", true);

        // Runs last, once defaultPrefs is certain to be set.
        loadBandColors();
    }

    // Android does not call onTerminate on production devices, so this entry is written only in
    // emulated process environments.
    @Override
    public void onTerminate() {
        Log.d("JBV1App", "onTerminate");
        try {
            if (primaryDatabase != null) {
                // The null check covers a process that ends before the background database load
                // has built the primary database.
                primaryDatabase.logEvent("jbv1 stopped", "application terminated", 0);
            }
        } catch (Exception e) {
            Log.e("JBV1App", "error", e);
        }
        super.onTerminate();
    }
}
