/*
 * Reverse geocodes a latitude and longitude through the Google Maps Geocoding web service, using a
 * key stored in the default preferences. From the first result's address components it picks out
 * the street, city, county, state and country. The HTTP call is synchronous and blocks the calling
 * thread until the response arrives or fails. isMapsEnabled separately decides whether maps
 * features are on, from the saved flag and keys.
 */
package com.obrivex.jbv1;

import android.util.Log;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class GeocodingApi {

    /**
     * callback for caller to receive result
     */
    interface GeocodingCallback {
        /**
         * callback
         * @param addr reverse geocoded address for given latitude and longitude
         */
        void onResult(AddressInfo addr);
    }

    /**
     * The AddressInfo is both returned and passed to the optional callback. When the key is blank,
     * the request fails, or no components are found, null is returned and also passed to the
     * callback.
     */
    static AddressInfo reverseGeocode(double latitude, double longitude, GeocodingCallback callback) {
        // A key that is blank after trimming skips the request entirely and goes straight to the
        // null result.
        final String mapsKey = JBV1App.defaultPrefs.getString("mapsKey", "").trim();
        if (!mapsKey.isEmpty()) {
            try {
                OkHttpClient httpClient = new OkHttpClient().newBuilder().build();
                // The coordinates use Java's double formatting; for example 40.5 and -74.25 give
                // latlng=40.5,-74.25.
                String url = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + latitude + "," + longitude + "&key=" + mapsKey;
                Request httpRequest = new Request.Builder().url(url).method("GET", null).build();
                // try-with-resources closes the response, and with it the body, on every path out
                // of this block.
                try (Response response = httpClient.newCall(httpRequest).execute()) {
                    if (response.isSuccessful()) {
                        final ResponseBody responseBody = response.body();
                        if (responseBody != null) {
                            JSONObject json = new JSONObject(responseBody.string());
                            if (json.has("results")) {
                                JSONArray results = json.getJSONArray("results");
                                // Only the first result is used, so its components alone decide
                                // all five fields.
                                if (results.length() > 0) {
                                    JSONObject result = results.getJSONObject(0);
                                    if (result.has("address_components")) {
                                        JSONArray addressComponents = result.getJSONArray("address_components");
                                        if (addressComponents.length() > 0) {
                                            String street;
                                            String city;
                                            String county;
                                            String state;
                                            String country;

                                            // Each field starts empty, so a component type that
                                            // never appears yields "" rather than null.
                                            street = "";
                                            city = "";
                                            county = "";
                                            state = "";
                                            country = "";

                                            for (int i = 0; i < addressComponents.length(); i++) {
                                                JSONObject obj = addressComponents.getJSONObject(i);
                                                if (obj.has("long_name") && obj.has("types")) {
                                                    JSONArray types = obj.getJSONArray("types");
                                                    if (types.length() > 0) {
                                                        // Only the first entry in each component's types is
                                                        // matched. A component whose first type is, say,
                                                        // "political" is ignored even if a later entry would
                                                        // match.
                                                        String typeName = types.getString(0);
                                                        switch (typeName) {
                                                            case "route":
                                                                // street
                                                                street = obj.getString("long_name");
                                                                break;
                                                            case "sublocality":
                                                                // city
                                                                city = obj.getString("long_name");
                                                                Log.d("GeocodingApi", "sublocality = " + city);
                                                                break;
                                                            // sublocality and locality both write city, so
                                                            // whichever comes later in the component list wins.
                                                            case "locality":
                                                                // city
                                                                city = obj.getString("long_name");
                                                                Log.d("GeocodingApi", "locality = " + city);
                                                                break;
                                                            case "administrative_area_level_2":
                                                                // county
                                                                county = obj.getString("long_name");
                                                                break;
                                                            case "administrative_area_level_1":
                                                                // state
                                                                state = obj.getString("long_name");
                                                                break;
                                                            case "country":
                                                                // country
                                                                country = obj.getString("long_name");
                                                                break;
                                                        }
                                                    }
                                                }
                                            }

                                            // An address is built even when components exist but
                                            // none matched, giving five empty strings.
                                            AddressInfo addr = new AddressInfo(street, city, county, state, country);

                                            if (callback != null) {
                                                callback.onResult(addr);
                                            }
                                            return addr;
                                        }
                                    }
                                }
                            }
                            // Reached when results or address_components is missing or empty; the
                            // method then falls through to the null result.
                            JBV1Util.logEventWithDetail("geocoding api", "no result", 0, response.toString());
                        } else {
                            JBV1Util.logEventWithDetail("geocoding api error", "response", 0, "response body is null");
                        }
                    } else {
                        // A non-2xx response logs its HTTP status code and message.
                        JBV1Util.logEventWithDetail("geocoding api error", "response", response.code(), response.message());
                    }
                } catch (Exception e) {
                    Log.e("GeocodingApi", "error", e);
                    // Detail code 0 marks failures during the call or parsing. The outer catch
                    // uses 1 for failures while building the client or request.
                    JBV1Util.logEventWithDetail("geocoding api error", "exception", 0, e.getMessage());
                }
            } catch (Exception e) {
                Log.e("GeocodingApi", "error", e);
                JBV1Util.logEventWithDetail("geocoding api error", "exception", 1, e.getMessage());
            }
        }

        // Every path that does not return an address ends here.
        if (callback != null) {
            callback.onResult(null);
        }
        return null;
    }

    /**
     * Maps count as enabled only when the flag is set, the key is not blank, and the key equals
     * mapsKeySuccess. Changing the key therefore disables maps until mapsKeySuccess holds the same
     * value.
     */
    static boolean isMapsEnabled() {
        final String mapsKey = JBV1App.defaultPrefs.getString("mapsKey", "").trim();
        final String mapsKeySuccess = JBV1App.defaultPrefs.getString("mapsKeySuccess", "").trim();
        return JBV1App.defaultPrefs.getBoolean("mapsEnabled", false) &&
                !mapsKey.isEmpty() &&
                mapsKey.equals(mapsKeySuccess);
    }


}
