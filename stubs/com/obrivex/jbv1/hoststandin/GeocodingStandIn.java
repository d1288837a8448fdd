/*
 * Stand-in for the three web geocoders' reverse lookups (Geoapify /v1/geocode/reverse, Geocodify
 * /v2/reverse, Google /maps/api/geocode/json) that GeoapifyClient, Geocodify and GeocodingApi read.
 * It answers with the place, given by the run, nearest to the requested point, in the JSON shape of
 * the host asked, and refuses a key it was not given as that host does.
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

public class GeocodingStandIn implements HttpHandler {
    private final String key;
    private final List<String[]> places = new ArrayList<>();

    /** Answers only requests that carry this key. */
    public GeocodingStandIn(String key) {
        this.key = key;
    }

    /** A place at latitude, longitude with its street, city, county, state and country. */
    public synchronized GeocodingStandIn add(double latitude, double longitude, String street, String city, String county,
                                             String state, String country) {
        places.add(new String[]{String.valueOf(latitude), String.valueOf(longitude), street, city, county, state, country});
        return this;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = StandInHost.query(exchange);
        String path = exchange.getRequestURI().getPath();
        try {
            JSONObject body;
            int status = 200;
            if (path.equals("/v1/geocode/reverse")) {
                if (!key.equals(q.get("apiKey"))) {
                    body = new JSONObject().put("statusCode", 401).put("error", "Unauthorized").put("message", "Invalid apiKey");
                    status = 401;
                } else {
                    String[] p = nearest(number(q.get("lat")), number(q.get("lon")));
                    body = new JSONObject().put("type", "FeatureCollection").put("features", features(p == null ? null
                            : new JSONObject().put("street", p[2]).put("city", p[3]).put("county", p[4]).put("state", p[5]).put("country", p[6])));
                }
            } else if (path.equals("/v2/reverse")) {
                if (!key.equals(q.get("api_key"))) {
                    body = new JSONObject().put("meta", new JSONObject().put("code", 401).put("error_type", "Unauthorized"));
                    status = 401;
                } else {
                    String[] p = nearest(number(q.get("lat")), number(q.get("lng")));
                    body = new JSONObject().put("meta", new JSONObject().put("code", 200)).put("response", new JSONObject()
                            .put("type", "FeatureCollection").put("features", features(p == null ? null : new JSONObject()
                                    .put("street", p[2]).put("locality", p[3]).put("county", p[4]).put("region", p[5]).put("country", p[6]))));
                }
            } else if (path.equals("/maps/api/geocode/json")) {
                String[] latLng = String.valueOf(q.get("latlng")).split(",");
                if (!key.equals(q.get("key"))) {
                    body = new JSONObject().put("results", new JSONArray()).put("status", "REQUEST_DENIED")
                            .put("error_message", "The provided API key is invalid.");
                } else {
                    String[] p = nearest(number(latLng[0]), number(latLng[1]));
                    JSONArray results = new JSONArray();
                    if (p != null) {
                        JSONArray parts = new JSONArray();
                        String[] types = {"route", "locality", "administrative_area_level_2", "administrative_area_level_1", "country"};
                        for (int i = 0; i < types.length; i++) {
                            parts.put(new JSONObject().put("long_name", p[i + 2]).put("short_name", p[i + 2])
                                    .put("types", new JSONArray().put(types[i]).put("political")));
                        }
                        // Each result here holds only address_components. Real Google geocoding
                        // results also carry formatted_address, geometry, place_id and types.
                        results.put(new JSONObject().put("address_components", parts));
                    }
                    body = new JSONObject().put("results", results).put("status", p == null ? "ZERO_RESULTS" : "OK");
                }
            } else {
                StandInHost.send(exchange, 404, new byte[0], "text/plain");
                return;
            }
            StandInHost.send(exchange, status, body.toString().getBytes(StandardCharsets.UTF_8), "application/json");
        } catch (JSONException | RuntimeException e) {
            StandInHost.send(exchange, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    /** The leading number of a query value (Geocodify's client sends "lng=-75.0/json"). */
    private static double number(String value) {
        return Double.parseDouble(value.replaceFirst("^(-?[0-9.]+).*$", "$1"));
    }

    private static JSONArray features(JSONObject properties) throws JSONException {
        JSONArray features = new JSONArray();
        // A feature here has only type and properties. It lacks the geometry member that GeoJSON
        // requires of every Feature, and which the real Geoapify and Geocodify answers include.
        if (properties != null) features.put(new JSONObject().put("type", "Feature").put("properties", properties));
        return features;
    }

    /** The given place nearest to the point (equirectangular distance), or null when none was given. */
    private String[] nearest(double lat, double lon) {
        String[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (String[] p : places) {
            double dLat = Double.parseDouble(p[0]) - lat;
            double dLon = (Double.parseDouble(p[1]) - lon) * Math.cos(Math.toRadians(lat));
            double distance = dLat * dLat + dLon * dLon;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = p;
            }
        }
        return best;
    }
}
