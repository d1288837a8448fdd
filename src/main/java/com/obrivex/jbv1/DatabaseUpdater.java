package com.obrivex.jbv1;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

/**
 * Compares each source's stored local stamp with the remote content info. Remote results are
 * cached in static arrays until clearCache is called.
 */
public abstract class DatabaseUpdater {
    // Source names for display
    static final String[] sourceNames = {
            "FAA", "OpenSky", "POI RLC", "POI Speed Cam", "ExCam World",
            "CCAR", "ACTYPES", "ALPR", "RDForum"
    };

    // Download URLs, one per source
    static final String[] downloadUrls = {
            "https://downloads.example/data/font3.zip", "https://downloads.example/data/font5.zip",
            "https://downloads.example/data/font1.zip", "https://downloads.example/data/font2.zip",
            "https://downloads.example/data/font0.zip", "https://downloads.example/data/font6.zip",
            "https://downloads.example/data/font7.zip", "https://downloads.example/data/font8.zip",
            "https://downloads.example/data/font9.zip",
    };

    // Keys of the stored local version for each source
    static final String[] databaseFileNames = {
            "faa_registry", "opensky_database", "rlc_database", "sc_database", "excam_database",
            "canada_database", "aircraft_reference", "alpr_database", "excam_mit_database"
    };

    /**
     * Listener for single-source or all-source check completion.
     */
    interface UpdateListener {
        /**
         * Called when a single-source check completes.
         */
        void onSourceResult(int sourceIndex, boolean updateAvailable);

        /**
         * Called when an all-source check completes. anyUpdateAvailable is true if ANY source was newer.
         */
        void onAllResult(boolean anyUpdateAvailable);
    }

    // Cached remote and local version info per source
    private static final long[] remoteVersions = new long[9];
    /**
     * These are indexed by source and sized 9. They must stay in step with sourceNames,
     * downloadUrls and databaseFileNames in both order and length.
     */
    private static final long[] remoteTimestamps = new long[9];
    private static final long[] localVersions = new long[9];

    /**
     * Deliver a check result to the listener on the main thread.
     */
    private static void notifyOnMain(int sourceIndex, UpdateListener listener, boolean result) {
        // A null listener gets no callback.
        if (listener == null) return;
        // On the main thread the callback runs directly; from any other thread it is posted to the
        // main looper.
        if (Looper.getMainLooper().equals(Looper.myLooper())) {
            if (sourceIndex >= 0) listener.onSourceResult(sourceIndex, result);
            else listener.onAllResult(result);
        } else {
            new Handler(Looper.getMainLooper()).post(() ->
                notifyListener(sourceIndex, listener, result));
        }
    }

    /**
     * Check if an update is available for a specific source. Remote info that is not cached yet
     * is fetched on a background thread. Nothing is reported if there is no local version.
     */
    static void checkDatabase(int sourceIndex, UpdateListener listener) {
        // Sources 0, 1, 5 and 6 keep their stamp in aircraftDatabase; all others use
        // primaryDatabase.
        if (sourceIndex == 0 || sourceIndex == 1 || sourceIndex == 5 || sourceIndex == 6) {
            try {
                localVersions[sourceIndex] = JBV1App.aircraftDatabase.getParameterLong(databaseFileNames[sourceIndex], 0L);
            } catch (Exception e) {
                localVersions[sourceIndex] = 0L;
            }
        } else {
            try {
                localVersions[sourceIndex] = JBV1App.primaryDatabase.getLongSetting(databaseFileNames[sourceIndex], 0L);
            } catch (Exception e) {
                localVersions[sourceIndex] = 0L;
            }
        }
        // Without a local stamp the listener is never called.
        if (localVersions[sourceIndex] <= 0) return;

        // Zero means not fetched yet. Any nonzero value, including a negative one, counts as
        // cached until clearCache.
        if (remoteVersions[sourceIndex] != 0) {
            // An update exists when the remote length is positive and the local stamp is older
            // than the remote lastModified. The local stamp must be in the same units as
            // lastModified.
            boolean result = remoteVersions[sourceIndex] > 0
                    && localVersions[sourceIndex] < remoteTimestamps[sourceIndex];
            notifyOnMain(sourceIndex, listener, result);
            return;
        }

        // Fetch remote stamp on background thread
        new Thread(() -> fetchStamp(sourceIndex, listener)).start();
    }

    /**
     * Check all sources for updates on a background thread, then deliver one result on the main thread.
     * @param listener called once with true if any database is outdated
     */
    static void checkAllInBackground(UpdateListener listener) {
        new Thread(() -> checkAllNow(listener)).start();
    }

    private static void notifyListener(int sourceIndex, UpdateListener listener, boolean result) {
        if (sourceIndex >= 0) {
            listener.onSourceResult(sourceIndex, result);
        } else {
            listener.onAllResult(result);
        }
    }

    /**
     * Fetch the remote file stamp to check if an update is available.
     */
    private static void fetchStamp(int sourceIndex, UpdateListener listener) {
        HttpUtil.ContentInfo contentInfo = HttpUtil.getContentInfo(downloadUrls[sourceIndex], localVersions[sourceIndex]);
        // The content length is used only as a fetched-and-non-empty marker.
        remoteVersions[sourceIndex] = contentInfo.contentLength;
        remoteTimestamps[sourceIndex] = contentInfo.lastModified;
        boolean result = remoteVersions[sourceIndex] > 0
                && localVersions[sourceIndex] < remoteTimestamps[sourceIndex];
        notifyOnMain(sourceIndex, listener, result);
    }

    /**
     * Synchronously check all databases for remote updates.
     * Runs on a background thread.
     */
    private static void checkAllNow(UpdateListener listener) {
        // This uses the same database split by source index as checkDatabase.
        for (int i = 0; i < sourceNames.length; i++) {
            // Get local version stamp
            if (i == 0 || i == 1 || i == 5 || i == 6) {
                try {
                    localVersions[i] = JBV1App.aircraftDatabase.getParameterLong(databaseFileNames[i], 0L);
                } catch (Exception e) {
                    localVersions[i] = 0L;
                }
            } else {
                try {
                    localVersions[i] = JBV1App.primaryDatabase.getLongSetting(databaseFileNames[i], 0L);
                } catch (Exception e) {
                    localVersions[i] = 0L;
                }
            }

            // Sources without a local stamp are not fetched and never count toward the combined
            // result.
            if (localVersions[i] <= 0) continue;

            // Fetch remote stamp if not already cached
            if (remoteVersions[i] == 0) {
                HttpUtil.ContentInfo ci = HttpUtil.getContentInfo(downloadUrls[i], localVersions[i]);
                remoteVersions[i] = ci.contentLength;
                remoteTimestamps[i] = ci.lastModified;
            }
        }

        if (listener != null) {
            boolean any = false;
            for (int i = 0; i < sourceNames.length; i++) {
                if (remoteVersions[i] > 0 && localVersions[i] < remoteTimestamps[i]) {
                    any = true;
                    break;
                }
            }
            // An index of -1 routes the callback to onAllResult.
            notifyOnMain(-1, listener, any);
        }
    }

    /**
     * Downloads the zip of a source into dir, runs the matching import on its files (the FAA zip
     * holds the master file, then the reference file; the others one file) with progress on tv and
     * pb, and once rows were imported stores the server's stamp under databaseFileNames. Cancel
     * sets uf running. Runs on a background thread and returns the result to show. A download that
     * does not unpack into the files the import needs changes nothing.
     */
    static String download(int sourceIndex, File dir, Handler handler, ProgressBar pb, TextView tv, Button cancelBtn, StateFlag uf) {
        String steps = sourceIndex == 0 ? "/8: " : "/4: ";
        handler.post(() -> {
            tv.setText("1" + steps + "Downloading");
            pb.setIndeterminate(true);
        });
        List<File> files = new ArrayList<>();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrls[sourceIndex]).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return "Error downloading data";
            long stamp = conn.getLastModified() > 0 ? conn.getLastModified() : HttpUtil.getContentMillis(downloadUrls[sourceIndex]);
            if (sourceIndex == 0) handler.post(() -> tv.setText("2/8: Unpacking"));
            try (ZipInputStream zip = new ZipInputStream(conn.getInputStream())) {
                while (!uf.getRunning() && zip.getNextEntry() != null) {
                    File file = new File(dir, databaseFileNames[sourceIndex] + files.size());
                    Files.copy(zip, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    files.add(file);
                }
            }
            if (uf.getRunning()) return "Canceled";
            if (files.size() < (sourceIndex == 0 ? 2 : 1)) return "Error unpacking data";
            long rows;
            switch (sourceIndex) {
                case 0:
                    rows = JBV1App.aircraftDatabase.importFaaRegistry(new FileInputStream(files.get(0)),
                            new FileInputStream(files.get(1)), handler, pb, tv, cancelBtn, uf);
                    break;
                case 1:
                    rows = JBV1App.aircraftDatabase.importOpensky(new FileInputStream(files.get(0)), handler, pb, tv, cancelBtn, uf);
                    break;
                case 2:
                case 3:
                    rows = JBV1App.primaryDatabase.importPoiFile(files.get(0), sourceIndex == 2 ? 22 : 23);
                    break;
                case 4:
                case 7:
                case 8:
                    rows = JBV1App.primaryDatabase.importMarkTable(files.get(0),
                            sourceIndex == 4 ? "excam" : sourceIndex == 7 ? "alpr" : "excam_mit");
                    break;
                case 5:
                    rows = JBV1App.aircraftDatabase.importCanada(new FileInputStream(files.get(0)), handler, pb, tv, cancelBtn, uf);
                    break;
                case 6:
                    rows = JBV1App.aircraftDatabase.importAircraftTypes(new FileInputStream(files.get(0)), handler, pb, tv, cancelBtn, uf);
                    break;
                default:
                    rows = 0;
            }
            if (uf.getRunning()) return "Canceled";
            if (rows <= 0) return "Error installing data";
            // Same database split by source index as checkDatabase.
            if (sourceIndex == 0 || sourceIndex == 1 || sourceIndex == 5 || sourceIndex == 6) {
                JBV1App.aircraftDatabase.setParameter(databaseFileNames[sourceIndex], String.valueOf(stamp));
            } else {
                JBV1App.primaryDatabase.putLongSetting(databaseFileNames[sourceIndex], stamp);
            }
            return "Installed " + rows + " rows";
        } catch (ZipException e) {
            return "Error unpacking data";
        } catch (Exception e) {
            Log.e("DatabaseUpdater", "download error", e);
            return "Error downloading data";
        } finally {
            for (File file : files) file.delete();
        }
    }

    /**
     * Clear cached remote info.
     */
    static void clearCache() {
        // Forces the next check to fetch again. Local stamps are kept.
        Arrays.fill(remoteVersions, 0L);
        Arrays.fill(remoteTimestamps, 0L);
    }

    /**
     * Returns true if a specific source has a newer update available.
     * Requires prior check via {@link #checkDatabase} or {@link #checkAllInBackground}.
     */
    static boolean isUpdateAvailable(int sourceIndex) {
        // The extra local > 0 test makes a source with no local copy report false.
        return localVersions[sourceIndex] > 0 && remoteVersions[sourceIndex] > 0
                && localVersions[sourceIndex] < remoteTimestamps[sourceIndex];
    }

    /**
     * Returns true if we have a cached remote stamp for the source.
     */
    static boolean hasRemoteStamp(int sourceIndex) {
        return remoteVersions[sourceIndex] > 0;
    }

    /**
     * Returns true if ANY source has a newer update available using cached data.
     * Requires prior check via {@link #checkAllInBackground}.
     */
    static boolean anyUpdateAvailable() {
        for (int i = 0; i < sourceNames.length; i++) {
            if (remoteVersions[i] > 0 && localVersions[i] < remoteTimestamps[i]) {
                return true;
            }
        }
        return false;
    }
}
