package com.obrivex.jbv1;

import geo.GeoDistance;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One aircraft's sampled track plus derived bounds, distance stats and a label; points and
 * pointLatLngs are kept the same length and order.
 */
public class TrackPath {

	public Polyline polyline;
	public long startTime;
	public long firstTime;
	public long lastTime;
	public long durationTime;
	public LatLng lastPoint;
	public long updatedAt;
	public LatLngBounds bounds;
	public LatLngBounds routeBounds;
	public double boundsDiagonal;
	public double totalDistance;
	public double distanceRatio;
	public boolean enforcement;
	public String label;
	public boolean dirty;
	public double maxSpeed;
	public double avgSpeed;
	public double avgClimb;
	public int avgCadence;

	/**
	 * Guards points and pointLatLngs; loadFromJson replaces both lists while holding it.
	 */
	private final Object lock; // to lock the points
	public ArrayList points;
	public ArrayList pointLatLngs;

	public TrackPath() {
		polyline = null;
		startTime = 0;
		firstTime = 0;
		lastTime = 0;
		durationTime = 0;
		lastPoint = null;
		updatedAt = 0;
		bounds = null;
		routeBounds = null;
		boundsDiagonal = 0;
		totalDistance = 0;
		distanceRatio = 0;
		enforcement = false;
		label = " undetermined ";
		dirty = false;
		maxSpeed = 0;
		avgSpeed = 0;
		avgClimb = 0;
		avgCadence = 0;
		lock = new Object();
		points = new ArrayList();
		pointLatLngs = new ArrayList();
	}

	public TrackPath( Aircraft ac ) {
		this(); // init fields to defaults
		// Without a history the path keeps its empty defaults.
		if ( ac.jsonHistory != null )
			loadFromJson( ac );

	}

	/**
	 * Returns the pattern list for the given aircraft's distance band,
	 * or null if its distance band is the closest one.
	 */
	static List selectPalette(Aircraft aircraft) {
		// returns null if closest
		double diffX = aircraft.groundSpeed;

		// Faster aircraft get longer gaps, e.g. groundSpeed 300 gives GAP10_DASH10; below 100 there is
		// no pattern.
		if (diffX >= 400.0) {
			return JBV1Util.PATTERN_GAP15_DASH12;
		} else if (diffX >= 250.0) {
			return JBV1Util.PATTERN_GAP10_DASH10;
		} else if (diffX >= 125.0) {
			return JBV1Util.PATTERN_GAP6_DASH6;
		} else if (diffX >= 100.0) {
			return JBV1Util.PATTERN_GAP3_DASH5;
		} else {
			return null;
		}
	}

	/**
	 * Walks newest to oldest, so the result is newest-first; on error the points gathered so far
	 * are returned.
	 */
	private List buildPoints( boolean slice, double cutlen ) {
		List clipped = new ArrayList(); // array to hold our points
		try {
			final double maxLength = JBV1Util.DP_50;

			// lock the path data while reading out the points
			synchronized ( lock )  {
				ListIterator ltr = pointLatLngs.listIterator( pointLatLngs.size() );
				LatLng prior = null;
				double cumDistance = 0.0;
				double limDistance = 0.0;
				// iterate backwards (LIFO)
				while ( ltr.hasPrevious() ) {
					LatLng current = (LatLng) ltr.previous();

					if ( prior != null ) {
						// calculate the distance from the previous point
						cumDistance += AlertMarker.distanceBetweenMeters( current, prior );
						// distance relative to the cut length
						limDistance = cumDistance / cutlen;
					}

					// The first point is always kept; cutlen 0 leaves limDistance infinite or NaN,
					// so it must be tested before the limit.
					if ( prior == null || (enforcement || !slice || cutlen == 0.0) || (limDistance <= maxLength) ) {
						// this point is before the visible threshold
						clipped.add( current );
						// advance to next point
						prior = current;
					} else {
						// We need to calc the endpoint final point on the line segment
						double excess = limDistance - maxLength;

						// add the point at the proper distance on the last segment that
						// finds us at the maxLength limit
						clipped.add( GeoDistance.offset( current, excess * cutlen, AlertMarker.bearingBetween( current, prior ) ) );

						// E.g. cutlen 10 and limDistance 3 past maxLength puts the end point 30
						// from current toward prior, ending the path exactly at maxLength times
						// cutlen.
						break;
					}
				}
			}

		} catch ( Exception e ) {
			Log.e( "getPoints", "error", e );
		}
		return clipped;
	}

	static int pickWidth(Aircraft aircraft) {
		double diffX = aircraft.groundSpeed;

		// Same 100 threshold at which selectPalette starts returning a pattern.
		if (diffX >= 100.0) {
			return JBV1Util.DP_4;
		} else {
			return JBV1Util.DP_2_D;
		}
	}

	void addPoint( Aircraft ac ) {
		synchronized ( lock )  {
			// A zero latitude or longitude is taken as no position, and the sample is dropped.
			if ( ac.latitude != 0 && ac.longitude != 0 ) {
				// Only add a point when we have a pos value
				// create the path points elements
				// store time
				if ( points.size() == 0 ) {
					// firstTime is set only for the first sample of an empty path.
					firstTime = ac.sampleTime;
					}
				lastTime = ac.sampleTime;
				// store a single sample in the path
				GeoPoint geoPoint = new GeoPoint( ac );
				points.add( geoPoint );
				pointLatLngs.add( geoPoint.position );
				lastPoint = geoPoint.position;
				updatedAt = JBV1Util.getElapsedRealtime();
				// We know we have at least one point since we just added one
				recomputeStats();
				dirty = false;
			}
		}
	}

	/**
	 * Builds new lists locally and swaps them in under the lock, so readers never see a half-built
	 * path.
	 */
	public void loadFromJson( Aircraft ac ) {
		// always build from scratch when loading up json
		ArrayList pl = new ArrayList();
		ArrayList pll = new ArrayList();
		LatLng lastLatLng = null;
		long firstPtm = 0;
		long lastPtm = 0;

		JSONArray path;
		try {
			path = ac.jsonHistory;

			if ( path == null ) {
				path = null;
			}
		} catch ( Exception e ) {
			path = null;
		}

		try {
			if ( path == null || path.length() <= 0 ) {
				Log.e( "AcTrack", "no path in json obj" );
			} else {
				// we have something to work on
				for ( int n = 0; n < path.length(); n++ ) {
					JSONArray entry;
					try {
						entry = path.getJSONArray( n );
					} catch ( Exception e ) {
						entry = null;
					}

					if ( entry != null ) {
						// Arrays of any other length are skipped.
						if ( entry.length() == 2 ) {
							// older format, just lat lon pair
							double dLat;
							double dLon;
							try {
								dLat = entry.getDouble(0);
								dLon = entry.getDouble(1);
							} catch ( Exception e ) {
								dLat = 0;
								dLon = 0;
							}

							if ( dLat != 0 && dLon != 0 ) {
								// Only store a point when we have a pos and it is
								// close to the aircraft position
								double dfromDist = AlertMarker.haversineMeters( ac.latitude, ac.longitude, dLat, dLon );
								// Points 250000 or more from the aircraft's current position are
								// dropped.
								if ( dfromDist < 250000.0 ) {
									// create the path points elements
									GeoPoint geoPoint = new GeoPoint( 0L, dLat, dLon, 0, 0.0, 0.0, 0, false );

									// store a single sample in the path
									pl.add( geoPoint );
									pll.add( geoPoint.position );
									lastLatLng = geoPoint.position;
								}
							}
						}
					} else {
						// data object format, load individual fields where available
						JSONObject jData;
						try {
							jData = path.getJSONObject( n );
						} catch ( Exception e ) {
							jData = null;
						}

						if ( jData != null ) {
							// track time
							long ePTM = 0;
							try {
								if ( jData.has( "ptm" )) {
									// ptm is in seconds, rounded then scaled to milliseconds, e.g.
									// 12.6 gives 13000.
									lastPtm = Math.round( jData.getDouble( "ptm" )) * 1000;
									// A ptm that rounds to 0 leaves firstPtm unset, so a later ptm
									// becomes the first time.
									if ( firstPtm == 0 ) {
										firstPtm = lastPtm;
									}
									ePTM = lastPtm;
								}
							} catch ( Exception e ) {
								ePTM = 0;
							}

							// lat/lon
							double dLat = 0.0;
							try {
								if ( jData.has( "lat" )) {
									dLat = jData.getDouble( "lat" );
								}
							} catch ( Exception e ) {
								dLat = 0.0;
							}

							double dLon = 0.0;
							try {
								if ( jData.has( "lon" )) {
									dLon = jData.getDouble( "lon" );
								}
							} catch ( Exception e ) {
								dLon = 0.0;
							}

							// altitude
							int intAlt = 0;
							try {
								if ( jData.has( "alt" )) {
									intAlt = (int) Math.round( jData.getDouble( "alt" ));
								}
							} catch ( Exception e ) {
								intAlt = 0;
							}

							// speed
							double dSpd = 0.0;
							try {
								if ( jData.has( "spd" )) {
									dSpd = jData.getDouble( "spd" );
								}
							} catch ( Exception e ) {
								dSpd = 0.0;
							}

							// climb (V/S)
							int intVs = 0;
							try {
								if ( jData.has( "vsp" )) {
									double vs = jData.getDouble( "vsp" );
									intVs = (int) Math.round( vs );
								}
							} catch ( Exception e ) {
								intVs = 0;
							}

							// heading
							double dTrk = 0.0;
							try {
								if ( jData.has( "trk" )) {
									dTrk = jData.getDouble( "trk" );
								}
							} catch ( Exception e ) {
								dTrk = 0.0;
							}

							if ( dLat != 0 && dLon != 0
									&& AlertMarker.haversineMeters( ac.latitude, ac.longitude, dLat, dLon ) < 250000.0 ) {
								// create the path points elements
								GeoPoint geoPoint = new GeoPoint( ePTM, dLat, dLon, intAlt, dTrk, dSpd, intVs, false );

								// store the new path entry sample in the path
								pl.add( geoPoint );
								pll.add( geoPoint.position );
								lastLatLng = geoPoint.position;
							}
						}
					}
				}
			}
		} catch ( Exception e ) {
			Log.e( "AcTrack", "error building track", e );
		}

		// With no ptm at all, even if lat/lon points loaded, both times fall back to sampleTime,
		// giving a zero duration.
		if ( lastPtm == 0 ) {
			// no path
			firstPtm = ac.sampleTime;
			lastPtm = firstPtm;
		} else {
			// there is some path
			ac.isNew = true;
		}

		// These time fields are written outside the lock.
		firstTime = firstPtm;
		lastTime = lastPtm;
		durationTime= lastTime-firstTime;

		synchronized ( lock )  {
			points = pl;
			pointLatLngs = pll;
			lastPoint = lastLatLng;
			updatedAt = JBV1Util.getElapsedRealtime();
			recomputeStats();
		}
	}

	/**
	 * Reads points without locking, so callers must hold lock; fewer than two points resets the
	 * bounds but keeps routeBounds.
	 */
	void recomputeStats() {
		if ( points.size() > 1 ) {
			LatLng plast = null;
			LatLngBounds.Builder routeBoundsBuilder = new LatLngBounds.Builder();
			LatLngBounds.Builder recentPointsBuilder = new LatLngBounds.Builder();
			long cutoff = System.currentTimeMillis(); // now in milliseconds
			// 900000 ms is 15 minutes; only points newer than that enter the stats, so timestamp-0
			// points never do.
			cutoff = cutoff - 900000; // cutoff older than 15 minutes
			double distAcc = 0.0;
			double bearingAcc = 0.0;
			double speedAcc = 0.0;
			double speedMax = 0.0;
			int altitudeAcc = 0;
			int bearingCount = 0;
			int recentCount = 0;
			double bearingLast = 0.0;

			// The loop visits every point, including the newest ones.
			for ( int ndx = 0; ndx < points.size(); ndx++ ) {
				GeoPoint point = (GeoPoint) points.get( ndx );
				LatLng pll = point.getPosition();
				routeBoundsBuilder.include( pll );
				long ptime = point.timestamp;
				if ( ptime > cutoff ) {
					recentPointsBuilder.include( pll );

					if ( plast != null ) {
						distAcc += AlertMarker.distanceBetweenMeters( pll, plast );
					}

					// A bearingLast of 0 is taken as no earlier value, so no difference is added.
					if ( bearingLast != 0 ) {
						bearingAcc += point.speed- bearingLast;
						bearingCount++;
					}
					bearingLast= point.speed;

					altitudeAcc += point.distance;

					speedAcc += bearingLast;
					if ( bearingLast> speedMax ) {
						speedMax = bearingLast;
					}
					recentCount++;
					plast = pll;
				}
			}

			if ( bearingCount > 0 ) {
				avgClimb= bearingAcc/ bearingCount;
			}

			if ( recentCount > 0 ) {
				// Integer division truncates, e.g. 250 over 3 points gives 83.
				avgCadence= altitudeAcc/ recentCount;
				avgSpeed = speedAcc / recentCount;
				maxSpeed = speedMax;
			}

			// total dist
			totalDistance = distAcc;
			// distAcc above 0 means at least two recent points, so both builders have points to
			// build from.
			if ( distAcc > 0 ) {
				try {
					// bounds of all points
					bounds = routeBoundsBuilder.build();
					// bounds of the recent points
					routeBounds = recentPointsBuilder.build();
					boundsDiagonal = AlertMarker.distanceBetweenMeters( routeBounds.northeast, routeBounds.southwest );
					// E.g. 1200 travelled inside a box with diagonal 300 gives a ratio of 4, a
					// path that winds within its box.
					if ( boundsDiagonal > 0 )
						distanceRatio = totalDistance / boundsDiagonal;
					else
						distanceRatio = 0.0;
				} catch (Exception ex) {
					// Error on building bounds from multiple points
					boundsDiagonal = 0;
					distanceRatio = 0;
				}
			} else {
				boundsDiagonal = 0;
				distanceRatio = 0;
			}

			// classify the track from the distance ratio and the recent stats
			if ( distanceRatio > 0 ) {
				// avgClimb and avgCadence keep earlier values when this pass counted none.
				enforcement =
						(distanceRatio > 3.0 && boundsDiagonal > 400.0 && Math.abs( avgClimb ) < 150 && avgCadence < 125);
				if ( enforcement ) {
					label = " enforcement ";
				} else if ( distanceRatio > 2.0 && avgCadence < 125 ) {
					label = " interesting ";
				} else {
					label = " uninteresting ";
				}
			} else {
				// unknown ratio or too few points to calc a track
				enforcement =false;
				label = " undetermined ";
			}
		} else {
			bounds = null;
			boundsDiagonal = 0;
			distanceRatio = 0;
			enforcement =false;
			label = " undetermined ";
		}
	}

	/**
	 * Returns the last point in the path, or null if no points present.
	 */
	public GeoPoint getLastPoint() {
		synchronized ( lock )  {
			if ( points.size() > 0 )
				return (GeoPoint) points.get(points.size() - 1);
			else
				return null;
		}
	}

	public PolylineOptions getPolylineOptions( boolean slice, double maxpath ) {
		PolylineOptions polyLineOpts = null;
		// Fewer than two points gives null rather than empty options.
		if (this.points != null && this.points.size() > 1) {
			polyLineOpts = new PolylineOptions();
			try {
				polyLineOpts.
						geodesic(true).
						color(-789577728).
						addAll(buildPoints(slice, maxpath)).
						width(JBV1Util.DP_4).
						zIndex(499.5f);
			}
			catch (Exception e) {
				// Options configured before the failure are still returned.
				Log.e("getPoly", "Error creating poly", e);
			}
		}
		return polyLineOpts;
	}

	/**
	 * Returns a thread-safe snapshot of the path points.
	 */
	ArrayList copyPoints() {
		synchronized ( lock )  {
			// Copies the list only; the GeoPoint objects are shared.
			return new ArrayList( this.points );
		}
	}


	public void updatePolyline( Polyline polyline, boolean slice, double maxpath)
	{
		if ( polyline != null) {
			polyline.setPoints( buildPoints( slice, maxpath ));
		}
	}

}
