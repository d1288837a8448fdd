/*
 * Holds the parsed fields of one weather alert together with its map area. containsLocation tests
 * a point against the drawn polygon, or against the polygon options when nothing is drawn.
 * getAreaName picks the most specific area text that is set.
 */
package com.obrivex.jbv1;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

/**
 * Data class representing a Weather alert
 */
public class WeatherAlert {

  boolean isExpired = false;
  boolean isUpdate = false;
  String headline;
  String event;
  String sender;
  String senderName;
  String severity;
  String certainty;
  String responseType;
  String urgency;
  String areaDescription;
  String areaName;
  String areaLabel;
  String instruction;
  String alertId;
  String category;
  String description;
  String messageType;
  String nwsHeadline;
  long endsTime;
  // stamp of the last response that held this alert
  long fetchTime;
  // set once the dialog spoke it, so dismiss stops the speech
  boolean spoken = false;
  double radius = 0d;
  long expiresTime;
  long effectiveTime;
  long onsetTime;
  long sentTime;
  long updatedTime;

  Polygon polygon;
  Polygon alternatePolygon = null;
  PolygonOptions polygonOptions;

  boolean containsLocation(LatLng location) {
    try {
      // The drawn polygon takes precedence over the options. Passing true to PolyUtil treats the
      // edges as geodesic. A null location or no shape gives false, and any exception is logged
      // and also gives false.
      if (location != null && polygon != null) {
        return PolyUtil.containsLocation(location, polygon.getPoints(), true);
      }
      else if (location != null && polygonOptions != null) {
        return PolyUtil.containsLocation(location, polygonOptions.getPoints(), true);
      }
    } catch (Exception e) {
      Log.e("WeatherAlert", "error", e);
    }
    return false;
  }

  String getAreaName() {
    // Order of precedence is areaLabel, then areaDescription, then areaName; the result is null
    // when none of them is set.
    if (areaLabel != null) return areaLabel;
    if (areaDescription != null)return areaDescription;
    return areaName;
  }
}
