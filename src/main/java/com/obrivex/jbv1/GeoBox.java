/*
 * Axis-aligned latitude/longitude rectangle with cached corners, center, a distance value and
 * LatLngBounds. A box comes from one of five sources: a center and radius, explicit
 * north/east/south/west edges, a Web Mercator tile x/y/zoom, an existing LatLngBounds, or
 * GeoBoxBuilder. The builder grows min/max extents over the points and boxes added to it. Each
 * constructor sets the edge fields first and derives the rest from them. contains, distanceTo and
 * toPolygonOptions only read those fields afterwards.
 */
package com.obrivex.jbv1;

import geo.GeoDistance;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolygonOptions;

public class GeoBox {
    LatLngBounds bounds = null;            // Lat-Long bounds rectangle on the earth
    /**
     * Holds the value AlertMarker.haversineMeters returns for the south-west and north-east
     * corners (distanceBetweenMeters in the bounds constructor), not a computed area.
     */
    double area = 0;
    LatLng northEast;
    LatLng southEast;
    LatLng southWest;
    LatLng northWest;

    LatLng center;
    double north;
    double east;
    double south;
    double west;

    public static final class GeoBoxBuilder {
        int pointCount = 0;

        /**
         * Sentinels outside any valid coordinate, so the first added point replaces both min and
         * max; build finds 500 still in place when nothing was added.
         */
        double minLat = 500;
        double maxLat = -500;
        double maxLng = -500;
        double minLng = 500;

        private double bearing_degrees = 0;

        public GeoBoxBuilder() {
        }

        private void expandToInclude(LatLng latLng) {
            if (latLng.latitude < minLat) {
                minLat = latLng.latitude;
            }
            if (latLng.latitude > maxLat) {
                maxLat = latLng.latitude;
            }
            if (latLng.longitude > maxLng) {
                maxLng = latLng.longitude;
            }
            if (latLng.longitude < minLng) {
                minLng = latLng.longitude;
            }
            pointCount++;
        }

        /**
         * Returns null for an empty builder. With a nonzero bearing, the two extreme corners go
         * through GeoDistance.offset with angles 0, 90, 180 and 270, and the extents are read back
         * from the resulting points. With bearing 0, the extents are used as collected.
         */
        public GeoBox build() {
            if ((this.minLat == 500.) || (this.minLng == 500.))
                return null;
            if (this.bearing_degrees != 0) {
                LatLng ne = new LatLng(this.maxLat, this.maxLng);
                LatLng sw = new LatLng(this.minLat, this.minLng);
                LatLng northEast_p = GeoDistance.offset(ne, this.bearing_degrees, 0.0);
                LatLng northWest_p = GeoDistance.offset(ne, this.bearing_degrees, 90.0);
                LatLng southWest_p = GeoDistance.offset(sw, this.bearing_degrees, 180.0);
                LatLng southEast_p = GeoDistance.offset(sw, this.bearing_degrees, 270.0);

                this.maxLat = northEast_p.latitude;
                this.maxLng = northWest_p.longitude;
                this.minLat = southWest_p.latitude;
                this.minLng = southEast_p.longitude;
            }
            // The argument order is north, east, south, west, matching the four-double
            // constructor.
            return new GeoBox(this.maxLat, this.maxLng, this.minLat, this.minLng);
        }

        public GeoBoxBuilder addPoint(LatLng point) {
            expandToInclude(point);
            return this;
        }

        /**
         * Two opposite corners suffice because the box is axis-aligned.
         */
        public GeoBoxBuilder addBox(GeoBox box) {
            expandToInclude(box.getNorthEast());
            expandToInclude(box.getSouthWest());
            return this;
        }

        public GeoBoxBuilder setBearing(double degrees) {
            this.bearing_degrees = degrees;
            return this;
        }
    }

    GeoBox(LatLng center, double radiusInMeters) {
        this.center = center;
        computeCorners(center.latitude, center.longitude, radiusInMeters);
    }

    GeoBox(double latitude, double longitude, double radiusInMeters) {
        this.center = new LatLng(latitude, longitude);
        computeCorners(latitude, longitude, radiusInMeters);
    }

    /**
     * Uses the spherical destination-point formula with angular distance radius/R for bearings 0,
     * 90, 180 and -90. It keeps the north and south latitudes and the east and west longitudes as
     * edges. Example: 1000 m gives radiusRad of about 1.57e-4, so at the equator north and east
     * both move by about 0.009 degrees.
     */
    private void computeCorners(double centerLat, double centerLon, double radiusInMeters) {
        final double R = 6371000; // Radius of the Earth in meters
        double radiusRad = radiusInMeters / R;

        double latRad = Math.toRadians(centerLat);
        double lonRad = Math.toRadians(centerLon);

        double sinLat = Math.sin(latRad);
        double cosLat = Math.cos(latRad);
        double sinRadius = Math.sin(radiusRad);
        double cosRadius = Math.cos(radiusRad);

        // Calculations for North, East, South, West
        double cosBearing = Math.cos(Math.toRadians(0));
        // North
        double northLatRad = Math.asin(sinLat * cosRadius + cosLat * sinRadius * cosBearing);

        // East
        cosBearing = Math.cos(Math.toRadians(90));
        double sinBearing = Math.sin(Math.toRadians(90));
        double eastLatRad = Math.asin(sinLat * cosRadius + cosLat * sinRadius * cosBearing);
        // The atan2 term grows roughly as 1/cosLat. At latitude 60, cosLat is 0.5, so the same
        // 1000 m widens east to about 0.018 degrees, twice the north offset.
        double eastLonRad = lonRad + Math.atan2(sinBearing * sinRadius * cosLat, cosRadius - sinLat * Math.sin(eastLatRad));

        // South
        cosBearing = Math.cos(Math.toRadians(180));
        double southLatRad = Math.asin(sinLat * cosRadius + cosLat * sinRadius * cosBearing);

        // West
        cosBearing = Math.cos(Math.toRadians(-90));
        sinBearing = Math.sin(Math.toRadians(-90));
        double westLatRad = Math.asin(sinLat * cosRadius + cosLat * sinRadius * cosBearing);
        double westLonRad = lonRad + Math.atan2(sinBearing * sinRadius * cosLat, cosRadius - sinLat * Math.sin(westLatRad));

        // Convert back to degrees
        north = Math.toDegrees(northLatRad);
        // Only longitudes are kept for east and west; their latitudes serve just inside the atan2
        // above.
        east = Math.toDegrees(eastLonRad);
        south = Math.toDegrees(southLatRad);
        west = Math.toDegrees(westLonRad);

        northEast = new LatLng(north, east);
        southEast = new LatLng(south, east);
        southWest = new LatLng(south, west);
        northWest = new LatLng(north, west);

        area = AlertMarker.haversineMeters(south, west, north, east);
        center = new LatLng((north + south) / 2, (east + west) / 2);
        // bounds is still null at this point, so getBounds builds it from the new corners.
        bounds = getBounds();
    }

    GeoBox(double n, double e, double s, double w) {
        this.north = n;
        this.east = e;
        this.south = s;
        this.west = w;

        area = AlertMarker.haversineMeters(south, west, north, east);
        center = new LatLng((north + south) / 2, (east + west) / 2);
        northEast = new LatLng(north, east);
        southEast = new LatLng(south, east);
        southWest = new LatLng(south, west);
        northWest = new LatLng(north, west);
        bounds = getBounds();
    }

    // Convert tile Y coordinate to latitude
    static double tileLatitude(int y, int z) {
        // Example: y 0 at zoom 1 gives n = pi, and atan(sinh(pi)) is about 85.05 degrees, the Web
        // Mercator limit; y 1 gives n = 0, which is latitude 0.
        double n = Math.PI - 2 * Math.PI * y / Math.pow(2, z);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }


    // Convert tile X coordinate to longitude
    static double tileLongitude(int x, int z) {
        // Example: x 1 at zoom 1 gives 0.5 * 360 - 180 = 0, and x 2 gives 180, the east edge of
        // the last tile.
        return x / Math.pow(2, z) * 360 - 180;
    }

    /**
     * A tile spans from its own index to the next, so south reads y + 1 and east reads x + 1.
     */
    GeoBox(int x, int y, int z) {
        this.north = tileLatitude(y, z);
        this.south = tileLatitude(y + 1, z);
        this.west = tileLongitude(x, z);
        this.east = tileLongitude(x + 1, z);

        area = AlertMarker.haversineMeters(south, west, north, east);
        center = new LatLng((north + south) / 2, (east + west) / 2);

        northEast = new LatLng(north, east);
        southEast = new LatLng(south, east);
        southWest = new LatLng(south, west);
        northWest = new LatLng(north, west);
        bounds = getBounds();
    }

    GeoBox(LatLngBounds bounds) {
        // A null bounds leaves every field at its default: edges 0 and corners, center and bounds
        // null.
        if (bounds != null) {
            this.north = bounds.northeast.latitude;
            this.east = bounds.northeast.longitude;
            this.south = bounds.southwest.latitude;
            this.west = bounds.southwest.longitude;

            area = AlertMarker.distanceBetweenMeters(bounds.southwest, bounds.northeast);
            center = bounds.getCenter();
            northEast = bounds.northeast;
            southEast = new LatLng(south, east);
            southWest = bounds.southwest;
            northWest = new LatLng(north, west);
            this.bounds = bounds;
        }
    }

    boolean contains(LatLng p) {
        // Inclusive on all four edges, and read as written, so a west value above east contains
        // nothing.
        return p.latitude >= south && p.latitude <= north && p.longitude >= west && p.longitude <= east;
    }

    double distanceTo(LatLng p) {
        // Measured from the center, not the nearest edge, so even points inside get a nonzero
        // distance unless they sit on the center.
        return AlertMarker.distanceBetweenMeters(center, p);
    }

    LatLng getNorthEast() {
        return northEast;
    }

    LatLng getNorthWest() {
        return northWest;
    }

    PolygonOptions toPolygonOptions() {
        LatLng point = this.getNorthEast();
        PolygonOptions rectOptions = new PolygonOptions();
        // The corners run counter-clockwise from the north-east, and the first point is repeated
        // to close the ring; geodesic makes the map draw each edge as a great-circle segment.
        rectOptions
                .geodesic(true)
                .add(point)
                .add(this.getNorthWest())
                .add(this.getSouthWest())
                .add(this.getSouthEast())
                .add(point);
        return rectOptions;
    }

    LatLng getSouthEast() {
        return southEast;
    }

    LatLng getSouthWest() {
        return southWest;
    }

    LatLngBounds getBounds() {
        // Built at most once and then cached; LatLngBounds rejects a south latitude above the
        // north one.
        if (bounds == null) {
            bounds = new LatLngBounds(southWest, northEast);
        }
        return bounds;
    }
}
