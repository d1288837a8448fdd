/*
 * Holds the state of one alert shown on a map: its position, timing, many status flags, marker
 * handles and display rows. Both constructors copy their arguments into fields, build position
 * from latitude and longitude, and call AlertClient.classify last so that it sees the filled-in
 * object. Ages come from lastSeenMillis and fall back to firstSeenMillis. The label is picked from
 * the flags, while icons and overlay clearing are handed to AlertClient and AlertTableUtil.
 */
package com.obrivex.jbv1;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

/** alert appearing on a map */

public class MapAlert {

	public int kind;
	public String title;
	public long createdMillis = 0;
	public long reportedMillis = 0;
	public long clearedMillis = 0;
	public String note = null;
	public StringBuilder detailText = null;

	/**
	 * Built by the constructors from latitude and longitude.
	 */
	public LatLng position = null;

	public boolean isActive;
	public boolean isPolice;
	public boolean isMuted;
	public boolean isNew;
	public boolean isObjectOnRoad;
	public boolean isDismissed;
	public boolean isPinned;
	public boolean isSelected;
	public boolean isExpanded;
	public boolean isOnMap;
	public boolean isAlerted;
	public boolean isVisibleOnMap;

	public boolean isShoulderCar;
	public boolean isTracked;
	public boolean isFlashing;
	public boolean isAnimating;
	public boolean isRemoved;

	public boolean isSneakyPolice;

	public boolean isDirty;
	public boolean isHeavyTraffic;
	public boolean isStandStillTraffic;

	public boolean isAccident;
	public boolean isLocked;
	public boolean isFavorite;
	public long lastUpdateMillis;
	public boolean isLoaded;
	public boolean isReady;
	public boolean isHighlighted;
	public boolean isSnoozed;
	public boolean isEdited;
	public boolean isHovered;
	public double speedValue;
	public double headingValue;
	public double zoomFactor = 3.0;
	public int priority = -1;
	public boolean isBlinking;
	public int severity = 1;
	public boolean isMerged;
	public MapAlert parentAlert;
	public int groupIndex;
	public Marker markerA;
	public Marker markerB;
	public int markerStyle;
	public int markerColor;
	public float markerAlpha = 1.0f;
	public boolean isShown;
	public boolean isPersistent;
	public MapMarkerItem detailsObject;
	public ArrayList historyList;
	public String source;
	public long expiresAt;
	public int counter;
	public boolean acknowledged;
	public boolean showCopyright;
	GeoBox searchBox;
	RoadGraphTiles.RoadSegment nearestEdge;
	float nearestDistance = -1.0f;
	RoadGraphTiles.RoadSegment listenerB;
	boolean isSorted;
	AlertRow iconInfo;
	AlertOverlayRow styleInfo;
	GridItem gridItem;
	View.OnClickListener clickListener;
	View.OnLongClickListener longClickListener;
	public double latitude;
	public double longitude;
	public double altitude;
	public int typeCode;
	public int initialType;
	public long firstSeenMillis;
	public long lastSeenMillis;
	public long elapsedMillis;
	public int count;
	public int rank;
	public String model;
	public String registration;
	public String flightNumber;
	public String origin;
	public String code;
	public boolean isRead;
	public boolean isSent;
	public boolean isStale;
	public boolean isDrawn;
	public boolean isFiltered;
	public boolean isValidated;
	public double bearing;
	public double speed;
	public double distance;
	public String category;
	public int hits;
	public int misses;
	public String address;
	public String subtitle;

	public MapAlert(double latitude,
			double longitude,
			double altitude,
			int type,
			long now,
			long timestamp,
			int count,
			int rank,
			String model,
			String registration,
			String flightNumber,
			String origin,
			String code)
	{
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
		this.typeCode = type;
		// initialType keeps the constructor's type even if the public typeCode is changed later.
		this.initialType = type;
		this.firstSeenMillis = now;
		this.lastSeenMillis = timestamp;
		this.elapsedMillis = 0;
		this.count = count;
		this.rank = rank;
		this.model = model;
		this.registration = registration;
		this.category = this.flightNumber = flightNumber;
		this.origin = origin;
		this.code = code;

		position = new LatLng(latitude, longitude);

		// Called last so classify sees every field set above.
		AlertClient.classify(this);
	}


	/**
	 * Measures from lastSeenMillis when it is positive, else from firstSeenMillis, and returns -1
	 * when neither is positive; e.g. lastSeen 0 and firstSeen ten seconds ago give about 10000.
	 */
	public long getAgeMillis() {
		long age = -1L;
		try {
			if (lastSeenMillis > 0) {
				age = System.currentTimeMillis() - lastSeenMillis;
			} else if (firstSeenMillis > 0) {
				age = System.currentTimeMillis() - firstSeenMillis;
			}
		} catch (Exception ignored) {}
		return age;
	}

	/**
	 * Uses the same time source as getAgeMillis. Ages of 120000 ms or more show whole minutes,
	 * 60000 to 119999 show one minute, and smaller positive ages show whole seconds, e.g. 45000
	 * gives 45s and 150000 gives 2m; a zero, negative or unknown age gives now or moments ago.
	 */
	public String formatAge(boolean longVersion) {
		long age = -1;
		if (lastSeenMillis > 0) {
			age = System.currentTimeMillis() - lastSeenMillis;
		} else if (firstSeenMillis <= 0) {
			age = -1;
		} else {
			age = System.currentTimeMillis() - firstSeenMillis;
		}
		if (0 < age) {
			if (59999 < age) {
				if (119999 < age) {
					return "" + (age / 60000) + (longVersion ? " minutes ago" : "m");
				} else {
					return (longVersion ? "1 minute ago" : "1m");
				}
			}
			return "" + (age / 1000) + (longVersion ? " seconds ago" : "s");
		}
		return (longVersion ? "moments ago" : "now");
	}



	/**
	 * Police is checked first, so a police alert with other flags set still reads Police; with no
	 * flag set it returns subtitle, which may be null.
	 */
	String getAlertLabel()
	{
		if (isPolice)
		{
			return isSneakyPolice ? "Sneaky Police" : "Police";
		}
		else if (isShoulderCar)
		{
			return "Car on Shoulder";
		}
		else if (isObjectOnRoad)
		{
			return "Object on Road";
		}
		else if (isAccident)
		{
			return "Accident";
		}
		else if (isHeavyTraffic)
		{
			return "Heavy Traffic";
		}
		else if (isStandStillTraffic)
		{
			return "Stand-Still Traffic";
		}

		return subtitle;
	}




	public int getIconRes() {
		return AlertClient.getAlertIcon(this);
	}



	public int getIconBgRes() {
		return AlertClient.getAlertIconAlt(this);
	}

	// Draws a pulse circle at the alert's position while it has a marker.

	void drawPulse(GoogleMap map, int color) {

		// Nothing is drawn unless markerA is set; the circle centre comes from latitude and
		// longitude, not from position.
		if (map != null && markerA != null) {
			LatLng pos = new LatLng(latitude, longitude);

			AngleUtil.implodingCircle(map, pos,
					600,
					0xFF0088FF,
					0x220088FF,
					color);
		}
	}

	/** whether a detail row or grid item is attached */
	boolean hasDetails() {
		return (iconInfo != null) || (gridItem != null);
	}

	/**
	 * Hands this alert to AlertTableUtil to clear its row first and then its grid item.
	 */
	void refreshOverlays() {
		AlertTableUtil.clearCsaRow(this);
		AlertTableUtil.clearCsaGridItem(this);
	}


	/**
	 * The type argument is stored in rank. typeCode, altitude, the seen times and registration
	 * keep their defaults, so getAgeMillis returns -1 and formatAge reports now until a time is
	 * set.
	 */
	public MapAlert(double latitude,
			double longitude,
			int type,
			String model,
			String flightNumber,
			String origin)
	{
		this.latitude = latitude;
		this.longitude = longitude;

		position = new LatLng(this.latitude, this.longitude);

		this.elapsedMillis = 0L;

		this.rank = type;
		this.model = model;
		this.category = this.flightNumber = flightNumber;
		this.origin = origin;

		AlertClient.classify(this);
	}

}
