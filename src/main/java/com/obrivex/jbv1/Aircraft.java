package com.obrivex.jbv1;

import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.json.JSONArray;
import org.json.JSONObject;

public class Aircraft {
    final String sessionToken;
    int sourceType;
    int feedIndex;
    long sampleTime;
    long lastContact;
    String callsign = "";
    String registration = "";

    String displayName = "";
    boolean isOnGround;
    long firstSeen = 0L;
    long recordId = -1;
    boolean isBlocked = false;
    String country = "";
    String manufacturer = "";
    String typeDescription = "";
    long[] sourceTimes = new long[]{0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L};
    long dateAdded = 0L;

    String aircraftType = "";
    String aircraftModel = "";

    String fallbackName = "";
    String arrival = "";
    String departure = "";
    String remarks = "";
    String notes = "";
    String airline = "";          // owner or operator name
    String serialNumber = "";     // airline ICAO code
    String callsignCode = "";
    String airportCode = null;    // ICAO type description, e.g. "L2J"
    boolean visible = true;
    String iataCode = null;
    String operatorName = "";
    String category;
    char categoryCode = ' ';
    String ownerName = "";
    int pendingCount;
    boolean isMilitary;
    boolean isHelicopter;
    int statusCode = 0;
    int priority = -2;
    double maxDistance = 99.0;    // rssi of carputer feeds, 99 = none
    int speedKnots = 0;
    int heading = 0;
    int ownerType = 0;

    int engineCategory = 1;       // class: 0 no engine, 1 light, 4 helicopter, 99 other
    int engineTypeCode = -1;      // 1 piston, 2 turboprop, 3 jet, 4 electric
    int engineCount = 0;
    int seatCount = 0;
    boolean isAirborne;
    double speedValue = 0.0;      // track, degrees
    JSONArray jsonRoutes = null;
    JSONObject jsonDetails = null;
    JSONObject jsonStatus = null;
    JSONObject jsonOwner = null;
    JSONArray jsonHistory = null;
    final Object trailLock = new Object();
    boolean trailLoaded = false;
    boolean isLoading = false;
    boolean onGround = false;
    long trailTime = 0L;
    double offsetX;
    double offsetY;

    GridItem gridItem;
    boolean watched = false;
    boolean isTracked = false;
    boolean hasAlert = false;
    boolean isNew = false;
    boolean isSelected = false;
    boolean isPinned = false;
    boolean isMarked = false;
    boolean hidden = false;
    long timestamp = 0L;
    boolean isEmergencyState;
    Marker marker;
    TrackPath path;
    boolean hasRoute = false;
    boolean hasImage = false;     // close to the route (see AircraftClient.updateAircraftDerived)
    boolean isFavorite = false;
    boolean hasPhoto = false;
    Polyline trackLine;
    boolean isFlagged = false;
    boolean isDirty = false;

    double altitudeFeet = 0.0;
    double verticalRate = 0.0;
    double groundSpeed = 0.0;

    double bearing = 0.0;
    double distance;
    int altitude;
    double relativeBearing;
    int relativeAltitude;
    long age;

    LatLng position;
    double longitude;
    double latitude;

    long startTime = 0L;
    long endTime = 0L;            // elapsed time last listed or heard
    boolean counterOverflow;
    int counter;

    public long lastUpdateTime = 0L;

    char iconCode = ' ';
    AircraftInfo airport = null;  // type record of the aircraft
    String label = null;          // tag, e.g. "LE"
    AlertRow markerIcon = null;
    AlertOverlayRow iconSet = null;

    View.OnClickListener clickListener = null;
    View.OnLongClickListener longClickListener = null;

    // identity and type from the feeds and the registries
    String icao;
    String model = "";
    String typeCode;
    String operator = "";
    String altRegistration = "";
    String fr24Id;
    String radarboxId;
    String feedId;
    String squawk;
    char sourceCode = ' ';
    int frequency;
    boolean isUat;
    boolean isUs;
    boolean isLight;
    boolean isJet;
    boolean isTwin;
    boolean lookupDone;
    boolean needsMatch;
    boolean positionEstimated;
    boolean highlighted;
    float bearingDelta;
    long nextProximityCheck;
    JSONObject fr24TrailJson;
    JSONObject radarboxTrailJson;

    // law-enforcement flags set by AircraftClient.flagLawEnforcement and the proximity rule
    boolean suspicious;
    boolean suspiciousTag;
    boolean suspiciousCall;
    boolean suspiciousTail;
    boolean suspiciousOperator;
    boolean suspiciousPath;
    boolean suspiciousMo;

    public Aircraft() {
        this.sessionToken = AppUtil.newSessionToken();
        this.path = new TrackPath();
    }

    // Builds a three-character code from engine category, first digit of engine count and engine type.
    String buildCode() {
        int categoryChar = this.engineCategory == 1 ? 76 : (this.engineCategory == 4 ? 72 : 79);
        char countChar = '\u0001';
        try {
            countChar = String.valueOf(this.engineCount).charAt(0);
        } catch (Exception e) {
        }

        int engineChar = this.engineTypeCode == 3 ? 74 : (this.engineTypeCode == 1 ? 80 : (this.engineTypeCode == 2 ? 84 : 79));
        if (this.airportCode == null) {
            this.airportCode = "" + (char) categoryChar + countChar + (char) engineChar;
        }

        return this.airportCode;
    }

    GeoPoint newInfoViewModel() {
        return new GeoPoint(this);
    }

    String getSessionToken() {
        return sessionToken;
    }

    String getDisplayName() {
        if (isBlocked) {
            return "blocked";
        } else if (registration.length() > 0) {
            return registration;
        } else if (callsign.length() > 0) {
            return callsign;
        } else if (arrival.length() > 0) {
            return arrival;
        } else {
            return "N/A";
        }
    }

    String getDescription() {
        if (manufacturer != null) {
            return (manufacturer + " " + getName()).trim();
        }
        return getName();
    }

    String getShortLabel() {
        String label = "N/A";
        if (typeCode != null && typeCode.length() > 0) {
            label = typeCode;
        } else if (model != null && model.length() > 0 ) {
            label = model;
        } else if (fallbackName != null && fallbackName.length() > 0) {
            label = fallbackName;
        }
        if (airportCode != null && airportCode.length() > 0) {
            label = "(" + airportCode + ") " +  AppUtil.safeText(manufacturer) + " " + label;
        } else if (airport != null) {
            label = "(" + airport.description + ") " + AppUtil.safeText(airport.manufacturerCode)+ " " + airport.icao;
        }
        return label;
    }

    String getName() {
        String label = "N/A";
        if (typeCode != null && !typeCode.isEmpty()) {
            label = typeCode;
        } else if (model != null && !model.isEmpty()) {
            label = model;
        } else if (fallbackName != null && !fallbackName.isEmpty()) {
            label = fallbackName;
        }
        if (airportCode != null && !airportCode.isEmpty()) {
            label = "(" + airportCode +  ") " +  label;
        } else if (airport != null) {
            label = "(" + airport.description +  ") " +  airport.icao;
        }
        return label;
    }

    boolean hasMarker() {
        return markerIcon != null || gridItem != null;
    }

    void refresh() {
        AlertTableUtil.clearAircraftRow(this);
        AlertTableUtil.clearAircraftGridItem(this);
    }

    void setOnGround(boolean increment) {
        if (increment) {
            if (this.counter > 1) {
                this.onGround = true;
            } else {
                ++this.counter;
            }
        } else if (this.counter < 1) {
            this.onGround = false;
        } else {
            --this.counter;
        }

    }

    void setPosition(double latitude, double longitude) {
        if (latitude != this.latitude || longitude != this.longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.position = new LatLng(latitude, longitude);
        }
    }

    public Aircraft(String callsign, String country, String displayName, int ownerType, String airline, int categoryCode,
            int engineType, String typeDescription, String aircraftType, int engineCount, int seatCount) {
        this.sessionToken = null;
        this.icao = callsign;
        this.country = country;
        this.registration = displayName;
        this.airline = airline;
        this.ownerType = ownerType;
        if (categoryCode == 4 || categoryCode == 5) {
            engineCategory = 1;
        } else if (categoryCode == 6) {
            engineCategory = 4;
        } else {
            engineCategory = 99;
        }

        engineTypeCode = engineType;
        isHelicopter = engineCategory == 4;
        this.engineCount = engineCount;
        this.seatCount = seatCount;
        switch (engineType) {
            case 0:
                engineTypeCode = 0;
                break;
            case 1:
            case 7:
            case 8:
            case 11:
                engineTypeCode = 1;
                break;
            case 2:
            case 3:
                engineTypeCode = 2;
                break;
            case 4:
            case 5:
            case 6:
                engineTypeCode = 3;
                break;
            case 10:
                engineTypeCode = 4;
                break;
            default:
                engineTypeCode = -1;
                break;
        }
        this.manufacturer = typeDescription;
        this.model = aircraftType;
        buildCode();
    }

    public Aircraft(String callsign, String displayName, String typeCode, String typeDescription, String aircraftType,
            String modelName, String engineType, String engineCountText, String airline, String ownerKind) {
        this.sessionToken = null;
        this.icao = callsign;
        if (callsign.length() > 1) {
            if (callsign.charAt(0) == 'c') {
                this.country = "Canada";
            } else if (callsign.charAt(0) == 'a') {
                this.country = "United States";
            }
        }
        this.registration = displayName;
        this.airportCode = typeCode;

        try {
            this.isHelicopter = typeCode.charAt(0) == 'H';
            if (this.isHelicopter) {
                this.engineCategory = 4;
            } else if (typeCode.charAt(0) == 'L') {
                this.engineCategory = 1;
            } else {
                this.engineCategory = 99;
            }
        } catch (Exception e) {
        }

        this.manufacturer = typeDescription;
        this.model = aircraftType;
        switch (engineType) {
            case "Piston":
                this.engineTypeCode = 1;
                break;
            case "None":
                this.engineTypeCode = 0;
                break;
            case "Electric":
                this.engineTypeCode = 4;
                break;
            case "Other":
                this.engineTypeCode = -1;
                break;
            case "Turbo Prop":
            case "Turbo Shaft":
                this.engineTypeCode = 2;
                break;
            case "Turbo Fan":
            case "Turbo Jet":
                this.engineTypeCode = 3;
                break;
            default:
                break;
        }

        try {
            this.engineCount = Integer.parseInt(engineCountText);
        } catch (Exception e) {
            Log.e("Aircraft", "error parsing engine count to int: " + engineCountText);
        }

        this.airline = airline;
        if (ownerKind.equals("Individual")) {
            this.ownerType = 1;
        } else {
            this.ownerType = 0;
        }

        if (this.airportCode == null) {
            this.engineCategory = 0;
            this.engineCount = 1;
            this.engineTypeCode = -1;
        } else if (this.airportCode.length() != 3) {
            this.engineCategory = 0;
            this.engineCount = 1;
            this.engineTypeCode = -1;
        }

        this.serialNumber = "";
        this.typeCode = "";
    }

    public Aircraft(String callsign, String displayName, String typeDescription, String typeName, String modelName,
            String typeCode, String owner, String serialNumber, String operator) {
        this.sessionToken = null;
        this.icao = callsign;

        if (callsign.length() > 0 && callsign.charAt(0) == 'a') {
            country = "United States";
        } else {
            country = "";
        }

        this.registration = displayName;
        this.manufacturer = typeDescription;
        if (operator != null && !"".equals(operator)) {
            this.airline = operator;
        } else {
            this.airline = owner;
        }

        this.serialNumber = serialNumber;
        this.operator = owner;
        this.typeCode = modelName;
        if (modelName.length() > 0) {
            model = modelName;
        } else {
            model = typeName;
        }

        this.airportCode = typeCode;
        if (this.airportCode == null) {
            this.engineCategory = 0;
            this.engineCount = 1;
            this.engineTypeCode = -1;
        } else if (this.airportCode.length() != 3) {
            this.engineCategory = 0;
            this.engineCount = 1;
            this.engineTypeCode = -1;
        }

    }

    public Aircraft(int sourceType, String callsign, String displayName, int feedIndex, double latitude, double longitude,
            long sampleTime, double offsetX, double offsetY, String aircraftType, String airline, double speedValue,
            int engineCount, boolean isAirborne, boolean isOnGround, String departure) {
        this.sessionToken = AppUtil.newSessionToken();
        this.sourceType = sourceType;
        this.icao = callsign;
        this.registration = displayName;
        this.altitude = feedIndex;
        this.sampleTime = sampleTime;
        this.groundSpeed = offsetX;
        this.verticalRate = offsetY;
        this.model = aircraftType;
        this.airline = airline;
        this.speedValue = speedValue;
        this.engineCount = engineCount;
        this.isAirborne = isAirborne;
        this.isOnGround = isOnGround;
        this.departure = departure;
        this.setPosition(latitude, longitude);
        this.path = new TrackPath();
    }
}
