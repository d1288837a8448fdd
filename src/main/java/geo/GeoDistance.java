package geo;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

/**
 * Distances and offsets on the earth's surface (great circle), handed on to maps-utils'
 * SphericalUtil. Distances are in metres, headings in degrees clockwise from north.
 */
public final class GeoDistance {

    private GeoDistance() {
    }

    public static double distance(LatLng from, LatLng to) {
        return SphericalUtil.computeDistanceBetween(from, to);
    }

    public static double distanceBetween(LatLng from, LatLng to) {
        return SphericalUtil.computeDistanceBetween(from, to);
    }

    /** The point reached from {@code from} after {@code distance} metres along {@code heading}. */
    public static LatLng offset(LatLng from, double distance, double heading) {
        return SphericalUtil.computeOffset(from, distance, heading);
    }

    public static LatLng offsetPoint(LatLng from, double distance, double heading) {
        return SphericalUtil.computeOffset(from, distance, heading);
    }

    /** The point at {@code fraction} (0 to 1) of the way from {@code from} to {@code to}. */
    public static LatLng interpolate(LatLng from, LatLng to, double fraction) {
        return SphericalUtil.interpolate(from, to, fraction);
    }
}
