package com.obrivex.jbv1;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The one access point of the app to JBV1.db. JbvDatabaseHelper owns the schema; this class opens
 * it, reports the open through JBV1App.databaseCallback, and holds every query the screens and
 * services run. Rows are turned into the app's own model objects here. Values always travel as
 * bound arguments.
 */
public class AlertDatabase {
    private static final String TAG = "AlertDatabase";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /** Progress of a backup, restore or optimize run, shown by BackupProgressUi. */
    interface BackupCallback {
        void showProgress(String message);

        void showSuccess(String message);

        void showError(String message);
    }

    /** Progress and result of a scrub of the alert log. */
    interface DialogCallback {
        void onProgress(String message);

        void onResult(String message);

        void onError(Exception e);
    }

    private final Context context;
    private JbvDatabaseHelper dbHelper;
    private volatile SQLiteDatabase database;
    // earliest and latest created time the alert queries keep to; 0 means no limit
    private long rangeStart = 0L;
    private long rangeEnd = 0L;

    AlertDatabase(Context context) {
        this.context = context;
        openDatabase();
    }

    // ---------------------------------------------------------------- open, close, helpers

    /**
     * Opens JBV1.db, building or upgrading it as needed, and tells databaseCallback each step.
     * On failure the database stays null, so getDatabase returns null.
     */
    synchronized SQLiteDatabase openDatabase() {
        DatabaseListener callback = JBV1App.databaseCallback;
        if (callback != null) callback.onOpening();
        try {
            dbHelper = new JbvDatabaseHelper(context);
            database = dbHelper.getWritableDatabase();
            if (callback != null) {
                callback.onOpen();
                callback.onReady();
            }
        } catch (Exception e) {
            Log.e(TAG, "error opening database", e);
            database = null;
            if (callback != null) callback.onError("Error opening database: " + e.getMessage());
        }
        return database;
    }

    synchronized void closeDatabase() {
        try {
            if (dbHelper != null) dbHelper.close();
        } catch (Exception e) {
            Log.e(TAG, "error closing database", e);
        }
        database = null;
        if (JBV1App.databaseCallback != null) JBV1App.databaseCallback.onClosed();
    }

    SQLiteDatabase getDatabase() {
        return database;
    }

    private static String[] args(Object... values) {
        String[] a = new String[values.length];
        for (int i = 0; i < values.length; i++) a[i] = values[i] == null ? null : String.valueOf(values[i]);
        return a;
    }

    private Cursor query(String sql, Object... values) {
        return database.rawQuery(sql, args(values));
    }

    private long queryLong(long defaultValue, String sql, Object... values) {
        try (Cursor c = query(sql, values)) {
            if (c.moveToFirst() && !c.isNull(0)) return c.getLong(0);
        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }
        return defaultValue;
    }

    private double queryDouble(double defaultValue, String sql, Object... values) {
        try (Cursor c = query(sql, values)) {
            if (c.moveToFirst() && !c.isNull(0)) return c.getDouble(0);
        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }
        return defaultValue;
    }

    private String queryString(String defaultValue, String sql, Object... values) {
        try (Cursor c = query(sql, values)) {
            if (c.moveToFirst() && !c.isNull(0)) return c.getString(0);
        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }
        return defaultValue;
    }

    private int delete(String table, String where, Object... values) {
        try {
            return database.delete(table, where, args(values));
        } catch (Exception e) {
            Log.e(TAG, "error deleting from " + table, e);
            return 0;
        }
    }

    private int update(String table, ContentValues cv, String where, Object... values) {
        try {
            return database.update(table, cv, where, args(values));
        } catch (Exception e) {
            Log.e(TAG, "error updating " + table, e);
            return 0;
        }
    }

    private long insert(String table, ContentValues cv) {
        try {
            return database.insert(table, null, cv);
        } catch (Exception e) {
            Log.e(TAG, "error inserting into " + table, e);
            return -1;
        }
    }

    private long replace(String table, ContentValues cv) {
        try {
            return database.replace(table, null, cv);
        } catch (Exception e) {
            Log.e(TAG, "error replacing in " + table, e);
            return -1;
        }
    }

    private static ContentValues values(Object... pairs) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            String key = (String) pairs[i];
            Object v = pairs[i + 1];
            if (v == null) cv.putNull(key);
            else if (v instanceof Integer) cv.put(key, (Integer) v);
            else if (v instanceof Long) cv.put(key, (Long) v);
            else if (v instanceof Double) cv.put(key, (Double) v);
            else if (v instanceof Float) cv.put(key, (Float) v);
            else if (v instanceof Boolean) cv.put(key, (Boolean) v ? 1 : 0);
            else if (v instanceof byte[]) cv.put(key, (byte[]) v);
            else cv.put(key, String.valueOf(v));
        }
        return cv;
    }

    private static String dayOf(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(millis));
    }

    /** Start and end (exclusive) of a "yyyy-MM-dd" day in local time; {0, 0} if it won't parse. */
    private static long[] dayBounds(String day) {
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(day));
            long start = cal.getTimeInMillis();
            cal.add(Calendar.DATE, 1);
            return new long[]{start, cal.getTimeInMillis()};
        } catch (Exception e) {
            return new long[]{0L, 0L};
        }
    }

    private static String formatTime(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }

    private static long toLong(Object o) {
        return o instanceof Number ? ((Number) o).longValue() : Long.parseLong(String.valueOf(o));
    }

    /** One "?" per id, for an "in (...)" list whose ids go in as bound values (see idValues). */
    private static String placeholders(Collection<?> ids) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) sb.append(i == 0 ? "?" : ",?");
        return sb.length() == 0 ? "null" : sb.toString();
    }

    private static Object[] idValues(Collection<?> ids) {
        Object[] values = new Object[ids.size()];
        int i = 0;
        for (Object id : ids) values[i++] = toLong(id);
        return values;
    }

    // ---------------------------------------------------------------- settings (parameter)

    String getSetting(String name, String defaultValue) {
        return queryString(defaultValue, "select value from parameter where name = ?", name);
    }

    void putSetting(String name, String value) {
        replace("parameter", values("name", name, "value", value));
    }

    /** A missing or non-numeric value reads as defaultValue. */
    long getLongSetting(String name, long defaultValue) {
        try {
            return Long.parseLong(getSetting(name, String.valueOf(defaultValue)).trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    void putLongSetting(String name, long value) {
        putSetting(name, String.valueOf(value));
    }

    boolean getBooleanSetting(String name, boolean defaultValue) {
        return Boolean.parseBoolean(getSetting(name, String.valueOf(defaultValue)));
    }

    void setBooleanSetting(String name, boolean value) {
        putSetting(name, String.valueOf(value));
    }

    // ---------------------------------------------------------------- event log

    void logEvent(String event, String value, int number) {
        logEventWithDetail(event, value, number, null);
    }

    void logEventWithDetail(String event, String value, int number, String detail) {
        if (database == null) return;
        insert("event_log", values("event", event, "log_date", System.currentTimeMillis(),
                "str_value", value, "int_value", number, "log_text", detail));
    }

    /** Events of the last lookbackHours, oldest first, one formatted line each. */
    ArrayList<String> getEventLog(int lookbackHours) {
        ArrayList<String> list = new ArrayList<>();
        SimpleDateFormat fmt = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
        long since = System.currentTimeMillis() - lookbackHours * 3600000L;
        try (Cursor c = query("select log_date, event, str_value, int_value, log_text from event_log"
                + " where log_date >= ? order by log_date", since)) {
            while (c.moveToNext()) {
                String line = fmt.format(new Date(c.getLong(0))) + " " + c.getString(1) + ": " + c.getString(2)
                        + " (" + c.getInt(3) + ")" + (c.isNull(4) ? "" : " " + c.getString(4)) + "\n";
                list.add(line);
            }
        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }
        return list;
    }

    /**
     * Event log rows for the event log screen, newest first. Each flag keeps one group of events;
     * events that fit no named group belong to "other".
     */
    ArrayList<LogEntry> getEventLog(boolean audio, boolean autoStart, boolean memory, boolean v1, boolean service,
                                    boolean other, boolean obd, boolean speech) {
        ArrayList<LogEntry> list = new ArrayList<>();
        try (Cursor c = query("select log_date, event, str_value, int_value, log_text from event_log"
                + " order by log_date desc limit 5000")) {
            while (c.moveToNext()) {
                String event = c.getString(1) == null ? "" : c.getString(1).toLowerCase(Locale.US);
                boolean keep;
                if (event.startsWith("audio") || event.startsWith("sound")) keep = audio;
                else if (event.startsWith("auto")) keep = autoStart;
                else if (event.startsWith("memory") || event.startsWith("low memory")) keep = memory;
                else if (event.startsWith("v1")) keep = v1;
                else if (event.startsWith("service") || event.startsWith("jbv1")) keep = service;
                else if (event.startsWith("obd")) keep = obd;
                else if (event.startsWith("speech") || event.startsWith("tts")) keep = speech;
                else keep = other;
                if (keep) list.add(new LogEntry(c.getLong(0), c.getString(1), c.getString(2), c.getString(4), c.getInt(3)));
            }
        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }
        return list;
    }

    void onLogcatSaved() {
        logEvent("logcat", "saved", 0);
    }

    // ---------------------------------------------------------------- alerts (alert, alert_location)

    private static final String ALERT_COLUMNS = "a.id, a.frequency, a.classification, a.mode_letter, a.locked_out,"
            + " a.junked_out, a.distance, a.elapsed_time_ms, a.speed_initial, a.speed_min, a.signal_uuid, a.signal_name,"
            + " a.signal_label, a.created, a.band,"
            + " (select max(l.strength) from alert_location l where l.alert_id = a.id)";

    /**
     * Builds an Alert from a row of ALERT_COLUMNS as the log adapters read it: timestamp is the row
     * id, band the frequency, lastSeen the elapsed ms, duration the distance, distance the speed
     * and note the date text.
     */
    private static Alert alertFrom(Cursor c) {
        long created = c.getLong(13);
        long elapsed = c.getLong(7);
        String classification = c.isNull(2) ? "" : c.getString(2);
        Alert a = new Alert(c.getLong(0), c.getString(10), c.getLong(1), c.getInt(4), c.getString(14),
                c.getInt(1), c.getInt(15), created, elapsed, c.getLong(6), c.getDouble(8), 0,
                classification, formatTime(created, "MM/dd HH:mm:ss"));
        a.shortName = c.getString(3);
        a.name = c.getString(11);
        a.label = c.getString(12);
        a.extra = String.format(Locale.US, "%.1f/%.1f", c.getDouble(8), c.getDouble(9));
        return a;
    }

    private ArrayList<Alert> queryAlerts(String where, String tail, Object... values) {
        ArrayList<Alert> list = new ArrayList<>();
        try (Cursor c = query("select " + ALERT_COLUMNS + " from alert a where " + where + " " + tail, values)) {
            while (c.moveToNext()) list.add(alertFrom(c));
        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }
        return list;
    }

    /** SQL condition on a frequency column for band index 0 laser, 1 Ka, 2 K, 3 Ku, 4 X. */
    private static String bandClause(String column, int band) {
        switch (band) {
            case 0:
                return column + " = 0";
            case 1:
                return column + " between 33000 and 36100";
            case 2:
                return column + " between 23000 and 24500";
            case 3:
                return column + " between 13000 and 13500";
            case 4:
                return column + " between 10000 and 10700";
            default:
                return "0";
        }
    }

    /** Band index of a frequency as bandClause numbers it; anything unknown counts as Ka. */
    private static int bandIndexOf(int frequency) {
        if (frequency == 0) return 0;
        if (frequency >= 23000 && frequency <= 24500) return 2;
        if (frequency >= 13000 && frequency <= 13500) return 3;
        if (frequency >= 10000 && frequency <= 10700) return 4;
        return 1;
    }

    /** The checked groups joined with "or"; no group checked means every alert. */
    private static String anyOf(String... clauses) {
        StringBuilder sb = new StringBuilder();
        for (String clause : clauses) {
            if (clause == null) continue;
            sb.append(sb.length() == 0 ? "(" : " or ").append(clause);
        }
        return sb.length() == 0 ? "1" : sb.append(")").toString();
    }

    private static String classFilter(boolean co, boolean io, boolean wl, boolean jo) {
        return anyOf(co ? "a.classification = 'CO'" : null, io ? "a.classification = 'IO'" : null,
                wl ? "a.locked_out < 0" : null, jo ? "a.junked_out = 'Y'" : null);
    }

    private static String modeFilter(String filterMode) {
        if ("X".equals(filterMode)) return bandClause("a.frequency", 4);
        if ("K".equals(filterMode)) return bandClause("a.frequency", 2);
        if ("Ka".equals(filterMode)) return bandClause("a.frequency", 1);
        if ("S".equals(filterMode)) return bandClause("a.frequency", 3);
        return "1";
    }

    private static String bandFilter(boolean laser, boolean ka, boolean k, boolean x, boolean ku, boolean co, boolean io) {
        return anyOf(laser ? bandClause("a.frequency", 0) : null, ka ? bandClause("a.frequency", 1) : null,
                k ? bandClause("a.frequency", 2) : null, x ? bandClause("a.frequency", 4) : null,
                ku ? bandClause("a.frequency", 3) : null, co ? "a.classification = 'CO'" : null,
                io ? "a.classification = 'IO'" : null);
    }

    /**
     * Stores a new alert and its first reading, and returns the new row id (-1 on failure). The
     * screen keeps the current position in bearing (latitude) and speed (longitude).
     */
    long insertAlertRecord(AlertRecord2 alert, String serialNumber, Object sessionId, String v1Version,
                           AlertRecord2 priorityAlert) {
        long now = System.currentTimeMillis();
        String uuid = null, name = null, label = null, description = null;
        try {
            if (alert.previousSource != null && alert.previousSource.getEntry() != null) {
                AlertEntry entry = alert.previousSource.getEntry();
                uuid = entry.location;
                name = entry.name;
                description = entry.description;
                label = entry.details != null ? entry.details.label : null;
            }
        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }
        long id = insert("alert", values("jbv1_version", JBV1App.appVersion, "v1_serial", serialNumber,
                "v1_version", v1Version, "band", alert.bandName, "frequency", alert.frequency, "locked_out", 0,
                "temp_c", WeatherClient.getTemperatureCelsius(), "classification", "", "junked_out", "N",
                "signal_uuid", uuid, "signal_name", name, "signal_description", description, "signal_label", label,
                "created", now));
        if (id > 0) {
            alert.recordId = id;
            updateAlertRecord(alert, priorityAlert);
        }
        return id;
    }

    /** Keeps the alert's classification once its header says constant-on ("CO") or instant-on ("IO"). */
    private void storeClassification(AlertRecord2 alert) {
        if ("CO".equals(alert.headerText) || "IO".equals(alert.headerText)) {
            setAlertClassification(alert.recordId, alert.headerText);
        }
    }

    /** Adds the alert's current reading as one alert_location row, and keeps its classification. */
    void updateAlertRecord(AlertRecord2 alert, AlertRecord2 priorityAlert) {
        if (alert.recordId <= 0 || database == null) return;
        storeClassification(alert);
        float heading = JBV1App.lastLocation != null ? JBV1App.lastLocation.getBearing() : 0f;
        insert("alert_location", values("alert_id", alert.recordId, "frequency", alert.frequency,
                "orientation", alert.signalDirection == null ? 0 : alert.signalDirection.ordinal(),
                "strength", alert.strength, "ramp_front", alert.frontSignal, "ramp_rear", alert.rearSignal,
                "alert_index", alert.sourceIndex, "alert_count", alert.sourceCount,
                "priority_alert_id", priorityAlert == null ? 0 : priorityAlert.recordId,
                "priority_alert_frequency", priorityAlert == null ? 0 : priorityAlert.frequency,
                "locked_out", alert.overlayView == null ? 0 : alert.overlayView.alertId,
                "learning", alert.timestamps == null || alert.timestamps.length == 0 ? 0 : alert.timestamps[0],
                "mute_codes", alert.isMuted ? "M" : "", "junked_out", alert.isHidden ? "Y" : "N",
                "latitude", alert.bearing, "longitude", alert.speed, "bearing", (double) heading,
                "speed", (double) JBV1App.currentSpeed, "created", System.currentTimeMillis()));
        JBV1App.lastDbWrite = System.currentTimeMillis();
    }

    /** A hidden alert is kept but marked junked out, which the log filters can show or hide. */
    void setAlertHidden(long alertId, boolean hidden) {
        update("alert", values("junked_out", hidden ? "Y" : "N"), "id = ?", alertId);
    }

    /** CO (constant on) or IO (instant on), as the alert log's filters and histograms read it. */
    void setAlertClassification(long alertId, String code) {
        update("alert", values("classification", code), "id = ?", alertId);
    }

    /**
     * Called once the alert went inactive: its last reading (where it ended) is added and its row
     * becomes the lasting log entry, with its distance, time and speed summary. The record lets go
     * of the row, so the live screen's deleteAlert of the ended record leaves the log alone. The
     * target is where the screen keeps its log; the database row is the log here.
     */
    void logAlert(Object alert, Object target) {
        if (!(alert instanceof AlertRecord2) || ((AlertRecord2) alert).recordId <= 0) return;
        AlertRecord2 record = (AlertRecord2) alert;
        updateAlertRecord(record, null);
        updateAlertStats(record.recordId, true);
        record.recordId = 0;
    }

    private void updateAlertStats(long alertId, boolean quiet) {
        try {
            if (alertId > 0) dbHelper.updateAlertStats(database, alertId);
        } catch (Exception e) {
            if (!quiet) throw e;
            Log.e(TAG, "error", e);
        }
    }

    /** Recomputes the summary of every alert created since the given time; returns the count. */
    int updateAlertStats(long since) {
        int count = 0;
        for (Alert a : queryAlerts("a.created >= ?", "", since)) {
            updateAlertStats(a.timestamp, false);
            count++;
        }
        return count;
    }

    /** Deletes the alert and its locations; returns the number of alert rows deleted. */
    int deleteAlert(long alertId) {
        delete("alert_location", "alert_id = ?", alertId);
        return delete("alert", "id = ?", alertId);
    }

    Alert getAlert(long alertId) {
        ArrayList<Alert> list = queryAlerts("a.id = ?", "", alertId);
        return list.isEmpty() ? null : list.get(0);
    }

    long countAlerts() {
        return queryLong(0, "select count(*) from alert");
    }

    long countHits() {
        return queryLong(0, "select count(*) from alert_location");
    }

    /** Earliest and latest alert time; both 0 without alerts. */
    long[] getAlertDateRange() {
        long[] range = new long[]{0L, 0L};
        try (Cursor c = query("select min(created), max(created) from alert")) {
            if (c.moveToFirst()) {
                range[0] = c.getLong(0);
                range[1] = c.getLong(1);
            }
        }
        return range;
    }

    /** Days shown by the alert log; 0 and 0 lift the limit. */
    void setTimeRange(int startDays, int endDays) {
        rangeStart = startDays;
        rangeEnd = endDays;
    }

    /** One AlertEntry2 per day with alerts, newest first, with per-band counts. */
    ArrayList<AlertEntry2> getAlertDays(boolean co, boolean io, boolean wl, boolean jo) {
        ArrayList<AlertEntry2> days = new ArrayList<>();
        long now = System.currentTimeMillis();
        long from = rangeStart > 0 ? now - rangeStart * DAY_MILLIS : 0L;
        long to = rangeEnd > 0 ? now - rangeEnd * DAY_MILLIS : Long.MAX_VALUE;
        String day = null;
        int[] counts = new int[5];
        int total = 0;
        try (Cursor c = query("select a.created, a.frequency from alert a where " + classFilter(co, io, wl, jo)
                + " and a.created between ? and ? order by a.created desc", from, to)) {
            while (c.moveToNext()) {
                String d = dayOf(c.getLong(0));
                if (!d.equals(day)) {
                    if (day != null) days.add(new AlertEntry2(day, counts[4], counts[2], counts[1], counts[3], counts[0], total, total));
                    day = d;
                    counts = new int[5];
                    total = 0;
                }
                counts[bandIndexOf(c.getInt(1))]++;
                total++;
            }
        }
        if (day != null) days.add(new AlertEntry2(day, counts[4], counts[2], counts[1], counts[3], counts[0], total, total));
        return days;
    }

    ArrayList<Alert> getAlerts(String date, boolean co, boolean io, boolean wl, boolean jo, boolean laser, boolean ka,
                               boolean k, boolean x, boolean ku) {
        long[] day = dayBounds(date);
        return queryAlerts("a.created >= ? and a.created < ? and " + classFilter(co, io, wl, jo) + " and "
                + bandFilter(laser, ka, k, x, ku, false, false), "order by a.created", day[0], day[1]);
    }

    /** Alerts of the last days, limited to one band by filterMode ("" for all). */
    ArrayList<Alert> getAlerts(long days, String filterMode) {
        return queryAlerts("a.created >= ? and " + modeFilter(filterMode), "order by a.created",
                System.currentTimeMillis() - days * DAY_MILLIS);
    }

    ArrayList<Alert> getAlertsForDate(String date) {
        long[] day = dayBounds(date);
        return getAlertsBetween(day[0], day[1] - 1);
    }

    ArrayList<Alert> getAlertsBetween(long start, long end) {
        return queryAlerts("a.created between ? and ?", "order by a.created", start, end);
    }

    ArrayList<Alert> getAlertsSince(long start) {
        return queryAlerts("a.created >= ?", "order by a.created", start);
    }

    /** Alerts of the last days within the frequency edges (0 leaves an edge open). */
    ArrayList<Alert> getBucketAlerts(int days, int lowerEdge, int upperEdge, boolean co, boolean io, boolean both) {
        String classes = both ? "a.classification in ('CO','IO')" : classFilter(co, io, false, false);
        return queryAlerts("a.created >= ? and a.frequency >= ? and a.frequency <= ? and " + classes,
                "order by a.frequency", System.currentTimeMillis() - days * DAY_MILLIS, lowerEdge,
                upperEdge > 0 ? upperEdge : Integer.MAX_VALUE);
    }

    /** The flags come in the top screen's menu order: laser, laser RVF, X, K, Ka, Ka RVF, MRDR (K band). */
    private ArrayList<Alert> getTopBy(String column, int limit, boolean laser, boolean laserRvf, boolean x, boolean k,
                                      boolean ka, boolean kaRvf, boolean mrdr) {
        return queryAlerts(bandFilter(laser || laserRvf, ka || kaRvf, k || mrdr, x, false, false, false),
                "order by " + column + " desc limit ?", limit);
    }

    ArrayList<Alert> getTopByElapsedTime(int limit, boolean laser, boolean ka, boolean k, boolean x, boolean ku,
                                         boolean co, boolean io) {
        return getTopBy("a.elapsed_time_ms", limit, laser, ka, k, x, ku, co, io);
    }

    ArrayList<Alert> getTopBySpeed(int limit, boolean laser, boolean ka, boolean k, boolean x, boolean ku,
                                   boolean co, boolean io) {
        return getTopBy("a.speed_initial", limit, laser, ka, k, x, ku, co, io);
    }

    ArrayList<Alert> getTopByDistance(int limit, boolean laser, boolean ka, boolean k, boolean x, boolean ku,
                                      boolean co, boolean io) {
        return getTopBy("a.distance", limit, laser, ka, k, x, ku, co, io);
    }

    /** The V1 that logged the alert, from the serial and version stored with it. */
    DeviceInfo getDeviceInfo(long alertId) {
        try (Cursor c = query("select v1_serial, v1_version from alert where id = ?", alertId)) {
            if (c.moveToFirst()) return new DeviceInfo(c.getString(0), c.getString(1));
        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }
        return null;
    }

    // ---------------------------------------------------------------- hits (alert_location rows)

    private static final String HIT_COLUMNS = "l.alert_id, l.locked_out, l.learning, l.frequency, l.strength,"
            + " l.orientation, l.speed, l.bearing, l.latitude, l.longitude, l.created, l.id,"
            + " (select a.temp_c from alert a where a.id = l.alert_id)";

    private static AlertSample hitFrom(Cursor c) {
        AlertSample s = new AlertSample(c.getLong(0), c.getLong(10), c.getInt(3), c.getInt(5));
        // the timeline keys its lines by identifier, the alert's id
        s.identifier = c.getLong(0);
        s.alertId = c.getLong(0);
        s.lockout = c.getLong(1);
        // a lockout id above 0 locks the hit out; a learning mark is given as its negative id
        s.lockoutId = c.getLong(1) > 0 ? c.getLong(1) : -c.getLong(2);
        s.frequency = c.getInt(3);
        s.strength = c.getInt(4);
        s.groundSpeed = c.getInt(4);
        s.direction = c.getInt(5);
        s.directionCode = c.getInt(5);
        s.speed = c.getDouble(6);
        s.heading = (float) c.getDouble(7);
        s.latitude = c.getDouble(8);
        s.longitude = c.getDouble(9);
        s.timeStamp = c.getLong(10);
        s.updatedTime = c.getLong(10);
        s.title = String.format(Locale.US, "%.3f", c.getInt(3) / 1000f);
        // the lockout's alert list shows frequency and direction code (altitudeBaro and
        // altitudeGeo), compass point of the heading, the reading's time and the temperature
        s.altitudeMeters = c.getDouble(7);
        s.source = formatTime(c.getLong(10), "MM/dd HH:mm:ss");
        if (!c.isNull(12)) s.temperature = c.getInt(12);
        return s;
    }

    private ArrayList<AlertSample> queryHits(String where, Object... values) {
        ArrayList<AlertSample> list = new ArrayList<>();
        try (Cursor c = query("select " + HIT_COLUMNS + " from alert_location l where " + where
                + " order by l.created", values)) {
            while (c.moveToNext()) list.add(hitFrom(c));
        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }
        return list;
    }

    /** Readings of one alert; without fixOnly the readings without a position are kept too. */
    ArrayList<AlertSample> getAlertHits(long alertId, boolean fixOnly) {
        return queryHits("l.alert_id = ?" + (fixOnly ? " and l.latitude != 0" : ""), alertId);
    }

    ArrayList<AlertSample> getAlertHitsForIds(ArrayList ids) {
        return queryHits("l.alert_id in (" + placeholders(ids) + ")", idValues(ids));
    }

    ArrayList<AlertSample> getAlertHitsForDate(String date, boolean co, boolean io, boolean wl, boolean jo) {
        long[] day = dayBounds(date);
        return queryHits("l.alert_id in (select a.id from alert a where a.created >= ? and a.created < ? and "
                + classFilter(co, io, wl, jo) + ")", day[0], day[1]);
    }

    ArrayList<AlertSample> getHitsInBounds(LatLngBounds bounds) {
        return queryHits("l.latitude between ? and ? and l.longitude between ? and ?", bounds.southwest.latitude,
                bounds.northeast.latitude, bounds.southwest.longitude, bounds.northeast.longitude);
    }

    /** Readings that a lockout or learning mark claimed. */
    ArrayList<AlertSample> getLockoutAlerts(long lockoutId) {
        return queryHits("l.locked_out = ? or l.learning = ?", lockoutId, lockoutId);
    }

    /** Readings of the last days in one band, each frequency and direction code as a sample. */
    ArrayList<AlertSample> getAlertSamples(long days, String filterMode) {
        return queryHits("l.created >= ? and " + modeFilter(filterMode).replace("a.", "l."),
                System.currentTimeMillis() - days * DAY_MILLIS);
    }

    /**
     * Positions for a heat map: band 0 to 4 from the alert readings (confirmedOnly keeps the
     * ones that were not locked out), 10 from the police reports (confirmedOnly keeps those with
     * a thumbs up). A null box means everywhere.
     */
    ArrayList<LatLng> getHeatPoints(GeoBox box, int confirmedOnly, int band) {
        ArrayList<LatLng> list = new ArrayList<>();
        String sql;
        if (band == 10) {
            sql = "select latitude, longitude from csa_log where latitude != 0"
                    + (confirmedOnly != 0 ? " and thumbs_up > 0" : "");
        } else {
            sql = "select latitude, longitude from alert_location l where latitude != 0 and " + bandClause("l.frequency", band)
                    + (confirmedOnly != 0 ? " and ifnull(l.locked_out, 0) = 0" : "");
        }
        Object[] values = new Object[0];
        if (box != null) {
            sql += " and latitude between ? and ? and longitude between ? and ?";
            values = new Object[]{box.south, box.north, box.west, box.east};
        }
        sql += " order by created";
        try (Cursor c = query(sql, values)) {
            while (c.moveToNext()) list.add(new LatLng(c.getDouble(0), c.getDouble(1)));
        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }
        return list;
    }

    /** The newest positions of one alert type inside the box, at most limit of them. */
    ArrayList<LatLng> getHitsInBox(GeoBox box, int limit, int alertType) {
        ArrayList<LatLng> list = getHeatPoints(box, 0, alertType);
        return list.size() > limit ? new ArrayList<>(list.subList(list.size() - limit, list.size())) : list;
    }

    private static int orientationColor(int orientation) {
        switch (orientation) {
            case 2:
                return 0xFFD00000; // rear
            case 1:
                return 0xFFF0C000; // side
            default:
                return 0xFF00B000; // front
        }
    }

    /** Colour of the direction most readings of the alert came from. */
    int getOrientationColor(long alertId) {
        int orientation = (int) queryLong(0, "select orientation from alert_location where alert_id = ?"
                + " group by orientation order by count(*) desc limit 1", alertId);
        return orientationColor(orientation);
    }

    /** The alert's directions over time, left to right, as a gradient. */
    GradientDrawable getOrientationGradient(long alertId) {
        ArrayList<Integer> colors = new ArrayList<>();
        try (Cursor c = query("select orientation from alert_location where alert_id = ? order by created", alertId)) {
            while (c.moveToNext()) {
                int color = orientationColor(c.getInt(0));
                if (colors.isEmpty() || colors.get(colors.size() - 1) != color) colors.add(color);
            }
        }
        if (colors.isEmpty()) colors.add(Color.TRANSPARENT);
        if (colors.size() == 1) colors.add(colors.get(0));
        int[] array = new int[colors.size()];
        for (int i = 0; i < array.length; i++) array[i] = colors.get(i);
        return new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, array);
    }

    // ---------------------------------------------------------------- export and scrub

    private static final String CSV_HEADER = "alert_id,created,frequency,band,classification,mode,strength,orientation,"
            + "latitude,longitude,speed,bearing,locked_out";

    /** Writes the alerts of [from, to] (0 for open ends) or of the given ids as csv rows. */
    private long writeAlertCsv(PrintWriter out, boolean byAlert, String where, Object... values) {
        long count = 0;
        String sql = byAlert
                ? "select a.id, a.created, a.frequency, a.band, a.classification, a.mode_letter,"
                + " (select max(strength) from alert_location where alert_id = a.id), 0, 0, 0, a.speed_initial, 0,"
                + " a.locked_out from alert a where " + where + " order by a.created"
                : "select a.id, l.created, l.frequency, a.band, a.classification, a.mode_letter, l.strength,"
                + " l.orientation, l.latitude, l.longitude, l.speed, l.bearing, l.locked_out"
                + " from alert a join alert_location l on l.alert_id = a.id where " + where + " order by l.created";
        out.println(CSV_HEADER);
        try (Cursor c = query(sql, values)) {
            while (c.moveToNext()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    if (i > 0) sb.append(',');
                    if (i == 1) sb.append(formatTime(c.getLong(i), "yyyy-MM-dd HH:mm:ss"));
                    else if (!c.isNull(i)) sb.append(c.getString(i).replace(',', ' '));
                }
                out.println(sb);
                count++;
            }
        }
        return count;
    }

    /** Writes the whole alert log to alertLog/ as csv; returns the number of rows written. */
    long exportAlertLog(boolean byAlert, Context context) {
        File file = new File(JBV1App.getAlertLogDir(), (byAlert ? "alerts_" : "alert_log_") + dayOf(System.currentTimeMillis()) + ".csv");
        try (PrintWriter out = new PrintWriter(new FileWriter(file))) {
            return writeAlertCsv(out, byAlert, "1");
        } catch (Exception e) {
            Log.e(TAG, "error exporting alert log", e);
            return 0;
        }
    }

    /**
     * Writes the readings from from to the end of to's day (both 0 for all) to a csv, or an
     * xml-free plain text list when csv is false. itemCount[0] receives the row count. The file is in the cache dir.
     */
    File exportAlertLog(boolean csv, long from, long to, String tag, long[] itemCount, Context context) {
        File file = new File(context.getCacheDir(), "JBV1_alerts_" + (tag == null ? "" : tag) + (csv ? ".csv" : ".txt"));
        try (PrintWriter out = new PrintWriter(new FileWriter(file))) {
            long count = writeAlertCsv(out, !csv, "a.created between ? and ?", from, to > 0 ? dayBounds(dayOf(to))[1] - 1 : Long.MAX_VALUE);
            if (itemCount != null && itemCount.length > 0) itemCount[0] = count;
        } catch (Exception e) {
            Log.e(TAG, "error exporting alerts", e);
            if (itemCount != null && itemCount.length > 0) itemCount[0] = 0;
        }
        return file;
    }

    /** Writes the given alerts to alertLog/ and offers the file to other apps. */
    void exportAlerts(List ids, boolean byAlert, Context context) {
        File file = new File(JBV1App.getAlertLogDir(), "selected_alerts_" + System.currentTimeMillis() + ".csv");
        try (PrintWriter out = new PrintWriter(new FileWriter(file))) {
            writeAlertCsv(out, byAlert, "a.id in (" + placeholders(ids) + ")", idValues(ids));
        } catch (Exception e) {
            Log.e(TAG, "error exporting alerts", e);
            return;
        }
        Log.d(TAG, "alerts exported to " + file);
    }

    /** Writes the police report log to alertLog/csa_log.csv; returns the number of rows. */
    long exportCsaLog() {
        long count = 0;
        File file = new File(JBV1App.getAlertLogDir(), "csa_log.csv");
        try (PrintWriter out = new PrintWriter(new FileWriter(file));
             Cursor c = query("select uuid, type, subtype, report_by, latitude, longitude, thumbs_up, created"
                     + " from csa_log order by created")) {
            out.println("uuid,type,subtype,report_by,latitude,longitude,thumbs_up,created");
            while (c.moveToNext()) {
                out.println(c.getString(0) + "," + c.getString(1) + "," + c.getString(2) + "," + c.getString(3) + ","
                        + c.getDouble(4) + "," + c.getDouble(5) + "," + c.getInt(6) + ","
                        + formatTime(c.getLong(7), "yyyy-MM-dd HH:mm:ss"));
                count++;
            }
        } catch (Exception e) {
            Log.e(TAG, "error exporting csa log", e);
        }
        return count;
    }

    /**
     * Counts what a scrub with the same cutoff would remove and reports it through onResult, on
     * a worker thread. keepLockouts leaves alerts that a lockout claimed.
     */
    void previewScrub(long cutoff, boolean keepLockouts, boolean samplesOnly, DialogCallback callback) {
        new Thread(() -> {
            try {
                long alerts = queryLong(0, "select count(*) from alert where created < ?"
                        + (keepLockouts ? " and ifnull(locked_out, 0) = 0" : ""), cutoff);
                long hits = queryLong(0, "select count(*) from alert_location where " + (samplesOnly
                        ? innerReadingsBefore(keepLockouts) : "alert_id in (select id from alert where created < ?"
                        + (keepLockouts ? " and ifnull(locked_out, 0) = 0" : "") + ")"), cutoff);
                callback.onResult(samplesOnly
                        ? hits + " alert samples older than " + formatTime(cutoff, "yyyy-MM-dd") + " will be removed."
                        : alerts + " alerts and " + hits + " samples older than "
                        + formatTime(cutoff, "yyyy-MM-dd") + " will be removed.");
            } catch (Exception e) {
                callback.onError(e);
            }
        }).start();
    }

    /** Deletes alerts created before the cutoff, with their readings, on a worker thread. */
    void scrubAlerts(long cutoff, boolean keepLockouts, DialogCallback callback) {
        new Thread(() -> {
            try {
                callback.onProgress("Scrubbing alerts...");
                String keep = keepLockouts ? " and ifnull(locked_out, 0) = 0" : "";
                database.beginTransaction();
                int hits;
                int alerts;
                try {
                    hits = delete("alert_location", "alert_id in (select id from alert where created < ?" + keep + ")", cutoff);
                    alerts = delete("alert", "created < ?" + keep, cutoff);
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                callback.onProgress("Optimizing...");
                database.execSQL("VACUUM");
                callback.onResult(alerts + " alerts and " + hits + " samples removed.");
            } catch (Exception e) {
                callback.onError(e);
            }
        }).start();
    }

    /** The readings before the cutoff (its one bound value) other than each alert's first and last. */
    private static String innerReadingsBefore(boolean keepLockouts) {
        return "created < ?" + (keepLockouts ? " and ifnull(locked_out, 0) = 0" : "")
                + " and id not in (select min(id) from alert_location group by alert_id)"
                + " and id not in (select max(id) from alert_location group by alert_id)";
    }

    /**
     * Keeps the alerts but deletes their readings taken before the cutoff, except each alert's
     * first and last one, on a worker thread.
     */
    void scrubAlertsAlternate(long cutoff, boolean keepLockouts, DialogCallback callback) {
        new Thread(() -> {
            try {
                callback.onProgress("Scrubbing samples...");
                int hits = delete("alert_location", innerReadingsBefore(keepLockouts), cutoff);
                callback.onProgress("Optimizing...");
                database.execSQL("VACUUM");
                callback.onResult(hits + " samples removed.");
            } catch (Exception e) {
                callback.onError(e);
            }
        }).start();
    }

    // ---------------------------------------------------------------- lockouts (mark)

    /*
     * mark holds the lockouts: type 0 manual, 1 learned automatically, -1 whitelisted. proximity is
     * the radius in metres and tolerance the frequency window in MHz.
     */
    private static final String LOCKOUT_COLUMNS = "id, type, latitude, longitude, bearing, frequency, tolerance,"
            + " proximity, last_visit, last_seen, seen_count, not_seen_count, temp_c, description, created";

    private static AlertMarker lockoutFrom(Cursor c) {
        double bearing = c.isNull(4) ? -1 : c.getDouble(4);
        AlertMarker m = new AlertMarker(c.getLong(0), c.getInt(1), bearing < 0 ? 0 : 1, c.getDouble(2), c.getDouble(3),
                Math.max(bearing, 0), c.getString(13));
        m.sourceCode = c.getInt(5);
        m.tolerance = c.getInt(6);
        m.radius = c.getInt(7);
        m.lastSeenMillis = c.getLong(9);
        m.hitCount = c.getInt(10);
        m.temperature = c.isNull(12) ? -273 : c.getInt(12);
        m.firstSeenMillis = c.getLong(14);
        m.createdAtMillis = c.getLong(14);
        m.expiresMillis = c.getLong(8);
        m.penalty = c.getInt(11) > c.getInt(10);
        return m;
    }

    private ArrayList<AlertMarker> queryLockouts(String where, Object... values) {
        ArrayList<AlertMarker> list = new ArrayList<>();
        try (Cursor c = query("select " + LOCKOUT_COLUMNS + " from mark where " + where, values)) {
            while (c.moveToNext()) list.add(lockoutFrom(c));
        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }
        return list;
    }

    long countLockouts(int type) {
        return queryLong(0, "select count(*) from mark where type = ?", type);
    }

    int deleteLockouts(int type) {
        return delete("mark", "type = ?", type);
    }

    ArrayList<AlertMarker> getLockouts() {
        return queryLockouts("1");
    }

    /** The lockouts that claimed readings of the alert. */
    ArrayList<AlertMarker> getAlertLockouts(long alertId) {
        return queryLockouts("id in (select locked_out from alert_location where alert_id = ?"
                + " union select learning from alert_location where alert_id = ?)", alertId, alertId);
    }

    void deleteLockout(long lockoutId) {
        delete("mark", "id = ?", lockoutId);
    }

    void updateLockoutPosition(long lockoutId, double latitude, double longitude) {
        update("mark", values("latitude", latitude, "longitude", longitude), "id = ?", lockoutId);
    }

    void updateLockoutSize(long lockoutId, double tolerance, double radius) {
        update("mark", values("tolerance", (int) Math.round(tolerance), "proximity", (int) Math.round(radius)),
                "id = ?", lockoutId);
    }

    /** Brings every lockout's seen count up to the readings it claimed, before the map shows them. */
    void prepareLockouts() {
        try {
            database.execSQL("update mark set seen_count = (select count(*) from alert_location l"
                    + " where l.locked_out = mark.id or l.learning = mark.id) where ifnull(seen_count, 0) = 0");
        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }
    }

    /** Frequencies the lockout has claimed: average, nearest to and farthest from its own. */
    ChannelStats getLockoutStats(long lockoutId) {
        int own = (int) queryLong(0, "select frequency from mark where id = ?", lockoutId);
        int average = own, best = own, worst = own, linked = 0;
        try (Cursor c = query("select avg(frequency), count(distinct alert_id) from alert_location"
                + " where locked_out = ? or learning = ?", lockoutId, lockoutId)) {
            if (c.moveToFirst() && !c.isNull(0)) {
                average = (int) Math.round(c.getDouble(0));
                linked = c.getInt(1);
            }
        }
        best = (int) queryLong(own, "select frequency from alert_location where locked_out = ? or learning = ?"
                + " order by abs(frequency - ?) limit 1", lockoutId, lockoutId, own);
        worst = (int) queryLong(own, "select frequency from alert_location where locked_out = ? or learning = ?"
                + " order by abs(frequency - ?) desc limit 1", lockoutId, lockoutId, own);
        int seen = (int) queryLong(0, "select seen_count from mark where id = ?", lockoutId);
        return new ChannelStats(average, best, worst, seen, linked);
    }

    /**
     * Drift of the lockout's frequency: the average of its last count readings minus the average
     * of its first count readings, in MHz.
     */
    double getLockoutTimeSpread(long lockoutId, int count) {
        String from = " from (select frequency from alert_location where locked_out = ? or learning = ? order by created ";
        double last = queryDouble(0, "select avg(frequency)" + from + "desc limit ?)", lockoutId, lockoutId, count);
        double first = queryDouble(0, "select avg(frequency)" + from + "limit ?)", lockoutId, lockoutId, count);
        return last - first;
    }

    /** Average frequency of the lockout's newest count readings after skipping the newest skip. */
    int getLockoutRecentFrequency(long lockoutId, int count, int skip) {
        return (int) queryLong(0, "select avg(frequency) from (select frequency from alert_location"
                + " where locked_out = ? or learning = ? order by created desc limit ? offset ?)", lockoutId, lockoutId, count, skip);
    }

    // ---------------------------------------------------------------- lockout learning

    /** Lockouts around the position whose radius covers it and whose window covers the frequency. */
    private ArrayList<AlertMarker> lockoutsNear(double latitude, double longitude, int frequency) {
        ArrayList<AlertMarker> list = new ArrayList<>();
        // 0.01 degrees is about 1.1 km, wider than any lockout radius
        for (AlertMarker m : queryLockouts("latitude between ? and ? and longitude between ? and ?"
                        + " and (frequency = 0 or abs(frequency - ?) <= ifnull(tolerance, 0) + 10)",
                latitude - 0.01, latitude + 0.01, longitude - 0.015, longitude + 0.015, frequency)) {
            double d = AlertMarker.haversineMeters(latitude, longitude, m.latitude, m.longitude);
            if (d <= Math.max(m.radius, 150)) {
                m.distanceMeters = d;
                list.add(m);
            }
        }
        list.sort((a, b) -> Double.compare(a.distanceMeters, b.distanceMeters));
        return list;
    }

    /**
     * The nearest lockout for the frequency at the position, or null. Learning marks (type 1)
     * count only once learned (learned); whitelist entries count always, as in the ranked search
     * of AlertHelpers.selectAlert.
     */
    AlertMarker findMarker(double latitude, double longitude, int frequency, boolean learned, boolean alerting,
                           long[] ids) {
        for (AlertMarker m : lockoutsNear(latitude, longitude, frequency)) {
            if (m.typeCode == 1 && !learned) continue;
            if (ids != null && ids.length > 1) ids[1] = m.alertId;
            return m;
        }
        return null;
    }

    /** Every lockout around the alert's position that fits its frequency, nearest first. */
    ArrayList<AlertMarker> getMarkers(AlertRecord2 alert) {
        return lockoutsNear(alert.bearing, alert.speed, alert.frequencyPeak);
    }

    void markSeen(long lockoutId, long now) {
        try {
            database.execSQL("update mark set last_seen = ?, seen_count = ifnull(seen_count, 0) + 1 where id = ?",
                    new Object[]{now, lockoutId});
        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }
    }

    /**
     * Counts one more sighting of the alert at its position on a learning mark, creating the
     * mark on the first sighting, and returns the mark's sighting count (0 without a position).
     */
    int recordHit(AlertRecord2 alert, int level, long now) {
        if (alert.bearing == 0) return 0;   // a latitude of 0: no position fix
        for (AlertMarker m : lockoutsNear(alert.bearing, alert.speed, alert.frequencyPeak)) {
            if (m.typeCode != 1) continue;
            markSeen(m.alertId, now);
            return m.hitCount + 1;
        }
        insert("mark", values("type", 1, "subtype", level, "latitude", alert.bearing, "longitude", alert.speed,
                "frequency", alert.frequencyPeak, "tolerance", 10, "proximity", 150, "last_seen", now, "seen_count", 1,
                "not_seen_count", 0, "temp_c", WeatherClient.getTemperatureCelsius(), "created", now));
        return 1;
    }

    void removeAlert(long lockoutId) {
        delete("mark", "id = ?", lockoutId);
    }

    /**
     * Stores a lockout of the given type at the position. width is the frequency window and
     * radius the reach in metres. Returns the new id.
     */
    long announceAt(int type, double latitude, double longitude, double bearing, int frequency, int width, int radius,
                    double temperature) {
        return announceWithSource(type, latitude, longitude, bearing, frequency, null, width, radius, temperature);
    }

    /** announceAt for a signal from a local source, whose label is kept with the lockout. */
    long announceWithSource(int type, double latitude, double longitude, double bearing, int frequency, String source,
                            int width, int radius, double temperature) {
        long now = System.currentTimeMillis();
        return insert("mark", values("type", type, "latitude", latitude, "longitude", longitude, "bearing", bearing,
                "frequency", frequency, "tolerance", width > 0 ? Math.min(width, 50) : 10, "proximity", radius,
                "last_seen", now, "seen_count", 0, "not_seen_count", 0, "temp_c", (int) Math.round(temperature),
                "description", source, "signal_uuid", source, "created", now));
    }

    /** Strengths of the readings near the alert on its frequency, when there are at least minCount. */
    CountHistogram getHistogram(AlertRecord2 alert, int minCount, int window) {
        return histogram("latitude between ? and ? and longitude between ? and ? and abs(frequency - ?) <= cast(? as integer)", minCount,
                alert.bearing - 0.002, alert.bearing + 0.002, alert.speed - 0.003, alert.speed + 0.003,
                alert.frequencyPeak, window);
    }

    /** Strengths of the readings a lockout claimed. */
    CountHistogram getHistogramFor(long lockoutId, double tolerance, int minCount) {
        CountHistogram h = histogram("locked_out = ? or learning = ?", minCount, lockoutId, lockoutId);
        if (h != null) h.tolerance = tolerance;
        return h;
    }

    private CountHistogram histogram(String where, int minCount, Object... values) {
        int[] b = new int[9];
        int total = 0;
        try (Cursor c = query("select strength, count(*) from alert_location where " + where + " group by strength", values)) {
            while (c.moveToNext()) {
                int level = Math.max(1, Math.min(8, c.getInt(0)));
                b[level] += c.getInt(1);
                total += c.getInt(1);
            }
        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }
        if (total < minCount) return null;
        return new CountHistogram(total, 1.0, 0, b[1], b[2], b[3], b[4], b[5], b[6], b[7], b[8]);
    }

    // ---------------------------------------------------------------- marks

    /*
     * User marks are in user_mark; the mark databases the app downloads are poi_factory (red light
     * and speed cameras), excam, excam_mit (RDForum), excam_imported (ExCam custom) and alpr.
     */
    private static int speedCount(String directions) {
        if (directions == null || directions.trim().isEmpty()) return 0;
        return directions.contains(",") || directions.contains("/") ? 2 : 1;
    }

    private static double firstDirection(String directions) {
        try {
            return Double.parseDouble(directions.split("[,/]")[0].trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private ArrayList<AlertMarker> queryMarks(int source, String sql, GeoBox box) {
        ArrayList<AlertMarker> list = new ArrayList<>();
        try (Cursor c = query(sql, box.south, box.north, box.west, box.east)) {
            while (c.moveToNext()) {
                // columns: id, type, directions, latitude, longitude, text, speed in km/h
                String directions = c.getString(2);
                AlertMarker m = new AlertMarker(c.getLong(0), c.getInt(1), speedCount(directions), c.getDouble(3),
                        c.getDouble(4), firstDirection(directions), c.getString(5));
                m.sourceCode = source;
                m.speedKmh = c.getInt(6);
                m.speedMph = Math.round(m.speedKmh * 0.6213712F);
                if (source == 0) {
                    m.alertType = 2;
                    m.isUserCreated = true;
                    m.updatedAtMillis = getAutoMuteExpiry(m);
                } else if (source == 3) {
                    m.alertType = 3;
                }
                list.add(m);
            }
        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }
        return list;
    }

    private static final String IN_BOX = " between ? and ? and ";

    ArrayList<AlertMarker> getMarks(GeoBox box) {
        return queryMarks(0, "select id, type, case when bearing < 0 or subtype = 0 then null when subtype = 2"
                + " then bearing || ',' || ((bearing + 180) % 360) else bearing end, latitude, longitude,"
                + " null, 0 from user_mark where latitude" + IN_BOX + "longitude between ? and ?", box);
    }

    ArrayList<AlertMarker> getPoiMarks(GeoBox box) {
        return queryMarks(1, "select id, type, case when bearing < 0 then null else bearing end, latitude, longitude,"
                + " description, speed_limit_kph from poi_factory where latitude" + IN_BOX + "longitude between ? and ?", box);
    }

    private ArrayList<AlertMarker> getExcam(int source, String table, GeoBox box) {
        return queryMarks(source, "select id, flg, dir, lat, lon, str, spd from " + table + " where lat" + IN_BOX
                + "lon between ? and ?", box);
    }

    ArrayList<AlertMarker> getExcamMarks(GeoBox box) {
        return getExcam(2, "excam", box);
    }

    ArrayList<AlertMarker> getExcamUsMarks(GeoBox box) {
        return getExcam(4, "excam_mit", box);
    }

    ArrayList<AlertMarker> getExcamCustomMarks(GeoBox box) {
        return getExcam(5, "excam_imported", box);
    }

    ArrayList<AlertMarker> getAlprMarks(GeoBox box) {
        return queryMarks(3, "select id, 25, direction, lat, lon, trim(ifnull(manufacturer, '') || ' '"
                + " || ifnull(operator, '')), 0 from alpr where lat" + IN_BOX + "lon between ? and ?", box);
    }

    /**
     * Replaces the POI-Factory cameras of one type (22 red light, 23 speed) with the rows of a
     * POI-Factory csv file ("longitude,latitude,name[,description]"), and records the import in
     * parameter as rlc_database or sc_database. Returns the number of cameras stored.
     */
    int importPoiFile(File file, int type) throws java.io.IOException {
        int count = 0;
        long now = System.currentTimeMillis();
        database.beginTransaction();
        try (java.io.BufferedReader in = new java.io.BufferedReader(new java.io.FileReader(file))) {
            delete("poi_factory", "type = ?", type);
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = line.split(",", 4);
                if (f.length < 3) continue;
                try {
                    double longitude = Double.parseDouble(f[0].trim());
                    double latitude = Double.parseDouble(f[1].trim());
                    String name = f[2].replace("\"", "").trim();
                    String description = f.length > 3 ? (name + " " + f[3].replace("\"", "").trim()).trim() : name;
                    java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)\\s*(mph|km)").matcher(description.toLowerCase(Locale.US));
                    int mph = 0, kph = 0;
                    if (m.find()) {
                        int v = Integer.parseInt(m.group(1));
                        if (m.group(2).equals("mph")) {
                            mph = v;
                            kph = Math.round(v / 0.6213712F);
                        } else {
                            kph = v;
                            mph = Math.round(v * 0.6213712F);
                        }
                    }
                    insert("poi_factory", values("type", type, "subtype", 0, "latitude", latitude, "longitude", longitude,
                            "bearing", -1.0, "description", description, "speed_limit_kph", kph, "speed_limit_mph", mph,
                            "created", now));
                    count++;
                } catch (NumberFormatException e) {
                    // header or malformed line
                }
            }
            putLongSetting(type == 22 ? "rlc_database" : "sc_database", count > 0 ? now : 0L);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return count;
    }

    /**
     * Replaces the rows of a downloaded mark table (excam, alpr or excam_mit) with the rows of a
     * csv file in the table's column order; a line with another number of fields or without a
     * numeric id (a header) is skipped. Returns the number of rows stored.
     */
    int importMarkTable(File file, String table) throws java.io.IOException {
        int count = 0;
        database.beginTransaction();
        try (com.opencsv.CSVReader in = new com.opencsv.CSVReader(new java.io.FileReader(file));
             Cursor c = query("select * from " + table + " limit 0")) {
            String[] columns = c.getColumnNames();
            delete(table, null);
            for (String[] f : in) {
                if (f.length != columns.length || !f[0].trim().matches("\\d+")) continue;
                ContentValues cv = new ContentValues();
                for (int i = 0; i < f.length; i++) {
                    String v = f[i].trim();
                    if (v.isEmpty()) cv.putNull(columns[i]);
                    else cv.put(columns[i], v);
                }
                if (insert(table, cv) > 0) count++;
            }
            // a file without rows leaves the table as it was
            if (count > 0) database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return count;
    }

    /** Text shown with a mark: its name, plus the speed limit where one is known. */
    String loadAlertDetails(Object mark) {
        if (!(mark instanceof AlertMarker)) return null;
        AlertMarker m = (AlertMarker) mark;
        String text = m.text == null ? "" : m.text;
        return m.speedKmh > 0 ? (text + " " + m.speedMph + " mph / " + m.speedKmh + " km/h").trim() : text;
    }

    /** Stores a user mark (subtype: its number of directions); its id becomes the new row id. */
    void insertMark(AlertMarker m) {
        long id = insert("user_mark", values("type", m.typeCode, "subtype", m.speedCount, "latitude", m.latitude,
                "longitude", m.longitude, "bearing", m.speedCount > 0 ? m.speedValue : -1.0,
                "created", System.currentTimeMillis()));
        if (id > 0) m.alertId = id;
    }

    void updateMark(AlertMarker m) {
        update("user_mark", values("type", m.typeCode, "subtype", m.speedCount, "latitude", m.latitude, "longitude",
                m.longitude, "bearing", m.speedCount > 0 ? m.speedValue : -1.0), "id = ?", m.alertId);
    }

    int updateMarkLocation(AlertMarker m) {
        return update("user_mark", values("latitude", m.latitude, "longitude", m.longitude), "id = ?", m.alertId);
    }

    void deleteMark(long id) {
        delete("user_mark", "id = ?", id);
    }

    /** A user mark that came from an ExCam import. */
    void deleteOtherUserMark(long id) {
        delete("excam_imported", "id = ?", id);
    }

    void deletePlateMark(long id) {
        delete("alpr", "id = ?", id);
    }

    /** User marks whose type is in the list ("(2,4)"), all of them for an empty list. */
    ArrayList<AlertMarker> getUserMarks(String types) {
        ArrayList<String> typeArgs = new ArrayList<>();
        StringBuilder in = new StringBuilder();
        for (String t : types == null ? new String[0] : types.split("[(),]")) {
            if (t.trim().isEmpty()) continue;
            in.append(in.length() == 0 ? "?" : ",?");
            typeArgs.add(t.trim());
        }
        ArrayList<AlertMarker> list = new ArrayList<>();
        try (Cursor c = database.rawQuery("select id, type, bearing, latitude, longitude, subtype from user_mark"
                + (in.length() == 0 ? "" : " where type in (" + in + ")") + " order by created", typeArgs.toArray(new String[0]))) {
            while (c.moveToNext()) {
                double bearing = c.getDouble(2);
                AlertMarker m = new AlertMarker(c.getLong(0), c.getInt(1), bearing < 0 ? 0 : c.getInt(5), c.getDouble(3),
                        c.getDouble(4), Math.max(bearing, 0), null);
                m.alertType = 2;
                m.isUserCreated = true;
                list.add(m);
            }
        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }
        return list;
    }

    /** Adds the marks as user marks; replace first removes the user marks of the same types. */
    int importUserMarks(ArrayList marks, boolean replace) {
        int count = 0;
        database.beginTransaction();
        try {
            if (replace) {
                for (Object o : marks) delete("user_mark", "type = ?", ((AlertMarker) o).typeCode);
            }
            for (Object o : marks) {
                insertMark((AlertMarker) o);
                count++;
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return count;
    }

    /**
     * Mutes the camera at the mark's position for alerts within radius metres. The returned key
     * (the time of the mute, always above 0 on success) cancels it again.
     */
    long startAutoMute(AlertMarker m, int radius) {
        long now = System.currentTimeMillis();
        long id = insert("camera_mute", values("created", now, "camera_type", m.typeCode, "latitude", m.latitude,
                "longitude", m.longitude, "proximity", radius));
        return id > 0 ? now : 0L;
    }

    void cancelAutoMute(long key) {
        delete("camera_mute", "created = ?", key);
    }

    /** The key of the mute at the mark's position, or 0 when it is not muted. */
    long getAutoMuteExpiry(AlertMarker m) {
        return queryLong(0, "select created from camera_mute where camera_type = ? and latitude = ? and longitude = ?",
                m.typeCode, m.latitude, m.longitude);
    }

    // ---------------------------------------------------------------- police reports (csa_log)

    void onPoliceAdded(MapAlert alert) {
        replace("csa_log", values("uuid", alert.code, "type", alert.category, "subtype", alert.typeCode,
                "report_by", alert.source, "latitude", alert.latitude, "longitude", alert.longitude,
                "thumbs_up", alert.hits, "created", alert.createdMillis > 0 ? alert.createdMillis : System.currentTimeMillis()));
    }

    void onPoliceUpdated(MapAlert alert) {
        if (update("csa_log", values("subtype", alert.typeCode, "thumbs_up", alert.hits), "uuid = ?", alert.code) == 0) {
            onPoliceAdded(alert);
        }
    }

    // ---------------------------------------------------------------- presets

    /*
     * preset holds presets 1 to 10, preset_pref the settings each one applies (pref_type 0 boolean,
     * 2 int, 4 string) and preset_undo the values an active preset replaced.
     */
    ArrayList<Preset> getPresets() {
        ArrayList<Preset> list = new ArrayList<>();
        try (Cursor c = query("select p.preset_number, p.preset_name, p.display_number,"
                + " (select count(*) from preset_pref pp where pp.preset_number = p.preset_number)"
                + " from preset p order by p.display_number")) {
            while (c.moveToNext()) {
                Preset p = new Preset(c.getInt(0), c.getString(1), c.getInt(3) > 0, c.getInt(2));
                p.attempts = c.getInt(3);   // the settings it holds; PresetManager.hasPrefs reads this
                list.add(p);
            }
        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }
        return list;
    }

    Preset getPreset(int presetNumber) {
        for (Preset p : getPresets()) {
            if (p.id == presetNumber) return p;
        }
        return null;
    }

    void updatePresetLabel(int presetNumber, String label) {
        update("preset", values("preset_name", label), "preset_number = ?", presetNumber);
    }

    private ArrayList<PresetItem> queryPresetPrefs(String where, Object... values) {
        ArrayList<PresetItem> list = new ArrayList<>();
        try (Cursor c = query("select preset_number, screen_key, pref_key, pref_type, pref_value from preset_pref where "
                + where + " order by preset_number, pref_key", values)) {
            while (c.moveToNext()) {
                TextEntry pref = PrefsUtil.findPreferenceEntry(context, c.getString(2));   // url: the preference's title
                list.add(new PresetItem(c.getInt(0), c.getString(1), c.getString(2), pref == null ? null : pref.url,
                        c.getInt(3), c.getString(4)));
            }
        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }
        return list;
    }

    ArrayList<PresetItem> getPresetPrefs(int presetNumber) {
        return queryPresetPrefs("preset_number = ?", presetNumber);
    }

    PresetItem getPresetPref(int presetNumber, String key) {
        ArrayList<PresetItem> list = queryPresetPrefs("preset_number = ? and pref_key = ?", presetNumber, key);
        return list.isEmpty() ? null : list.get(0);
    }

    /** One item per setting any preset holds, with the value each preset 1 to 10 gives it. */
    ArrayList<PresetItem> getPresetsBySetting() {
        Map<String, PresetItem> items = new java.util.LinkedHashMap<>();
        for (PresetItem p : queryPresetPrefs("1")) {
            PresetItem item = items.get(p.key);
            if (item == null) {
                item = new PresetItem(0, p.screenKey, p.key, p.title, p.type, null);
                items.put(p.key, item);
            }
            item.setOption(p.group, p.value);
        }
        return new ArrayList<>(items.values());
    }

    void insertPresetPref(int type, int presetNumber, String screenKey, String key, String value) {
        replace("preset_pref", values("preset_number", presetNumber, "screen_key", screenKey, "pref_key", key,
                "pref_type", type, "pref_value", value));
    }

    /** Changes a setting of the preset, adding it when the preset does not hold it yet. */
    void updatePresetPref(int type, int presetNumber, String screenKey, String key, String value) {
        int rows = update("preset_pref", values("pref_type", type, "pref_value", value, "screen_key", screenKey),
                "preset_number = ? and pref_key = ?", presetNumber, key);
        if (rows == 0) insertPresetPref(type, presetNumber, screenKey, key, value);
    }

    /** Removes one setting from one preset. */
    int deletePresetOption(int presetNumber, String key) {
        return delete("preset_pref", "preset_number = ? and pref_key = ?", presetNumber, key);
    }

    int deletePresetItems(int presetNumber) {
        return delete("preset_pref", "preset_number = ?", presetNumber);
    }

    /** Removes one setting from every preset. */
    int deletePreset(String key) {
        return delete("preset_pref", "pref_key = ?", key);
    }

    int deleteAllPresets() {
        return delete("preset_pref", "1");
    }

    boolean isPresetPref(String key) {
        return queryLong(0, "select count(*) from preset_pref where pref_key = ?", key) > 0;
    }

    ArrayList<SavedPref> getPreviousPrefs(int presetNumber) {
        ArrayList<SavedPref> list = new ArrayList<>();
        try (Cursor c = query("select preset_number, pref_type, pref_key, pref_value from preset_undo"
                + " where preset_number = ?", presetNumber)) {
            while (c.moveToNext()) list.add(new SavedPref(c.getInt(0), c.getInt(1), c.getString(2), c.getString(3)));
        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }
        return list;
    }

    void insertPreviousPrefs(int presetNumber, ArrayList<SavedPref> prefs) {
        database.beginTransaction();
        try {
            for (SavedPref p : prefs) {
                insert("preset_undo", values("preset_number", presetNumber, "pref_key", p.key, "pref_type", p.type,
                        "pref_value", p.value));
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    int deletePreviousPrefs(int presetNumber) {
        return delete("preset_undo", "preset_number = ?", presetNumber);
    }

    /** A preset holds undo data while it is active. */
    boolean hasPresetUndoData(int presetNumber) {
        return queryLong(0, "select count(*) from preset_undo where preset_number = ?", presetNumber) > 0;
    }

    /** Other active presets that set at least one of the settings the preset sets. */
    ArrayList<Preset> getConflictingPresets(int presetNumber) {
        ArrayList<Preset> list = new ArrayList<>();
        for (Preset p : getPresets()) {
            if (p.id != presetNumber && hasPresetUndoData(p.id) && queryLong(0, "select count(*) from preset_pref a"
                    + " join preset_pref b on a.pref_key = b.pref_key where a.preset_number = ? and b.preset_number = ?",
                    presetNumber, p.id) > 0) {
                list.add(p);
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- profiles, sweeps, settings (blobs)

    private ArrayList<TimedPayload> listBlobs(String table) {
        ArrayList<TimedPayload> list = new ArrayList<>();
        try (Cursor c = query("select name, created, updated from " + table + " order by name")) {
            while (c.moveToNext()) list.add(new TimedPayload(c.getString(0), c.getLong(1), c.getLong(2)));
        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }
        return list;
    }

    /** The stored bytes, or an empty array when nothing is stored under the name. */
    private byte[] readBlob(String table, String name) {
        try (Cursor c = query("select data from " + table + " where name = ?", name)) {
            if (c.moveToFirst() && !c.isNull(0)) return c.getBlob(0);
        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }
        return new byte[0];
    }

    private void writeBlob(String table, String name, byte[] data) {
        long now = System.currentTimeMillis();
        if (update(table, values("data", data, "updated", now), "name = ?", name) == 0) {
            insert(table, values("name", name, "created", now, "updated", now, "data", data));
        }
    }

    ArrayList<TimedPayload> getProfiles() {
        return listBlobs("profile");
    }

    byte[] getProfile(String name) {
        return readBlob("profile", name);
    }

    void putProfile(String name, byte[] data) {
        writeBlob("profile", name, data);
    }

    void deleteProfile(String name) {
        delete("profile", "name = ?", name);
    }

    ArrayList<TimedPayload> getCustomSweeps() {
        return listBlobs("sweeps");
    }

    byte[] readSweepSet(String name) {
        return readBlob("sweeps", name);
    }

    void writeSweepSet(String name, byte[] data) {
        writeBlob("sweeps", name, data);
    }

    void deleteSweepSet(String name) {
        delete("sweeps", "name = ?", name);
    }

    // ---------------------------------------------------------------- profile overrides (override)

    ArrayList<ProfileOverride> getOverrides() {
        ArrayList<ProfileOverride> list = new ArrayList<>();
        // Columns as the fields mean them (see OverrideActivity): profile_name = category, preset_number = count,
        // paws_action = level, automode_action = colorCode, autovolume_action = priority, silentride_* = strokeWidth, fillAlpha.
        try (Cursor c = query("select id, area_name, area_type, resolve_type, status, city, osm_type, state, county,"
                + " profile_name, paws_action, automode_action, autovolume_action, silentride_speed, silentride_psl,"
                + " osm_id, created, override_count, last_override, override_time, status_date, preset_number"
                + " from override order by area_name")) {
            while (c.moveToNext()) {
                ProfileOverride o = new ProfileOverride(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                        c.getString(5), c.getString(6), c.getString(7), c.getString(8), c.getString(9), c.getInt(10),
                        c.getInt(11), c.getInt(12), c.getInt(13), c.getInt(14), c.getString(15), c.getLong(16),
                        c.getInt(17), c.getLong(18), c.getLong(19), c.getLong(20));
                o.count = c.getInt(21);
                list.add(o);
            }
        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }
        return list;
    }

    /** Inserts or updates the override (by its area name and type) and returns its id. */
    long saveProfileOverride(ProfileOverride o) {
        ContentValues cv = values("area_name", o.name, "area_type", o.type, "resolve_type", o.description,
                "status", o.notes, "city", o.label, "osm_type", o.sourceUrl, "state", o.region, "county", o.owner,
                "profile_name", o.category, "preset_number", o.count, "paws_action", o.level,
                "automode_action", o.colorCode, "autovolume_action", o.priority, "silentride_speed", o.strokeWidth,
                "silentride_psl", o.fillAlpha,
                "osm_id", o.extraInfo, "override_count", o.sequence, "last_override", o.startTime,
                "override_time", o.endTime, "status_date", o.updatedTime);
        if (o.databaseId > 0 && update("override", cv, "id = ?", o.databaseId) > 0) return o.databaseId;
        cv.put("created", o.createdTime > 0 ? o.createdTime : System.currentTimeMillis());
        long id = insert("override", cv);
        if (id <= 0) id = queryLong(-1, "select id from override where area_name = ? and area_type = ?", o.name, o.type);
        return id;
    }

    /** Deletes the override with its whitelist links; its polygons and their points go with it (on delete cascade). */
    void deleteOverride(long id) {
        delete("signal_whitelist2_override", "override_id = ?", id);
        delete("override", "id = ?", id);
    }

    /** Adds the override's polygons of one kind ("Outer" or "Inner"), each with its bounding box and points. */
    void saveOverridePolygons(long overrideId, String outerInner, ArrayList<ArrayList<LatLng>> polygons) {
        if (database == null) return;
        long now = System.currentTimeMillis();
        database.beginTransaction();
        try {
            for (ArrayList<LatLng> points : polygons) {
                double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
                for (LatLng p : points) {
                    minLat = Math.min(minLat, p.latitude);
                    maxLat = Math.max(maxLat, p.latitude);
                    minLon = Math.min(minLon, p.longitude);
                    maxLon = Math.max(maxLon, p.longitude);
                }
                long polygonId = insert("area_polygon", values("override_id", overrideId, "outer_inner", outerInner,
                        "min_latitude", minLat, "max_latitude", maxLat, "min_longitude", minLon, "max_longitude", maxLon,
                        "created", now));
                for (int i = 0; i < points.size(); i++) {
                    insert("area_polygon_point", values("area_polygon_id", polygonId, "point_number", i,
                            "latitude", points.get(i).latitude, "longitude", points.get(i).longitude));
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /** The override's polygons of one kind ("Outer" or "Inner"), each a list of LatLng. */
    ArrayList<ArrayList<LatLng>> getOverridePolygons(long overrideId, String outerInner) {
        ArrayList<ArrayList<LatLng>> polygons = new ArrayList<>();
        long polygonId = -1;
        ArrayList<LatLng> points = null;
        try (Cursor c = query("select p.id, pp.latitude, pp.longitude from area_polygon p"
                + " join area_polygon_point pp on pp.area_polygon_id = p.id"
                + " where p.override_id = ? and p.outer_inner = ? order by p.id, pp.point_number", overrideId, outerInner)) {
            while (c.moveToNext()) {
                if (points == null || c.getLong(0) != polygonId) {
                    polygonId = c.getLong(0);
                    points = new ArrayList<>();
                    polygons.add(points);
                }
                points.add(new LatLng(c.getDouble(1), c.getDouble(2)));
            }
        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }
        return polygons;
    }

    // ---------------------------------------------------------------- signal recordings

    long createSignalRecording(String name) {
        return insert("signal_recording", values("created", System.currentTimeMillis(), "annotation", name));
    }

    /**
     * Adds the current reading and position of every signal to the recording. The tracker builds
     * each entry as AlertEntry(uuid, name, description, ...), so name holds the uuid, description
     * the name and location the description; querySignals reads them back the same way.
     */
    void saveSignals(Map signals, long recordingId) {
        if (recordingId <= 0 || database == null) return;
        long now = System.currentTimeMillis();
        database.beginTransaction();
        try {
            for (Object o : signals.values()) {
                if (!(o instanceof AlertEntry)) continue;
                AlertEntry s = (AlertEntry) o;
                long signalId = queryLong(0, "select id from signal where recording_id = ? and uuid = ?", recordingId, s.name);
                if (signalId <= 0) {
                    signalId = insert("signal", values("recording_id", recordingId, "created", now, "uuid", s.name,
                            "description", s.location, "freq", s.frequency, "name", s.description,
                            "alert", s.details != null ? 1 : 0, "annotation", s.details != null ? s.details.label : null));
                }
                insert("signal_location", values("signal_id", signalId, "created", now,
                        "lat", s.latitude != 0 ? s.latitude : JBV1App.currentLatitude,
                        "lon", s.longitude != 0 ? s.longitude : JBV1App.currentLongitude,
                        "rssi", Math.max(s.frontStrength, s.rearStrength), "rssi_front", s.frontStrength, "rssi_rear", s.rearStrength));
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    private static final String RECORDING_QUERY = "select r.id, r.annotation, r.created,"
            + " (select count(*) from signal s where s.recording_id = r.id),"
            + " (select max(l.created) - min(l.created) from signal_location l join signal s on l.signal_id = s.id"
            + " where s.recording_id = r.id) from signal_recording r";

    ArrayList<AlertItem2> getRecordings() {
        ArrayList<AlertItem2> list = new ArrayList<>();
        try (Cursor c = query(RECORDING_QUERY + " order by r.created desc")) {
            while (c.moveToNext()) {
                AlertItem2 item = new AlertItem2(c.getLong(0), c.getString(1), formatTime(c.getLong(2), "yyyy-MM-dd HH:mm"),
                        c.getInt(3) + " signals", (c.getLong(4) / 1000) + " s");
                item.time = c.getLong(2);
                item.count = c.getInt(3);
                list.add(item);
            }
        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }
        return list;
    }

    AlertItem3 getRecording(long recordingId) {
        try (Cursor c = query(RECORDING_QUERY + " where r.id = ?", recordingId)) {
            if (c.moveToFirst()) {
                return new AlertItem3(c.getString(1), (c.getLong(4) / 1000) + " s", c.getLong(2), c.getInt(3));
            }
        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }
        return null;
    }

    /** Deletes the recordings given as list rows or ids, with their signals and positions. */
    void deleteRecordings(ArrayList recordings) {
        for (Object o : recordings) {
            long id = o instanceof AlertItem2 ? ((AlertItem2) o).id : toLong(o);
            delete("signal_location", "signal_id in (select id from signal where recording_id = ?)", id);
            delete("signal", "recording_id = ?", id);
            delete("signal_recording", "id = ?", id);
        }
    }

    private ArrayList<AlertEntry> querySignals(String where, Object... values) {
        ArrayList<AlertEntry> list = new ArrayList<>();
        try (Cursor c = query("select s.uuid, s.name, s.description, s.freq, max(l.rssi_front), max(l.rssi_rear),"
                + " min(l.created), max(l.created), l.lat, l.lon from signal s left join signal_location l on l.signal_id = s.id"
                + " where " + where + " group by s.id order by s.name", values)) {
            while (c.moveToNext()) {
                AlertEntry e = new AlertEntry(c.getString(0), c.getString(1), c.getString(2), c.getInt(3), c.getInt(4),
                        c.getInt(5), false);
                e.firstSeenTime = c.getLong(6);
                e.lastSeenTime = c.getLong(7);
                e.latitude = c.getDouble(8);
                e.longitude = c.getDouble(9);
                list.add(e);
            }
        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }
        return list;
    }

    ArrayList<AlertEntry> getRecordingSignals(long recordingId) {
        return querySignals("s.recording_id = ?", recordingId);
    }

    /** Signals whose name, description or uuid contains the text. */
    ArrayList<AlertEntry> searchSignals(String text) {
        String like = "%" + (text == null ? "" : text) + "%";
        return querySignals("s.name like ? or s.description like ? or s.uuid like ?", like, like, like);
    }

    /** Recordings holding the same signal (by uuid), with how often it was seen in each. */
    ArrayList<ReportRow> findSimilarSignals(AlertEntry signal) {
        ArrayList<ReportRow> list = new ArrayList<>();
        try (Cursor c = query("select r.annotation, r.created, count(l.id), max(l.rssi) from signal s"
                + " join signal_recording r on r.id = s.recording_id left join signal_location l on l.signal_id = s.id"
                + " where s.uuid = ? group by s.id order by r.created desc", signal.name)) {
            while (c.moveToNext()) {
                // a row's label is the filter type and its value the filter text
                list.add(new ReportRow(c.getString(0), formatTime(c.getLong(1), "yyyy-MM-dd HH:mm"),
                        "uuid", signal.name, c.getInt(2), c.getInt(3)));
            }
        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }
        return list;
    }

    /**
     * Signals (by uuid) found in more than one of the recordings, with the number of recordings
     * and positions each was seen in.
     */
    ArrayList<ReportRow> getSimilarities(ArrayList recordingIds) {
        ArrayList<ReportRow> list = new ArrayList<>();
        try (Cursor c = query("select s.name, s.description, s.uuid, count(distinct s.recording_id), count(l.id) from signal s"
                + " left join signal_location l on l.signal_id = s.id where s.recording_id in (" + placeholders(recordingIds) + ")"
                + " group by s.uuid having count(distinct s.recording_id) > 1 order by 4 desc, 1", idValues(recordingIds))) {
            while (c.moveToNext()) {
                list.add(new ReportRow(c.getString(0), c.getString(1), "uuid", c.getString(2), c.getInt(3), c.getInt(4)));
            }
        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }
        return list;
    }

    // ---------------------------------------------------------------- signal filters (signal_whitelist2)

    private static final String FILTER_COLUMNS = "id, uuid_filter, uuid_val, uuid_neg, name_filter, name_val, name_neg,"
            + " desc_filter, desc_val, desc_neg, annotation, geo_not";

    private static AlertFilter filterFrom(Cursor c) {
        AlertFilter f = new AlertFilter(c.getLong(0), 0, c.getInt(1) != 0, c.getString(2), c.getInt(3) != 0,
                c.getInt(4) != 0, c.getString(5), c.getInt(6) != 0, c.getInt(7) != 0, c.getString(8), c.getInt(9) != 0,
                c.getString(10), c.getInt(11) != 0);
        f.whitelist_id = c.getLong(0);
        return f;
    }

    private ArrayList<AlertFilter> queryFilters(String where, Object... values) {
        ArrayList<AlertFilter> list = new ArrayList<>();
        try (Cursor c = query("select " + FILTER_COLUMNS + " from signal_whitelist2 where " + where + " order by id", values)) {
            while (c.moveToNext()) list.add(filterFrom(c));
        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }
        return list;
    }

    private static ContentValues filterValues(boolean matchUuid, String uuid, boolean uuidNegated, boolean matchName,
                                              String name, boolean nameNegated, boolean matchDesc, String desc,
                                              boolean descNegated, String label, boolean enabled) {
        return values("uuid_filter", matchUuid, "uuid_val", uuid, "uuid_neg", uuidNegated, "name_filter", matchName,
                "name_val", name, "name_neg", nameNegated, "desc_filter", matchDesc, "desc_val", desc,
                "desc_neg", descNegated, "annotation", label, "geo_not", enabled);
    }

    /*
     * A rule's enabled flag (geo_not) limits it to the override areas it is linked to through
     * signal_whitelist2_override; without it the rule applies everywhere.
     */

    /** Rules that apply in an override area (geofence id); 0 or less gives the unlimited rules. */
    ArrayList<AlertFilter> getAlertFilters(long overrideId) {
        return queryFilters("geo_not = 0 or id in (select signal_whitelist2_id from signal_whitelist2_override"
                + " where override_id = ?)", overrideId);
    }

    AlertFilter getSignalFilter(long id) {
        ArrayList<AlertFilter> list = queryFilters("id = ?", id);
        return list.isEmpty() ? null : list.get(0);
    }

    ArrayList<AlertFilter> getSignalWhitelists() {
        return queryFilters("1");
    }

    /** The first unlimited rule that the signal matches; % in a rule's text is a wildcard. */
    AlertFilter findWhitelistRule(AlertEntry signal) {
        ArrayList<AlertFilter> list = queryFilters("geo_not = 0 and uuid_filter + name_filter + desc_filter > 0"
                        + " and (uuid_filter = 0 or ((ifnull(?, '') like uuid_val) != uuid_neg))"
                        + " and (name_filter = 0 or ((ifnull(?, '') like name_val) != name_neg))"
                        + " and (desc_filter = 0 or ((ifnull(?, '') like desc_val) != desc_neg))",
                signal.location, signal.name, signal.description);
        return list.isEmpty() ? null : list.get(0);
    }

    boolean signalFilterExists(AlertFilter f) {
        return queryLong(0, "select count(*) from signal_whitelist2 where uuid_filter = ? and ifnull(uuid_val, '') = ?"
                        + " and uuid_neg = ? and name_filter = ? and ifnull(name_val, '') = ? and name_neg = ?"
                        + " and desc_filter = ? and ifnull(desc_val, '') = ? and desc_neg = ?",
                f.matchUuid ? 1 : 0, f.uuid == null ? "" : f.uuid, f.uuidNegated ? 1 : 0, f.matchName ? 1 : 0,
                f.name == null ? "" : f.name, f.nameNegated ? 1 : 0, f.matchDesc ? 1 : 0, f.desc == null ? "" : f.desc,
                f.descNegated ? 1 : 0) > 0;
    }

    long insertSignalFilter(AlertFilter f) {
        ContentValues cv = filterValues(f.matchUuid, f.uuid, f.uuidNegated, f.matchName, f.name, f.nameNegated,
                f.matchDesc, f.desc, f.descNegated, f.label, f.enabled);
        cv.put("created", System.currentTimeMillis());
        long id = insert("signal_whitelist2", cv);
        if (id > 0) f.whitelist_id = id;
        return id;
    }

    int updateSignalFilter(long id, boolean matchUuid, String uuid, boolean uuidNegated, boolean matchName, String name,
                           boolean nameNegated, boolean matchDesc, String desc, boolean descNegated, String label,
                           boolean enabled) {
        return update("signal_whitelist2", filterValues(matchUuid, uuid, uuidNegated, matchName, name, nameNegated,
                matchDesc, desc, descNegated, label, enabled), "id = ?", id);
    }

    void deleteSignalFilter(long id) {
        delete("signal_whitelist2_override", "signal_whitelist2_id = ?", id);
        delete("signal_whitelist2", "id = ?", id);
    }

    /** Deletes the selected rules. */
    void deleteSignalWhitelists(ArrayList filters) {
        for (Object o : filters) deleteSignalFilter(o instanceof AlertFilter ? ((AlertFilter) o).whitelist_id : toLong(o));
    }

    /** A block rule made on the alert screen; an override id above 0 limits it to that area. */
    void addFilterWithExpiry(AlertFilter f, long overrideId) {
        if (f == null) return;
        f.enabled = overrideId > 0;
        long id = signalFilterExists(f) ? 0 : insertSignalFilter(f);
        if (id > 0 && overrideId > 0) insertFilterItem(id, overrideId);
    }

    void addFilter(AlertFilter f) {
        addFilterWithExpiry(f, 0L);
    }

    /**
     * Every override area, saved when the rule is linked to it. timestamp carries the area's id and
     * id the rule's id for a linked area (0 otherwise).
     */
    ArrayList<FeatureSetting> getFilterItems(long filterId) {
        ArrayList<FeatureSetting> list = new ArrayList<>();
        try (Cursor c = query("select o.id, o.area_name, (select count(*) from signal_whitelist2_override w"
                + " where w.override_id = o.id and w.signal_whitelist2_id = ?) from override o order by o.area_name", filterId)) {
            while (c.moveToNext()) {
                boolean linked = c.getInt(2) > 0;
                list.add(new FeatureSetting(linked ? filterId : 0, c.getLong(0), c.getString(1), linked ? "Enabled" : "Disabled"));
            }
        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }
        return list;
    }

    /** The override areas the rule is linked to. */
    ArrayList<FeatureSetting> getSignalWhitelistItems(long filterId) {
        ArrayList<FeatureSetting> list = new ArrayList<>();
        for (FeatureSetting item : getFilterItems(filterId)) {
            if (item.saved) list.add(item);
        }
        return list;
    }

    void insertFilterItem(long filterId, long overrideId) {
        insert("signal_whitelist2_override", values("signal_whitelist2_id", filterId, "override_id", overrideId));
    }

    void deleteFilterItem(long filterId, long overrideId) {
        delete("signal_whitelist2_override", "signal_whitelist2_id = ? and override_id = ?", filterId, overrideId);
    }

    // ---------------------------------------------------------------- known V1 devices (dongle)

    /*
     * One row per device that connected: mac is the Bluetooth address, type the model, auto_start
     * the "active" switch, manual_start the "muted" switch (a muted device is not taken by a
     * manual scan), auto_start_delay the connection delay and serial_number the device's tag.
     */
    private ArrayList<V1Device> queryDevices(String where, Object... values) {
        ArrayList<V1Device> list = new ArrayList<>();
        try (Cursor c = query("select name, mac, type, auto_start, manual_start, last_connected, serial_number,"
                + " auto_start_delay from dongle where " + where + " order by last_connected desc", values)) {
            while (c.moveToNext()) {
                list.add(new V1Device(c.getString(0), c.getString(1), c.getString(2), "true".equals(c.getString(3)),
                        "true".equals(c.getString(4)), c.getLong(5), c.getString(6), c.isNull(7) ? -1 : c.getInt(7)));
            }
        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }
        return list;
    }

    ArrayList<V1Device> getDongles() {
        return queryDevices("1");
    }

    V1Device getV1Record(String address) {
        ArrayList<V1Device> list = queryDevices("mac = ?", address);
        return list.isEmpty() ? null : list.get(0);
    }

    /** Stamps the device as the most recently used; returns 0 when it is not stored yet. */
    int setV1Mru(String name, long time, String address) {
        return update("dongle", values("last_connected", time), "mac = ?", address);
    }

    void insertV1(V1Device device) {
        replace("dongle", values("name", device.name, "mac", device.address, "type", device.model,
                "auto_start", String.valueOf(device.active), "manual_start", String.valueOf(device.muted),
                "last_connected", device.lastSeen, "serial_number", device.tag, "auto_start_delay", device.signal));
    }

    /** A device may be taken by a scan unless it is stored as muted. */
    boolean isAllowedDevice(android.bluetooth.BluetoothDevice device) {
        V1Device stored = getV1Record(device.getAddress());
        return stored == null || !stored.muted;
    }

    void setDongleActive(String address, boolean active) {
        update("dongle", values("auto_start", String.valueOf(active)), "mac = ?", address);
    }

    void setDongleMuted(String address, boolean muted) {
        update("dongle", values("manual_start", String.valueOf(muted)), "mac = ?", address);
    }

    void setDongleConnectionDelay(String address, int delay) {
        update("dongle", values("auto_start_delay", delay), "mac = ?", address);
    }

    void deleteDongle(String address) {
        delete("dongle", "mac = ?", address);
    }

    // ---------------------------------------------------------------- BLE trackers (tracker_blacklist)

    /** When the tracker was blacklisted, or 0. */
    long getBlacklistedTime(String address) {
        return queryLong(0, "select created from tracker_blacklist where mac = ?", address);
    }

    /** Blacklists the tracker and returns the time it was blacklisted. */
    long getTrackerAlertTime(BleTracker tracker) {
        String address = tracker.scanResult.getDevice().getAddress();
        long time = getBlacklistedTime(address);
        if (time > 0) return time;
        time = System.currentTimeMillis();
        String name = null;
        try {
            name = tracker.scanResult.getDevice().getName();
        } catch (SecurityException e) {
            Log.e(TAG, "no permission for the tracker name", e);
        }
        insert("tracker_blacklist", values("created", time, "mac", address, "name", name));
        return time;
    }

    /** Removes the trackers blacklisted since the given time (0 for all); returns the count. */
    int deleteTrackers(long since) {
        return delete("tracker_blacklist", "created >= ?", since);
    }

    // ---------------------------------------------------------------- aircraft lists (aircraft)

    /*
     * aircraft holds the user's aircraft list keyed by ICAO hex: deny_pass 0 blacklisted, 1
     * whitelisted. The app keeps the hex in Aircraft.callsign.
     */

    /** 0 blacklisted, 1 whitelisted, -1 not listed. */
    int getPriority(String hex) {
        return (int) queryLong(-1, "select deny_pass from aircraft where icao = ?", hex == null ? "" : hex.toLowerCase(Locale.US));
    }

    void setAircraftStatus(Aircraft aircraft, int status) {
        long now = System.currentTimeMillis();
        String icao = aircraft.icao == null ? "" : aircraft.icao.toLowerCase(Locale.US);
        long created = queryLong(now, "select created from aircraft where icao = ?", icao);
        replace("aircraft", values("icao", icao, "tail_number", aircraft.registration, "operator", aircraft.airline,
                "model", aircraft.model, "deny_pass", status, "updated", now, "created", created));
        aircraft.priority = status;
    }

    void deleteAircraftListing(String hex) {
        delete("aircraft", "icao = ?", hex == null ? "" : hex.toLowerCase(Locale.US));
    }

    /** Listed aircraft whose hex, tail number, operator or model contains the text; no box ticked keeps both lists. */
    ArrayList<Aircraft> queryAircraft(String text, boolean whitelisted, boolean blacklisted) {
        ArrayList<Aircraft> list = new ArrayList<>();
        String like = "%" + (text == null ? "" : text.trim()) + "%";
        try (Cursor c = query("select icao, tail_number, operator, model, deny_pass, created from aircraft"
                        + " where (icao like ? or tail_number like ? or operator like ? or model like ?)"
                        + " and " + anyOf(whitelisted ? "deny_pass = 1" : null, blacklisted ? "deny_pass = 0" : null)
                        + " order by icao", like, like, like, like)) {
            while (c.moveToNext()) {
                Aircraft a = new Aircraft();
                a.icao = c.getString(0);
                a.registration = c.getString(1) == null ? "" : c.getString(1);
                a.airline = c.getString(2) == null ? "" : c.getString(2);
                a.model = c.getString(3) == null ? "" : c.getString(3);
                a.priority = c.getInt(4);
                a.dateAdded = c.getLong(5);
                list.add(a);
            }
        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }
        return list;
    }

    // ---------------------------------------------------------------- aircraft alerts (paws_alert)

    /**
     * Logs a sighting of an alerting aircraft: the first one creates its paws_alert row (kept in
     * recordId), each one adds a position.
     */
    void saveAircraft(Aircraft a) {
        long now = System.currentTimeMillis();
        if (a.recordId <= 0) {
            a.recordId = insert("paws_alert", values("frequency", a.frequency, "icao24", a.icao, "category", a.category,
                    "manufacturer", a.manufacturer, "model_icao", a.typeCode, "model", a.model,
                    "operator", a.airline, "tail_number", a.registration, "deny_pass", getPriority(a.icao),
                    "created", now));
        }
        if (a.recordId <= 0) return;
        insert("paws_alert_location", values("paws_alert_id", a.recordId, "vehicle_latitude", JBV1App.currentLatitude,
                "vehicle_longitude", JBV1App.currentLongitude, "vehicle_bearing", Math.round(JBV1App.lastLocation == null ? 0 : JBV1App.lastLocation.getBearing()),
                "aircraft_latitude", a.latitude, "aircraft_longitude", a.longitude, "aircraft_altitude", a.altitude,
                "call_sign", a.callsign, "squawk", a.squawk, "knots", (int) Math.round(a.groundSpeed),
                "vspeed", (int) Math.round(a.verticalRate), "track", Math.round(a.speedValue), "rssi", a.maxDistance,
                "source", String.valueOf(a.sourceCode), "suspicious", a.suspicious ? "Y" : "N", "threatening", a.hasImage ? "Y" : "N",
                "created", now));
    }

    /** One AlertEntry2 per day: alerts, whitelisted, suspicious and threatening aircraft. */
    ArrayList<AlertEntry2> getPawsAlertDays() {
        ArrayList<AlertEntry2> list = new ArrayList<>();
        String day = null;
        int[] n = new int[4];
        try (Cursor c = query("select p.created, p.deny_pass,"
                + " exists (select 1 from paws_alert_location l where l.paws_alert_id = p.id and l.suspicious = 'Y'),"
                + " exists (select 1 from paws_alert_location l where l.paws_alert_id = p.id and l.threatening = 'Y')"
                + " from paws_alert p order by p.created desc")) {
            while (c.moveToNext()) {
                String d = dayOf(c.getLong(0));
                if (!d.equals(day)) {
                    if (day != null) list.add(new AlertEntry2(day, n[0], n[1], n[2], n[3]));
                    day = d;
                    n = new int[4];
                }
                n[0]++;
                if (c.getInt(1) == 1) n[1]++;
                if (c.getInt(2) != 0) n[2]++;
                if (c.getInt(3) != 0) n[3]++;
            }
        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }
        if (day != null) list.add(new AlertEntry2(day, n[0], n[1], n[2], n[3]));
        return list;
    }

    void deleteAllPawsAlerts() {
        delete("paws_alert_location", "1");
        delete("paws_alert", "1");
    }

    private ArrayList<AlertRecord> queryAircraftAlerts(String where, Object... values) {
        ArrayList<AlertRecord> list = new ArrayList<>();
        try (Cursor c = query("select p.id, p.frequency, p.icao24, p.category, p.model, p.tail_number, p.operator,"
                + " p.model_icao, p.manufacturer, p.created, ifnull(a.deny_pass, -1),"
                + " (select max(created) from paws_alert_location l where l.paws_alert_id = p.id) - p.created"
                + " from paws_alert p left join aircraft a on a.icao = lower(p.icao24) where " + where
                + " order by p.created", values)) {
            while (c.moveToNext()) {
                // the log screens read the manufacturer as defaultName, the type code as customName,
                // the tail as serial, the time text as notes and the time in view as lastSeen
                list.add(new AlertRecord(c.getLong(0), c.getInt(1), c.getString(2), c.getString(3), c.getString(8),
                        c.getString(7), c.getString(6), c.getString(4), c.getString(5), c.getLong(9),
                        formatTime(c.getLong(9), "HH:mm:ss"), c.getInt(10), c.getLong(11), null, null));
            }
        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }
        return list;
    }

    /**
     * Aircraft alerts of one day. The three flags keep only whitelisted, only blacklisted or only
     * unlisted aircraft; none set keeps all.
     */
    ArrayList<AlertRecord> getAircraftAlerts(String date, boolean whitelisted, boolean blacklisted, boolean unlisted) {
        long[] day = dayBounds(date);
        return queryAircraftAlerts("p.created >= ? and p.created < ? and " + anyOf(whitelisted ? "a.deny_pass = 1" : null,
                blacklisted ? "a.deny_pass = 0" : null, unlisted ? "a.deny_pass is null" : null), day[0], day[1]);
    }

    AlertRecord getAircraftAlert(long id) {
        ArrayList<AlertRecord> list = queryAircraftAlerts("p.id = ?", id);
        return list.isEmpty() ? null : list.get(0);
    }

    int deleteAircraftAlert(long id) {
        delete("paws_alert_location", "paws_alert_id = ?", id);
        return delete("paws_alert", "id = ?", id);
    }

    /** Lists the alert's aircraft with the status (0 black, 1 white, -1 removes it). */
    int setListing(AlertRecord alert, int status) {
        String icao = alert.address == null ? "" : alert.address.toLowerCase(Locale.US);
        if (status < 0) return delete("aircraft", "icao = ?", icao);
        long now = System.currentTimeMillis();
        return replace("aircraft", values("icao", icao, "tail_number", alert.serial, "operator", alert.altName,
                "model", alert.model, "deny_pass", status, "updated", now, "created", now)) > 0 ? 1 : 0;
    }

    ListingState getListing(String hex) {
        int status = getPriority(hex);
        return status < 0 ? null : new ListingState(status);
    }

    ArrayList<AircraftPosition> getAlertPositions(long alertId) {
        ArrayList<AircraftPosition> list = new ArrayList<>();
        try (Cursor c = query("select created, aircraft_latitude, aircraft_longitude, aircraft_altitude, call_sign, squawk,"
                + " knots, vspeed, track, rssi, source, vehicle_latitude, vehicle_longitude, vehicle_bearing, suspicious,"
                + " threatening from paws_alert_location where paws_alert_id = ? order by created", alertId)) {
            while (c.moveToNext()) {
                list.add(new AircraftPosition(c.getLong(0), c.getDouble(1), c.getDouble(2), c.getInt(3),
                        c.isNull(4) ? "" : c.getString(4), c.isNull(5) ? "" : c.getString(5), c.getInt(6), c.getInt(7),
                        c.getInt(8), c.getDouble(9), c.getString(10), c.getDouble(11), c.getDouble(12), c.getFloat(13),
                        "Y".equals(c.getString(14)), "Y".equals(c.getString(15))));
            }
        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }
        return list;
    }

    // ---------------------------------------------------------------- ADS-B receiver log (adsb_log)

    void deleteAdsbLog() {
        delete("adsb_log", "1");
    }

    /** Condition on adsb_log; the protocol (1090, 978 or 0 for both) is its one bound value. */
    private static String adsbFilter(int altitude, int direction, int protocol) {
        return (protocol > 0 ? "frequency = ?" : "(frequency >= ? or frequency is null)")
                + (altitude == 1 ? " and altitude <= 5000" : altitude == 2 ? " and altitude > 5000" : "")
                + (direction == 1 ? " and (angle_to <= 45 or angle_to >= 315)"
                : direction == 2 ? " and ((angle_to > 45 and angle_to < 135) or (angle_to > 225 and angle_to < 315))"
                : direction == 3 ? " and angle_to between 135 and 225" : "");
    }

    /** One row per aircraft heard, with its reports and the nearest and farthest distance. */
    ArrayList<HitItem> loadAdsbLog(int altitude, int direction, int protocol) {
        ArrayList<HitItem> list = new ArrayList<>();
        long total = queryLong(0, "select count(*) from adsb_log where " + adsbFilter(altitude, direction, protocol), protocol);
        try (Cursor c = query("select ifnull(max(call_sign), icao24), max(frequency), count(*), min(distance_to),"
                + " max(distance_to) from adsb_log where " + adsbFilter(altitude, direction, protocol)
                + " group by icao24 order by 3 desc", protocol)) {
            while (c.moveToNext()) {
                list.add(new HitItem(c.getString(0), c.getInt(1), c.getInt(2), (int) total, c.getInt(3), c.getInt(4)));
            }
        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }
        return list;
    }

    /** Receiver reports with a position, for the sky plot. */
    List<AircraftSample> getAircraftSamples(int altitude, int direction, int protocol) {
        ArrayList<AircraftSample> list = new ArrayList<>();
        try (Cursor c = query("select altitude, angle_to, distance_to, rssi from adsb_log where distance_to > 0 and "
                + adsbFilter(altitude, direction, protocol), protocol)) {
            while (c.moveToNext()) list.add(new AircraftSample(c.getDouble(0), c.getDouble(1), c.getDouble(2), c.getFloat(3)));
        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }
        return list;
    }

    // ---------------------------------------------------------------- backup and maintenance

    private File getBackupFile() {
        File dir = context.getExternalFilesDir(null);
        dir = new File(dir != null ? dir : context.getFilesDir(), "backup");
        if (!dir.exists() && !dir.mkdirs()) Log.e(TAG, "failed to create backup directory");
        return new File(dir, JbvDatabaseHelper.databaseFileName());
    }

    private static void copy(File from, File to) throws java.io.IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        }
    }

    /** Copies JBV1.db to the backup folder, with the database closed during the copy (the local backup service). */
    synchronized void copyToBackupFolder(BackupCallback callback) {
        File file = context.getDatabasePath(JbvDatabaseHelper.databaseFileName());
        try {
            callback.showProgress("Backing up database...");
            closeDatabase();
            copy(file, getBackupFile());
            openDatabase();
            setLocalBackupTime(System.currentTimeMillis());
            callback.showSuccess("Database backed up");
        } catch (Exception e) {
            Log.e(TAG, "backup failed", e);
            if (database == null) openDatabase();
            callback.showError("Backup failed: " + e.getMessage());
        }
    }

    /** The encrypt/decrypt toggle on an encrypted database: rewrites JBV1.db without a key. */
    void backupDatabase(BackupCallback callback) {
        exportDatabase(false, callback);
    }

    /** The encrypt/decrypt toggle on a plain database: rewrites JBV1.db keyed with the app's passphrase. */
    void restoreDatabase(BackupCallback callback) {
        exportDatabase(true, callback);
    }

    /**
     * SQLCipher's export writes the whole database to a copy keyed with the passphrase (encrypt)
     * or with none (decrypt); the copy replaces JBV1.db, which is opened again (JbvDatabaseHelper
     * picks the key from the file's header).
     */
    private synchronized void exportDatabase(boolean encrypt, BackupCallback callback) {
        String action = encrypt ? "Encrypt" : "Decrypt";
        File file = context.getDatabasePath(JbvDatabaseHelper.databaseFileName());
        File converted = new File(file.getPath() + ".converted");
        try {
            callback.showProgress(action + "ing database...");
            if (converted.exists() && !converted.delete()) throw new java.io.IOException("cannot delete " + converted);
            database.rawExecSQL("ATTACH DATABASE ? AS converted KEY ?", converted.getPath(),
                    encrypt ? JbvDatabaseHelper.databasePassphrase() : "");
            database.rawExecSQL("SELECT sqlcipher_export('converted')");
            database.execSQL("PRAGMA converted.user_version = " + database.getVersion());
            database.rawExecSQL("DETACH DATABASE converted");
            closeDatabase();
            if (!converted.renameTo(file)) throw new java.io.IOException("cannot replace " + file);
            if (openDatabase() == null) throw new IllegalStateException("the " + action.toLowerCase(Locale.US) + "ed database does not open");
            callback.showSuccess("Database " + action.toLowerCase(Locale.US) + "ed");
        } catch (Exception e) {
            Log.e(TAG, action + " failed", e);
            if (database == null) openDatabase();
            callback.showError(action + " failed: " + e.getMessage());
        }
    }

    /** Holds writers off while the database file is copied by the caller. */
    void beginFileCopy() {
        database.beginTransaction();
    }

    void endFileCopy() {
        database.endTransaction();
    }

    /** Rebuilds the file and its statistics, and records when and at what size. */
    void optimizeDatabase() {
        database.execSQL("VACUUM");
        database.execSQL("ANALYZE");
        long now = System.currentTimeMillis();
        long size = context.getDatabasePath(JbvDatabaseHelper.databaseFileName()).length();
        database.execSQL("update db_stats set optimized_date = ?, optimized_size = ?, analyzed_date = ?",
                new Object[]{now, size, now});
    }

    /** Last optimize time and size, and the last Drive and local backup times. */
    OptimizationRecord getOptimizationRecord() {
        try (Cursor c = query("select optimized_date, optimized_size, analyzed_date, drive_backup_date, local_backup_date"
                + " from db_stats")) {
            if (c.moveToFirst()) {
                return new OptimizationRecord(c.getLong(0), c.getLong(1), c.getLong(2), c.getLong(3), c.getLong(4));
            }
        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }
        return new OptimizationRecord(0L, 0L, 0L);
    }

    /** Time of the last backup to Google Drive. */
    void setLastBackupTime(long time) {
        update("db_stats", values("drive_backup_date", time), "1");
    }

    /** Time of the last backup to a local folder. */
    void setLocalBackupTime(long time) {
        update("db_stats", values("local_backup_date", time), "1");
    }
}
