package com.obrivex.jbv1;

/**
 * Wraps exactly one object, chosen by the constructor. kind records which: 1 AlertMarker, 2
 * MapAlert, 3 Aircraft, 4 BleTracker. Only the matching field is non-null, and every method
 * switches on kind.
 */
public class ScreenTarget {
	int kind;

	MapAlert beaconEntry; // CSA
	AlertRecord2 alertRecord;
	AlertMarker screenModel;
	Aircraft aircraft; // Aircraft
	BleTracker trackEntry;
	GridItem gridItem = null;

	ScreenTarget(AlertMarker model) {
		kind = 1;
		this.alertRecord = null;
		this.screenModel = model;
		this.beaconEntry = null;
		this.aircraft = null;
		this.trackEntry = null;
	}

	ScreenTarget(MapAlert entry) {
		kind = 2;
		this.alertRecord = null;
		this.screenModel = null;
		this.beaconEntry = entry;
		this.aircraft = null;
		this.trackEntry = null;
	}

	ScreenTarget(Aircraft a) {
		kind = 3;
		this.alertRecord = null;
		this.screenModel = null;
		this.beaconEntry = null;
		this.aircraft = a;
		this.trackEntry = null;
	}
	
	ScreenTarget (BleTracker e) {
		kind = 4;
		this.alertRecord = null;
		this.screenModel = null;
		this.beaconEntry = null;
		this.aircraft = null;
		this.trackEntry = e;		
	}
	/**
	 * Angular separation between velocity and the bearing that computeDelta returns.
	 */
	double adjustValue(double userHeading, double userSpeed, double velocity) {
		return AlertMarker.angularSeparation(
				velocity,
				computeDelta(userHeading, userSpeed));
	}

	double computeDelta(double userHeading, double userSpeed) {
		return AlertMarker.bearing(userHeading, userSpeed,
				getScaleY(), getScaleX());
	}
	
	/**
	 * Haversine distance in meters from (origin, signum) to the target's latitude and longitude.
	 */
	double computeBound(double origin, double signum) {
		return AlertMarker.haversineMeters(origin, signum, getScaleY(), getScaleX());
	}

	/**
	 * Only a kind outside 1-4 reaches the null return. The constructors always set 1 to 4.
	 */
	GridItem getGridItem() {
		switch (kind) {
		case 1: // Model
			return screenModel.gridItem;
		case 2: // Beacon
			return this.beaconEntry.gridItem;
		case 3: // Aircraft
			return this.aircraft.gridItem;
		case 4:
			return this.trackEntry.gridItem;
		default:
			break;
		}
		return null;
	}

	/**
	 * There is no case for kind 4, so a BleTracker yields 0 here and in getScaleY. computeDelta
	 * and computeBound then use 0, 0 as its position.
	 */
	double getScaleX() {
		switch (kind) {
		case 1: // Model
			return screenModel.longitude;
		case 2:
			return this.beaconEntry.longitude;
		case 3:
			return this.aircraft.longitude;
		}
		return 0;
	}

	double getScaleY() {
		switch (kind) {
		case 1: // Model
			return screenModel.latitude;
		case 2: // Beacon
			return this.beaconEntry.latitude;
		case 3: // Aircraft
			return this.aircraft.latitude;
		}
		return 0;
	}

	Object getTarget() {
		switch (kind) {
		case 1: // Model
			return screenModel;
		case 2: // Beacon
			return this.beaconEntry;
		case 3: // Aircraft
			return this.aircraft;
		case 4:
			return this.trackEntry;
		default:
			break;
		}
		return null;
	}

	boolean isTargetActive() {
		switch (kind) {
		case 1: // Model
			return screenModel.isLinked();
		case 2: // Beacon
			return this.beaconEntry.hasDetails();
		case 3: // Aircraft
			return this.aircraft.hasMarker();
		case 4:
			return this.trackEntry.isLinked();
		default:
			break;
		}
		return false;
	}

	/**
	 * Returns a new item without storing it. Call setGridItem to attach it.
	 */
	GridItem createGridItem(V1Screen v1) {
		switch (kind) {
		case 1: // Model
			return new RecordGridItem(v1, screenModel);
		case 2: // Beacon			
			return new CsaGridItem(v1, this.beaconEntry);
		case 3: // Aircraft
			return new AircraftGridItem(v1, this.aircraft);
		case 4:
			return new TrackerGridItem(v1, this.trackEntry);
		default:
			break;
		}
		return null;
	}

	void refreshTarget() {
		switch (kind) {
		case 1: // Model
			screenModel.refreshAlertState();
			break;
		case 2: // Beacon
			this.beaconEntry.refreshOverlays();
			break;
		case 3: // Aircraft
			this.aircraft.refresh();
			break;
		case 4:
			this.trackEntry.notifyChanged();
			break;
		default:
			break;
		}
	}

	/**
	 * Stores the item on the wrapped object, not on this wrapper. Any ScreenTarget wrapping the
	 * same object sees the same item.
	 */
	void setGridItem(GridItem item) {
		switch (kind) {
		case 1: // Model
			screenModel.gridItem = item;
			break;
		case 2: // Beacon
			this.beaconEntry.gridItem = item;
			break;
		case 3: // Aircraft
			this.aircraft.gridItem = item;
			break;
		case 4:
			this.trackEntry.gridItem = item;
			break;
		default:
			break;
		}
	}
}
