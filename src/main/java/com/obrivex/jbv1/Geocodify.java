/*
 * Turns a latitude and longitude into an AddressInfo by calling the Geocodify reverse-geocoding
 * service with a key held in the app's default preferences. isGeocodifyReady reports whether the
 * feature is switched on and the key matches the one recorded as working. reverseGeocode makes a
 * blocking HTTP GET, reads the first result's properties, and both returns the address and hands
 * it to an optional callback. Failures are logged and yield null.
 */
package com.obrivex.jbv1;

import android.util.Log;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Geocodify
{
	static boolean isGeocodifyReady()
	{
		String key = JBV1App.defaultPrefs.getString("geocodifyKey", "").trim();
		String keyTested = JBV1App.defaultPrefs.getString("geocodifyKeySuccess", "").trim();
		// All three must hold: the switch is on, the trimmed key is non-empty, and it equals the
		// trimmed value saved under geocodifyKeySuccess.
		return JBV1App.defaultPrefs.getBoolean("geocodifyEnabled", false) &&
				   !key.isEmpty() && key.equals(keyTested);
	}

	/**
	 * Each exit passes its result, an address or null, to the callback when one is given, and also
	 * returns it.
	 */
	static AddressInfo reverseGeocode(double lat, double lon, GeoapifyClient.GeocodeCallback callback)
	{
		String apiKey = JBV1App.defaultPrefs.getString("geocodifyKey", "").trim();
		if (!apiKey.isEmpty())
		{
			OkHttpClient client;
			Request request;
			try
			{
				client = (new OkHttpClient()).newBuilder().build();
				String url = "https://api.geocodify.com/v2/reverse?api_key=" + apiKey +
									 "&lat=" + lat + "&lng=" + lon;
				request = new Request.Builder()
									  .url(url)
									  .method("GET", null)
									  .build();
			}
			catch (Exception e)
			{
				Log.e("Geocodify", "error", e);
				JBV1Util.logEventWithDetail("geocodify error", "exception", 1, e.getMessage());
				if (callback != null) callback.onResult(null);
				return null;
			}
			// execute() blocks the calling thread until the reply arrives, so this must not run on
			// the Android main thread; try-with-resources closes the response on every exit.
			try (Response response = client.newCall(request).execute())
			{
				if (response.isSuccessful())
				{
					ResponseBody data = response.body();
					if (data != null)
					{
						JSONObject jsonObj = new JSONObject(data.string());
						if (jsonObj.has("response"))
						{
							JSONObject respObj = jsonObj.getJSONObject("response");
							if (respObj.has("features"))
							{
								JSONArray features = respObj.getJSONArray("features");
								if (features.length() > 0)
								{
									// Only the first feature is used; a missing street, locality,
									// county, region or country becomes an empty string instead of
									// an error.
									JSONObject feature = features.getJSONObject(0);
									if (feature != null && feature.has("properties"))
									{
										JSONObject geocodeData = feature.getJSONObject("properties");
										String road = geocodeData.has("street") ? geocodeData.getString("street") : "";
										String city  = geocodeData.has("locality") ? geocodeData.getString("locality") : "";
										String county = geocodeData.has("county") ? geocodeData.getString("county") : "";
										String state = geocodeData.has("region") ? geocodeData.getString("region") : "";
										String country = geocodeData.has("country") ? geocodeData.getString("country") : "";
										AddressInfo addr = new AddressInfo(road, city, county, state, country);
										if (callback != null) callback.onResult(addr);
										return addr;
									}
								}
							}
						}
						// Reached when the body parsed but lacked response, features, a first
						// feature or its properties.
						JBV1Util.logEventWithDetail("geocodify", "no result", 0,
								response.toString());
					}
					else JBV1Util.logEventWithDetail("geocodify error", "response", 0,
							"response body is null");
				}
				else JBV1Util.logEventWithDetail("geocodify error", "response", response.code(),
						response.message());
			}
			catch (Exception e)
			{
				Log.e("Geocodify", "error", e);
				JBV1Util.logEventWithDetail("geocodify error", "exception", 0, e.getMessage());
			}
		}
		if (callback != null) callback.onResult(null);
		return null;
	}
}
