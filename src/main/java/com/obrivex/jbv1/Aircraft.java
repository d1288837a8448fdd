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
    long[] history = new long[]{0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L};
    long dateAdded = 0L;

    String aircraftType = "";
    String aircraftModel = "";

    String fallbackName = "";
    String arrival = "";
    String departure = "";
    String remarks = "";
    String notes = "";
    String airline = "";
    String serialNumber = "";
    String callsignCode = "";
    String airportCode = null;
    boolean visible = true;
    String iataCode = null;
    String operatorName = "";
    char category = ' ';
    String ownerName = "";
    int pendingCount;
    boolean isMilitary;
    boolean isHelicopter;
    int statusCode = 0;
    int priority = -2;
    double maxDistance = 99.0;
    int speedKnots = 0;
    int heading = 0;
    int ownerType = 0;

    int engineCategory = 1;
    int engineTypeCode = -1;
    int engineCount = 0;
    int seatCount = 0;
    boolean isAirborne;
    double speedValue = 0.0;
    JSONArray jsonRoutes = null;
    JSONObject jsonDetails = null;
    JSONObject jsonStatus = null;
    JSONObject jsonOwner = null;
    JSONArray jsonHistory = null;
    final Object syncLock = new Object();
    boolean loaded = false;
    boolean isLoading = false;
    boolean onGround = false;
    long lastRefresh = 0L;
    double offsetX;
    double offsetY;

    GridItem gridItem;
    boolean isWatched = false;
    boolean isTracked = false;
    boolean hasAlert = false;
    boolean isNew = false;
    boolean isSelected = false;
    boolean isPinned = false;
    boolean isMarked = false;
    boolean isHidden = false;
    long timestamp = 0L;
    boolean isEmergencyState;
    Marker marker;
    TrackPath trailBuilder;
    boolean hasRoute = false;
    boolean hasImage = false;
    boolean isFavorite = false;
    boolean hasPhoto = false;
    Polyline trackLine;
    boolean isFlagged = false;
    boolean isDirty = false;

    double altitudeFeet = 0.0;
    double verticalRate = 0.0;
    double groundSpeed = 0.0;

    float bearing = 0.0f;

    LatLng position;
    double longitude;
    double latitude;

    long startTime = 0L;
    long endTime = 0L;
    boolean counterOverflow;
    int counter;

    public long lastUpdateTime = 0L;

    char iconCode = ' ';
    AircraftInfo airport = null;
    String label = null;
    AlertRow markerIcon = null;
    AlertOverlayRow iconSet = null;

    View.OnClickListener clickListener = null;
    View.OnLongClickListener longClickListener = null;

    public Aircraft() {
        this.sessionToken = AppUtil.newSessionToken();
        this.trailBuilder = new TrackPath();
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
        } else if (displayName.length() > 0) {
            return displayName;
        } else if (callsign.length() > 0) {
            return callsign;
        } else if (arrival.length() > 0) {
            return arrival;
        } else {
            return "N/A";
        }
    }

    String getDescription() {
        if (typeDescription != null) {
            return (typeDescription + " " + getName()).trim();
        }
        return getName();
    }

    String getShortLabel() {
        String label = "N/A";
        if (aircraftModel != null && aircraftModel.length() > 0) {
            label = aircraftModel;
        } else if (aircraftType != null && aircraftType.length() > 0 ) {
            label = aircraftType;
        } else if (fallbackName != null && fallbackName.length() > 0) {
            label = fallbackName;
        }
        if (airportCode != null && airportCode.length() > 0) {
            label = "(" + airportCode + ") " +  AppUtil.safeText(typeDescription) + " " + label;
        } else if (airport != null) {
            label = "(" + airport.description + ") " + AppUtil.safeText(airport.manufacturerCode)+ " " + airport.icao;
        }
        return label;
    }

    String getName() {
        String label = "N/A";
        if (aircraftModel != null && !aircraftModel.isEmpty()) {
            label = aircraftModel;
        } else if (aircraftType != null && !aircraftType.isEmpty()) {
            label = aircraftType;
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

    void adjustCounter(boolean increment) {
        if (increment) {
            if (this.counter > 1) {
                this.counterOverflow = true;
            } else {
                ++this.counter;
            }
        } else if (this.counter < 1) {
            this.counterOverflow = false;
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
        this.callsign = callsign;
        this.country = country;
        this.displayName = displayName;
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
        isEmergencyState = engineCategory == 4;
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
        this.typeDescription = typeDescription;
        this.aircraftType = aircraftType;
        buildCode();
    }

    public Aircraft(String callsign, String displayName, String typeCode, String typeDescription, String aircraftType,
            String modelName, String engineType, String engineCountText, String airline, String ownerKind) {
        this.sessionToken = null;
        this.callsign = callsign;
        if (callsign.length() > 1) {
            if (callsign.charAt(0) == 'c') {
                this.country = "Canada";
            } else if (callsign.charAt(0) == 'a') {
                this.country = "United States";
            }
        }
        this.displayName = displayName;
        this.airportCode = typeCode;

        try {
            this.isEmergencyState = typeCode.charAt(0) == 'H';
            if (this.isEmergencyState) {
                this.engineCategory = 4;
            } else if (typeCode.charAt(0) == 'L') {
                this.engineCategory = 1;
            } else {
                this.engineCategory = 99;
            }
        } catch (Exception e) {
        }

        this.typeDescription = typeDescription;
        this.aircraftType = aircraftType;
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
        this.aircraftModel = "";
    }

    public Aircraft(String callsign, String displayName, String typeDescription, String typeName, String modelName,
            String typeCode, String owner, String serialNumber, String operator) {
        this.sessionToken = null;
        this.callsign = callsign;

        if (callsign.length() > 0 && callsign.charAt(0) == 'a') {
            country = "United States";
        } else {
            country = "";
        }

        this.displayName = displayName;
        this.typeDescription = typeDescription;
        if (operator != null && !"".equals(operator)) {
            this.airline = operator;
        } else {
            this.airline = owner;
        }

        this.serialNumber = serialNumber;
        aircraftModel = modelName;
        if (modelName.length() > 0) {
            aircraftType = modelName;
        } else {
            aircraftType = typeName;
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
        this.callsign = callsign;
        this.displayName = displayName;
        this.feedIndex = feedIndex;
        this.sampleTime = sampleTime;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.aircraftType = aircraftType;
        this.airline = airline;
        this.speedValue = speedValue;
        this.engineCount = engineCount;
        this.isAirborne = isAirborne;
        this.isOnGround = isOnGround;
        this.departure = departure;
        this.setPosition(latitude, longitude);
        this.trailBuilder = new TrackPath();
    }
}
