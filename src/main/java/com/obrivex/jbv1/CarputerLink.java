package com.obrivex.jbv1;

import android.content.Context;
import android.location.Location;
import android.util.Log;

/**
 * Control link to the carputer named by the "carputerHost" setting: its gpsd (port 2947) as a
 * location source, shell commands over SSH (user and password from the carputerSshUser and
 * carputerSshPassword settings), and the status of both.
 */
public class CarputerLink {
    static final int GPSD_PORT = 2947;
    static final int TIMEOUT_MS = 2000;

    /** What the carputer offers: ready = its gpsd answers, supported = its web server (ADS-B) answers. */
    static class Status {
        volatile boolean gps = false;
        volatile boolean adsb = false;

        boolean isReady() {
            return gps;
        }

        boolean isSupported() {
            return adsb;
        }

        @Override
        public String toString() {
            return "GPS " + (gps ? "ready" : "not ready") + ", ADS-B " + (adsb ? "available" : "not available");
        }
    }

    final String host;
    final int httpPort;
    volatile GpsdManager gpsdManager = null;
    private final Status status = new Status();
    private volatile boolean busy = false;
    private volatile boolean connecting = false;
    private Location lastFix = null;
    private long lastFixChange = System.currentTimeMillis();

    public CarputerLink(Context context) {
        this(ListUpdater.hostSetting());
    }

    CarputerLink(String hostSetting) {
        host = ListUpdater.hostPart(hostSetting);
        httpPort = ListUpdater.portPart(hostSetting, 80);
        reconnect();
    }

    /** True while a gpsd session to the carputer is open. */
    boolean isConnected() {
        GpsdManager m = gpsdManager;
        return m != null && m.endpoint != null;
    }

    GpsdManager getGpsdManager() {
        return gpsdManager;
    }

    Status getStatus() {
        return status;
    }

    boolean isBusy() {
        return busy;
    }

    /**
     * Milliseconds since gpsd last handed over a new fix (counted from the session start while
     * there was none yet).
     */
    long getFixAge() {
        GpsdManager m = gpsdManager;
        Location fix = m == null ? null : m.location;
        long now = System.currentTimeMillis();
        if (fix != null && fix != lastFix) {
            lastFix = fix;
            lastFixChange = now;
        }
        return now - lastFixChange;
    }

    /** Checks both services again on a worker thread and opens a new gpsd session when gpsd answers. */
    void reconnect() {
        if (host.isEmpty() || connecting) return;
        connecting = true;
        Thread t = new Thread(() -> {
            try {
                status.adsb = NetworkScanner.isPortOpen(host, httpPort, TIMEOUT_MS);
                if (NetworkScanner.isPortOpen(host, GPSD_PORT, TIMEOUT_MS)) {
                    openGpsd();
                }
                status.gps = isConnected();
            } finally {
                connecting = false;
            }
        }, "carputer-link");
        t.setDaemon(true);
        t.start();
    }

    /** Replaces the gpsd session with a new one that keeps the listener of the old one. */
    void restartGpsd() {
        Thread t = new Thread(() -> {
            openGpsd();
            status.gps = isConnected();
        }, "carputer-gpsd");
        t.setDaemon(true);
        t.start();
    }

    private synchronized void openGpsd() {
        GpsdManager old = gpsdManager;
        if (old != null) {
            try {
                old.stop();
            } catch (Exception e) {
                Log.e("CarputerLink", "gpsd stop", e);
            }
        }
        GpsdManager m = new GpsdManager(host, GPSD_PORT);
        if (old != null) {
            m.handler = old.handler;
            m.listener = old.listener;
        }
        lastFixChange = System.currentTimeMillis();
        gpsdManager = m;
    }

    /**
     * Tells the signal feed that filters changed: SignalTracker rebuilds its whitelist when this
     * settings version moves.
     */
    void pushUpdate() {
        JBV1App.filtersChangedTime = System.currentTimeMillis();
    }

    /** Runs a shell command on the carputer over SSH and hands its trimmed output (or the error) to the callback. */
    void runCommand(String command, StringCallback callback) {
        if (busy) return;
        busy = true;
        Thread t = new Thread(() -> {
            String output;
            SshClient ssh = new SshClient();
            try {
                String user = JBV1App.defaultPrefs.getString("carputerSshUser", "pi");
                String password = JBV1App.defaultPrefs.getString("carputerSshPassword", "");
                ssh.connect(host, user, password);
                output = ssh.execCommand(command).trim();
            } catch (Exception e) {
                Log.e("CarputerLink", "command failed", e);
                output = "Carputer command failed";
            } finally {
                try {
                    ssh.disconnect();
                } catch (Exception e) {
                    Log.e("CarputerLink", "ssh disconnect", e);
                }
                busy = false;
            }
            if (callback != null) callback.onResult(output);
        }, "carputer-ssh");
        t.setDaemon(true);
        t.start();
    }
}
