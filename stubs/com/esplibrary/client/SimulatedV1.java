// Stand-in for the radar detector itself (no hardware on this host). It is not part of the ESP
// library: ESPClient talks to it instead of a Bluetooth link, so the app's code runs on the JVM.
package com.esplibrary.client;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.esplibrary.bluetooth.ConnectionType;
import com.esplibrary.constants.DeviceId;
import com.esplibrary.constants.V1Mode;
import com.esplibrary.data.AlertData;
import com.esplibrary.data.SweepDefinition;
import com.esplibrary.packets.ESPPacket;
import com.esplibrary.packets.InfDisplayData;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A simulated detector. While a client is attached it sends, every TICK_MS, an infDisplayData packet
 * and (after reqStartAlertData) its alert table, built from its state. A run feeds it ESP packets
 * the detector would see or show: {@link #receive(byte[])}, {@link #play(String)}, or a script file
 * named by the system property {@value #SCRIPT_PROPERTY}, played from each connect. Script text has
 * one tick per line of hex bytes (one or more framed packets); blank lines and lines starting with #
 * are skipped. Fed infDisplayData sets the display; fed respAlertData rows set the alert table; other
 * packets pass to the client as they are. Requests are answered from the state, which they change:
 * mute, mode, display on/off and volume then override those bits of the display packets.
 * {@link #setAnswering(boolean) setAnswering(false)} makes it a detector that answers nothing: a
 * scan still finds it in range, and a link to it comes up but carries no packets and no replies.
 */
public class SimulatedV1 {
    public static final String ADDRESS = "00:0A:5E:00:00:01";
    public static final ConnectionType TYPE = ConnectionType.LE;
    public static final String SCRIPT_PROPERTY = "esplibrary.packets";
    public static final int TICK_MS = 100;
    private static final String TAG = "SimulatedV1";
    /** Frequency ranges (MHz) a custom sweep must fit in; the same edges CustomSweepsActivity checks. */
    private static final int[][] SWEEP_SECTIONS = {{33398, 36002}, {23908, 24252}};
    private static final int MAX_SWEEPS = 6;
    private static final String MODE_LETTERS = " AlL";
    private static SimulatedV1 instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    private String version = "V4.1037";
    private final String serial = "SIM0000001";
    private final int rssi = -60;
    private final int[] batteryVoltage = {13, 80};
    private byte[] userBytes;
    private List<SweepDefinition> sweeps;
    private final List<SweepDefinition> pendingSweeps = new ArrayList<>();
    private int mode = V1Mode.AllBogeysKKa.getCode();
    private int mainVolume = 5;
    private int muteVolume = 2;
    private boolean muted;
    private boolean displayOn = true;
    private boolean alertDataOn;
    private byte[] display;
    private List<AlertData> alerts = new ArrayList<>();
    private final ESPClient.AlertTable fedAlerts = new ESPClient.AlertTable();

    private ESPClient client;
    private List<byte[]> script = Collections.emptyList();
    private int position;
    private boolean demo;
    private boolean answering = true;

    /** The detector in range of this host; demo playback uses a fresh one. */
    public static synchronized SimulatedV1 get() {
        if (instance == null) instance = new SimulatedV1();
        return instance;
    }

    public SimulatedV1() {
        factoryDefault();
    }

    private void factoryDefault() {
        userBytes = new byte[]{-1, -1, -1, -1, -1, -1};
        sweeps = new ArrayList<>();
        for (int[] section : SWEEP_SECTIONS) {
            SweepDefinition s = new SweepDefinition();
            s.setIndex(sweeps.size());
            s.setLowerEdge(section[0]);
            s.setUpperEdge(section[1]);
            sweeps.add(s);
        }
    }

    /** The firmware version it reports: V4.1037 (a second-generation V1) unless set, e.g. V3.8952 for a first-generation one. */
    public void setVersion(String version) {
        this.version = version;
    }

    public void setAnswering(boolean on) {
        answering = on;
    }

    public int getRssi() {
        return rssi;
    }

    /** Hands raw ESP bytes (one or more packets) to the detector, as if it sent them now. */
    public void receive(byte[] raw) {
        handler.post(() -> {
            apply(raw);
            if (client != null) emit();
        });
    }

    /** Plays script text (see class comment) one line per tick, replacing what is left of the current script. */
    public void play(String scriptText) {
        List<byte[]> lines = parseScript(scriptText);
        handler.post(() -> {
            script = lines;
            position = 0;
        });
    }

    static List<byte[]> parseScript(String text) {
        List<byte[]> lines = new ArrayList<>();
        if (text == null) return lines;
        for (String line : text.split("\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            byte[] bytes = ESPPacket.hexToBytes(line);
            if (bytes.length > 0) lines.add(bytes);
        }
        return lines;
    }

    static String scriptFromProperty() {
        String path = System.getProperty(SCRIPT_PROPERTY);
        if (path == null || path.isEmpty()) return "";
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, "cannot read " + path, e);
            return "";
        }
    }

    void attach(ESPClient c, List<byte[]> lines, boolean isDemo) {
        client = c;
        script = lines;
        position = 0;
        demo = isDemo;
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    /** A fed display and alert table last for the connection: the next connect starts idle, as the first one does. */
    void detach(ESPClient c) {
        if (client != c) return;
        client = null;
        alertDataOn = false;
        display = null;
        alerts = new ArrayList<>();
        handler.removeCallbacks(tick);
    }

    private void tick() {
        if (client == null) return;
        if (demo && position >= script.size()) {
            if (!client.isRepeatDemo()) {
                client.disconnect(false);
                return;
            }
            position = 0;
        }
        if (position < script.size()) apply(script.get(position++));
        if (answering) emit();
        handler.postDelayed(tick, TICK_MS);
    }

    private void apply(byte[] raw) {
        for (ESPPacket p : ESPPacket.parse(raw)) {
            if (p instanceof InfDisplayData) {
                display = Arrays.copyOf(p.getPayload(), 8);
            } else if (p.getPacketId() == ESPPacket.RESP_ALERT_DATA) {
                List<AlertData> table = fedAlerts.add(new AlertData(p.getPayload()));
                if (table != null) alerts = table;
            } else if (client != null) {
                client.deliver(p);
            }
        }
    }

    /** Sends the display packet and, if requested, the alert table. */
    private void emit() {
        byte[] d;
        if (display != null) {
            d = display.clone();
        } else {
            int image = InfDisplayData.stringToSevenSegment(MODE_LETTERS.charAt(mode));
            d = new byte[]{(byte) image, (byte) image, 0, 0, 0, 0x04, 0, 0};
        }
        // The detector ends a mute when its alerts end.
        if (((d[3] | d[4]) & 0xFF) == 0) muted = false;
        if (muted) d[5] |= 0x01;
        d[5] = (byte) (displayOn ? d[5] | 0x08 : d[5] & ~0x08);
        d[6] = (byte) ((d[6] & ~0x0C) | (mode << 2));
        d[7] = (byte) ((mainVolume << 4) | muteVolume);
        client.deliver(new InfDisplayData(d));
        if (!alertDataOn || client == null) return;
        int count = alerts.size();
        if (count == 0) {
            client.deliver(broadcast(ESPPacket.RESP_ALERT_DATA, new byte[7]));
        }
        for (int i = 0; i < count && client != null; i++) {
            byte[] row = alerts.get(i).getBytes();
            row[0] = (byte) (((i + 1) << 4) | count);
            client.deliver(broadcast(ESPPacket.RESP_ALERT_DATA, row));
        }
    }

    private static ESPPacket broadcast(int packetId, byte[] payload) {
        return new ESPPacket(DeviceId.GENERAL_BROADCAST.getId(), DeviceId.VALENTINE_ONE.getId(), packetId, payload);
    }

    private List<ESPPacket> reply(int packetId, byte[] payload) {
        List<ESPPacket> list = new ArrayList<>();
        list.add(new ESPPacket(DeviceId.V1CONNECTION.getId(), DeviceId.VALENTINE_ONE.getId(), packetId, payload));
        return list;
    }

    /** Answers a request; null when it is addressed to a device that is not on this bus, or nothing answers. */
    List<ESPPacket> handle(ESPPacket request) {
        if (!answering || request.getDestination() != DeviceId.VALENTINE_ONE.getId()) return null;
        byte[] p = request.getPayload();
        int id = request.getPacketId();
        switch (id) {
            case ESPPacket.REQ_VERSION:
                return reply(ESPPacket.RESP_VERSION, version.getBytes(StandardCharsets.US_ASCII));
            case ESPPacket.REQ_SERIAL_NUMBER:
                return reply(ESPPacket.RESP_SERIAL_NUMBER, serial.getBytes(StandardCharsets.US_ASCII));
            case ESPPacket.REQ_USER_BYTES:
                return reply(ESPPacket.RESP_USER_BYTES, userBytes.clone());
            case ESPPacket.REQ_WRITE_USER_BYTES:
                if (p.length < 6) return reply(ESPPacket.RESP_REQUEST_NOT_PROCESSED, new byte[]{(byte) id});
                userBytes = Arrays.copyOf(p, 6);
                break;
            case ESPPacket.REQ_FACTORY_DEFAULT:
                factoryDefault();
                break;
            case ESPPacket.REQ_ALL_SWEEP_DEFINITIONS: {
                List<ESPPacket> list = new ArrayList<>();
                for (SweepDefinition s : sweeps) list.addAll(reply(ESPPacket.RESP_SWEEP_DEFINITION, s.toBytes()));
                return list;
            }
            case ESPPacket.REQ_WRITE_SWEEP_DEFINITION: {
                SweepDefinition s = new SweepDefinition();
                s.buildFromBytes(p, 0);
                pendingSweeps.add(s);
                if (!s.isCommit()) break;
                int result = checkSweeps(pendingSweeps);
                if (result == 0) {
                    sweeps = new ArrayList<>();
                    for (SweepDefinition w : pendingSweeps) {
                        w.setCommit(false);
                        sweeps.add(w);
                    }
                }
                pendingSweeps.clear();
                return reply(ESPPacket.RESP_SWEEP_WRITE_RESULT, new byte[]{(byte) result});
            }
            case ESPPacket.REQ_TURN_OFF_MAIN_DISPLAY:
                displayOn = false;
                break;
            case ESPPacket.REQ_TURN_ON_MAIN_DISPLAY:
                displayOn = true;
                break;
            case ESPPacket.REQ_MUTE_ON:
                muted = true;
                break;
            case ESPPacket.REQ_MUTE_OFF:
                muted = false;
                break;
            case ESPPacket.REQ_CHANGE_MODE:
                if (p.length < 1 || p[0] < 1 || p[0] > 3) return reply(ESPPacket.RESP_REQUEST_NOT_PROCESSED, new byte[]{(byte) id});
                mode = p[0];
                break;
            case ESPPacket.REQ_CURRENT_VOLUME:
                return reply(ESPPacket.RESP_CURRENT_VOLUME, new byte[]{(byte) mainVolume, (byte) muteVolume});
            case ESPPacket.REQ_WRITE_VOLUME:
                if (p.length < 2) return reply(ESPPacket.RESP_REQUEST_NOT_PROCESSED, new byte[]{(byte) id});
                mainVolume = Math.min(p[0] & 0xFF, 9);
                muteVolume = Math.min(p[1] & 0xFF, 9);
                break;
            case ESPPacket.REQ_ABORT_AUDIO_DELAY:
                break;
            case ESPPacket.REQ_START_ALERT_DATA:
                alertDataOn = true;
                break;
            case ESPPacket.REQ_STOP_ALERT_DATA:
                alertDataOn = false;
                break;
            case ESPPacket.REQ_BATTERY_VOLTAGE:
                return reply(ESPPacket.RESP_BATTERY_VOLTAGE, new byte[]{(byte) batteryVoltage[0], (byte) batteryVoltage[1]});
            default:
                return reply(ESPPacket.RESP_UNSUPPORTED_PACKET, new byte[]{(byte) id});
        }
        // Commands without data are acknowledged with respDataReceived (this stand-in's acknowledgement).
        return reply(ESPPacket.RESP_DATA_RECEIVED, new byte[]{(byte) id});
    }

    /** 0 when every sweep is unused (0-0) or fits in a sweep section, else the 1-based number of the first bad one. */
    private static int checkSweeps(List<SweepDefinition> list) {
        for (int i = 0; i < list.size(); i++) {
            SweepDefinition s = list.get(i);
            boolean ok = i < MAX_SWEEPS && s.getLowerEdge() == 0 && s.getUpperEdge() == 0;
            for (int[] section : SWEEP_SECTIONS) {
                ok |= i < MAX_SWEEPS && s.getLowerEdge() <= s.getUpperEdge()
                        && s.getLowerEdge() >= section[0] && s.getUpperEdge() <= section[1];
            }
            if (!ok) return i + 1;
        }
        return 0;
    }
}
