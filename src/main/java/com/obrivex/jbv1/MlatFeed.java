/*
 * Connects to a BaseStation-style CSV stream over TCP on a daemon thread, turns each usable MSG
 * line into an entry of the shared aircraft map, and reports counts and a per-minute message rate
 * to the listener. The constructor starts the reader at once. Afterwards update stores the latest
 * position and starts a new reader whenever the previous thread has ended, so a dropped connection
 * is retried on the next position update for as long as running stays true. stop clears running,
 * closes the socket and interrupts the thread.
 */
package com.obrivex.jbv1;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Multilateration (MLAT) aircraft feed, source 9: reads the BaseStation (SBS-1) CSV stream that
 * mlat-client and dump1090 serve over TCP. The machine is named by the "aircraftHrHost" setting
 * as host or host:port (port 30003 when left out). Aircraft are kept in the map handed in, keyed
 * by their ICAO hex id (feedId); the listener hears the aircraft count, error count and message
 * rate (per minute) every 10 s.
 */
public class MlatFeed {
    /**
     * Called on the reader thread after each reporting window and when a stream ends, or on the
     * caller's thread when no host is set; exceptions it throws are logged and swallowed.
     */
    interface PositionListener {
        void onPositions(int count, int errors, int rate);
    }

    static final int DEFAULT_PORT = 30003;
    static final long REPORT_MS = 10000L;

    final ConcurrentHashMap<String, Aircraft> aircraft;
    private final PositionListener listener;
    private final String host;
    private final int port;
    /**
     * Volatile because stop runs on a different thread from the reader that tests the flag in its
     * loop.
     */
    private volatile boolean running = true;
    private volatile Thread reader = null;
    private volatile Socket socket = null;
    volatile LatLng position = null;
    private int errors = 0;
    private int messages = 0;
    /**
     * Zero means no stream has opened yet, which report turns into a rate of 0.
     */
    private long windowStart = 0L;

    MlatFeed(V1Screen screen, ConcurrentHashMap<String, Aircraft> aircraft, PositionListener listener) {
        // Missing preferences count as a blank host, so start records an error and reports instead
        // of connecting.
        this(JBV1App.defaultPrefs == null ? "" : JBV1App.defaultPrefs.getString("aircraftHrHost", ""), aircraft, listener);
    }

    MlatFeed(String hostSetting, ConcurrentHashMap<String, Aircraft> aircraft, PositionListener listener) {
        this.host = ListUpdater.hostPart(hostSetting);
        this.port = ListUpdater.portPart(hostSetting, DEFAULT_PORT);
        this.aircraft = aircraft;
        this.listener = listener;
        // Starting here means that, with a blank host, the listener is called before the
        // constructor returns.
        start();
    }

    /** Takes the current position and reconnects when the stream has ended. */
    void update(LatLng position) {
        this.position = position;
        Thread t = reader;
        // A live reader keeps its connection; only a finished or never-started thread leads to a
        // new connection attempt.
        if (running && (t == null || !t.isAlive())) start();
    }

    void stop() {
        running = false;
        try {
            Socket s = socket;
            // Closing the socket makes a blocked connect or readLine throw and end the reader;
            // running is cleared first so that exception is not counted.
            if (s != null) s.close();
        } catch (Exception ignored) {
        }
        Thread t = reader;
        if (t != null) t.interrupt();
    }

    private void start() {
        // No thread is created here, so reader stays null and every later update call adds another
        // error and report.
        if (host.isEmpty()) {
            errors++;
            report();
            return;
        }
        Thread t = new Thread(this::readStream, "mlat-feed");
        t.setDaemon(true);
        // Set before the thread starts so update sees a thread at once rather than starting a
        // second one.
        reader = t;
        t.start();
    }

    private void readStream() {
        try (Socket s = new Socket()) {
            socket = s;
            // The connect attempt gives up after 5 s; 60 s without data makes a read throw and end
            // the stream.
            s.connect(new InetSocketAddress(host, port), 5000);
            s.setSoTimeout(60000);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
            // The first rate window starts once connected, so connection time does not lower the
            // first rate.
            windowStart = System.currentTimeMillis();
            String line;
            while (running && (line = in.readLine()) != null) {
                // Only lines handleLine accepts count toward the rate, and the report check runs
                // only after a line arrives, so a silent stream reports no sooner than when it
                // ends.
                if (handleLine(line, System.currentTimeMillis())) messages++;
                if (System.currentTimeMillis() - windowStart >= REPORT_MS) report();
            }
        } catch (Exception e) {
            if (running) {
                errors++;
                Log.e("MlatFeed", "feed error: " + e);
            }
        } finally {
            // The final report lets the listener see the last counts, including a new error, after
            // the stream ends.
            socket = null;
            report();
        }
    }

    private void report() {
        long now = System.currentTimeMillis();
        // span is at least 1 ms to avoid dividing by zero; 150 messages over 10000 ms give 150 *
        // 60000 / 10000 = 900 per minute.
        long span = Math.max(1L, now - windowStart);
        int rate = windowStart == 0L ? 0 : (int) (messages * 60000L / span);
        // Resetting here makes each rate cover only the time since the previous report.
        messages = 0;
        windowStart = now;
        if (listener != null) {
            try {
                listener.onPositions(aircraft.size(), errors, rate);
            } catch (Exception e) {
                Log.e("MlatFeed", "listener error", e);
            }
        }
    }

    /**
     * Takes one "MSG" line: 4 hex id, 10 callsign, 11 altitude (ft), 12 ground speed (kt),
     * 13 track, 14 latitude, 15 longitude, 16 vertical rate (ft/min), 21 on ground. A new
     * aircraft needs a position; later lines update the fields they carry. Returns false for a
     * line that is not a usable message.
     */
    boolean handleLine(String line, long now) {
        // The limit -1 keeps trailing empty fields, so field positions stay fixed even when the
        // last columns are blank.
        String[] f = line.split(",", -1);
        // Sixteen fields are the minimum for reading index 15, the longitude; a blank id is
        // rejected.
        if (f.length < 16 || !"MSG".equals(f[0]) || f[4].trim().isEmpty()) return false;
        try {
            String hex = f[4].trim().toLowerCase();
            String callsign = f[10].trim();
            // Altitude is truncated to whole feet; blank numeric fields become 0, and 0 is taken
            // below as not given.
            int altitude = f[11].trim().isEmpty() ? 0 : (int) Double.parseDouble(f[11].trim());
            double speed = f[12].trim().isEmpty() ? 0.0 : Double.parseDouble(f[12].trim());
            double track = f[13].trim().isEmpty() ? 0.0 : Double.parseDouble(f[13].trim());
            double lat = f[14].trim().isEmpty() ? 0.0 : Double.parseDouble(f[14].trim());
            double lon = f[15].trim().isEmpty() ? 0.0 : Double.parseDouble(f[15].trim());
            double verticalRate = f.length > 16 && !f[16].trim().isEmpty() ? Double.parseDouble(f[16].trim()) : 0.0;
            boolean onGround = f.length > 21 && ("-1".equals(f[21].trim()) || "1".equals(f[21].trim()));
            // Exactly 0 in either coordinate is treated as no position.
            boolean hasPosition = lat != 0.0 && lon != 0.0;

            Aircraft a = aircraft.get(hex);
            if (a == null) {
                // Still counted as a message, but an unseen aircraft without a position creates no
                // entry.
                if (!hasPosition) return true;
                a = new Aircraft(9, hex, callsign, altitude, lat, lon, now, speed, verticalRate, "", "", track, 0, !onGround, onGround, "");
                a.feedId = hex;
                a.callsign = callsign;
                a.sourceType = 9;
                a.endTime = JBV1Util.getElapsedRealtime();
                // The first sample goes into the path so the track starts at this position.
                a.path.addPoint(a);
                aircraft.put(hex, a);
                return true;
            }
            // All field updates are made while holding the aircraft's monitor.
            synchronized (a) {
                a.endTime = JBV1Util.getElapsedRealtime();
                if (!callsign.isEmpty()) a.callsign = callsign;
                // Zero leaves the previous altitude, speed and track value in place; vertical rate
                // is always overwritten, so a line without it sets it to 0.
                if (altitude != 0) a.altitude = altitude;
                if (speed != 0.0) a.groundSpeed = speed;
                if (track != 0.0) a.speedValue = track;
                a.verticalRate = verticalRate;
                if (hasPosition) {
                    a.sampleTime = now;
                    a.setPosition(lat, lon);
                    a.path.addPoint(a);
                }
            }
            return true;
        } catch (NumberFormatException e) {
            errors++;
            return false;
        }
    }
}
