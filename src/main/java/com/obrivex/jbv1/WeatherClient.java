/*
 * Fetches the current temperature and active weather alerts on background threads and keeps them
 * in static state that the whole app shares. A temperature response fills both unit fields,
 * deriving whichever one is missing, stamps the request and update times, and notifies the single
 * listener; needsRefresh and hasRecentReading tell callers when to poll again and whether a value
 * is still usable. An alert fetch turns each feature with a usable outline into a WeatherAlert,
 * then posts a main-thread pass that redraws outlines on up to two maps and drops alerts the
 * latest response omitted.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class WeatherClient {
	
	// The alert times are ISO 8601 with a UTC offset, such as 2024-06-01T14:30:00-05:00.
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX",
			Locale.US);
	
	/**
	 * Filled lazily on the first weather download and reused after that; it must carry the %lat
	 * and %lon placeholders that downloadWeather replaces.
	 */
	private static String alertUrlTemplate = null;
	
	/**
	 * Both temperatures start near absolute zero; getTemperatureCelsius returns the same -273 when
	 * there is no recent reading, so callers can treat that value as no data.
	 */
	private static float temperatureCelsius = -273;
	private static float temperatureFahrenheit = -460;
	
	/**
	 * True when the last parsed response held at least one temperature; this selects which poll
	 * interval needsRefresh uses.
	 */
	private static boolean hasCurrentReading;
	/**
	 * Elapsed-realtime stamps: lastRequestTime is set on every parsed response, and lastUpdateTime
	 * only on one with a reading. A lastUpdateTime of zero means no reading has arrived yet.
	 */
	private static long lastRequestTime;
	private static long lastUpdateTime;
	
	/**
	 * Alerts keyed by the feature id. The fetch thread writes them and the main thread reads or
	 * clears them; a concurrent map lets both iterate without a ConcurrentModificationException.
	 */
	private static final Map<String, WeatherAlert> alerts = new ConcurrentHashMap<>();
	
	/**
	 * Rounds to one decimal: 21.3 gives 70.34, times ten is 703.4, which rounds to 703, so the
	 * result is 70.3.
	 */
	static float celsiusToFahrenheit(float celsius) {
		return Math.round((celsius * 1.8f + 32) * 10) / 10.0f;
	}
	
	/**
	 * Whole-degree variant: 20 gives 68, and 21 gives 69.8, which rounds to 70.
	 */
	static int celsiusToFahrenheitRounded(int celsius) {
		return Math.round(celsius * 1.8f + 32);
	}
	
	/**
	 * Also rounds to one decimal: 70.3 gives 38.3 / 1.8 = 21.28, times ten is 212.8, which rounds
	 * to 213, so 21.3, undoing the Fahrenheit example.
	 */
	static float fahrenheitToCelsius(float fahrenheit) {
		return Math.round((fahrenheit - 32) / 1.8f * 10) / 10.0f;
	}
	
	/**
	 * Detaches the listener first so no later response reaches the old one, then queues removal of
	 * any drawn alerts.
	 */
	static void reset(Context context) {
		listener = null;
		scheduleClearAlerts(context);
	}
	
	/**
	 * Does nothing without a context or when there are no alerts; otherwise the removal runs later
	 * on the main thread, because map polygons must be handled on the map's UI thread.
	 */
	static void scheduleClearAlerts(Context context) {
		if (context != null) {
			if (!alerts.isEmpty()) {
				// clear the alerts on the main thread
				final Handler uiHandler = new Handler(context.getMainLooper());
				uiHandler.post(WeatherClient::clearAlerts);
			}
		}
	}
	
	/**
	 * Each removal is wrapped on its own so one failing polygon does not stop the rest; references
	 * are nulled before the map is emptied.
	 */
	private static void clearAlerts() {
		for (WeatherAlert alert : alerts.values()) {
			if (alert.polygon != null) {
				try {
					alert.polygon.remove();
				} catch (Exception e) {
					Log.e("WeatherClient", "error", e);
				}
				
				alert.polygon = null;
			}
			
			if (alert.alternatePolygon != null) {
				try {
					alert.alternatePolygon.remove();
				} catch (Exception e) {
					Log.e("WeatherClient", "error", e);
				}
				
				alert.alternatePolygon = null;
			}
		}
		
		alerts.clear();
	}
	
	/**
	 * Returns the first match in map order, so which of several overlapping alerts wins is not
	 * defined. Returns null when none contains the point.
	 */
	static WeatherAlert findAlertAt(LatLng latLng) {
		for (WeatherAlert alert : alerts.values()) {
			if (alert.containsLocation(latLng)) {
				return alert;
			}
		}
		
		return null;
	}
	
	static void fetchWeather(LatLng latLng) {
		fetchWeather(latLng.latitude, latLng.longitude);
	}
	
	/**
	 * Each call starts a new thread because the download is network I/O, which Android does not
	 * allow on the main thread. Calls are not coalesced, so overlapping requests can run.
	 */
	static void fetchWeather(double lat, double lon) {
		new Thread(() -> downloadWeather(lat, lon)).start();
	}
	
	/**
	 * Returns -273 instead of a stale value once the last reading is an hour old or none has
	 * arrived.
	 */
	static int getTemperatureCelsius() {
		if (hasRecentReading()) {
			return Math.round(temperatureCelsius);
		} else {
			return -273;
		}
	}
	
	/**
	 * Returns the stored value without the recency check the Celsius getter makes, so before any
	 * reading this gives -460.
	 */
	static int getTemperatureFahrenheit() {
		return Math.round(temperatureFahrenheit);
	}
	
	/**
	 * Returns null when no reading is recent, so callers must handle a missing label; otherwise it
	 * gives a label such as 22°C or 72°F.
	 */
	static String getTemperatureText(boolean celsius) {
		if (hasRecentReading()) {
			if (celsius) {
				return getTemperatureCelsius() + "°C";
			} else {
				return getTemperatureFahrenheit() + "°F";
			}
		}
		
		return null;
	}
	
	/**
	 * A reading counts as recent for one hour (3600000 ms) after lastUpdateTime; a stamp of zero
	 * means none ever arrived.
	 */
	static boolean hasRecentReading() {
		return lastUpdateTime != 0 && JBV1Util.getElapsedRealtime() - lastUpdateTime < 3600000;
	}
	
	/**
	 * The template is decrypted on first use; if that yields null, the request is skipped and
	 * decryption is tried again on the next call.
	 */
	private static void downloadWeather(double lat, double lon) {
		if (alertUrlTemplate == null) {
			alertUrlTemplate = JBV1Util.decryptString(
					"HWgNqCB2FGZoq31leYFcynoOcpXL5waScas5z8In1V72VZem9pttIl2ItDadEGZzE0zp2aTH" +
							"324ItMQKxJv+ImQBm77zOylvtEHDSNxDKWbca07/jWo1kbq06HdP9uqlFTtdoS4pS" +
							"Oe8vcdGjBgDgg==");
		}
		
		if (alertUrlTemplate != null) {
			// Coordinates are formatted to three decimals with a US locale so the decimal mark is
			// always a dot: 40.71278 becomes 40.713.
			final String alertUrl = alertUrlTemplate.replace("%lat",
					String.format(Locale.US, "%.3f", lat)).replace("%lon",
					String.format(Locale.US, "%.3f", lon));
			
			// An exception here is only logged and skips parseCurrentWeather, so lastRequestTime
			// is not updated and needsRefresh keeps reporting that a refresh is due.
			try {
				final JSONObject json = HttpUtil.fetchJson(alertUrl);
				parseCurrentWeather(json);
			} catch (Exception e) {
				Log.e("WeatherClient", "error", e);
			}
		}
	}
	
	static boolean needsRefresh() {
		if (hasCurrentReading) {
			// the last response had a reading
			return JBV1Util.getElapsedRealtime() - lastUpdateTime
					> 870000; // 14.5 minutes
		} else {
			// the last response had no reading
			return JBV1Util.getElapsedRealtime() - lastRequestTime
					> 45000; // 45 seconds
		}
	}
	
	/**
	 * Runs on the download thread, so the listener is called off the main thread. A null response
	 * returns before any time stamp changes.
	 */
	private static void parseCurrentWeather(JSONObject json) {
		if (json == null) {
			return;
		}
		
		// These flags record which units arrived; they stay true if a later field fails to parse,
		// so a temperature read before an error is still used.
		boolean celsius = false;
		boolean fahrenheit = false;
		
		try {
			if (json.has("current")) {
				final JSONObject current = json.getJSONObject("current");
				
				if (current.has("temp_c")) {
					temperatureCelsius = (float) current.getDouble("temp_c");
					celsius = true;
				}
				
				if (current.has("temp_f")) {
					temperatureFahrenheit = (float) current.getDouble("temp_f");
					fahrenheit = true;
				}
			}
		} catch (Exception e) {
			Log.e("WeatherClient", "error parsing json", e);
		}
		
		// Only the missing unit is derived. With neither unit present, the old values remain and
		// lastUpdateTime is left alone, so hasRecentReading can still accept them until its hour
		// runs out.
		if (celsius && !fahrenheit) {
			temperatureFahrenheit = celsiusToFahrenheit(temperatureCelsius);
		} else if (fahrenheit && !celsius) {
			temperatureCelsius = fahrenheitToCelsius(temperatureFahrenheit);
		}
		
		hasCurrentReading = celsius || fahrenheit;
		
		// Every parsed response counts as a request, but only one carrying a temperature refreshes
		// lastUpdateTime.
		lastRequestTime = JBV1Util.getElapsedRealtime();
		if (hasCurrentReading) {
			lastUpdateTime = lastRequestTime;
			
			if (listener != null) {
				// Listener exceptions are caught so they cannot end the download thread; the
				// listener receives whole Celsius degrees.
				try {
					listener.onUpdate(Math.round(temperatureCelsius));
				} catch (Exception e) {
					Log.e("WeatherClient", "onUpdate() error", e);
				}
			}
		} else {
			if (listener != null) {
				try {
					listener.onUpdateFailure();
				} catch (Exception e) {
					Log.e("WeatherClient", "onUpdateFailure() error", e);
				}
			}
		}
		
		Log.e("WeatherClient", "temp = " + temperatureFahrenheit + " F");
	}
	
	/**
	 * Callback for temperature results; onUpdateFailure means a response arrived without either
	 * temperature field.
	 */
	interface WeatherUpdateListener {
		
		void onUpdateFailure();
		
		void onUpdate(int tempCelsius);
		
	}
	
	/**
	 * Only one listener is held; setting another replaces it, and null turns callbacks off.
	 */
	private static WeatherUpdateListener listener = null;
	
	static void setListener(WeatherUpdateListener listener2) {
		listener = listener2;
	}
	
	/**
	 * Main-thread pass after a fetch: it removes every alert's old polygons, drops alerts stamped
	 * earlier than this fetch because the latest response did not renew them, and draws the rest
	 * again.
	 */
	private static void updateAlertPolygons(long fetchTime, GoogleMap map1, GoogleMap map2) {
		try {
			final Iterator<Map.Entry<String, WeatherAlert>> iter = alerts.entrySet().iterator();
			while (iter.hasNext()) {
				final WeatherAlert alert = iter.next().getValue();
				
				if (alert.polygon != null) {
					try {
						alert.polygon.remove();
					} catch (Exception e) {
						Log.e("WeatherClient", "error", e);
					}
					
					alert.polygon = null;
				}
				
				if (alert.alternatePolygon != null) {
					try {
						alert.alternatePolygon.remove();
					} catch (Exception e) {
						Log.e("WeatherClient", "error", e);
					}
					
					alert.alternatePolygon = null;
				}
				
				// Alerts renewed by this fetch carry exactly fetchTime, and one stamped by a later
				// fetch is kept; an empty response therefore removes every alert.
				if (alert.fetchTime < fetchTime) {
					// alert has expired, remove it
					Log.d("WeatherClient", "removing expired alert from map");
					
					iter.remove();
				} else if (alert.polygonOptions != null) {
					if (map1 != null) {
						Log.d("WeatherClient",
								"adding polygon to map: " + alert.polygonOptions.getPoints());
						
						alert.polygon = map1.addPolygon(alert.polygonOptions);
						// The tag points back to the alert so a polygon click handler can recover
						// it.
						alert.polygon.setTag(alert);
						alert.polygon.setClickable(true);
					}
					
					if (map2 != null) {
						Log.d("WeatherClient",
								"adding polygon to map: " + alert.polygonOptions.getPoints());
						
						alert.alternatePolygon = map2.addPolygon(alert.polygonOptions);
						alert.alternatePolygon.setTag(alert);
						alert.alternatePolygon.setClickable(true);
					}
					
					// The options are cleared once drawn, so they are drawn once per fetch; with no
					// map they stay, and containsLocation tests the car's position against them.
					if (map1 != null || map2 != null) alert.polygonOptions = null;
				}
			}
		} catch (Exception e) {
			// One exception ends the pass, leaving later alerts in the map unprocessed until the
			// next fetch.
			Log.e("WeatherClient", "error", e);
		}
	}
	
	/**
	 * Runs on the thread started by loadAlerts: builds the query from preferences, parses GeoJSON
	 * features into alerts, then posts updateAlertPolygons with this fetch's time stamp.
	 */
	private static void fetchAlerts(Context context, GoogleMap map1, GoogleMap map2) {
		try {
			String severity;
			// The preference names the least severe level wanted, and the query lists it with
			// every level above it, so Severe becomes Extreme,Severe; an unknown value falls back
			// to the Moderate list.
			switch (JBV1App.defaultPrefs.getString("weatherAlertsSeverity", "Moderate")) {
				case "Extreme":
					severity = "Extreme";
					break;
				case "Severe":
					severity = "Extreme,Severe";
					break;
				case "Moderate":
					severity = "Extreme,Severe,Moderate";
					break;
				case "Minor":
					severity = "Extreme,Severe,Moderate,Minor";
					break;
				default:
					severity = "Extreme,Severe,Moderate";
					break;
			}
			
			final String[] eventsArray0 = context.getResources()
					.getStringArray(R.array.weatherAlertsEventsEntryValues0);
			final String[] eventsArray1 = context.getResources()
					.getStringArray(R.array.weatherAlertsEventsEntryValues1);
			
			final Set<String> eventsSet0 = new HashSet<>();
			final Set<String> eventsSet1 = new HashSet<>();
			
			Collections.addAll(eventsSet0, eventsArray0);
			Collections.addAll(eventsSet1, eventsArray1);
			
			// Without saved choices, every value from the two resource arrays is requested. The
			// sets are merged so duplicates drop out, and the joined order is not defined.
			final Set<String> events0 =
					JBV1App.defaultPrefs.getStringSet("weatherAlertsEvents", eventsSet0);
			final Set<String> events1 =
					JBV1App.defaultPrefs.getStringSet("weatherAlertsEventsOther", eventsSet1);
			
			final Set<String> events = new HashSet<>(events0);
			events.addAll(events1);
			
			final String eventCodes = String.join(",", events);
			
			final String latLon;
			// By default, alerts for all land regions are requested; with the location option on,
			// only those covering the current position are requested.
			if (!JBV1App.defaultPrefs.getBoolean("weatherAlertsLocation", false)) {
				latLon = "&region_type=land";
			} else {
				latLon = "&point=" + JBV1App.currentLatitude + "," + JBV1App.currentLongitude;
			}
			
			final JSONObject json = HttpUtil.fetchJson("https://api.weather.gov/alerts/active" +
					"?status=actual" +
					"&urgency=Immediate,Expected,Future" +
					latLon +
					"&severity=" + severity +
					"&code=" + eventCodes);
			
			final JSONArray features = json.getJSONArray("features");
			
			Log.d("WeatherClient", "features = " + features.length());
			
			// One stamp serves the whole response; every alert it renews gets this value, which
			// updateAlertPolygons compares against to find stale alerts.
			final long fetchTime = JBV1Util.getElapsedRealtime();
			if (features.length() > 0) {
				for (int featuresIndex = 0; featuresIndex < features.length(); featuresIndex++) {
					final JSONObject feature = features.getJSONObject(featuresIndex);
					final JSONObject properties = feature.getJSONObject("properties");
					String event = null;
					try {
						if (properties.has("event") && !properties.isNull("event")) {
							event = properties.getString("event");
						}
					} catch (Exception e) {
						Log.e("WeatherClient", "error", e);
					}
					
					if (feature.has("geometry") && !feature.isNull("geometry")) {
						Log.d("WeatherClient", "event " + event + " has geometry");
						
						final JSONObject geometry = feature.getJSONObject("geometry");
						
						if (geometry.has("coordinates")) {
							final JSONArray coordinates = geometry.getJSONArray("coordinates");
							
							Log.d("WeatherClient", "coordinates = " + coordinates.length());
							
							final PolygonOptions polygonOptions = new PolygonOptions();
							
							// GeoJSON lists positions as longitude then latitude, so index 1 is
							// the latitude. Every ring is read into one outline, and entries whose
							// length is not two are skipped.
							for (int coordinateIndex = 0; coordinateIndex < coordinates.length(); coordinateIndex++) {
								final JSONArray coordinate = coordinates.getJSONArray(coordinateIndex);
								for (int innerIndex = 0; innerIndex < coordinate.length();
									 innerIndex++) {
									final JSONArray coordinate2 =
											coordinate.getJSONArray(innerIndex);
									if (coordinate2.length() == 2) {
										polygonOptions.add(new LatLng(coordinate2.getDouble(1),
												coordinate2.getDouble(0)));
									}
								}
							}
							
							Log.d("WeatherClient",
									"points = " + polygonOptions.getPoints().size());
							
							// A closed GeoJSON ring repeats its first point, so a triangle has
							// four points and passes this test. A feature that fails is not
							// renewed and disappears at the next redraw.
							if (polygonOptions.getPoints().size() > 3) {
								polygonOptions.geodesic(true);
								polygonOptions.strokeWidth(JBV1Util.dpToPx(2));
								// Opaque red outline with a fully transparent fill.
								polygonOptions.strokeColor(0xfff00000);
								polygonOptions.fillColor(0x0);
								
								final String alertId = feature.getString("id");
								// An existing entry is reused so its drawn polygon references
								// survive for the UI pass, which removes them before redrawing.
								WeatherAlert alert = alerts.get(alertId);
								
								if (alert == null) {
									alert = new WeatherAlert();
									alert.alertId = alertId;
									
									alerts.put(alertId, alert);
								}
								
								alert.fetchTime = fetchTime;
								alert.polygonOptions = polygonOptions;
								
								alert.alertId = feature.getString("id");
								
								// Each property is read in its own try so a missing or malformed
								// one blanks only that field: null for text, zero for times.
								try {
									alert.areaDescription = properties.getString("areaDesc");
								} catch (Exception e) {
									alert.areaDescription = null;
								}
								
								try {
									alert.category = properties.getString("category");
								} catch (Exception e) {
									alert.category = null;
								}
								
								try {
									alert.certainty = properties.getString("certainty");
								} catch (Exception e) {
									alert.certainty = null;
								}
								
								try {
									alert.description = properties.getString("description");
								} catch (Exception e) {
									alert.description = null;
								}
								
								try {
									// Times are stored as epoch milliseconds parsed by the shared
									// formatter.
									alert.effectiveTime =
											dateFormat.parse(properties.getString("effective")).getTime();
								} catch (Exception e) {
									alert.effectiveTime = 0;
								}
								
								try {
									if (properties.has("ends")) {
										alert.endsTime = dateFormat.parse(properties.getString("ends"))
												.getTime();
									} else {
										alert.endsTime = 0;
									}
								} catch (Exception e) {
									alert.endsTime = 0;
								}
								
								try {
									alert.event = event;
									
									// Tornado warnings are drawn above other alerts with a thicker
									// dashed outline and a translucent red fill.
									if (event != null &&
											event.toLowerCase().contains("tornado warning")) {
										alert.polygonOptions.zIndex(1000000);
										alert.polygonOptions.strokeWidth(JBV1Util.dpToPx(3));
										alert.polygonOptions.strokePattern(
												JBV1Util.PATTERN_GAP12_DASH12);
										alert.polygonOptions.fillColor(0x60f00000);
									}
								} catch (Exception e) {
									alert.event = null;
								}
								
								try {
									alert.expiresTime = dateFormat.parse(properties.getString("expires"))
											.getTime();
								} catch (Exception e) {
									alert.expiresTime = 0;
								}
								
								try {
									alert.headline = properties.getString("headline");
								} catch (Exception e) {
									alert.headline = null;
								}
								
								try {
									if (!properties.isNull("instruction")) {
										alert.instruction = properties.getString("instruction");
									}
								} catch (Exception e) {
									alert.instruction = null;
								}
								
								try {
									alert.messageType = properties.getString("messageType");
								} catch (Exception e) {
									alert.messageType = null;
								}
								
								try {
									alert.onsetTime =
											dateFormat.parse(properties.getString("onset")).getTime();
								} catch (Exception e) {
									alert.onsetTime = 0;
								}
								
								try {
									alert.severity = properties.getString("severity");
								} catch (Exception e) {
									alert.severity = null;
								}
								
								try {
									alert.urgency = properties.getString("urgency");
								} catch (Exception e) {
									alert.urgency = null;
								}
								
								try {
									if (properties.has("parameters") &&
											!properties.isNull("parameters")) {
										JSONObject parameters = properties.getJSONObject("parameters");
										
										if (parameters.has("NWSheadline") &&
												!parameters.isNull("NWSheadline")) {
											alert.nwsHeadline = parameters.getString("NWSheadline");
										}
									}
								} catch (Exception e) {
									alert.nwsHeadline = null;
								}
							}
						}
					} else {
						Log.d("WeatherClient", "event " + event + " has no geometry");
					}
				}
			}
			
			Log.d("WeatherClient", "weather alerts = " + alerts.size());
			
			// The redraw is posted even for an empty response so stale polygons get removed; an
			// exception before this point skips it, leaving the drawn polygons unchanged.
			final Handler uiHandler = new Handler(context.getMainLooper());
			uiHandler.post(() -> updateAlertPolygons(fetchTime, map1, map2));
		} catch (Exception e) {
			Log.e("WeatherClient", "error", e);
		}
	}
	
	static void loadAlerts(Context context, GoogleMap map1, GoogleMap map2) {
		// Only the network fetch runs on the new thread; the maps are touched later, in the pass
		// posted to the main thread.
		new Thread(() -> fetchAlerts(context, map1, map2)).start();
	}
	
}
