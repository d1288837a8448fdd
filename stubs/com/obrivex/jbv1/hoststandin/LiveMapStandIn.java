/*
 * Stand-in for the live-map road report service (/live-map/api/georss) that AlertClient reads.
 * It answers each request with the reports and drivers, given by the run, that lie inside the
 * requested top/bottom/left/right box; drivers only when "types" asks for users.
 */
package com.obrivex.jbv1.hoststandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LiveMapStandIn implements HttpHandler {
    private final List<JSONObject> reports = new ArrayList<>();
    private final List<JSONObject> users = new ArrayList<>();

    /** A report as users file it: type (POLICE, HAZARD, ...), subtype, place, street, time and thumbs-up. */
    public synchronized LiveMapStandIn addReport(String type, String subtype, double lat, double lon,
                                                 String street, long pubMillis, int thumbsUp) throws JSONException {
        int n = reports.size() + 1;
        reports.add(new JSONObject().put("type", type).put("subtype", subtype)
                .put("location", new JSONObject().put("x", lon).put("y", lat))
                .put("street", street).put("pubMillis", pubMillis).put("nThumbsUp", thumbsUp)
                .put("reliability", Math.min(10, 5 + thumbsUp)).put("roadType", 2)
                .put("uuid", "report-" + n).put("id", "alert-" + n));
        return this;
    }

    public synchronized LiveMapStandIn addUser(double lat, double lon, double speed) throws JSONException {
        users.add(new JSONObject().put("location", new JSONObject().put("x", lon).put("y", lat))
                .put("speed", speed).put("id", "user-" + (users.size() + 1)));
        return this;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = StandInHost.query(exchange);
        if (!exchange.getRequestURI().getPath().equals("/live-map/api/georss") || !q.containsKey("top")) {
            StandInHost.send(exchange, 404, new byte[0], "text/plain");
            return;
        }
        try {
            double top = Double.parseDouble(q.get("top")), bottom = Double.parseDouble(q.get("bottom"));
            double left = Double.parseDouble(q.get("left")), right = Double.parseDouble(q.get("right"));
            long now = System.currentTimeMillis();
            JSONObject body = new JSONObject().put("startTimeMillis", now - 60000).put("endTimeMillis", now);
            body.put("alerts", inBox(reports, top, bottom, left, right));
            if (String.valueOf(q.get("types")).contains("users")) body.put("users", inBox(users, top, bottom, left, right));
            StandInHost.send(exchange, 200, body.toString().getBytes(StandardCharsets.UTF_8), "application/json");
        } catch (JSONException | RuntimeException e) {
            StandInHost.send(exchange, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    private static JSONArray inBox(List<JSONObject> items, double top, double bottom, double left, double right) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject item : items) {
            JSONObject p = item.getJSONObject("location");
            double lat = p.getDouble("y"), lon = p.getDouble("x");
            if (lat <= top && lat >= bottom && lon >= left && lon <= right) result.put(item);
        }
        return result;
    }
}
