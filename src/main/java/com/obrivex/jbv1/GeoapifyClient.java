/*
 * Reverse-geocodes a latitude/longitude into an AddressInfo by calling Geoapify's
 * reverse-geocoding HTTP endpoint with OkHttp and reading the first returned feature.
 * isGeoapifyReady is the preference gate: the feature flag must be on and the stored key must
 * match the key saved under "geoapifyKeySuccess". reverseGeocode uses a blocking execute(), so it
 * must run off Android's main thread. It hands its result to the optional callback and also
 * returns it, giving null on every failure path.
 */
package com.obrivex.jbv1;

import android.util.Log;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class GeoapifyClient {
    
    private static final String TAG = "Geoapify";

    interface GeocodeCallback {
        void onResult(AddressInfo info);
    }

    /**
     * True only when "geoapifyEnabled" is set, the trimmed key is non-empty, and it equals the
     * trimmed "geoapifyKeySuccess" value. An empty key fails even when both stored values are
     * empty.
     */
    static boolean isGeoapifyReady() {
        String k = JBV1App.defaultPrefs.getString("geoapifyKey", "").trim();
        String kk = JBV1App.defaultPrefs.getString("geoapifyKeySuccess", "").trim();

        return JBV1App.defaultPrefs.getBoolean("geoapifyEnabled", false) && !k.isEmpty() && k.equals(kk);
    }

    /**
     * Without a key, no request is made and the method falls straight through to the null result.
     * On success the callback gets the AddressInfo and the method returns it before the shared
     * null ending. Every other outcome (HTTP error, empty body, no features, exception) ends at
     * that ending.
     */
    static AddressInfo reverseGeocode(final double latitude, final double longitude, final GeocodeCallback cb) {
        String apiKey = JBV1App.defaultPrefs.getString("geoapifyKey", "").trim();
        AddressInfo info = null;

        if (!apiKey.isEmpty()) {
            try {
                OkHttpClient client = new OkHttpClient().newBuilder().build();
                // Coordinates use Java's default double-to-string form, so 40.5 and -73.25 give
                // "lat=40.5&lon=-73.25".
                String url = "https://api.geoapify.com/v1/geocode/reverse?lat=" + latitude + "&lon=" + longitude + "&apiKey=" + apiKey;

                Request request = new Request.Builder()
                        .url(url)
                        .method("GET", null)
                        .build();
                // try-with-resources closes the response, and with it the body stream, on every
                // exit, including the early return.
                try (Response response = client.newCall(request).execute()) {
                    if (response.isSuccessful()) {
                        ResponseBody body = response.body();
                        if (body != null) {
                            JSONObject json = new JSONObject(body.string());
                            if (json.has("features")) {
                                JSONArray features = json.getJSONArray("features");
                                if (features.length() > 0) {
                                    // Only the first feature is used; any further matches are
                                    // ignored.
                                    JSONObject feature = features.getJSONObject(0); // first feature
                                    if (feature != null && feature.has("properties")) {
                                        JSONObject props = feature.getJSONObject("properties");

                                        // Each missing property becomes "", so AddressInfo gets an
                                        // empty string rather than null for an absent field.
                                        String st = props.has("street") ? props.getString("street") :
                                                "";
                                        String ci = props.has("city") ? props.getString("city") : "";
                                        String co = props.has("county") ? props.getString("county") :
                                                "";
                                        String s = props.has("state") ? props.getString("state") : "";
                                        String c = props.has("country") ? props.getString("country") :
                                                "";

                                        info = new AddressInfo(st, ci, co, s, c);
                                        if (cb != null) {
                                            cb.onResult(info);
                                        }
                                        return info;
                                    }
                                }
                            }
                            // Reached when "features" is missing or empty, or when the first
                            // feature has no "properties".
                            JBV1Util.logEvent("geoapify", "no result", 0, response.toString());
                        } else {
                            JBV1Util.logEvent("geoapify error", "response", 0, "response body is null");
                        }
                    } else {
                        JBV1Util.logEvent("geoapify error", "response", response.code(), response.message());
                    }
                } catch (Exception e) {
                    Log.e(TAG, "error", e);
                    JBV1Util.logEvent("geoapify error", "exception", 0, e.getMessage());
                }
            } catch (Exception e) {
                Log.e(TAG, "error", e);
                // The numeric argument tells the two catch sites apart in the event log: 0 for
                // failures during the call or JSON parsing, 1 for failures outside that inner try.
                JBV1Util.logEvent("geoapify error", "exception", 1, e.getMessage());
            }
        }
        if (cb != null) {
            cb.onResult(null);
        }
        return null;
    }
}
