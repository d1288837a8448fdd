/*
 * Holds the readings for one aircraft or alert observation as public mutable fields that other
 * classes read and write directly. The full constructor copies a position report. The short
 * constructor sets only the address, first-seen time and two altitudes, and leaves every other
 * field at its initializer. Several fields start at -1, and temperature at -273, rather than 0.
 * flagsHasM and flagsHasP are derived from flags only once, in the full constructor, so assigning
 * flags later does not update them.
 */
package com.obrivex.jbv1;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class AlertSample
{
	public Marker marker = null;
	public long icaoAddress;
	public long identifier;
	public long firstSeen;
	public long updatedTime;
	public long timeStamp;
	public int altitudeBaro = 0;
	public int altitudeGeo = 0;
	public int temperature = -273;
	public int trackDegrees = 0;
	public int groundSpeed = 0;
	public int climbRate = 0;
	public int messageCount = 0;
	public int rssi = 0;
	public int ageSeconds = 0;
	public int squawk = -1;
	public int category = -1;
	public int emergencyState = -1;
	public int positionSource = -1;
	public boolean flagsHasM;
	public boolean flagsHasP;
	public String flags;
	public String model;
	public float speedKnots;
	public String source;
	public double latitude;
	public double longitude;
	public double altitudeMeters;
	public double distance = 0;
	public String callsign = null;
	public boolean selected = false;
	public float heading = 0.0f;
	public float pitch = 0.0f;
	public boolean visible = true;
	public String registration = null;
	public long lastSeenTime = -1;
	// alert-log hit: the alert it belongs to, its lockout (id > 0 locked out, < 0 learning) and the reading
	public long alertId;
	public long lockoutId;
	public long lockout;
	public int frequency;
	public int strength;
	public int direction;
	public int directionCode;
	public double speed;
	public String title;
	// chart scratch values set by AlertTimelineActivity
	public float verticalRate;
	public float speedMph;

	/**
	 * Same result as getLatLng: a new LatLng built on each call.
	 */
	public LatLng position()
	{
		return getLatLng();
	}

	public LatLng getLatLng()
	{
		// Builds the LatLng from the current latitude and longitude, so it reflects later changes
		// to those fields. LatLng clamps latitude to ±90 and wraps longitude into the range -180
		// to 180.
		return new LatLng(latitude, longitude);
	}

	/**
	 * Arguments are positional and their order differs from the field order; for example,
	 * ageSeconds comes before rssi. Fields not passed, such as callsign, squawk and marker, keep
	 * their initial values.
	 */
	public AlertSample(
		long icaoAddress,
		long identifier,
		long firstSeen,
		int trackDegrees,
		int altitudeBaro,
		int altitudeGeo,
		int groundSpeed,
		int climbRate,
		int ageSeconds,
		int rssi,
		int messageCount,
		String flags,
		double latitude,
		double longitude,
		double altitudeMeters,
		float speedKnots,
		long updatedTime,
		String source,
		long timeStamp,
		String model
	)
	{
		this.icaoAddress = icaoAddress;
		this.identifier = identifier;
		this.firstSeen = firstSeen;
		this.trackDegrees = trackDegrees;
		this.altitudeBaro = altitudeBaro;
		this.altitudeGeo = altitudeGeo;
		this.groundSpeed = groundSpeed;
		this.climbRate = climbRate;
		this.ageSeconds = ageSeconds;
		this.rssi = rssi;
		this.messageCount = messageCount;
		this.flags = flags;
		this.model = model;
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitudeMeters = altitudeMeters;
		this.speedKnots = speedKnots;
		this.updatedTime = updatedTime;
		this.source = source;
		this.timeStamp = timeStamp;

		this.distance = 0;

		// Null or empty flags leave both booleans false. The checks are case-sensitive: "mP" sets
		// both, while "M" or "p" sets neither.
		if(flags != null && !flags.isEmpty())
		{
			this.flagsHasM = this.flags.contains("m");
			this.flagsHasP = this.flags.contains("P");
		}
	}

	/**
	 * No position is passed, so latitude and longitude stay 0.0 and getLatLng returns (0, 0).
	 */
	public AlertSample(
		long icaoAddress,
		long firstSeen,
		int altitudeBaro,
		int altitudeGeo
	)
	{
		this.icaoAddress = icaoAddress;
		this.firstSeen = firstSeen;
		this.altitudeBaro = altitudeBaro;
		this.altitudeGeo = altitudeGeo;
		this.distance = 0;
	}
}
