package com.obrivex.jbv1;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;

/** Camera helper of the cluster renderer; hands on to AngleUtil. */
public abstract class CameraUtil {

    static void fitBounds(Context context, GoogleMap map, LatLngBounds bounds) {
        AngleUtil.fitCameraToBounds(context, map, bounds);
    }
}
