/*
 * Reverse-geocodes a coordinate into an AddressInfo with the platform Geocoder, shared through
 * static state. The Geocoder is created lazily on first use and then reused. failureCount counts
 * consecutive exceptions; after three, isAvailable and isEnabled report false until reset clears
 * both. Each result goes to the optional callback and is also returned.
 */
package com.obrivex.jbv1;

import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import java.util.List;
import java.util.Locale;

public abstract class GeocoderHelper {

    private static Geocoder geocoder = null;
    /**
     * Set back to 0 by any lookup that returns without throwing, even one with no address, so only
     * failures in a row count: three exceptions give 1, 2, 3, and then 3 < 3 fails.
     */
    private static int failureCount = 0;

    static void reset() {
        geocoder = null;
        failureCount = 0;
    }

    static AddressInfo reverseGeocode(double latitude, double longitude, final AddressCallback callback) {
        try {
            if (isAvailable()) {

                if (geocoder == null) {
                    geocoder = new Geocoder(JBV1App.getInstance().getApplicationContext(), Locale.getDefault());
                }
                // Runs synchronously on the calling thread and asks for at most one address, so
                // only the first match is used.
                List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                failureCount = 0;
                if (addresses != null && !addresses.isEmpty()) {
                    Address address = addresses.get(0);
                    String street = address.getThoroughfare();

                    String city = address.getLocality();
                    String region = address.getSubAdminArea();
                    String state = address.getAdminArea();
                    String country = address.getCountryName();
                    AddressInfo addressInfo = new AddressInfo(street, city, region, state, country);
                    if (callback != null) {
                        callback.onAddressResult(addressInfo);
                    }
                    return addressInfo;
                } else {
                    JBV1Util.logEvent("geocoder", "no result", 0);
                }
            }
        } catch (Exception exception) {
            Log.e("GeocoderAndroid", "error", exception);
            JBV1Util.logEventWithDetail("geocoder error", "exception", ++failureCount, exception.getMessage());
        }
        // Reached when there is no result, after an exception, or when the geocoder is
        // unavailable; the callback still fires, with null.
        if (callback != null) {
            callback.onAddressResult(null);
        }
        return null;

    }

    static boolean isAvailable() {
        return failureCount < 3 && Geocoder.isPresent();
    }

    static boolean isEnabled() {
        // Also requires the geocoderEnabled preference, which counts as false when unset.
        return isAvailable() && JBV1App.defaultPrefs.getBoolean("geocoderEnabled", false);
    }

    interface AddressCallback {
        void onAddressResult(AddressInfo addressInfo);
    }

}
