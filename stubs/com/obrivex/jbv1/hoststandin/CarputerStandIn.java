/*
 * Stand-in for the carputer's web server (the Raspberry Pi in the car that ListUpdater,
 * CarputerClient and the status dialog read over plain HTTP). It serves the RF-signal report
 * (/signals.php), the dump1090 aircraft feed (/dump1090/data/aircraft.json) and the status page
 * (/status.php), each built at request time from the signals and aircraft the run gives it; other
 * paths answer 404, as on a carputer without a UAT receiver or temperature report. It listens on
 * 127.0.0.1 on a free port, and the run points the "carputerHost" setting at host().
 */
package com.obrivex.jbv1.hoststandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CarputerStandIn {
    private final List<String> signals = new ArrayList<>();
    private final List<AdsbFeedStandIn.Plane> planes = new ArrayList<>();
    private long messages;
    private HttpServer server;

    /** A signal the carputer's radio hears now: its id, name, frequency (MHz) and strength (dBm). */
    public synchronized CarputerStandIn addSignal(String uuid, String name, int freq, int rssi) {
        signals.add("{\"uuid\":" + JSONObject.quote(uuid) + ",\"name\":" + JSONObject.quote(name) + ",\"freq\":" + freq + ",\"rssi\":" + rssi + "}");
        return this;
    }

    /** An aircraft the carputer's 1090 MHz receiver hears. */
    public synchronized CarputerStandIn addAircraft(AdsbFeedStandIn.Plane plane) {
        planes.add(plane);
        return this;
    }

    public CarputerStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 16);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    /** host:port, as the carputerHost setting names the carputer. */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            long now = System.currentTimeMillis();
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/signals.php")) {
                StandInHost.send(exchange, 200, utf8("{\"now\":" + now + ",\"signals\":[" + String.join(",", signals) + "]}"), "application/json");
            } else if (path.equals("/dump1090/data/aircraft.json")) {
                List<String> aircraft = new ArrayList<>();
                for (AdsbFeedStandIn.Plane p : planes) {
                    aircraft.add(String.format(Locale.US, "{\"hex\":\"%06x\",\"flight\":%s,\"reg\":%s,\"lat\":%.6f,\"lon\":%.6f,\"alt_baro\":%d,"
                                    + "\"gs\":%.1f,\"track\":%.1f,\"baro_rate\":%d,\"category\":\"%02X\",\"seen_pos\":%.1f}",
                            p.icao, JSONObject.quote(p.flight), JSONObject.quote(p.registration), p.lat, p.lon, p.altitude,
                            p.groundSpeed, p.track, p.verticalRate, p.category, (now - p.positionTime) / 1000.0));
                }
                messages += planes.size();   // one message from each aircraft since the last poll
                StandInHost.send(exchange, 200, utf8(String.format(Locale.US, "{\"now\":%.1f,\"messages\":%d,\"aircraft\":[%s]}",
                        now / 1000.0, messages, String.join(",", aircraft))), "application/json");
            } else if (path.equals("/status.php")) {
                StandInHost.send(exchange, 200, utf8("<html><head><title>Carputer status</title></head><body><p>" + signals.size()
                        + " signals, " + planes.size() + " aircraft</p></body></html>"), "text/html");
            } else {
                StandInHost.send(exchange, 404, new byte[0], "text/plain");
            }
        } finally {
            exchange.close();
        }
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
