/*
 * Stand-in for the weather service's active alerts (/alerts/active) that WeatherClient reads. It
 * answers with the alerts, given by the run, whose severity and event code the request lists and,
 * when the request names a point, whose outline holds that point: a GeoJSON FeatureCollection.
 */
package com.obrivex.jbv1.hoststandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WeatherAlertsStandIn implements HttpHandler {
    private final List<JSONObject> alerts = new ArrayList<>();

    /** An alert of event code (TOR, SVR, ...) over the outline lat0, lon0, lat1, lon1, ...; the stand-in closes the ring. */
    public synchronized WeatherAlertsStandIn add(String code, String event, String severity, String headline, String area,
                                                 long onsetMillis, double... latLon) throws JSONException {
        JSONArray ring = new JSONArray();
        for (int i = 0; i + 1 < latLon.length; i += 2) ring.put(new JSONArray().put(latLon[i + 1]).put(latLon[i]));
        ring.put(ring.get(0));
        String onset = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(new Date(onsetMillis));
        // Urgency is always Immediate and effective always equals onset in this stub, and expires
        // is never set; real alerts carry their own values.
        alerts.add(new JSONObject().put("id", "urn:oid:alert." + (alerts.size() + 1)).put("type", "Feature")
                .put("geometry", new JSONObject().put("type", "Polygon").put("coordinates", new JSONArray().put(ring)))
                .put("properties", new JSONObject().put("event", event).put("severity", severity).put("headline", headline)
                        .put("areaDesc", area).put("urgency", "Immediate").put("onset", onset).put("effective", onset)
                        .put("eventCode", new JSONObject().put("NationalWeatherService", new JSONArray().put(code)))));
        return this;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = StandInHost.query(exchange);
        if (!exchange.getRequestURI().getPath().equals("/alerts/active")) {
            StandInHost.send(exchange, 404, new byte[0], "text/plain");
            return;
        }
        try {
            // A request without severity or code matches no alert in this stub, because the
            // missing parameter reads as the text "null"; the weather.gov alerts API treats both
            // as optional filters and then returns every active alert.
            List<String> severities = Arrays.asList(String.valueOf(q.get("severity")).split(","));
            List<String> codes = Arrays.asList(String.valueOf(q.get("code")).split(","));
            String[] point = q.containsKey("point") ? q.get("point").split(",") : null;
            JSONArray features = new JSONArray();
            for (JSONObject alert : alerts) {
                JSONObject p = alert.getJSONObject("properties");
                String code = p.getJSONObject("eventCode").getJSONArray("NationalWeatherService").getString(0);
                JSONArray ring = alert.getJSONObject("geometry").getJSONArray("coordinates").getJSONArray(0);
                if (severities.contains(p.getString("severity")) && codes.contains(code)
                        && (point == null || contains(ring, Double.parseDouble(point[0]), Double.parseDouble(point[1])))) {
                    features.put(alert);
                }
            }
            JSONObject body = new JSONObject().put("type", "FeatureCollection").put("features", features);
            StandInHost.send(exchange, 200, body.toString().getBytes(StandardCharsets.UTF_8), "application/geo+json");
        } catch (JSONException | RuntimeException e) {
            StandInHost.send(exchange, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    /** Even-odd rule over the ring's [lon, lat] points. */
    private static boolean contains(JSONArray ring, double lat, double lon) throws JSONException {
        boolean inside = false;
        for (int i = 0, j = ring.length() - 1; i < ring.length(); j = i++) {
            double yi = ring.getJSONArray(i).getDouble(1), xi = ring.getJSONArray(i).getDouble(0);
            double yj = ring.getJSONArray(j).getDouble(1), xj = ring.getJSONArray(j).getDouble(0);
            if ((yi > lat) != (yj > lat) && lon < (xj - xi) * (lat - yi) / (yj - yi) + xi) inside = !inside;
        }
        return inside;
    }
}
