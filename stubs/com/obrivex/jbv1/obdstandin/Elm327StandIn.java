/*
 * Stand-in for an ELM327 OBD-II adapter and the car behind it (no adapter or car on this host).
 * A run attaches it to the two ends of the link the app opened (the Bluetooth socket's streams)
 * and sets the car's state; it answers AT commands and mode 01 (current data) and 09 (vehicle
 * information) requests from that state, the way the adapter formats them.
 */
package com.obrivex.jbv1.obdstandin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Elm327StandIn {
    /** Mode 01 temperature PIDs by sensor name; each reads as one byte, degrees C + 40. */
    private static final Map<String, Integer> TEMPERATURE_PIDS = Map.of("IAT", 0x0F, "AMB", 0x46, "ECT", 0x05, "EOT", 0x5C);
    private static final int SPEED_PID = 0x0D;

    private final Map<Integer, Integer> temperatures = new ConcurrentHashMap<>();
    private volatile int speedKmh = 0;
    private final String vin = "1OBDSTANDIN000001";
    private boolean echo = true;
    private boolean linefeeds = false;
    private boolean spaces = true;

    public void setSpeed(int kmh) {
        speedKmh = kmh;
    }

    /** sensor: IAT, AMB, ECT or EOT; a sensor never set reads NO DATA. */
    public void setTemperature(String sensor, int celsius) {
        temperatures.put(TEMPERATURE_PIDS.get(sensor), celsius);
    }

    /** Answers the commands read from commands on replies, on its own thread, until the link closes. */
    public void attach(InputStream commands, OutputStream replies) {
        Thread t = new Thread(() -> serve(commands, replies), "elm327-stand-in");
        t.setDaemon(true);
        t.start();
    }

    private void serve(InputStream commands, OutputStream replies) {
        try {
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = commands.read()) >= 0) {
                if (c != '\r') {
                    if (c != '\n') line.append((char) c);
                    continue;
                }
                String command = line.toString();
                line.setLength(0);
                String reply = (echo ? command + "\r" : "") + answer(command.replace(" ", "").toUpperCase(Locale.US));
                replies.write((reply.replace("\r", linefeeds ? "\r\n" : "\r") + "\r>").getBytes(StandardCharsets.US_ASCII));
                replies.flush();
            }
        } catch (IOException ignored) {
            // the app closed the link
        }
    }

    /** The reply lines to one command, each ended by a carriage return. */
    private String answer(String command) {
        if (command.startsWith("AT")) return answerAt(command.substring(2)) + "\r";
        if (command.length() < 4 || !command.matches("[0-9A-F]+")) return "?\r";
        int mode = Integer.parseInt(command.substring(0, 2), 16);
        int pid = Integer.parseInt(command.substring(2, 4), 16);
        if (mode == 0x01) return currentData(pid);
        if (mode == 0x09) return vehicleInformation(pid);
        return "NO DATA\r";
    }

    private String answerAt(String at) {
        if (at.equals("Z") || at.equals("WS")) {
            echo = true;
            linefeeds = false;
            spaces = true;
        }
        if (at.equals("Z") || at.equals("WS") || at.equals("I")) return "ELM327 v1.5";
        if (at.equals("RV")) return "12.6V";
        if (at.equals("DP")) return "AUTO, ISO 15765-4 (CAN 11/500)";
        if (at.matches("[ELSH][01]")) {
            boolean on = at.charAt(1) == '1';
            if (at.charAt(0) == 'E') echo = on;
            if (at.charAt(0) == 'L') linefeeds = on;
            if (at.charAt(0) == 'S') spaces = on;
            return "OK";
        }
        if (at.matches("(SP|TP)A?[0-9A-C]|SH[0-9A-F]{3,6}|AT[0-2]|ST[0-9A-F]{1,2}")) return "OK";
        return "?";
    }

    private String currentData(int pid) {
        if (pid % 0x20 == 0) return frame(0x41, pid, supportedBits(pid));
        if (pid == SPEED_PID) return frame(0x41, pid, speedKmh & 0xFF);
        Integer celsius = temperatures.get(pid);
        return celsius == null ? "NO DATA\r" : frame(0x41, pid, (celsius + 40) & 0xFF);
    }

    /** PID 00, 20, 40 ...: 32 bits telling which of the next 32 PIDs answer (the last bit: the next range). */
    private int[] supportedBits(int base) {
        long bits = 0;
        Set<Integer> pids = new HashSet<>(temperatures.keySet());
        pids.add(SPEED_PID);
        for (int pid : pids) {
            if (pid > base + 0x20) bits |= 1;
            else if (pid > base) bits |= 1L << (base + 0x20 - pid);
        }
        return new int[] {(int) (bits >> 24) & 0xFF, (int) (bits >> 16) & 0xFF, (int) (bits >> 8) & 0xFF, (int) bits & 0xFF};
    }

    /** PID 00: only the VIN (02); PID 02: the VIN as five numbered frames of four bytes, padded in front. */
    private String vehicleInformation(int pid) {
        if (pid == 0x00) return frame(0x49, 0x00, 0x40, 0x00, 0x00, 0x00);
        if (pid != 0x02) return "NO DATA\r";
        byte[] padded = ("\0\0\0" + vin).getBytes(StandardCharsets.US_ASCII);
        StringBuilder sb = new StringBuilder();
        for (int n = 0; n < padded.length / 4; n++) {
            sb.append(frame(0x49, 0x02, n + 1, padded[4 * n], padded[4 * n + 1], padded[4 * n + 2], padded[4 * n + 3]));
        }
        return sb.toString();
    }

    private String frame(int mode, int pid, int... data) {
        StringBuilder sb = new StringBuilder(String.format(Locale.US, "%02X", mode));
        String separator = spaces ? " " : "";
        sb.append(separator).append(String.format(Locale.US, "%02X", pid));
        for (int b : data) sb.append(separator).append(String.format(Locale.US, "%02X", b & 0xFF));
        return sb.append('\r').toString();
    }
}
