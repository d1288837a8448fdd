/*
 * Moves a Google Map camera smoothly from its current position to a target by splitting the change
 * into evenly spaced intermediate camera updates. The step count comes from the duration and a
 * steps-per-second rate. Each step linearly interpolates zoom and tilt, and turns bearing along
 * the signed shortest difference. The position is interpolated by `GeoDistance`. The updates are
 * loaded into a `CameraUpdateQueue`, with the exact target as the last entry, and the queue is
 * started before it is returned. A null return means nothing was animated.
 */
package com.obrivex.jbv1;

import geo.GeoDistance;

import android.util.Log;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public abstract class CameraAnimator {

    /**
     * Unpacks a full `CameraPosition` into target, bearing, tilt and zoom and delegates to
     * `animateCamera`. It returns null for a null map or position.
     */
    static CameraUpdateQueue animateToPosition(GoogleMap map, GoogleMap.OnCameraIdleListener onCameraIdleListener, CameraPosition newPos, int durationMs, int numStepsPerSecond){
        if (map == null || newPos == null)
        {
            Log.d("CameraAnimate","camera animation aborted because map or target position are null");
            return null;
        }
        return animateCamera(map,onCameraIdleListener,newPos.target,newPos.bearing,newPos.tilt,newPos.zoom,durationMs,numStepsPerSecond);
    }

    /**
     * Returns the started queue, or null when the map or target is null or the camera is already
     * at the target.
     */
    static CameraUpdateQueue animateCamera(GoogleMap map, GoogleMap.OnCameraIdleListener onCameraIdleListener, LatLng latLng, float bearingNew, float tiltNew, float zoomNew, int durationMs, int numStepsPerSecond)
    {
        if (map == null || latLng == null)
        {
            Log.e("CameraAnimate","camera animation aborted because map or target latLng are null");
            return null;
        }

        // The camera is read once, and every step is computed from this snapshot, not from where
        // earlier steps moved the camera.
        CameraPosition currentCameraPosition = map.getCameraPosition();

        // Nothing is queued and null is returned when bearing, tilt, zoom and target already match.
        if (currentCameraPosition.bearing == bearingNew &&
                currentCameraPosition.tilt == tiltNew &&
                currentCameraPosition.zoom == zoomNew &&
                currentCameraPosition.target.equals(latLng))
            return null;

        LatLng currentCameraPositionLatLng = currentCameraPosition.target;

        // For example, 1000 ms at 30 steps per second gives 30 steps 33 ms apart. 10 ms at 30
        // gives round(0.3) = 0, raised to 1, so only the final update is queued with a 10 ms
        // delay. This floor of one step also keeps the division below from dividing by zero.
        int numSteps = Math.round((durationMs / 1000f) * numStepsPerSecond);
        numSteps = Math.max(1, numSteps);
        int delayMs = durationMs / numSteps;

        float tiltCurrent = currentCameraPosition.tilt;
        boolean tiltDecrease = (tiltCurrent>tiltNew);
        boolean tiltIncrease = (tiltCurrent<tiltNew);
        float tiltDeltaSteps = Math.abs(tiltNew - tiltCurrent) / numSteps;

        float bearingCurrent = currentCameraPosition.bearing;
        // Only the sign of this difference chooses the turning direction, and its magnitude is
        // split evenly across the steps.
        float bearingDelta = AlertMarker.signedAngularDifference(bearingNew,bearingCurrent);

        boolean bearingIncrease = (bearingDelta > 0);
        boolean bearingDecrease = (bearingDelta < 0);
        float bearingDeltaSteps = Math.abs(bearingDelta) / numSteps;

        float zoomCurrent = currentCameraPosition.zoom;
        boolean zoomIncrease = (zoomNew > zoomCurrent);
        boolean zoomDecrease = (zoomNew < zoomCurrent);
        float zoomDeltaSteps = Math.abs(zoomNew-zoomCurrent) / numSteps;

        CameraUpdateQueue cameraUpdateQueue = new CameraUpdateQueue(map, onCameraIdleListener);
        // The loop starts at 1 and stops before `numSteps`, because step 0 is the current view and
        // the last step is queued separately below with the exact target values, so rounding in
        // the per-step deltas never leaves the camera short.
        for (int i = 1; i < numSteps; ++i)
        {
            double frac = 1.0 * i / numSteps;
            LatLng nextTarget = GeoDistance.interpolate(currentCameraPositionLatLng, latLng, frac);
            float nextZoom = zoomCurrent;
            if (zoomDecrease)
                nextZoom -= i * zoomDeltaSteps;
            else if (zoomIncrease)
                nextZoom += i * zoomDeltaSteps;

            float nextTilt = tiltCurrent;
            if (tiltDecrease)
                nextTilt -= i * tiltDeltaSteps;
            else if (tiltIncrease)
                nextTilt += i * tiltDeltaSteps;

            float nextBearing = bearingCurrent;
            if (bearingDecrease)
            {
                nextBearing = bearingCurrent - i*bearingDeltaSteps;
                // The wrap is applied once per step. For example, going from 10 by -20 in 4 steps
                // of 5, step 3 gives -5, which becomes 355.
                if (nextBearing < 0)
                    nextBearing += 360;
            }
            else if (bearingIncrease)
            {
                nextBearing = bearingCurrent + i*bearingDeltaSteps;
                // Going from 350 by +20 in 4 steps of 5, step 3 gives 365, which becomes 5,
                // keeping the bearing in 0 to 360.
                if (nextBearing >= 360)
                    nextBearing -= 360;
            }
            CameraPosition nextCameraPosition = CameraPosition.builder().target(nextTarget).zoom(nextZoom).tilt(nextTilt).bearing(nextBearing).build();
            CameraUpdate nextCameraUpdate = CameraUpdateFactory.newCameraPosition(nextCameraPosition);
            cameraUpdateQueue.enqueue(nextCameraUpdate, false,delayMs);
        }
        CameraPosition finalCameraPosition = CameraPosition.builder().target(latLng).zoom(zoomNew).tilt(tiltNew).bearing(bearingNew).build();
        CameraUpdate finalCameraUpdate = CameraUpdateFactory.newCameraPosition(finalCameraPosition);
        cameraUpdateQueue.enqueue(finalCameraUpdate,false,delayMs);
        // The queue is started only after every step, including the final one, has been enqueued.
        cameraUpdateQueue.start();

        return cameraUpdateQueue;
    }
}
