package com.obrivex.jbv1;

import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * HTTP link to the carputer's web server (the Raspberry Pi in the car). The machine is named by
 * the "carputerHost" setting as host or host:port (port 80 when left out). getSignalsJson reads
 * the RF-signal report that SignalTracker polls.
 */
public class ListUpdater {
    static final String SIGNALS_PATH = "/signals.php";
    static final long CHECK_INTERVAL_MS = 5000L;
    static final int TIMEOUT_MS = 3000;

    final String host;
    final int port;
    private volatile boolean connected = false;
    private volatile long lastCheck = 0L;
    private final AtomicBoolean probing = new AtomicBoolean(false);

    ListUpdater(String hostSetting) {
        this.host = hostPart(hostSetting);
        this.port = portPart(hostSetting, 80);
    }

    static String hostSetting() {
        return JBV1App.defaultPrefs == null ? "" : JBV1App.defaultPrefs.getString("carputerHost", "");
    }

    static String hostPart(String setting) {
        if (setting == null) return "";
        setting = setting.trim();
        int colon = setting.lastIndexOf(':');
        return colon > 0 && setting.substring(colon + 1).matches("\\d+") ? setting.substring(0, colon) : setting;
    }

    static int portPart(String setting, int defaultPort) {
        if (setting == null) return defaultPort;
        setting = setting.trim();
        int colon = setting.lastIndexOf(':');
        return colon > 0 && setting.substring(colon + 1).matches("\\d+") ? Integer.parseInt(setting.substring(colon + 1)) : defaultPort;
    }

    /**
     * True while the web server answers. It never waits: when the last answer is older than 5 s a
     * port check runs on its own thread and its result shows on a later call.
     */
    public boolean isConnected() {
        if (host.isEmpty()) return false;
        long now = System.currentTimeMillis();
        if (now - lastCheck > CHECK_INTERVAL_MS && probing.compareAndSet(false, true)) {
            lastCheck = now;
            Thread t = new Thread(() -> {
                connected = NetworkScanner.isPortOpen(host, port, TIMEOUT_MS);
                probing.set(false);
            }, "carputer-check");
            t.setDaemon(true);
            t.start();
        }
        return connected;
    }

    /** The carputer's signal report {now, stats, signals[]}, or null when it can't be read. */
    public JSONObject getSignalsJson() {
        return fetchJson(SIGNALS_PATH);
    }

    /** GET http://host:port + path as a JSON object; null on any failure. */
    JSONObject fetchJson(String path) {
        if (host.isEmpty()) return null;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL("http", host, port, path).openConnection();
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connected = true;
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            connected = true;
            lastCheck = System.currentTimeMillis();
            return new JSONObject(out.toString("UTF-8"));
        } catch (Exception e) {
            Log.d("Carputer", "fetch " + path + " failed: " + e);
            if (!(e instanceof org.json.JSONException)) connected = false;
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
