/*
 * Stand-in for the ADS-B aggregator feeds that AircraftClient polls (/re-api/?binCraft&zstd&box=
 * lamin,lamax,lomin,lomax). It answers with the aircraft, given by the run, inside the requested
 * box: a binCraft blob (112-byte header and records, little endian) compressed as one zstd frame.
 */
package com.obrivex.jbv1.hoststandin;

import com.github.luben.zstd.Zstd;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AdsbFeedStandIn implements HttpHandler {
    private static final int STRIDE = 112;

    /** One aircraft as a receiver last heard it. */
    public static class Plane {
        final int icao;
        final String registration, flight, model;
        final double lat, lon, groundSpeed, track;
        final int altitude, verticalRate, category;
        final long positionTime;

        public Plane(String hex, String registration, String flight, String model, double lat, double lon,
                     int altitudeFt, double groundSpeedKt, double track, int verticalRate, int category, long positionTime) {
            this.icao = Integer.parseInt(hex, 16);
            this.registration = registration;
            this.flight = flight;
            this.model = model;
            this.lat = lat;
            this.lon = lon;
            this.altitude = altitudeFt;
            this.groundSpeed = groundSpeedKt;
            this.track = track;
            this.verticalRate = verticalRate;
            this.category = category;
            this.positionTime = positionTime;
        }
    }

    /**
     * Only the aircraft handed to add are ever served, and none drop out as they age, unlike the
     * public feeds, which answer with the traffic their receivers currently hear.
     */
    private final List<Plane> planes = new ArrayList<>();

    public synchronized AdsbFeedStandIn add(Plane plane) {
        planes.add(plane);
        return this;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = StandInHost.query(exchange);
        String box = q.get("box");
        if (!exchange.getRequestURI().getPath().startsWith("/re-api") || !q.containsKey("binCraft") || box == null) {
            StandInHost.send(exchange, 400, new byte[0], "text/plain");
            return;
        }
        String[] b = box.split(",");
        double latMin = Double.parseDouble(b[0]), latMax = Double.parseDouble(b[1]);
        double lonMin = Double.parseDouble(b[2]), lonMax = Double.parseDouble(b[3]);
        List<Plane> inBox = new ArrayList<>();
        for (Plane p : planes) {
            if (p.lat >= latMin && p.lat <= latMax && p.lon >= lonMin && p.lon <= lonMax) inBox.add(p);
        }
        byte[] blob = encode(inBox, System.currentTimeMillis());
        byte[] body = q.containsKey("zstd") ? Zstd.compress(blob) : blob;
        StandInHost.send(exchange, 200, body, "application/octet-stream");
    }

    static byte[] encode(List<Plane> planes, long now) {
        ByteBuffer buf = ByteBuffer.allocate(STRIDE * (planes.size() + 1)).order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(0, (int) now).putInt(4, (int) (now >>> 32)).putInt(8, STRIDE).putInt(12, planes.size());
        int at = STRIDE;
        for (Plane p : planes) {
            buf.putInt(at, p.icao);
            buf.putShort(at + 4, (short) Math.round(Math.max(0, now - p.positionTime) / 100.0));
            buf.putInt(at + 8, (int) Math.round(p.lon * 1e6));
            buf.putInt(at + 12, (int) Math.round(p.lat * 1e6));
            buf.putShort(at + 16, (short) (p.verticalRate / 8));
            buf.putShort(at + 18, (short) (p.verticalRate / 8));
            buf.putShort(at + 20, (short) (p.altitude / 25));
            buf.putShort(at + 22, (short) (p.altitude / 25));
            buf.putShort(at + 34, (short) Math.round(p.groundSpeed * 10));
            buf.putShort(at + 40, (short) Math.round(p.track * 90));
            buf.putShort(at + 56, (short) Math.round(p.groundSpeed));
            buf.put(at + 64, (byte) p.category);
            buf.put(at + 68, (byte) 2);
            putText(buf, at + 78, p.flight, 8);
            putText(buf, at + 88, p.model, 4);
            putText(buf, at + 92, p.registration, 12);
            at += STRIDE;
        }
        return buf.array();
    }

    private static void putText(ByteBuffer buf, int at, String text, int max) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < Math.min(bytes.length, max); i++) buf.put(at + i, bytes[i]);
    }
}
