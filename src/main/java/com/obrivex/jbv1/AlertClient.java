/*
 * Fetches road reports for a map bounding box from a georss JSON endpoint and, when the position
 * is accepted as European, camera and tailback points from an atudo endpoint, then keeps the
 * merged MapAlert objects in the alerts list guarded by alertLock. fetchAlerts is the refresh
 * path: it builds the URL, parses each report, reuses existing MapAlert objects matched by uuid or
 * id, drops shoulder cars near police, and swaps in the new list while posting removal of stale
 * map markers to the main thread. getNearbyAlerts then reads that list to pick and sort the alerts
 * relevant to the current position, heading and, in navigation mode, route. findReport chooses a
 * report for a thumb up/down, and the static helpers map an alert's flags to drawables and labels.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.location.Geocoder;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared by a background refresh caller and UI readers; alerts and users are only replaced as
 * whole lists inside alertLock, so a reader holding an old reference keeps a list that this class
 * no longer changes.
 */
public class AlertClient
{
	private long lastRefresh = 0;

  /**
   * Current alert set; fetchAlerts builds a new list and assigns it here instead of editing the
   * old one.
   */
  public ArrayList<MapAlert> alerts;
  public ArrayList<MapTarget> users;
  /**
   * Result of the last atudo fetch, searched by id on the next fetch so an existing MapAlert
   * object is reused.
   */
  public ArrayList<MapAlert> atudoPois;

  /**
   * lastEndTime is an elapsed-realtime stamp taken when a georss response carries endTimeMillis.
   * Alerts from that response get it as clearedMillis, so clearedMillis < lastEndTime later marks
   * alerts missing from the newest response.
   */
  public long lastEndTime = 0, lastAtudoFetch = 0, lastSync = 0, lastRequestDuration = 0;
  /**
   * cacheValid becomes true only when the last georss response contained endTimeMillis.
   */
  public boolean cacheValid = false, busy = false;
  /**
   * Request-side filters: they choose which reports fetchAlerts keeps and which alerts
   * isTypeEnabled lets getNearbyAlerts consider at all.
   */
  boolean
      filterShoulderCar = true, filterShoulderHazard = true, filterRoadObject = true,
      filterRoadHazard = true, filterWeather = true, filterAccident = true, filterJam = true;
  /**
   * When false, fetchAlerts skips the atudo request regardless of the camera and tailback filters.
   */
  boolean atudoEnabled = true;

  /**
   * Besides isTypeEnabled, these three choose the type ids sent to atudo in buildTypesQuery; with
   * all three off no atudo request is made.
   */
  boolean filterFixedCam = true, filterMobileCam = true, filterEndTailback = true;

  /**
   * Display filters checked by passesFilter; showPolice also gates the primaryDatabase police
   * callbacks in fetchAlerts.
   */
  public boolean showCarShoulder = false, showShoulderHazard = false, showObject = false,
      showRoadHazard = false, showAccident = false, showJam = false, showWeather = false,
      showFixedCam = false, showMobileCam = false, showEndTailback = false, showPolice = true;

  private boolean fromUserRefresh = false;
  private AddressInfo clusterLayer = null, markerLayer = null;

	private V1Screen screen;

  /**
   * Either the store passed to the constructor or one created there; release closes it in both
   * cases.
   */
  AlertStore store;
  private AlertStore externalStore = null;

  private Context context;

  private String baseUrl = "https://www.";
  private String hostPart1 = "w";
  private String hostPart2 = "a";
  private String hostPart3 = "z";
  private String hostPart4 = "e";
  private String rtPath = ".com/rt", rowRtPath = ".com/row-rt";
  private String serverPath = "server/web";
  private String tgPath = "/TG";
  private String pathTail = "eoR";
  private String alertsQuery = "SS?bottom=%bottom&left=%left&ma=500&mj=0&mu=0&right=%right&top=%top&types=alerts";

  private String
      alertsUrlDefault = baseUrl + hostPart1 + hostPart2 + hostPart3 + hostPart4 + rtPath + serverPath + tgPath + pathTail + alertsQuery,
      alertsUrlRow = baseUrl + hostPart1 + hostPart2 + hostPart3 + hostPart4 + rowRtPath + serverPath + tgPath + pathTail + alertsQuery;

  /**
   * The % placeholders are replaced in fetchAlerts. Because the URL ends with types=alerts,
   * appending ",users" gives types=alerts,users.
   */
  private String georssUrl = "https://www.waze.com/live-map/api/georss?top=%top&bottom=%bottom&left=%left&right=%right&env=%env&types=alerts";
  /**
   * %types receives the comma list from buildTypesQuery; the box is given in bottom, left, top,
   * right order.
   */
  private String atudoUrl = "https://cdn2.atudo.net/api/3.0/?type=%types&box=%bottom,%left,%top,%right";
  /**
   * Sent when filterMobileCam is on; fetchAtudoAlerts maps any returned type of 6 or less to
   * "SpeedCam Mobile".
   */
  private String hazardTypeIds = "0,1,2,3,4,5,6";
  private String speedCamTypeIds = "101,102,103,104,105,106,107,108,109,110,111,112,113,114,115";
  /**
   * Type 20 is mapped back to "End of Tailback"; every other returned type above 6 becomes
   * "SpeedCam Fixed".
   */
  private String endTailbackTypeId = "20";
  private String atudoPoiUrl = "https://cdn2.atudo.net/api/1.0/vl.php?type=1,6,107&box=%bottom,%left,%top,%right";

  /**
   * alertLock guards the alerts/users fields during reads, route scoring and the list swap.
   */
  public final Object alertLock = new Object(), infoLock = new Object();
  /**
   * Used as the route-match search limit for police alerts in getNearbyAlerts; other alert kinds
   * use 20.
   */
  public int stoppedSpeedLimit = 100;

  /**
   * Radii in metres, compared with haversine distances. Each is computed once at field
   * initialisation, so with baseRadius 800 all five start at 1600 and later changes to baseRadius
   * do not change them.
   */
  public double baseRadius = 800, policeRadius = baseRadius * 2, defaultRadius = baseRadius * 2,
      fixedCamRadius = baseRadius * 2, mobileCamRadius = baseRadius * 2, endTailbackRadius = baseRadius * 2;

  public double minDistance = 0, maxDistance = 0;

  public boolean verboseLogging = false, includeUsers = false;

	/**
	 * userCount is set from the size of the user list swapped in by fetchAlerts; policeCount from
	 * the police hits counted in getNearbyAlerts.
	 */
	public int maxAlerts = 50, userCount = 0, policeCount = 0;
  /**
   * Recomputed at most once every 180 s by fetchAlerts; inIsrael is only re-evaluated when the
   * position is outside North America, and the env choice checks inNorthAmerica first.
   */
  public boolean inNorthAmerica = false, inIsrael = false;
  public String lastStatus = null;

  /**
   * Elapsed-realtime deadline for the next region check; 0 forces a check on the first fetchAlerts
   * call.
   */
  private long regionCheckTime = 0;
  private Geocoder geocoder = null;
  private String lastAddress = null;

  /**
   * A null store makes the client create and own a new AlertStore; the three lists start empty so
   * getNearbyAlerts and fetchAlerts can iterate immediately.
   */
  public AlertClient(Context context, AlertStore store, V1Screen screen)
  {
    this.context = context;
    this.alerts = new ArrayList<>();
	  this.atudoPois = new ArrayList<>();
	  this.users = new ArrayList<>();
    this.externalStore = store;
    this.screen = screen;

    if (store != null) this.store = store; else this.store = new AlertStore(context);
  }

  // comma separated atudo type ids for the enabled camera / tailback filters
  private String buildTypesQuery() {
    // Each enabled group is prefixed with a comma and the first comma is cut off at the end.
    // Example: mobile and fixed on, tailback off gives "0,1,2,3,4,5,6,101,...,115". With all three
    // off the result is "".
    String result = "";

    if (filterMobileCam) result += "," + hazardTypeIds;
    if (filterEndTailback) result += "," + endTailbackTypeId;
    if (filterFixedCam) result += "," + speedCamTypeIds;

    if (result.length() > 0) result = result.substring(1);
    return result;
  }

  // GET the url with browser-like headers and parse the body as JSON; null on any failure
  private JSONObject fetchJson(String url) {
    // Returns null when the connection fails, the status is not 200 or the body is not a JSON
    // object; a non-https URL also ends as null because the cast to HttpsURLConnection throws
    // inside the outer try.
    JSONObject json = null;
    HttpsURLConnection request = null;
    BufferedReader r = null;
    try {
      URL url0 = new URL(url);
      request = (HttpsURLConnection) url0.openConnection();
      request.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.132 Safari/537.36");
      request.setRequestProperty("Accept", "application/json, text/javascript, */*; q=0.01");
      request.setRequestProperty("Accept-Language", "en-US,en;q=0.9");
      request.setRequestProperty("Referer", "https://www.waze.com/livemap?utm_source=waze_website&utm_campaign=waze_website");
      request.setRequestProperty("X-Requested-With", "XMLHttpRequest");
      // 10 s connect and 10 s read limits keep a stalled server from blocking the calling thread
      // indefinitely.
      request.setConnectTimeout(10000);
      request.setReadTimeout(10000);
      // Tags sockets opened by this thread so Android network statistics attribute the traffic to
      // tag 1111.
      TrafficStats.setThreadStatsTag(1111);
      request.connect();

      if (request.getResponseCode() == HttpURLConnection.HTTP_OK) {
        r = new BufferedReader(new InputStreamReader(request.getInputStream()));
        StringBuilder total = new StringBuilder();
        String line;
        while ((line = r.readLine()) != null) {
          // Lines are rejoined with newlines, so the parsed JSON matches the body apart from
          // line-ending style.
          total.append(line).append("\n");
        }
        r.close();
        String data = total.toString();
        try {
          json = new JSONObject(data);
        } catch (JSONException e) {
          Log.e("getJSONfromURL1", e.getMessage());
          Log.e("CsaClient", "url was: " + url);
        } catch (Exception f) {
          Log.e("getJSONfromURL2", f.getMessage());
          Log.e("CsaClient", "url was: " + url);
        }
      } else {
        Log.e("getJSONfromURL3", "response was " + request.getResponseMessage());
        Log.e("CsaClient", "url was: " + url);
      }
    } catch (Exception e) {
    } finally {
      try {
        // Runs on every path, including parse errors, so the stream and connection are released
        // even when json stays null.
        if (r != null) r.close();
      } catch (Exception ignored) {
      }
      if (request != null) request.disconnect();
    }
    return json;
  }

	// drawable for the alert's type; the first variant of each pair is used when the alert has thumbs-up
	public static int getAlertIcon(MapAlert alert)
	{
		// The branches are checked in a fixed order, so an alert with several flags gets the icon
		// of the first one: police, then hazard (isMuted), accident, jam (isDirty), tailback
		// (isEdited), mobile cam (isSnoozed), fixed cam (isHighlighted). typeCode holds the
		// thumbs-up count set in fetchAlerts. With none of these flags the result is 0.
		int icon;

		if (alert.isPolice)
		{
			if (alert.typeCode > 0)
			{
				if (alert.isSneakyPolice) icon = R.drawable.csa_police_hidden_up;
				else icon = R.drawable.csa_police_up;
			}
			else
			{
				if (alert.isSneakyPolice) icon = R.drawable.csa_police_hidden;
				else icon = R.drawable.csa_police;
			}
		}
		else if (alert.isMuted)
		{
			// isVisibleOnMap is set by classify for HAZARD_ON_SHOULDER_ subtypes, so shoulder
			// hazards use the shoulder icon family and all other hazards fall to the road and
			// weather switch.
			if (alert.isVisibleOnMap)
			{
				// registration must not be null here, because a string switch throws on null;
				// classify reaches this only for HAZARD alerts.
				switch (alert.registration)
				{
					case "HAZARD_ON_SHOULDER_CAR_STOPPED":
						if (alert.typeCode > 0) icon = R.drawable.csa_shoulder_car_up;
						else icon = R.drawable.csa_shoulder_car;
						break;
					case "HAZARD_ON_SHOULDER_ANIMALS":
						if (alert.typeCode > 0) icon = R.drawable.csa_shoulder_animals_up;
						else icon = R.drawable.csa_shoulder_animals;
						break;
					default:
						if (alert.typeCode > 0) icon = R.drawable.csa_shoulder_other_up;
						else icon = R.drawable.csa_shoulder_other;
						break;
				}
			}
			else
			{
				switch (alert.registration)
				{
					case "HAZARD_ON_ROAD_CAR_STOPPED":
						if (alert.typeCode > 0) icon = R.drawable.csa_road_car_up;
						else icon = R.drawable.csa_road_car;
						break;
					case "HAZARD_ON_ROAD_CONSTRUCTION":
						if (alert.typeCode > 0) icon = R.drawable.csa_road_construction_up;
						else icon = R.drawable.csa_road_construction;
						break;
					case "HAZARD_ON_ROAD_ICE":
						if (alert.typeCode > 0) icon = R.drawable.csa_road_ice_up;
						else icon = R.drawable.csa_road_ice;
						break;
					case "HAZARD_ON_ROAD_LANE_CLOSED":
						if (alert.typeCode > 0) icon = R.drawable.csa_road_lane_closed_up;
						else icon = R.drawable.csa_road_lane_closed;
						break;
					case "HAZARD_ON_ROAD_POT_HOLE":
						if (alert.typeCode > 0) icon = R.drawable.csa_road_pothole_up;
						else icon = R.drawable.csa_road_pothole;
						break;
					case "HAZARD_ON_ROAD_ROAD_KILL":
						if (alert.typeCode > 0) icon = R.drawable.csa_road_kill_up;
						else icon = R.drawable.csa_road_kill;
						break;
					case "HAZARD_ON_ROAD_OBJECT":
						if (alert.typeCode > 0) icon = R.drawable.csa_road_object_up;
						else icon = R.drawable.csa_road_object;
						break;
					case "HAZARD_WEATHER_FLOOD":
						if (alert.typeCode > 0) icon = R.drawable.csa_weather_flood_up;
						else icon = R.drawable.csa_weather_flood;
						break;
					case "HAZARD_WEATHER_FOG":
						if (alert.typeCode > 0) icon = R.drawable.csa_weather_fog_up;
						else icon = R.drawable.csa_weather_fog;
						break;
					case "HAZARD_WEATHER_HAIL":
						if (alert.typeCode > 0) icon = R.drawable.csa_weather_hail_up;
						else icon = R.drawable.csa_weather_hail;
						break;
					default:
						if (alert.typeCode > 0) icon = R.drawable.csa_hazard_other_up;
						else icon = R.drawable.csa_hazard_other;
						break;
				}
			}
		}
		else if (alert.isAccident)
		{
			if ("ACCIDENT_MAJOR".equals(alert.registration))
			{
				if (alert.typeCode > 0) icon = R.drawable.csa_accident_major_up;
				else icon = R.drawable.csa_accident_major;
			}
			else
			{
				if (alert.typeCode > 0) icon = R.drawable.csa_accident_minor_up;
				else icon = R.drawable.csa_accident_minor;
			}
		}
		else if (alert.isDirty)
		{
			// Jam alerts without a standstill subtype, including heavy traffic, use the plain jam
			// icon.
			if (alert.isStandStillTraffic)
			{
				if (alert.typeCode > 0) icon = R.drawable.csa_jam_standstill_up;
				else icon = R.drawable.csa_jam_standstill;
			}
			else
			{
				if (alert.typeCode > 0) icon = R.drawable.csa_jam_up;
				else icon = R.drawable.csa_jam;
			}
		}
        else if (alert.isEdited)
        {
            // End of Tailback alerts reuse the standstill jam drawable and have no separate
            // thumbs-up variant.
            icon = R.drawable.csa_jam_standstill_up;
        }
		else if (alert.isSnoozed)
		{
			icon = R.drawable.csa_snoozed;
		}
		else if (alert.isHighlighted)
		{
			icon = R.drawable.csa_highlighted;
		}
		else
		{
			icon = 0;
		}

		return icon;
	}

	/**
	 * Same decision order and flags as getAlertIcon, returning the _alt drawable for each case;
	 * any new alert kind must be added to both methods to keep them in step.
	 */
	public static int getAlertIconAlt(MapAlert alert)
	{
		int icon;

		if (alert.isPolice)
		{
			if (alert.typeCode > 0)
			{
				if (alert.isSneakyPolice) icon = R.drawable.csa_police_hidden_up_alt;
				else icon = R.drawable.csa_police_up_alt;
			}
			else
			{
				if (alert.isSneakyPolice) icon = R.drawable.csa_police_hidden_alt;
				else icon = R.drawable.csa_police_alt;
			}
		}
		else if (alert.isMuted)
		{
			if (alert.isVisibleOnMap)
			{
				switch (alert.registration)
				{
					case "HAZARD_ON_SHOULDER_CAR_STOPPED":
						if (alert.typeCode > 0)	icon = R.drawable.csa_shoulder_car_up_alt;
						else icon = R.drawable.csa_shoulder_car_alt;
						break;
					case "HAZARD_ON_SHOULDER_ANIMALS":
						if (alert.typeCode > 0)	icon = R.drawable.csa_shoulder_animals_up_alt;
						else icon = R.drawable.csa_shoulder_animals_alt;
						break;
					default:
						if (alert.typeCode > 0) icon = R.drawable.csa_shoulder_other_up_alt;
						else icon = R.drawable.csa_shoulder_other_alt;
						break;
				}
			}
			else
			{
				switch (alert.registration)
				{
					case "HAZARD_ON_ROAD_CAR_STOPPED":
						if (alert.typeCode > 0) icon = R.drawable.csa_road_car_up_alt;
						else icon = R.drawable.csa_road_car_alt;
						break;
					case "HAZARD_ON_ROAD_CONSTRUCTION":
						if (alert.typeCode > 0) icon = R.drawable.csa_road_construction_up_alt;
						else icon = R.drawable.csa_road_construction_alt;
						break;
					case "HAZARD_ON_ROAD_ICE":
						if (alert.typeCode > 0) icon = R.drawable.csa_road_ice_up_alt;
						else icon = R.drawable.csa_road_ice_alt;
						break;
					case "HAZARD_ON_ROAD_LANE_CLOSED":
						if (alert.typeCode > 0) icon = R.drawable.csa_road_lane_closed_up_alt;
						else icon = R.drawable.csa_road_lane_closed_alt;
						break;
					case "HAZARD_ON_ROAD_POT_HOLE":
						if (alert.typeCode > 0) icon = R.drawable.csa_road_pothole_up_alt;
						else icon = R.drawable.csa_road_pothole_alt;
						break;
					case "HAZARD_ON_ROAD_ROAD_KILL":
						if (alert.typeCode > 0) icon = R.drawable.csa_road_kill_up_alt;
						else icon = R.drawable.csa_road_kill_alt;
						break;
					case "HAZARD_ON_ROAD_OBJECT":
						if (alert.typeCode > 0) icon = R.drawable.csa_road_object_up_alt;
						else icon = R.drawable.csa_road_object_alt;
						break;
					case "HAZARD_WEATHER_FLOOD":
						if (alert.typeCode > 0)	icon = R.drawable.csa_weather_flood_up_alt;
						else icon = R.drawable.csa_weather_flood_alt;
						break;
					case "HAZARD_WEATHER_FOG":
						if (alert.typeCode > 0)	icon = R.drawable.csa_weather_fog_up_alt;
						else icon = R.drawable.csa_weather_fog_alt;
						break;
					case "HAZARD_WEATHER_HAIL":
						if (alert.typeCode > 0)	icon = R.drawable.csa_weather_hail_up_alt;
						else icon = R.drawable.csa_weather_hail_alt;
						break;
					default:
						if (alert.typeCode > 0) icon = R.drawable.csa_hazard_other_up_alt;
						else icon = R.drawable.csa_hazard_other_alt;
						break;
				}
			}
		}
		else if (alert.isAccident)
		{
			if ("ACCIDENT_MAJOR".equals(alert.registration))
			{
				if (alert.typeCode > 0) icon = R.drawable.csa_accident_major_up_alt;
				else	icon = R.drawable.csa_accident_major_alt;
			}
			else
			{
				if (alert.typeCode > 0) icon = R.drawable.csa_accident_minor_up_alt;
				else icon = R.drawable.csa_accident_minor_alt;
			}
		}
		else if (alert.isDirty)
		{
			if (alert.isStandStillTraffic)
			{
				if (alert.typeCode > 0) icon = R.drawable.csa_jam_standstill_up_alt;
				else icon = R.drawable.csa_jam_standstill_alt;
			}
			else
			{
				if (alert.typeCode > 0) icon = R.drawable.csa_jam_up_alt;
				else icon = R.drawable.csa_jam_alt;
			}
		}
		else if (alert.isEdited)
		{
			icon = R.drawable.csa_jam_standstill_up_alt;
		}
		else if (alert.isSnoozed)
		{
			icon = R.drawable.csa_snoozed_alt;
		}
		else if (alert.isHighlighted)
		{
			icon = R.drawable.csa_highlighted_alt;
		}
		else
		{
			icon = 0;
		}

		return icon;
	}

  /**
   * Maps reliability 4, 3 and 2 to a short label; every other value, such as 0, 1 or 5, gives no
   * suffix.
   */
  public static String getReliabilitySuffix(int reliability)
  {
    if (reliability == 4) return " (S)";
    if (reliability == 3) return " (f)";
    if (reliability == 2) return " (P)";
    return "";
  }

  /**
   * Sort keys in turn: zoomFactor ascending (police and cams at 1 before accidents, hazards and
   * standstill jams at 1.5, heavy jams at 2), then the most recently hit first, then alerts whose
   * distance field (angle from the heading) is under 60 before the rest, then the bearing field,
   * which holds metres from the position, ascending.
   */
  private static int compareAlerts(MapAlert alert1, MapAlert alert2) {
    int result = Double.compare(alert1.zoomFactor, alert2.zoomFactor);
    if (result == 0) {
      result = Long.compare(alert2.elapsedMillis, alert1.elapsedMillis);
      if (result == 0) {
        result = Integer.compare(alert1.distance < 60 ? 0 : 1, alert2.distance < 60 ? 0 : 1);
        if (result == 0) {
          result = Double.compare(alert1.bearing, alert2.bearing);
        }
      }
    }

    return result;
  }

  /**
   * Runs on the main thread through postRemoveAlerts and holds screen.mapLock. Each of the three
   * removals has its own try so one failure does not leave the other map objects behind, and the
   * cluster manager is re-clustered only when at least one cluster item was removed.
   */
  private void removeAlertMarkers(ArrayList alerts) {
    try {
      synchronized (screen.mapLock) {
        int count = 0;
        MapAlert alert = null;
        Iterator i = alerts.iterator();
        while (i.hasNext()) {
          alert = (MapAlert) i.next();
          try {
            if (alert.detailsObject != null) {
              screen.clusterManager.removeItem(alert.detailsObject);
              // Clearing the references lets a later call on the same alert skip objects already
              // removed.
              alert.detailsObject = null;
              count += 1;
            }
          } catch (Exception ex) {
            Log.e("CsaClient", "error removing cluster item from old alert", ex);
          }
          try {
            if (alert.markerA != null) {
              alert.markerA.remove();
              JBV1App.mapMarkers.remove(alert.markerA);
              alert.markerA = null;
            }
          } catch (Exception ex) {
            Log.e("CsaClient", "error removing marker from old alert", ex);
          }
          try {
            if (alert.markerB != null) {
              alert.markerB.remove();
              JBV1App.mapMarkers.remove(alert.markerB);
              alert.markerB = null;
            }
          } catch (Exception ex) {
            Log.e("CsaClient", "error removing marker2 from old alert", ex);
          }
        }
        if (count > 0) screen.clusterManager.cluster();
      }
    } catch (Exception exOuter) {
      Log.e("CsaClient", "removeMarkers", exOuter);
    }
  }

	/**
	 * Main-thread counterpart of removeAlertMarkers for user bubbles, also done under
	 * screen.mapLock.
	 */
	private void removeUserInfoViews(ArrayList users) {
    try {
      synchronized (screen.mapLock) {
        for (MapTarget user : (ArrayList<MapTarget>)users) {
          try {
            if (user.infoBubble != null) {
              JBV1App.altitudeLabels.remove(user.infoBubble);
              user.removeBubble();
            }
          } catch (Exception ex2) {
            Log.e("CsaClient", "error removing infoView from old user", ex2);
          }
        }
      }
    } catch (Exception exOuter) {
      Log.e("CsaClient", "removeUserInfoViews", exOuter);
    }
  }


  /**
   * Users are ordered by initialHeading ascending.
   */
  private static int compareUsers(MapTarget user1, MapTarget user2) {
    return Float.compare(user1.initialHeading, user2.initialHeading);
  }

	/**
	 * Sets the kind flags and display strings from category and registration; getAlertIcon,
	 * passesFilter, isTypeEnabled and getAlertRadius all read these flags. Categories not listed,
	 * and JAM alerts with a subtype other than heavy or standstill, leave title, subtitle and
	 * zoomFactor unchanged.
	 */
	static void classify(MapAlert alert)
	{
		switch (alert.category) {
			case "POLICE":
				alert.isPolice = true;
				alert.isSneakyPolice = "POLICE_HIDING".equals(alert.registration);
				alert.title = "POLICE";
				alert.subtitle = alert.isSneakyPolice ? "Sneaky Police" : "Police";
				// The address suffix is " confirmed" when a later report or thumbs-up time is
				// known (lastSeenMillis > 0), else " reported".
				alert.address = alert.subtitle + (alert.lastSeenMillis > 0 ? " confirmed" : " reported");
				alert.zoomFactor = 1;
				alert.isLocked = true;
				break;
			case "ACCIDENT":
				alert.isAccident = true;
				alert.title = "ACC";
				alert.subtitle = "Accident";
				alert.address = alert.subtitle + (alert.lastSeenMillis > 0 ? " confirmed" : " reported");
				alert.zoomFactor = 1.5;
				break;
			case "JAM":
				alert.isDirty = true;
				if ("JAM_HEAVY_TRAFFIC".equals(alert.registration)) {
					alert.isHeavyTraffic = true;
					alert.title = "Jam/H";
					alert.subtitle = "Jam Heavy";
					alert.address = alert.subtitle + (alert.lastSeenMillis > 0 ? " confirmed" : " reported");
					alert.zoomFactor = 2;
				} else if ("JAM_STAND_STILL_TRAFFIC".equals(alert.registration)) {
					alert.isStandStillTraffic = true;
					alert.title = "Jam/S";
					alert.subtitle = "Jam Stand Still";
					alert.address = alert.subtitle + (alert.lastSeenMillis > 0 ? " confirmed" : " reported");
					alert.zoomFactor = 1.5;
				}
				break;
			case "HAZARD":
				alert.isMuted = true;
				if ("HAZARD_ON_SHOULDER_CAR_STOPPED".equals(alert.registration)) {
					alert.isVisibleOnMap = true;
					alert.isShoulderCar = true;
					alert.title = "Car/Sh";
					alert.subtitle = "Car on Shoulder";
					alert.address = alert.subtitle + (alert.lastSeenMillis > 0 ? " confirmed" : " reported");
				} else if ("HAZARD_ON_ROAD_OBJECT".equals(alert.registration)) {
					alert.isNew = true;
					alert.isObjectOnRoad = true;
					alert.title = "Object";
					alert.subtitle = "Object on Road";
					alert.address = alert.subtitle + (alert.lastSeenMillis > 0 ? " confirmed" : " reported");
				} else {
					// Example: "HAZARD_ON_ROAD_POT_HOLE" loses its prefix to "POT_HOLE",
					// underscores become spaces and the title case check below turns "Pot Hole"
					// into "Pothole", giving subtitle "Pothole on Road".
					if (alert.registration != null && !"".equals(alert.registration)) {
						if (alert.registration.startsWith("HAZARD_ON_ROAD_")) {
							alert.isNew = true;
							alert.isAnimating = true;
							alert.title = JBV1Util.toTitleCase(alert.registration.replace("HAZARD_ON_ROAD_", "").replace('_', ' '));
							if ("Pot Hole".equals(alert.title)) alert.title = "Pothole";
							else if ("Construction".equals(alert.title)) alert.title = "Constr";
							alert.subtitle = alert.title + " on Road";
							alert.address = alert.subtitle + (alert.lastSeenMillis > 0 ? " confirmed" : " reported");
						} else if (alert.registration.startsWith("HAZARD_ON_SHOULDER_")) {
							alert.isVisibleOnMap = true;
							alert.isFlashing = true;
							alert.title = JBV1Util.toTitleCase(alert.registration.replace("HAZARD_ON_SHOULDER_", "").replace('_', ' '));
							alert.subtitle = alert.title + " on Shoulder";
							alert.address = alert.subtitle + (alert.lastSeenMillis > 0 ? " confirmed" : " reported");
						} else if (alert.registration.startsWith("HAZARD_WEATHER_")) {
							// Weather hazards use isRemoved as their kind flag; showWeather and
							// filterWeather test that flag.
							alert.isRemoved = true;
							alert.title = alert.subtitle = JBV1Util.toTitleCase(alert.registration.replace("HAZARD_WEATHER_", "").replace('_', ' '));
							alert.address = alert.subtitle + (alert.lastSeenMillis > 0 ? " confirmed" : " reported");
						} else {
							alert.isNew = true;
							alert.isAnimating = true;
							alert.title = "Hazard";
							alert.subtitle = "Hazard";
							alert.address = alert.subtitle + (alert.lastSeenMillis > 0 ? " confirmed" : " reported");
						}
					} else {
						alert.isNew = true;
						alert.isAnimating = true;
						alert.title = "Hazard";
						alert.subtitle = "Hazard";
						alert.address = alert.subtitle + (alert.lastSeenMillis > 0 ? " confirmed" : " reported");
					}
				}
				// Every HAZARD alert, whichever branch set its flags, gets zoomFactor 1.5.
				alert.zoomFactor = 1.5;
				break;
			// These three category strings are the titles fetchAtudoAlerts gives to atudo entries.
			case "SpeedCam Fixed":
				alert.isReady = true;
				alert.isHighlighted = true;
				alert.title = "SpCamFix";
				alert.subtitle = "Fixed Speed Cam";
				alert.address = "Fixed Speed Cam";
				alert.zoomFactor = 1;
				alert.isLocked = true;
				break;
			case "SpeedCam Mobile":
				alert.isReady = true;
				alert.isSnoozed = true;
				alert.title = "SpCamMob";
				alert.subtitle = "Mobile Speed Cam";
				alert.address = "Mobile Speed Cam";
				alert.zoomFactor = 1;
				alert.isLocked = true;
				break;
			case "End of Tailback":
				alert.isEdited = true;
				alert.title = "EndTailback";
				alert.subtitle = "End of Tailback";
				alert.address = "End of Tailback";
				alert.zoomFactor = 1;
				break;
			default:
				break;
		}
	}


	/**
	 * After this call alerts, users and screen are null, so fetchAlerts, getNearbyAlerts and
	 * findReport must not be called again on this instance. The store is closed even when it was
	 * supplied by the caller.
	 */
	public void release()
  {
	  try
	  {
		  if (this.store != null) this.store.close();
	  }
	  catch (Exception ignored) {}

	  try
	  {
		  this.alerts.clear();
	  }
	  catch (Exception ignored) {} // probably null reference

	  this.alerts = null;

	  try
	  {
		  this.users.clear();
	  }
	  catch (Exception ignored) {} // probably null reference

	  this.users = null;
	  this.screen = null;
  }

	/**
	 * Police alerts pass regardless of the show flags; every other kind passes only when its show
	 * flag is on.
	 */
	boolean passesFilter(MapAlert alert)
	{
		return alert.isPolice ||
				(showCarShoulder && alert.isShoulderCar) ||
				(showShoulderHazard && alert.isFlashing) ||
				(showObject && alert.isObjectOnRoad) ||
				(showRoadHazard && alert.isAnimating) ||
				(showAccident && alert.isAccident) ||
				(showJam && alert.isDirty) ||
				(showWeather && alert.isRemoved) ||
				(showFixedCam && alert.isHighlighted) ||
				(showMobileCam && alert.isSnoozed) ||
				(showEndTailback && alert.isEdited);
	}

  /**
   * isLoaded is set only on atudo entries created in fetchAtudoAlerts, so the camera and tailback
   * radii apply to those; everything else except police uses defaultRadius.
   */
  public double getAlertRadius(MapAlert alert) {
    if (alert.isPolice) return policeRadius;
    if (alert.isLoaded) {
      if (alert.isHighlighted) return fixedCamRadius;
      else if (alert.isSnoozed) return mobileCamRadius;
      else if (alert.isEdited) return endTailbackRadius;
      else return defaultRadius;
    }
    return defaultRadius;
  }

  /**
   * Fields on each alert are reused: bearing receives the distance in metres, speed the compass
   * bearing to the alert, distance the angle between that bearing and the caller's heading. An
   * alert is returned if it is hit now, or was hit within the last 5000 ms, or is a favourite;
   * priority -1 marks alerts not route-scored this time.
   */
  public ArrayList<MapAlert> getNearbyAlerts(double latitude, double longitude, double bearing, boolean navigationMode, double maxAlertRadius, double maxDistance)
  {
    ArrayList<MapAlert> result;

    synchronized (alertLock)
    {
      result = new ArrayList<MapAlert>();
      long now = JBV1Util.getElapsedRealtime();
      int count = 0;

      if (!this.alerts.isEmpty())
      {
        // A route length of 0 turns navigation mode off and uses the heading-angle test instead.
        float routeLength = MapMatcher.MatchState.getRouteLength();

        for (MapAlert alert : this.alerts)
        {
          double radius = getAlertRadius(alert);

          try
          {
            alert.bearing = AlertMarker.haversineMeters(latitude, longitude, alert.latitude, alert.longitude);

            // The negated <= also rejects a NaN distance. maxAlertRadius acts as a
            // floor under small radii.
            if (alert.isStale || !isTypeEnabled(alert) || !(alert.bearing <= Math.max(radius, maxAlertRadius)))
            {
              alert.priority = -1;
              continue;
            }

            // The inner assignment stores the bearing to the alert in alert.speed before the angle
            // from the heading is computed into alert.distance.
            alert.distance = AlertMarker.angularSeparation(bearing, alert.speed = AlertMarker.bearing(latitude, longitude, alert.latitude, alert.longitude));
            boolean hit;

            if (navigationMode && routeLength > 0) {
              // Alerts outside the route area are never hits in navigation mode, although they can
              // still be listed by the 5000 ms rule below.
              if (!MapMatcher.MatchState.isInRouteArea(alert.position))
              {
                alert.priority = -1;
                hit = false;
              }
              else if (now < alert.expiresAt)
              {
                // route match still current, reuse the previous result
                hit = alert.hits == 4;
              }
              else
              {
                // Police are matched with the wider stoppedSpeedLimit (100 by default); other
                // alerts use 20.
                float searchLimit = alert.isPolice ? stoppedSpeedLimit : 20.0F;
                alert.priority = MapMatcher.MatchState.matchNav(
                    alert,
                    searchLimit,
                    alert.isPolice || alert.isReady,
                    alert.isEdited || alert.isDirty || alert.isNew || alert.isAccident);

                // A hit needs passesFilter and a priority inside 0..searchLimit, then
                // alert.speedValue within the alert's radius. hits is stored as 4 so the cached
                // path above can reuse the outcome.
                if (passesFilter(alert) && alert.priority >= 0 && alert.priority <= searchLimit) {
                  hit = alert.speedValue <= radius;
                  alert.hits = 4;
                } else {
                  alert.hits = 0;
                  hit = false;
                }

                // The route-match result is reused for the next 900 ms.
                alert.expiresAt = now + 900;
              }
            } else {
              // Off-route mode: the alert must lie within maxDistance degrees of the heading and
              // within its radius in metres, e.g. with radius 1600 an alert 1200 m away at 30°
              // from the heading is a hit when maxDistance is 45.
              if (passesFilter(alert) && alert.distance <= maxDistance) {
                hit = alert.bearing <= radius;
                alert.hits = 1;
              } else {
                alert.hits = 0;
                hit = false;
              }
              alert.priority = -1;
            }

            // misses records the largest hits value reached, so findReport's misses > 0 check
            // means the alert has passed the filters at least once.
            if (alert.hits > alert.misses) {
              alert.misses = alert.hits;
            }

            // a car on the shoulder near a police report is not listed separately
            if (hit && alert.isShoulderCar) {
              for (MapAlert otherAlert : this.alerts) {
                if (otherAlert.isPolice) {
                  if (AlertMarker.haversineMeters(otherAlert.latitude, otherAlert.longitude, alert.latitude, alert.longitude) <= 400) {
                    hit = false;
                    break;
                  }
                }
              }
            }

            if (hit) {
              alert.elapsedMillis = now;
              result.add(alert);
              if (alert.isPolice) count++;
            } else if ((now - alert.elapsedMillis) < 5000 || alert.isFavorite) {
              result.add(alert);
            } else {
              // Resetting hits here only affects the cached route result and misses bookkeeping;
              // the alert itself stays in this.alerts.
              alert.hits = 0;
            }
          }
          catch (Exception e)
          {
            // skip alerts that cannot be evaluated
          }
        }
      }

      // Counts only police alerts that were hits in this call, not ones kept by the 5 s rule.
      this.policeCount = count;

      if (result.size() > 1) {
        Collections.sort(result, (a, b) -> compareAlerts(a, b));
      }
    }

		return result;
  }

  /**
   * Returns the live list reference; the lock only covers reading the field, and callers must not
   * modify the list.
   */
  public ArrayList getAlerts() {
    synchronized (alertLock) {
      return this.alerts;
    }
  }

  /**
   * Fetches atudo points for the box and replaces atudoPois with the result, even when the request
   * fails and the result is empty. Each point gets the same metre, bearing and heading-angle
   * fields as getNearbyAlerts computes.
   */
  public ArrayList fetchAtudoAlerts(double latitude, double longitude, double bearing, GeoBox box) {
    Log.e("CsaClient", "getAtudoAlerts");
    String url = atudoUrl.replace("%bottom", String.valueOf(box.south)).replace("%left", String.valueOf(box.west)).replace("%right", String.valueOf(box.east)).replace("%top", String.valueOf(box.north)).replace("%types", buildTypesQuery());

    ArrayList<MapAlert> result = new ArrayList<MapAlert>();
    MapAlert alert, newPoi;

    int type, vmax;
    String origin, title;
    double lat, lng;

    try {
      JSONObject json = fetchJson(url);
      if (json != null && json.has("pois")) {
        // lastAtudoFetch moves only on a response that has a "pois" array, and each returned point
        // receives it as clearedMillis.
        this.lastAtudoFetch = JBV1Util.getElapsedRealtime();
        JSONArray array = json.getJSONArray("pois");

        for (int i = 0; i < array.length(); i++) {
          try {
            JSONObject o = array.getJSONObject(i);
            origin = o.getString("id");
            lat = o.getDouble("lat");
            lng = o.getDouble("lng");
            // The type arrives as a string and is parsed; e.g. "3" becomes "SpeedCam Mobile", "20"
            // "End of Tailback", "101" "SpeedCam Fixed". A non-numeric type throws and skips only
            // this point.
            type = Integer.parseInt(o.getString("type"));
            if (type <= 6)
              title = "SpeedCam Mobile";
            else if (type == 20)
              title = "End of Tailback";
            else
              title = "SpeedCam Fixed";

            try {
              if (o.has("create_date")) {
                o.getString("create_date");
              }
            } catch (Exception ex) {
              Log.e("CsaClient", "error parsing atudo poi create_date", ex);
            }

            try {
              if (o.has("confirm_date")) {
                o.getString("confirm_date");
              }
            } catch (Exception ex) {
              Log.e("CsaClient", "error parsing atudo poi confirm_date", ex);
            }

            try {
              // A missing or unparsable vmax becomes 0 instead of dropping the point.
              vmax = o.has("vmax") ? Integer.parseInt(o.getString("vmax")) : 0;
            } catch (Exception ex) {
              vmax = 0;
            }
            String address1 = null;

            try {
              if (o.has("address")) {
                JSONObject aObj = o.getJSONObject("address");
                if (aObj != null && aObj.has("street")) address1 = aObj.getString("street");
              }
            } catch (Exception ex) {
              Log.e("CsaClient", "error parsing atudo poi address", ex);
            }

            String text = null;

            try {
              if (o.has("info")) {
                JSONObject infoObj = o.getJSONObject("info");
                if (infoObj != null && infoObj.has("desc")) text = infoObj.getString("desc");
              }
            } catch (Exception ex) {
              Log.e("CsaClient", "error parsing atudo poi info", ex);
            }

            // An id already in atudoPois returns that same MapAlert object, keeping its map
            // markers and state; only new points are created with their text and first-seen time.
            alert = null;
            Iterator i2 = this.atudoPois.iterator();

            while (i2.hasNext()) {
              newPoi = (MapAlert) i2.next();

              if (origin.equals(newPoi.origin)) {
                alert = newPoi;
                break;
              }
            }

            if (alert == null) {
              alert = new MapAlert(lat, lng, vmax, address1, title, origin);
              if (text != null) alert.detailText = new StringBuilder(text);
              alert.firstSeenMillis = System.currentTimeMillis();
              alert.isLoaded = true;
            }

            alert.bearing = AlertMarker.haversineMeters(latitude, longitude, alert.latitude, alert.longitude);
            alert.distance = AlertMarker.angularSeparation(bearing, alert.speed = AlertMarker.bearing(latitude, longitude, alert.latitude, alert.longitude));
            // Because the atudo fetch runs after the georss response sets lastEndTime, this stamp
            // is not older than lastEndTime, so these entries are not treated as missing when
            // fetchAlerts swaps the list.
            alert.clearedMillis = this.lastAtudoFetch;
            result.add(alert);
          } catch (Exception ex2) {
            Log.e("CsaClient", "error parsing atudo poi", ex2);
          }
        }
      }
    } catch (Exception ex) {
      Log.e("CsaClient", "error getting atudo pois", ex);
    }

    this.atudoPois = result;
    return result;
  }

  /**
   * Picks the closest alert within 400 m of (JBV1App.reportLatitude, JBV1App.reportLongitude) that has
   * been hit before and is neither validated nor filtered. If category or subtype is given, only
   * matching alerts count; a null category never matches any alert. With neither given, reports of
   * mixed categories in range return null and set errorMessage[0]. The try around that write
   * covers a null or empty errorMessage array.
   */
  public MapAlert findReport(String category, String subtype, String[] errorMessage) {
    synchronized (alertLock) {
      if (this.alerts == null || this.alerts.isEmpty()) return null;
      MapAlert result = null;
      // The starting value of 1000 is never reached because both loops also require less than 400
      // m.
      double bestDistance = 1000, localDistance;

      if (category != null || subtype != null) {
        for (MapAlert alert : this.alerts) {
          if (alert.misses > 0 && !alert.isValidated && !alert.isFiltered && alert.category.equals(category) && (subtype == null || subtype.equals(alert.registration))) {
            localDistance = AlertMarker.haversineMeters(JBV1App.reportLatitude, JBV1App.reportLongitude, alert.latitude, alert.longitude);

            // Strict comparisons keep the first of two alerts at exactly the same distance.
            if (localDistance < Math.min(bestDistance, 400)) {
              bestDistance = localDistance;
              result = alert;
            }
          }
        }
      } else {
        String category1 = null;

        for (MapAlert alert : this.alerts) {
          // The distance is computed inside the condition, only after the cheaper flag checks
          // pass.
          if (alert.misses > 0 && !alert.isValidated && !alert.isFiltered && (localDistance = AlertMarker.haversineMeters(JBV1App.reportLatitude, JBV1App.reportLongitude, alert.latitude, alert.longitude)) < 400) {
            if (category1 == null) {
              category1 = alert.category;
            } else if (!category1.equals(alert.category)) {
              try {
                errorMessage[0] = "Thumb up/down of an unspecified report is not available when multiple reports of different types are within the permitted radius.";
              } catch (Exception ex) {
              }

              return null;
            }

            if (localDistance < bestDistance) {
              bestDistance = localDistance;
              result = alert;
            }
          }
        }
      }

      return result;
    }
  }

  /**
   * Live reference like getAlerts; fetchAlerts replaces the list instead of changing it.
   */
  public ArrayList<MapTarget> getUsers() {
    synchronized (alertLock) {
      return this.users;
    }
  }

  public void postRemoveAlerts(final ArrayList oldAlerts) {
      if (oldAlerts != null && oldAlerts.size() > 0) {
        // Map objects belong to the main thread, so removal is posted to the main looper; the
        // captured list is not changed after posting.
        new Handler(Looper.getMainLooper()).post(() -> removeAlertMarkers(oldAlerts));
      }
  }

  public void postRemoveUsers(final ArrayList oldUsers) {
      if (oldUsers != null && oldUsers.size() > 0) {
        new Handler(Looper.getMainLooper()).post(() -> removeUserInfoViews(oldUsers));
      }
  }

	/**
	 * Same shape as passesFilter but over the filter* flags; an alert failing here is skipped
	 * entirely by getNearbyAlerts before any distance test.
	 */
	boolean isTypeEnabled(MapAlert alert) {
		return alert.isPolice ||
				(filterFixedCam && alert.isHighlighted) ||
				(filterMobileCam && alert.isSnoozed) ||
				(filterEndTailback && alert.isEdited) ||
				(filterShoulderCar && alert.isShoulderCar) ||
				(filterShoulderHazard && alert.isFlashing) ||
				(filterRoadObject && alert.isObjectOnRoad) ||
				(filterRoadHazard && alert.isAnimating) ||
				(filterWeather && alert.isRemoved) ||
				(filterAccident && alert.isAccident) ||
				(filterJam && alert.isDirty);
	}

  /**
   * Call off the main thread: it performs blocking network requests, then swaps this.alerts and
   * this.users under alertLock. tzOffset is subtracted from the current time to give the age
   * cutoff for reports and added to each alert's reportedMillis.
   */
  public void fetchAlerts(double latitude, double longitude, double bearing, GeoBox box, long tzOffset, boolean isUserRequest)
  {
    long elapsed = JBV1Util.getElapsedRealtime();

    // The geofence tests run at most once every 180000 ms (3 minutes) of elapsed realtime.
    if (this.regionCheckTime < elapsed)
    {
      Log.d("CsaClient", "determining current region");
      this.inNorthAmerica = Geofence.inUsaCanada(latitude, longitude);
      if (!this.inNorthAmerica) this.inIsrael = Geofence.inBoundingBox(latitude, longitude);
      this.regionCheckTime = elapsed + 180000;
    }

    this.fromUserRefresh = isUserRequest;
    ArrayList<MapAlert> newAlerts = new ArrayList<MapAlert>();
    ArrayList<MapTarget> newUsers = new ArrayList<MapTarget>();

    // Example: a position in Canada gives env "na"; outside North America, "il" when inBoundingBox
    // accepts the position, else "row".
    String env = this.inNorthAmerica ? "na" : (this.inIsrael ? "il" : "row");
    String url = georssUrl.replace("%bottom", String.valueOf(box.south)).replace("%left", String.valueOf(box.west)).replace("%right", String.valueOf(box.east)).replace("%top", String.valueOf(box.north)).replace("%env", env);
    if (includeUsers) url = url + ",users";

    long start = JBV1Util.getElapsedRealtime();
    JSONObject json = fetchJson(url);
    // Measures only the georss request, not the atudo one.
    this.lastRequestDuration = JBV1Util.getElapsedRealtime() - start;

    // reports older than this are ignored
    long cutoff = System.currentTimeMillis() - tzOffset;

    boolean updated = false;

    if (json != null)
    {
      try
      {
        // A response without endTimeMillis is treated as not updated, which leaves cacheValid
        // false and lets the old list survive for up to 90 s.
        if (json.has("endTimeMillis"))
        {
          lastEndTime = JBV1Util.getElapsedRealtime();
          json.getLong("endTimeMillis");
          updated = true;

          try
          {
            if (json.has("alerts"))
            {
              JSONArray allAlerts = json.getJSONArray("alerts");

              if (allAlerts != null && allAlerts.length() > 0) {
                Log.d("CsaClient", "Got " + allAlerts.length() + " alerts!");
                for (int i = 0; i < allAlerts.length(); i++)
                {
                  JSONObject pObj = allAlerts.getJSONObject(i);
                  if (pObj == null) {
                    Log.d("CsaClient", "alert is null");
                    continue;
                  }

                  // Reports without a type or pubMillis are skipped because both are needed for
                  // classification and the age check.
                  if (!pObj.has("type") || !pObj.has("pubMillis")) {
                    Log.d("CsaClient", "alert has no type");
                    continue;
                  }

                  String category = pObj.getString("type");
                  String registration = pObj.has("subtype") ? pObj.getString("subtype") : "";
                  String reportedBy = pObj.has("reportBy") ? pObj.getString("reportBy") : null;

                  try {
                    long createTime = pObj.getLong("pubMillis");
                    long alertTime;
                    JSONArray comments = null;
                    // The report time is reportMillis when present, otherwise the newest thumbs-up
                    // comment time found scanning from the end, otherwise 0. comments is only kept
                    // when reportMillis is absent, so only then is comment text collected.
                    if (pObj.has("reportMillis")) {
                      try {
                        alertTime = pObj.getLong("reportMillis");
                      } catch (Exception ex) {
                        Log.e("CsaClient", "error getting reportMillis", ex);
                        alertTime = 0;
                      }
                    } else if (pObj.has("comments")){
                      alertTime = 0;
                      // Grab the latest thumbs up time, if available
                      comments = pObj.getJSONArray("comments");
                      if (comments != null) {
                        for (int ii = comments.length() - 1; ii >= 0; ii -= 1) {
                          JSONObject comment1 = comments.getJSONObject(ii);
                          if (comment1 != null && comment1.has("isThumbsUp") && comment1.has("reportMillis") && comment1.getBoolean("isThumbsUp")) {
                            alertTime = comment1.getLong("reportMillis");
                            break;
                          }
                        }
                      }
                    } else {
                      alertTime = 0;
                    }

                    // Police are kept regardless of filters. Example: subtype "HAZARD_ON_ROAD_ICE"
                    // is kept when either filterRoadHazard or filterRoadObject is on; a JAM report
                    // with another subtype is never kept.
                    boolean wanted = "POLICE".equals(category)
                        || ((filterShoulderHazard || filterShoulderCar) && registration.startsWith("HAZARD_ON_SHOULDER_"))
                        || ((filterRoadHazard || filterRoadObject) && registration.startsWith("HAZARD_ON_ROAD_"))
                        || (filterWeather && registration.startsWith("HAZARD_WEATHER_"))
                        || (filterJam && ("JAM_HEAVY_TRAFFIC".equals(registration) || "JAM_STAND_STILL_TRAFFIC".equals(registration)))
                        || (filterAccident && "ACCIDENT".equals(category));

                    // A report is kept when its report time, or its creation time if the report
                    // time is 0, is not older than the cutoff.
                    if (wanted && (alertTime > 0 ? alertTime : createTime) >= cutoff)
                    {
                      JSONObject locationObject = pObj.getJSONObject("location");
                      double latitude1 = locationObject.getDouble("y");
                      double longitude1 = locationObject.getDouble("x");
                      double rotation = pObj.has("magvar") ? pObj.getInt("magvar") : 0;
                      int thumbsUp = pObj.has("nThumbsUp") ? pObj.getInt("nThumbsUp") : 0;
                      // reliability and uuid are read without has() checks, so a report lacking
                      // either throws and is skipped with a log entry.
                      int reliability = pObj.getInt("reliability");
                      try {
                        String street = pObj.has("street") ? pObj.getString("street") : "unknown road";
                        if (street == null || "".equals(street)) street = "unknown road";

                        int type = pObj.has("roadType") ? pObj.getInt("roadType") : 1;
                        String uuid = pObj.getString("uuid");
                        String itemId = pObj.getString("id");

                        MapAlert localAlert = null;

                        // An alert already in the list is reused and only its report time,
                        // thumbs-up count and reliability are refreshed; its position and other
                        // constructor values stay as first seen.
                        for (MapAlert alert : this.alerts) {
                          if (uuid.equals(alert.origin)) {
                            localAlert = alert;
                            alert.lastSeenMillis = alertTime;
                            alert.typeCode = thumbsUp;
                            alert.count = reliability;
                            break;
                          }
                        }

                        if (localAlert == null) {
                          localAlert = new MapAlert(latitude1, longitude1,
                              rotation,
                              thumbsUp,
                              createTime,
                              alertTime,
                              reliability, 0, street, registration, category, uuid, itemId);
                          localAlert.kind = type;
                          localAlert.note = reportedBy;
                        }

                        // Non-empty comment texts are joined as "text. text. " and replace any
                        // earlier detailText; with no non-empty text detailText becomes null.
                        if (comments != null) {
                          StringBuilder sb = null;
                          String text;
                          for (int ii = 0; ii < comments.length(); ii += 1) {
                            JSONObject comment1 = comments.getJSONObject(ii);
                            if (comment1 != null && comment1.has("text")) {
                              text = comment1.getString("text");
                              if (text != null && !"".equals(text)) {
                                if (sb == null) sb = new StringBuilder();
                                sb.append(text);
                                sb.append(". ");
                              }
                            }
                          }
                          localAlert.detailText = sb;
                        }

                        // Each MapAlert object is passed to onPoliceAdded once, guarded by
                        // isDrawn; afterwards onPoliceUpdated runs whenever its thumbs-up count
                        // exceeds initialType.
                        if (showPolice && "POLICE".equals(localAlert.category)) {
                          if (!localAlert.isDrawn) {
                            JBV1App.primaryDatabase.onPoliceAdded(localAlert);
                            localAlert.isDrawn = true;
                          } else if (localAlert.typeCode > localAlert.initialType) {
                            JBV1App.primaryDatabase.onPoliceUpdated(localAlert);
                          }
                        }

                        localAlert.bearing = AlertMarker.haversineMeters(latitude, longitude, localAlert.latitude, localAlert.longitude);
                        localAlert.distance = AlertMarker.angularSeparation(bearing, localAlert.speed = AlertMarker.bearing(latitude, longitude, localAlert.latitude, localAlert.longitude));
                        // The display time prefers the last report time over the first seen time
                        // and is shifted by tzOffset.
                        long reportedMillis = localAlert.lastSeenMillis > 0 ? localAlert.lastSeenMillis : localAlert.firstSeenMillis;
                        reportedMillis += tzOffset;
                        localAlert.reportedMillis = reportedMillis;
                        // Marks the alert as present in this response; the swap below drops alerts
                        // whose stamp is older.
                        localAlert.clearedMillis = this.lastEndTime;

                        newAlerts.add(localAlert);
                      } catch (Exception ex2) {
                        Log.e("CsaClient", "error parsing alert object", ex2);
                      }
                    }
                  } catch (Exception e) {
                    Log.e("CsaClient", "error parsing alert object", e);
                  }
                }
              }
              else
              {
                Log.d("CsaClient", "alerts = null or length = 0");
              }
            }
            else
            {
              Log.d("CsaClient", "no alerts: " + json.toString());
            }

            if (includeUsers && json.has("users"))
            {
              JSONArray allUsers = json.getJSONArray("users");
              Log.d("CsaClient", "Got " + allUsers.length() + " users");
              if (allUsers.length() > 0)
              {
                double maxDistance = 0;

                for (int i = 0; i < allUsers.length(); i++) {
                  try {
                    JSONObject pObj = allUsers.getJSONObject(i);
                    if (pObj == null || !pObj.has("location"))
                      continue;

                    JSONObject locationObject = pObj.getJSONObject("location");

                    double latitude1 = locationObject.getDouble("y");
                    double longitude1 = locationObject.getDouble("x");

                    // Users at a zero latitude or longitude, without speed, or with speed above
                    // 100 are ignored.
                    if (latitude1 == 0 || longitude1 == 0 || !pObj.has("speed")) continue;
                    float speed = (float) pObj.getDouble("speed");
                    if (speed > 100) continue;

                    String itemId = pObj.has("id") ? pObj.getString("id") : null;

                    double distance1 = AlertMarker.haversineMeters(latitude, longitude, latitude1, longitude1);
                    if (distance1 > maxDistance)
                      maxDistance = distance1;

                    newUsers.add(new MapTarget(itemId, latitude1, longitude1, speed, lastEndTime));
                  } catch (Exception e) {
                    Log.e("CsaClient", "error on user " + i, e);
                  }
                }

                if (newUsers.size() > 1)
                {
                  // Sorted by compareUsers before the list is swapped in below.
                  Collections.sort(newUsers, (a, b) -> compareUsers(a, b));
                }
              }
            }
          }
          catch (Exception e)
          {
            Log.e("CsaClient", "error parsing JSON object", e);
          }
        }
        else
        {
          Log.e("CsaClient", "JSONObject did not have endTimeMillis attribute.  This is unexpected and may indicate a rejected request.");
        }
      }
      catch (Exception e)
      {
        Log.e("CsaClient", "error parsing JSON object", e);
      }
    }
    else
    {
      Log.d("CsaClient", "JSON object is null");
    }

    // Any exception from the atudo step is caught here, so the georss alerts collected above are
    // still used.
    try {
      // Atudo entries are fetched only when at least one cam or tailback filter is on and
      // AngleUtil.isInEurope accepts the position. Failures here do not affect the alerts already
      // parsed.
      if (atudoEnabled && ((filterMobileCam || filterEndTailback || filterFixedCam) && AngleUtil.isInEurope(latitude, longitude))) {
        newAlerts.addAll(this.fetchAtudoAlerts(latitude, longitude, bearing, box));
      }
    } catch (Exception ex) {
      Log.e("CsaClient", "error adding atudo alerts", ex);
    }

    // drop cars on the shoulder that are close to a police report
    if (!newAlerts.isEmpty()) {
      MapAlert alert, alert2;
      boolean hit;

      Iterator i = newAlerts.iterator();
      while (i.hasNext()) {
        alert = (MapAlert) i.next();
        if (alert == null)
          continue;

        try {
          if (alert.isShoulderCar) {
            hit = false;

            // The inner index loop reads the list without changing it; only the outer iterator
            // removes, which keeps the iteration valid. Atudo entries and reports from this
            // response are both checked against police in it.
            for (int ii = 0; ii < newAlerts.size(); ii++) {
              alert2 = newAlerts.get(ii);

              if (alert2.isPolice && AlertMarker.haversineMeters(alert2.latitude, alert2.longitude, alert.latitude, alert.longitude) <= 400) {
                hit = true;
                break;
              }
            }

            if (hit) {
              i.remove();
            }
          }
        } catch (Exception ex) {
          Log.e("CsaClient", "Error", ex);
        }
      }
    }

    synchronized (alertLock) {
      this.cacheValid = updated;
      // The list is replaced when this response was valid or when no valid response has arrived
      // for 90 s; otherwise the previous alerts stay.
      long oldRequestTime = JBV1Util.getElapsedRealtime() - 90000;

      if (updated || this.lastEndTime < oldRequestTime) {
        if (!this.alerts.isEmpty()) {
          ArrayList<MapAlert> oldAlerts = new ArrayList<>();

          for (MapAlert alert : this.alerts)
          {
            // Alerts whose clearedMillis is older than lastEndTime were not in the newest response
            // and are either kept as police or removed from the map.
            if (alert.clearedMillis < this.lastEndTime)
            {
              // Police positions are recomputed because they were not refreshed this round and the
              // test below uses them.
              if (alert.isPolice)
              {
                alert.bearing = AlertMarker.haversineMeters(latitude, longitude, alert.latitude, alert.longitude);
                alert.distance = AlertMarker.angularSeparation(bearing, alert.speed = AlertMarker.bearing(latitude, longitude, alert.latitude, alert.longitude));
              }

              // nearby police reports that are not stale are kept although missing from this response
              if (alert.isPolice && (!(alert.bearing > 400) || !(alert.distance > 100)) && alert.getAgeMillis() <= screen.staleAgeMillis) {
                // The negated comparisons also keep an alert whose metre or angle value is NaN,
                // provided its age is within screen.staleAgeMillis.
                newAlerts.add(alert);
                continue;
              }

              oldAlerts.add(alert);
            }
          }

          if (!oldAlerts.isEmpty()) postRemoveAlerts(oldAlerts);
        }

        // Every previous user is posted for removal, since user objects are recreated on each
        // fetch and never reused.
        if (!this.users.isEmpty()) postRemoveUsers(this.users);

        this.alerts = newAlerts;
        // Alerts and users are replaced together inside the lock, so readers never see a new alert
        // list paired with the old users.
        this.userCount = (this.users = newUsers).size();
      }
    }
  }

}
