/*
 * Bridges LocationTracker fix events to ClusterMarkerRenderer.refreshRows, holding the renderer
 * and five maps captured at construction. Each fix passes those same map references together with
 * the tracker, location, code and flag. Any change refreshRows makes to the maps therefore
 * persists across fixes and is seen by other holders of the maps.
 */
package com.obrivex.jbv1;

import android.location.Location;

import java.util.HashMap;

public final class LocationEventForwarder implements LocationTracker.FixListener {
   public final ClusterMarkerRenderer handler;
   public final HashMap lastSeenByRadar;
   public final HashMap lastSeenByLaser;
   public final HashMap frequencyMap;
   public final HashMap alertMap;
   public final HashMap alertCounts;


   public LocationEventForwarder(ClusterMarkerRenderer handler, HashMap lastSeenByRadar, HashMap lastSeenByLaser, HashMap frequencyMap, HashMap alertMap, HashMap alertCounts) {
      this.handler = handler;
      this.lastSeenByRadar = lastSeenByRadar;
      this.lastSeenByLaser = lastSeenByLaser;
      this.frequencyMap = frequencyMap;
      this.alertMap = alertMap;
      this.alertCounts = alertCounts;
   }

   @Override
   public final void onFix(LocationTracker tracker, Location location, int code, boolean flag) {
      // Argument order must match refreshRows' parameters; the five maps share the raw HashMap
      // type, so a swap would compile but mix them up.
      ClusterMarkerRenderer.refreshRows(this.handler, this.lastSeenByRadar, this.lastSeenByLaser, this.frequencyMap, this.alertMap, this.alertCounts, tracker, location, code, flag);
   }
}
