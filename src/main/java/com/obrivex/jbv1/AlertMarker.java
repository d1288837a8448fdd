/*
 * Holds one map alert point, such as a camera, trap, lockout or plate-reader sighting, and can be
 * built from raw values, a PlateReading, a MarkRecord, an existing mark, or a long list of numeric
 * fields. Each constructor sets latitude and longitude and caches them in the position LatLng.
 * Most constructors also derive speedCount and speedValue from a bearing array, and later code
 * picks icons and labels from typeCode and that direction count. Static helpers compute bearings,
 * great-circle distances and angle differences, and updateFromLocation stores this mark's distance
 * and bearing from the current fix. removeUserMark deletes the mark from JBV1App.primaryDatabase
 * according to alertType and takes its marker off the map.
 */
package com.obrivex.jbv1;

import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

public class AlertMarker {
    /**
     * Display names that getSourceName looks up, using a source id as the index.
     */
    public final static String[] SOURCE_NAMES = new String[]{
            "User",
            "🇺🇸 🇨🇦 POI-Factory",
            "🌏 ExCam",
            "🌏 ALPR",
            "🇺🇸 🇨🇦 RDForum",
            "ExCam custom"};

    // Basic fields
    public long alertId;
    /**
     * Stays -1 until a constructor sets it. Constructors assign 0, 1 or 3, or copy the value from
     * a MarkRecord, and removeUserMark and getDisplayName treat 2 and 3 specially.
     */
    public int alertType = -1;
    public int typeCode;
    public int speedCount;                // 0=none, 1=one direction, 2=two directions
    public double latitude;
    public double longitude;
    public double speedValue;             // single bearing when speedCount==1, first of two when ==2
    public String text;

    // Runtime fields
    public LatLng position;
    /**
     * The first constructor sets this only for types below 20, and only for speedCount 1 or 2. The
     * PlateReading and MarkRecord constructors take their arrays as they are, and the array length
     * then decides speedCount.
     */
    float[] speedValues;                  // [] empty, [bearing] 1-way, [bearing1, bearing2] 2-way
    /**
     * The two long constructors start sourceCodeAlt equal to this.
     */
    public int sourceCode;
    public int sourceCodeAlt;
    public int extraI;
    public int extraJ;
    public long extraK;
    public long extraL;
    public int extraM;
    public int extraN;
    public int extraO;
    public float accuracy;
    public int extraQ;
    public int extraR;
    public long timestampMillis;
    public int lowSpeed;
    public int speedMph;
    public int speedKmh;
    /**
     * Bit field copied from MarkRecord.flags; bits 2 and 3 together encode a section start, end or
     * middle.
     */
    int sectionFlags;
    boolean isUserCreated;
    boolean isSection;
    boolean isSectionStart;
    boolean isSectionMiddle;
    boolean isSectionEnd;
    public int lastSeenIndex = -1;
    public double distanceAlong;
    public int ageSeconds;
    public Marker marker;
    public Circle circle;
    public boolean isAlerted;
    public boolean isMuted;
    public long firstSeenMillis;
    public long lastSeenMillis;
    public long expiresMillis;
    public double bearingCache;
    public ArrayList items;
    float lastRotation = -1.0f;
    String detail; // text from AlertDatabase.loadAlertDetails
    public long createdAtMillis;
    long updatedAtMillis;
    MapMarkerItem dataSource;
    AlertRow section;
    AlertOverlayRow alertGroup;
    View.OnClickListener clickListener;
    View.OnLongClickListener longClickListener;
    public double distanceMeters;
    public double bearingDegrees;
    public double headingDegrees;
    GridItem gridItem;
    public String label;
    public boolean isDisplayed;
    public boolean isHidden;
    public boolean isRemoved;
    public boolean isFlagged;
    boolean isInvalid;
    boolean isMapped;
    public int hitCount;
    public Marker secondaryMarker;
    public long pairedId;
    RoadGraphTiles.RoadSegment startPoint, endPoint;
    // lockouts: frequency window and radius, temperature in C at creation (-273 = none)
    public int tolerance;
    public int radius;
    public int temperature = -273;
    public boolean penalty;
    // map matching cache; nearestDistance -1 = not computed yet
    GeoBox searchBox;
    RoadGraphTiles.RoadSegment nearestEdge;
    float nearestDistance = -1f;

    /**
     * Unpacks both points and delegates to bearing, so the result is the initial compass bearing
     * from start to end, in [0, 360).
     */
    static double bearingBetween(LatLng start, LatLng end) {
        double startLatitude = start.latitude;
        double startLongitude = start.longitude;
        double finalLatitude = end.latitude;
        double finalLongitude = end.longitude;
        return bearing(startLatitude, startLongitude, finalLatitude, finalLongitude);
    }

    /**
     * True for codes 3, 5, 10, 11, 23, 24 and 40. Unlike isCameraType, it leaves out the red-light
     * codes 2 and 22 and the plate code 25.
     */
    static boolean isSpeedType(int t) {
        return t == 3 || t == 5 || t == 40 || t == 10 || t == 11 || t == 23 || t == 24;
    }

    /**
     * Constructor for marks given by type, direction count, position, bearing and text.
     * Types below 20 also get a bearing array and section flags.
     */
    AlertMarker(long alertId, int typeCode, int speedCount, double latitude, double longitude, double speedValue, String text) {
        // Codes below 20 get alertType 0 and codes of 20 and above get 1. The same threshold gates
        // the bearing and section setup below.
        this.alertType = typeCode < 20 ? 0 : 1;
        this.alertId = alertId;
        this.typeCode = typeCode;
        this.speedCount = speedCount;
        this.latitude = latitude;
        this.longitude = longitude;
        this.speedValue = speedValue;
        this.text = text;

        if (typeCode < 20) {
            // derive bearing array and section flags
            if (speedCount == 1) {
                speedValues = new float[]{(float) speedValue};
            } else if (speedCount == 2) {
                // For a two-way mark, the second bearing is the reverse of the first, wrapped into
                // [0, 360). For example, speedValue 200 gives 380, minus 360 gives 20, so
                // speedValues becomes [200, 20]. Any other speedCount leaves speedValues null.
                float b2 = (float) speedValue + 180;
                if (b2 >= 360) b2 -= 360;
                speedValues = new float[]{(float) speedValue, b2};
            }
            // Only codes 10 and 11 count as section ends here; this constructor never sets
            // isSectionMiddle.
            this.isSectionStart = typeCode == 10;
            this.isSectionEnd = typeCode == 11;
            this.isSection = this.isSectionStart || this.isSectionEnd;
        }
        position = new LatLng(this.latitude, this.longitude);
        // This constructor sets isMapped from isCameraType. The constructor without an id and the
        // two long constructors never assign it, so there it stays false.
        isMapped = isCameraType(this.typeCode);
    }

    /**
     * Constructor for a mark without id or text.
     *
     * @param speedCount   0=none, 1=one bearing, 2=two bearings
     * @param latitude     latitude
     * @param longitude    longitude
     * @param speedValue   first bearing value
     */
    AlertMarker(int typeCode, int speedCount, double latitude, double longitude, double speedValue) {
        // Only the basic fields and position are filled here; text, speedValues and the section
        // flags keep their defaults.
        this.alertId = 0;
        this.alertType = 0;
        this.typeCode = typeCode;
        this.speedCount = speedCount;
        this.latitude = latitude;
        this.longitude = longitude;
        this.speedValue = speedValue;
        position = new LatLng(this.latitude, this.longitude);
    }

    AlertMarker(PlateReading plateReading) {
        // Plate sightings use alertType 3 and type code 25. The reading's timestamp serves as
        // alertId, which removeUserMark passes to deletePlateMark.
        alertType = 3;
        alertId = plateReading.timestamp;
        typeCode = 25;
        latitude = plateReading.latitude;
        longitude = plateReading.longitude;
        text = plateReading.type;
        speedValues = plateReading.vectors;
        // Maps the vector count to a direction count. Length 1 or 2 gives that count, with the
        // first entry as speedValue. Null, empty or longer arrays give 0 and a speedValue of 0,
        // though speedValues still holds a longer array.
        if (speedValues != null && speedValues.length > 0) {
            if (speedValues.length == 1) {
                speedCount = 1;
                speedValue = speedValues[0];
            } else if (speedValues.length == 2) {
                speedCount = 2;
                speedValue = speedValues[0];
            } else {
                speedCount = 0;
                speedValue = 0;
            }
        } else {
            speedCount = 0;
            speedValue = 0;
        }
        position = new LatLng(latitude, longitude);
        isMapped = isCameraType(typeCode);
    }

    AlertMarker(MarkRecord record) {
        alertType = record.alertType;
        alertId = record.alertId;
        sectionFlags = record.flags;
        isUserCreated = record.userCreated;
        // Bit 2 alone marks a section start, bit 3 alone an end, and both together a middle. With
        // neither bit set, all three flags and isSection are false.
        isSectionStart = BitFlags.isSet(sectionFlags, 2) && !BitFlags.isSet(sectionFlags, 3);
        isSectionEnd = BitFlags.isSet(sectionFlags, 3) && !BitFlags.isSet(sectionFlags, 2);
        isSectionMiddle = BitFlags.isSet(sectionFlags, 3) && BitFlags.isSet(sectionFlags, 2);
        isSection = isSectionStart || isSectionMiddle || isSectionEnd;
        typeCode = record.getTypeCode();
        latitude = record.latitude;
        longitude = record.longitude;
        // Stores speedKmh from the record and converts it to rounded mph; for example, 50 km/h
        // times 0.6213712 is 31.07, which gives 31.
        speedMph = Math.round((speedKmh = record.speedKmh) * 0.6213712F);
        // Section marks get fixed text, and record.text is ignored for them.
        if (isSectionStart) {
            text = "Section control start";
        } else if (isSectionEnd) {
            text = "Section control end";
        } else if (isSectionMiddle) {
            text = "Section control middle";
        } else {
            String name = record.text;
            // names of user-created marks are hidden unless enabled
            if (name == null || isUserCreated && !JBV1App.showUserMarkText) {
                name = "";
            }
            text = name;
            // The literal string "null" is also shown as empty text.
            if ("null".equals(name)) {
                text = "";
            }
        }
        speedValues = record.bearings;
        // Uses the same length-to-count mapping as the PlateReading constructor.
        if (speedValues != null && speedValues.length > 0) {
            if (speedValues.length == 1) {
                speedCount = 1;
                speedValue = speedValues[0];
            } else if (speedValues.length == 2) {
                speedCount = 2;
                speedValue = speedValues[0];
            } else {
                speedCount = 0;
                speedValue = 0;
            }
        } else {
            speedCount = 0;
            speedValue = 0;
        }
        position = new LatLng(latitude, longitude);
        isMapped = isCameraType(typeCode);
    }

    /**
     * Fills position and the numeric extra fields. speedCount stays 0, while speedValues, text and
     * isMapped are left unset.
     */
    AlertMarker(long alertId, int typeCode, double latitude, double longitude, double speedValue, int sourceCode,
            int extraI, int extraJ, long extraK, long extraL, int extraM, int extraN, int extraO, long timestampMillis) {
        this.alertId = alertId;
        this.typeCode = typeCode;
        this.speedCount = 0;
        this.latitude = latitude;
        this.longitude = longitude;
        this.speedValue = speedValue;
        this.sourceCode = sourceCode;
        this.sourceCodeAlt = sourceCode;
        this.extraI = extraI;
        this.extraJ = extraJ;
        this.extraK = extraK;
        this.extraL = extraL;
        this.extraM = extraM;
        this.extraN = extraN;
        this.extraO = extraO;
        this.accuracy = 3e-05F;
        this.timestampMillis = timestampMillis;
        position = new LatLng(this.latitude, this.longitude);
    }

    /**
     * Same as the previous constructor, but it also takes extraQ and extraR.
     */
    AlertMarker(long alertId, int typeCode, double latitude, double longitude, double speedValue, int sourceCode,
            int extraI, int extraJ, long extraK, long extraL, int extraM, int extraN, int extraQ, int extraR,
            int extraO, long timestampMillis) {
        this.alertId = alertId;
        this.typeCode = typeCode;
        this.speedCount = 0;
        this.latitude = latitude;
        this.longitude = longitude;
        this.speedValue = speedValue;
        this.sourceCode = sourceCode;
        this.sourceCodeAlt = sourceCode;
        this.extraI = extraI;
        this.extraJ = extraJ;
        this.extraK = extraK;
        this.extraL = extraL;
        this.extraM = extraM;
        this.extraN = extraN;
        this.extraQ = extraQ;
        this.extraR = extraR;
        this.extraO = extraO;
        this.accuracy = 3e-05F;
        this.timestampMillis = timestampMillis;
        position = new LatLng(this.latitude, this.longitude);
    }

    /**
     * Returns the smallest angle between two bearings. For inputs in [0, 360) the result lies in
     * [0, 180]; for example, 350 and 10 differ by 340, which folds to 20.
     */
    static double angularSeparation(double a, double b) {
        double diff = Math.abs(a - b);
        return diff > 180 ? 360 - diff : diff;
    }

    /**
     * Float form of angularSeparation, with the same folding for differences above 180.
     */
    static float angularDifference(float a, float b) {
        float diff = Math.abs(a - b);
        return diff > 180.0f ? 360.0f - diff : diff;
    }

    /** Angular difference carrying the sign of the turn from b to a. */
    static float signedAngularDifference(float a, float b) {
        float diff = angularDifference(a, b);
        // Shifts a - b into [-180, 180) before testing the sign. For a = 10 and b = 350: -340 +
        // 540 = 200, 200 % 360 = 200, and 200 - 180 = 20, which is positive, so the result is +20.
        // Swapping the two inputs gives -20.
        if ((a - b + 540.0f) % 360.0f - 180.0f > 0.0f) {
            return diff;
        }
        return -diff;
    }

    /**
     * Computes the forward-azimuth terms and takes atan2, which yields -180 to 180. Adding 360 and
     * taking the remainder maps that into [0, 360). Moving due east along the equator gives y > 0
     * and x = 0, so the result is 90.
     */
    protected static double bearing(double lat1, double lng1, double lat2, double lng2) {
        double lat1Rad = Math.toRadians(lat1);
        double lat2Rad = Math.toRadians(lat2);
        double deltaLngRad = Math.toRadians(lng2 - lng1);
        double y = Math.sin(deltaLngRad) * Math.cos(lat2Rad);
        double x = Math.cos(lat1Rad) * Math.sin(lat2Rad) - Math.sin(lat1Rad) * Math.cos(lat2Rad) * Math.cos(deltaLngRad);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /** Great-circle distance diagonal of a bounds, in meters. */
    static double builderDiagonalMeters(LatLngBounds.Builder builder) {
        // Builds the bounds from the builder's included points and measures them through
        // boundsDiagonalMeters.
        return boundsDiagonalMeters(builder.build());
    }

    /** Great-circle distance diagonal of a bounds, in meters. */
    static double boundsDiagonalMeters(LatLngBounds bounds) {
        // Measures from the northeast corner to the southwest corner, giving the corner-to-corner
        // span of the box.
        return distanceBetweenMeters(bounds.northeast, bounds.southwest);
    }

    /**
     * Haversine in cosine form: the term under sqrt is the haversine of the central angle, and
     * asin of its root is half that angle. Multiplying by the diameter instead of the radius
     * therefore gives the full arc. Points one degree of latitude apart come out at about 111,195
     * m.
     */
    protected static double haversineMeters(double lat1, double lon1, double lat2, double lon2) {
        final double p = 0.017453292519943295; // degrees to radians
        return Math.asin(Math.sqrt(0.5 - Math.cos((lat2 - lat1) * p) / 2.0
                + Math.cos(lat1 * p) * Math.cos(lat2 * p)
                * (1.0 - Math.cos((lon2 - lon1) * p)) / 2.0)) * 12742.0 * 1000.0; // Earth diameter in km, to meters
    }

    /** Great-circle distance between two lat/lng points, in meters. */
    static double distanceBetweenMeters(LatLng start, LatLng end) {
        return haversineMeters(start.latitude, start.longitude, end.latitude, end.longitude);
    }

    /**
     * Negative ids and ids past the array end return "Unknown" instead of indexing out of bounds.
     */
    protected static String getSourceName(int id) {
        if (id < 0 || id >= SOURCE_NAMES.length) return "Unknown";
        return SOURCE_NAMES[id];
    }

    /**
     * Any count other than 1 or 2, including 0 and negative values, is shown as all directions.
     */
    protected static String getDirectionName(int speedCount) {
        switch (speedCount) {
            case 1:
                return "1 Way";
            case 2:
                return "2 Way";
            default:
                return "All Way";
        }
    }

    /**
     * Returns the full label for each type code. Codes 4, 7 and 8 return configurable labels from
     * JBV1App, and any unlisted code returns "Other".
     */
    protected static String typeLabelFor(int typeCode) {
        switch (typeCode) {
            case -1:
                return "Whitelist";
            case 0:
                return "Lockout Manual";
            case 1:
                return "Lockout Auto";
            case 2:
                return "Red Light Cam (user mark)";
            case 3:
                return "Speed Cam (user mark)";
            case 4:
                return JBV1App.otherLabel;
            case 5:
                return "Speed Trap";
            case 6:
                return "Pothole";
            case 7:
                return JBV1App.otherLabel2;
            case 8:
                return JBV1App.otherLabel3;
            case 9:
                return "Range";
            case 10:
                return "Begin average speed";

            case 11:
                return "End average speed";
            case 22:
                return "Red Light Cam";
            case 23:
                return "Speed Cam";
            case 24:
                return "Combo Cam";
            case 25:
                return "ALPR";
            case 40:
                return "VASCAR Zone";
            default:
                return "Other";
        }
    }

    /**
     * Short codes for the same set of types as typeLabelFor. Codes 2 and 22 share "RLCam", 3 and
     * 23 share "SpdCam", and unlisted codes give "Oth".
     */
    protected static String shortTypeLabelFor(int typeCode) {
        switch (typeCode) {
            case -1:
                return "WL";
            case 0:
                return "LM";
            case 1:
                return "LA";
            case 2:
                return "RLCam";
            case 3:
                return "SpdCam";
            case 4:
                return JBV1App.otherCode;
            case 5:
                return "SpdTrp";
            case 6:
                return "Pothole";
            case 7:
                return JBV1App.otherCode2;
            case 8:
                return JBV1App.otherCode3;
            case 9:
                return "Rng";
            case 10:
                return "BegAvg";
            case 11:
                return "EndAvg";
            case 22:
                return "RLCam";
            case 23:
                return "SpdCam";
            case 24:
                return "Combo";
            case 40:
                return "vascar";
            case 25:
                return "ALPR";
            default:
                return "Oth";
        }
    }

    /**
     * Camera-like types decide isMapped in the constructors that call this. Lockouts, whitelist,
     * pothole, range and the configurable codes 4, 7 and 8 return false.
     */
    static boolean isCameraType(int t) {
        switch (t) {
            case 2:
            case 3:
            case 5:
            case 10:
            case 11:
            case 22:
            case 23:
            case 24:
            case 25:
            case 40:
                return true;
            default:
                return false;
        }
    }

    /**
     * Chooses the delete by alertType. Type 3 removes a plate mark, and type 2 removes either a
     * mark or another user's mark depending on isUserCreated. Anything else deletes the mark, plus
     * its paired mark when pairedId is nonzero. isRemoved and the map cleanup happen only after
     * the deletes return; an exception is logged and skips them.
     */
    void removeUserMark() {
        try {
            if (alertType == 3) {
                JBV1App.primaryDatabase.deletePlateMark(alertId);
            } else if (alertType == 2) {
                if (isUserCreated) JBV1App.primaryDatabase.deleteMark(alertId);
                else JBV1App.primaryDatabase.deleteOtherUserMark(alertId);
            } else {
                JBV1App.primaryDatabase.deleteMark(alertId);
                if (pairedId != 0)
                    JBV1App.primaryDatabase.deleteMark(pairedId);
            }
            isRemoved = true;
            //  clear map marker from map
            if (null != marker) {
                // Removes the marker from the map and from JBV1App.mapMarkers, then clears the
                // reference so the removal cannot be repeated.
                marker.remove();
                JBV1App.mapMarkers.remove(marker);
                marker = null;
            }
        } catch (Exception ex) {
            Log.e("Mark", "Error removing a user mark", ex);
        }
    }

    /**
     * The bearing is measured from the given fix toward this mark, not from the mark toward the
     * fix.
     */
    void updateBearing(double lat, double lng) {
        bearingDegrees = bearingFrom(lat, lng);
    }

    void updateDistance(double lat, double lng) {
        distanceMeters = distanceFrom(lat, lng);
    }

    /**
     * Keeps position, latitude and longitude in step. The distance and bearing methods read
     * latitude and longitude, while map code reads position.
     */
    void setPosition(LatLng pos) {
        this.position = pos;
        this.latitude = pos.latitude;
        this.longitude = pos.longitude;
    }

    void pulseMarker(GoogleMap map, int color) {
        // Does nothing without a map or an existing marker. The circle is drawn at this mark's
        // coordinates with the caller's color.
        if (map == null || marker == null) return;
        AngleUtil.implodingCircle(map, new LatLng(latitude, longitude), 600, 0xFFFFFFFF, 0x22FFFFFF, color);
    }

    /**
     * Update both distance and bearing from a single snapshot pair.
     *
     * @param lat current latitude
     * @param lng current longitude
     */
    void updateFromLocation(double lat, double lng) {
        updateDistance(lat, lng);
        updateBearing(lat, lng);
    }

    double bearingFrom(double lat, double lng) {
        return bearing(lat, lng, latitude, longitude);
    }

    double distanceFrom(double lat, double lng) {
        return haversineMeters(lat, lng, latitude, longitude);
    }

    float getMarkerScale() {
        // One-way marks are drawn larger, at 0.67. Plate-reader marks (type 25) use 0.50, like
        // two-way and undirected marks.
        return (speedCount == 1 && typeCode != 25) ? 0.67f : 0.50f;
    }

    /**
     * Picks a drawable by typeCode. When current is true, speedCount selects a two-way or one-way
     * variant; otherwise each type falls back to its generic icon. For example, a current type 23
     * mark with speedCount 1 that is not a section gets alert_marker_new_stationary.
     */
    int getIconRes(boolean current) {
        switch (typeCode) {
            case 22:
            case 2:
                if (current && speedCount == 2) return R.drawable.alert_marker_rlcam_new;
                if (current && speedCount == 1) return R.drawable.alert_marker_rlcam_new_1way;
                return R.drawable.alert_marker_rlcam_new_other;

            case 23:
            case 3:
                // For speed cams, isSection switches every branch to a section-control icon.
                if (current && speedCount == 2) {
                    if (isSection) return R.drawable.alert_marker_new_poc;
                    return R.drawable.alert_marker_new_combo;
                } else if (current && speedCount == 1 && !isSection) return R.drawable.alert_marker_new_stationary;
                else if (current && speedCount == 1 && isSection) return R.drawable.alert_marker_poc;
                else if (isSection) return R.drawable.alert_marker_poc_new;
                return R.drawable.alert_marker_new_speed;

            case 5:
                return current && speedCount == 2 ? R.drawable.alert_marker_trap_new :
                        current && speedCount == 1 ? R.drawable.alert_marker_trap_new_1way :
                                R.drawable.alert_marker_trap_new_other;

            case 6:
                return current && speedCount == 2 ? R.drawable.alert_marker_pothole_new :
                        current && speedCount == 1 ? R.drawable.alert_marker_pothole_new_1way :
                                R.drawable.alert_marker_pothole_new_other;

            // Average-speed markers ignore speedCount and change only with current.
            case 10:
            case 11:
                if (current) return R.drawable.alert_marker_poc;
                else return R.drawable.alert_marker_poc_new;
            // Type 40 shares the speed-trap drawables with type 5.
            case 40:
                return current && speedCount == 2 ? R.drawable.alert_marker_trap_new :
                        current && speedCount == 1 ? R.drawable.alert_marker_trap_new_1way :
                                R.drawable.alert_marker_trap_new_other;

            case 25:
                return current && speedCount == 2 ? R.drawable.alert_marker_alpr_new :
                        current && speedCount == 1 ? R.drawable.alert_marker_alpr_new_1way :
                                R.drawable.alert_marker_alpr;

            case 24:
                return current && speedCount == 2 ? R.drawable.alert_marker_combo_new :
                        current && speedCount == 1 ? R.drawable.alert_marker_combo_new_1way :
                                R.drawable.alert_marker_combo_new_other;

           default:
                return current && speedCount == 2 ? R.drawable.alert_marker_other_new :
                        current && speedCount == 1 ? R.drawable.alert_marker_other_new_1way :
                                R.drawable.alert_marker_other_new_other;
        }
    }

    /**
     * Return the base marker drawable resource ID.
     *
     * @return drawable resource ID
     */
    int getBaseIconRes() {
        // Base icon per type, independent of direction and current state. Type 40 gets its own
        // amber drawable here, although getIconRes gives it the trap set.
        switch (typeCode) {
            case 22:
            case 2:
                return R.drawable.alert_marker_rlcam;
            case 23:
            case 3:
                return R.drawable.alert_marker_speed;
            case 5:
                return R.drawable.alert_marker_trap;
            case 6:
                return R.drawable.alert_marker_pothole;
            case 10:
            case 11:
                return R.drawable.alert_marker_poc;
            case 40:
                return R.drawable.alert_marker_amber;
            case 25:
                return R.drawable.alert_marker_alpr;
            case 24:
                return R.drawable.alert_marker_combo;

            default:
                return R.drawable.alert_marker_other;
        }
    }

    /**
     * Get display name for details overlay
     *
     * @return display name with section control context if applicable
     */
    String getDisplayName() {
        // Only alertType 2 marks get section-control names here; other section marks fall through
        // to the type label.
        if (alertType == 2) {
            if (isSectionStart) {
                return "Section control start";
            } else if (isSectionMiddle) {
                return "Section control middle";
            } else if (isSectionEnd) {
                return "Section control end";
            }
        }
        return typeLabelFor(typeCode);
    }

    LatLng getPosition() {
        return position;
    }

    String getDirectionLabel() {
        return getDirectionName(speedCount);
    }

    String getTypeLabel() {
        return typeLabelFor(typeCode);
    }

    String getShortTypeLabel() {
        return shortTypeLabelFor(typeCode);
    }

    /**
     * Counts as linked while either section or gridItem is set.
     */
    boolean isLinked() {
        return this.section != null || this.gridItem != null;
    }

    /**
     * Has AlertTableUtil clear this mark's row first, then its grid item.
     */
    void refreshAlertState() {
        AlertTableUtil.clearMarkRow(this);
        AlertTableUtil.clearMarkGridItem(this);
    }

    /**
     * Constructor for a saved mark.
     */
    AlertMarker(AlertMarker s) {
        // The copy always gets alertType 1, whatever the source's type. Only the fields listed
        // here are copied; speedValues, section flags and map objects are not.
        this.alertType = 1;
        this.alertId = s.alertId;
        this.typeCode = s.typeCode;
        this.speedCount = s.speedCount;
        this.latitude = s.latitude;
        this.longitude = s.longitude;
        this.speedValue = s.speedValue;
        this.text = s.text;
        this.lowSpeed = s.lowSpeed;
        this.speedMph = s.speedMph;
        // When speedMph equals lowSpeed, km/h is derived from mph, so 30 mph gives round(48.28) =
        // 48. Otherwise lowSpeed itself is used as the km/h value.
        if (this.speedMph == this.lowSpeed) {
            this.speedKmh = Math.round(this.speedMph * 1.609344F);
        } else {
            this.speedKmh = this.lowSpeed;
        }

        // Builds a new LatLng from the copied coordinates rather than sharing the source's
        // position object.
        position = new LatLng(latitude, longitude);
        isMapped = isCameraType(typeCode);
    }
}
