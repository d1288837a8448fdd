/*
 * Collects alert samples as track points and writes them out as KML or GPX text. loadHits, or
 * repeated addPoint calls, fill the shared point list; loadHits also sets the name and description
 * that the writers use. The distance and time helpers sum haversine legs and subtract time stamps
 * between list entries, so their results assume the points were added in time order. toKml adds a
 * camera tour when there are at least two points. It then writes either colored line sections or
 * one time-stamped pin per point.
 */
package com.obrivex.jbv1;

import android.text.format.DateFormat;

import com.esplibrary.data.Direction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class TrackExporter {
	/**
	 * An immutable sample whose strength and direction stay raw codes; the KML writer turns them
	 * into labels and colors through JBV1Util.
	 */
	public static class TrackPoint {
		final long time;
		final double latitude;
		final double longitude;
		final double altitude;
		final double speed;
		final double heading;
		final int strength;
		final int direction;

		TrackPoint(long p_time, double p_lat, double p_lon, double p_alt, double p_speed, double p_heading,
				int p_strength, int p_direction) {
			time = p_time;
			latitude = p_lat;
			longitude = p_lon;
			altitude = p_alt;
			speed = p_speed;
			heading = p_heading;
			strength = p_strength;
			direction = p_direction;
		}
	}

	private String trackName = "";
	/**
	 * A raw list of TrackPoint that is cast on each read; every helper below treats insertion
	 * order as time order.
	 */
	private final List points = new ArrayList();
	private String description = "";
	/**
	 * Returns a KML color string: the strength picks the leading two hex digits, which KML reads
	 * as alpha, and the direction picks the rest. A strength outside 1 to 5, such as 0, keeps
	 * "FF".
	 */
	private static String powerStyle(Direction dir, int pwr) {
		// {Front, Side, Rear}
		String dStr = "";
		switch (dir) {
		case Front:
			dStr = "";
			break;
		case Side:
			dStr = "";
			break;
		case Rear:
			dStr = "";
			break;
		}
		String lStr = "FF";
		switch (pwr) {
		case 1:
			lStr = "";
			break;
		case 2:
			lStr = "88";
			break;
		case 3:
			lStr = "";
			break;
		case 4:
			lStr = "";
			break;
		case 5:
			lStr = "";
			break;
		}
		return (lStr + dStr);
	}

	void addPoint(long p_time, double p_lat, double p_lon, double p_alt, double p_speed, double p_heading,
			int p_strength, int p_direction) {
		points.add(new TrackPoint(p_time, p_lat, p_lon, p_alt, p_speed, p_heading, p_strength, p_direction));
	}

	/**
	 * KML coordinates put longitude first, then latitude and altitude. hasAltitude only controls
	 * the trailing newline, and every call passes true.
	 */
	private static void appendPoint(TrackPoint tp, StringBuilder sb, boolean hasAltitude) {
		sb.append(tp.longitude);
		sb.append(",");
		sb.append(tp.latitude);
		sb.append(",");
		sb.append(tp.altitude);
		if (hasAltitude)
			sb.append("\n");
	}

	String toKml(String packageName, boolean details) {
		StringBuilder sb = new StringBuilder();
		java.text.DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		// the pattern writes a literal 'Z', so the time must be UTC
		df.setTimeZone(TimeZone.getTimeZone("UTC"));

		// useEnglish, which defaults to true, selects miles and mph over km and km/h for every
		// label written below.
		boolean imperial = JBV1App.defaultPrefs.getBoolean("useEnglish", true);

		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("");
		sb.append("<Document>\n");
		sb.append("");
		sb.append(trackName.length() == 0 ? " track, " : trackName + ", ");
		sb.append(formatDistance(getTotalDistance(), imperial));
		sb.append(", ");
		sb.append(JBV1Util.formatDuration(getDuration()));
		sb.append("</name>\n");
		sb.append("<description>");
		sb.append(description);
		sb.append("</description>\n");
		// With a speed of 1.0 each tour step lasts as long as the real gap between points, so
		// samples 3000 ms apart give a 3.0 second step.
		final double TOUR_SPEED = 1.0;
		if (points.size() > 1) {
			appendTour(sb, packageName, TOUR_SPEED);
		}
		TrackPoint tp = null;
		if (details && points.size() > 1) {
			for (int i = 0; i < points.size(); ++i) {
				tp = (TrackPoint) points.get(i);
				Direction dir = JBV1Util.getDirectionFromCode(tp.direction);
				// A new section starts at the first point and wherever strength or direction
				// differs from the previous point. The current point is added to the old section
				// before that section closes, so neighboring lines share it and leave no gap. For
				// example, strengths 3, 3, 5 give one section with points 0 to 2 and a second
				// section that starts at point 2.
				if (i == 0 || tp.strength != ((TrackPoint) points.get(i - 1)).strength
						|| tp.direction != ((TrackPoint) points.get(i - 1)).direction) {
					if (i > 0) {
						// end previous section at this point
						appendPoint(tp, sb, true);
						sb.append("</coordinates>\n");
						sb.append("</LineString>\n");
						sb.append("</Placemark>\n");
					}
					// start new section
					sb.append("<Placemark>\n");
					sb.append("<name>+");
					// The label shows the time elapsed since the first point, the direction arrow,
					// the strength, the speed and the distance covered so far.
					sb.append(JBV1Util.formatDuration(getTimeOffset(i)));
					sb.append(" ");
					sb.append(JBV1Util.getDirectionArrow(tp.direction));
					sb.append(" (");
					sb.append(tp.strength);
					sb.append(") ");
					sb.append(formatSpeed(tp.speed, imperial));
					sb.append(" ");
					sb.append(formatDistance(getDistanceUpTo(i), imperial));
					sb.append("</name>\n");
					sb.append("<description>Direction: ");
					sb.append(JBV1Util.getDirectionName(tp.direction));
					sb.append(", Strength: ");
					sb.append(tp.strength);
					sb.append("</description>\n");
					sb.append("<Style>");
					sb.append("<LineStyle><color>");
					sb.append(powerStyle(dir, tp.strength));
					sb.append("</color><width>5</width></LineStyle>");
					sb.append("</Style>\n");
					sb.append("<LineString>\n");
					sb.append("<tessellate>1</tessellate>\n");
					sb.append("<altitudeMode>clampToGround</altitudeMode>\n");
					sb.append("<coordinates>\n");
				}
				appendPoint(tp, sb, true);
			}
			// Closes the section still open after the loop; tp now holds the last point, which the
			// end marker reuses.
			sb.append("</coordinates>\n");
			sb.append("</LineString>\n");
			sb.append("</Placemark>\n");

			// add end marker
			sb.append("<Placemark>\n");
			sb.append("<name>+");
			// The end marker uses the whole track's duration and distance, which equal the last
			// point's offset and distance.
			sb.append(JBV1Util.formatDuration(getDuration()));
			sb.append(" ");
			sb.append(JBV1Util.getDirectionArrow(tp.direction));
			sb.append(" (");
			sb.append(tp.strength);
			sb.append(") ");
			sb.append(formatSpeed(tp.speed, imperial));
			sb.append(" ");
			sb.append(formatDistance(getTotalDistance(), imperial));
			sb.append("</name>\n");
			sb.append("<Point>\n");
			sb.append("<altitudeMode>clampToGround</altitudeMode>\n");
			sb.append("<coordinates>\n");
			appendPoint(tp, sb, true);
			sb.append("</coordinates>\n");
			sb.append("</Point>\n");
			sb.append("</Placemark>\n");
		} else if (points.size() > 0) {
			// not detailed
            sb.append("<Style id=\"front-icon\">\n" +
                    "<IconStyle>\n" +
                    "<Icon>\n" +
                    "<href>https://maps.google.com/mapfiles/ms/micons/red-dot.png</href>\n" +
                    "</Icon>\n" +
                    "<hotSpot x=\".5\" y=\"0\" xunits=\"fraction\" yunits=\"fraction\"/>\n" +
                    "</IconStyle>\n" +
                    "</Style>\n");
            // This branch also runs when details is set but only one point exists. The three icon
            // styles are declared once and referenced by id from each pin.
            sb.append("<Style id=\"rear-icon\">\n" +
                    "<IconStyle>\n" +
                    "<Icon>\n" +
                    "<href>https://maps.google.com/mapfiles/ms/micons/yellow-dot.png</href>\n" +
                    "</Icon>\n" +
                    "<hotSpot x=\".5\" y=\"0\" xunits=\"fraction\" yunits=\"fraction\"/>\n" +
                    "</IconStyle>\n" +
                    "</Style>\n");
            sb.append("<Style id=\"side-icon\">\n" +
                    "<IconStyle>\n" +
                    "<Icon>\n" +
                    "<href>https://maps.google.com/mapfiles/ms/micons/green-dot.png</href>\n" +
                    "</Icon>\n" +
                    "<hotSpot x=\".5\" y=\"0\" xunits=\"fraction\" yunits=\"fraction\"/>\n" +
                    "</IconStyle>\n" +
                    "</Style>\n");
            sb.append("<Style id=\"check-hide-children\">\n" +
                    "<ListStyle>\n" +
                    "<listItemType>checkHideChildren</listItemType>\n" +
                    "</ListStyle>\n" +
                    "</Style>\n");
            // Applying checkHideChildren to the document makes a KML viewer list the pins as a
            // single entry rather than one entry per placemark.
            sb.append("<styleUrl>#check-hide-children</styleUrl>\n");

            // non-detailed version using points from original dataset
			for (int i = 0; i < points.size(); ++i) {
				tp = (TrackPoint) points.get(i);
				sb.append("<Placemark>\n");
                sb.append("<TimeStamp>\n");
                sb.append("<when>");
                sb.append(df.format(new Date(tp.time)));
                sb.append("</when>\n");
                sb.append("</TimeStamp>\n");
                // color by pop type: front = red, rear = yellow, side = green
                String ptype = JBV1Util.getDirectionName(tp.direction).toLowerCase();
                sb.append("<styleUrl>#" + ptype + "-icon" + "</styleUrl>\n");
                sb.append("<name>+");
                sb.append(JBV1Util.formatDuration(getTimeOffset(i)));
                sb.append(" ");
                sb.append(JBV1Util.getDirectionArrow(tp.direction));
                sb.append(" (");
                sb.append(tp.strength);
                sb.append(") ");
                sb.append(formatSpeed(tp.speed, imperial));
                sb.append(" ");
                sb.append(formatDistance(getDistanceUpTo(i), imperial));
                sb.append("</name>\n");
                sb.append("<Point>\n");
                sb.append("<coordinates>\n");
                appendPoint(tp, sb, true);
                sb.append("</coordinates>\n");
                sb.append("</Point>\n");
				sb.append("</Placemark>\n");
			}
		}

		sb.append("</Document>\n");
		sb.append("");
		return (sb.toString());
	}

    /**
	 * GPX track export with time stamps
	 */
	String toGpx(boolean details) {
		StringBuilder sb = new StringBuilder();
		java.text.DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		// the pattern writes a literal 'Z', so the time must be UTC
		df.setTimeZone(TimeZone.getTimeZone("UTC"));

		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("");
		sb.append("");
		sb.append("" + trackName + "</name>\n");
		sb.append("<trkseg>\n");
		for (int i = 0; i < points.size(); ++i) {
			TrackPoint tp = (TrackPoint) points.get(i);
			sb.append("");
			sb.append(tp.latitude);
			sb.append("\" lon=\"");
			sb.append(tp.longitude);
			sb.append("");
			// Altitude is written only when details is set; otherwise every point gets 0.0.
			sb.append(details ? tp.altitude : 0.0);
			sb.append("");
			sb.append(df.format(new Date(tp.time)));
			sb.append("");
		}
		sb.append("</trkseg>\n");
		sb.append("").append("").append("");
		return sb.toString();
	}

	/**
	 * Replaces the points with one per sample, each with altitude 0.0. The name and description
	 * change only for a non-empty list, so an empty list clears the points but keeps the previous
	 * text.
	 */
	void loadHits(List<AlertSample> hits) {
		points.clear();
		for (AlertSample h : hits) {
			addPoint(h.timeStamp, h.latitude, h.longitude, 0.0, h.speed, h.heading, h.strength, h.direction);
		}
		if (!hits.isEmpty()) {
			AlertSample h0 = hits.get(0);
			String band = "";
			// A frequency of 0 is labeled LASER; otherwise the frequency divided by 1000 goes to
			// the formatter, so 24150 is passed as 24.15.
			if (h0.frequency == 0)
				band = "LASER";
			else
				band = String.format(Locale.getDefault(), "", h0.frequency / 1000.0f);
			// Formatted in the device's local time zone, unlike the UTC time stamps in the
			// exports.
			String firstDate = DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date(hits.get(0).timeStamp)).toString();
			trackName = ": " + band + ", " + hits.size() + " hits";
			description = "JBV1 track of a " + band + " alert received at "
					+ firstDate;
		}
	}

	/**
	 * Takes meters: 1609.34 m times 0.000621371 is about 1.0 mile, and 2500 m times 0.001 is 2.5
	 * km.
	 */
	String formatDistance(double distance, boolean imperial) {
		// distance in meters
		if (imperial) {
			// miles
			return (String.format(Locale.getDefault(), "", distance * 0.000621371));
		} else {
			// km
			return (String.format(Locale.getDefault(), "", distance * 0.001));
		}
	}

	/**
	 * Takes meters per second: 10 m/s is about 22.37 mph or 36 km/h.
	 */
	String formatSpeed(double speed, boolean imperial) {
		// speed in m/sec
		if (imperial) {
			// mph
			return (String.format(Locale.getDefault(), "", speed * 2.236936f));
		} else {
			// kph
			return (String.format(Locale.getDefault(), "", speed * 3.6f));
		}
	}

	/**
	 * Writes one camera step per point. The first step lasts 5 seconds and bounces. Each later
	 * step moves smoothly and lasts the gap since the previous point, in seconds, divided by
	 * fScale, so times of 1000 and 4000 ms with fScale 1.0 give 3.0 seconds. The camera views each
	 * point from a range of 200 at a tilt of 75, facing along the point's heading.
	 */
	private void appendTour(StringBuilder sb, String packageName, double fScale) {
		if (packageName != null && packageName.length() > 0) {
			sb.append("<gx:Tour id=\"").append(packageName).append("_tour\">")
					.append("<name>Play me!</name>").append("<gx:Playlist>\n");
		} else {
			sb.append("<gx:Tour>").append("<name>Play me!</name>").append(
					"<gx:Playlist>\n");
		}
		for (int i = 0; i < points.size(); ++i) {
			TrackPoint tp = (TrackPoint) points.get(i);
			double dwell = 5.0f;
			if (i > 0)
				dwell = (tp.time - ((TrackPoint) points.get(i - 1)).time) / (1000.0 * fScale);
			// Locale.US keeps a dot as the decimal separator whatever the device locale is.
			sb.append("").append(
					String.format(Locale.US, "", dwell)).append(
					"");
			sb.append(i > 0 ? "smooth" : "bounce");
			sb.append("");
			sb.append("<LookAt>");
			sb.append("<longitude>" + tp.longitude + "</longitude>");
			sb.append("<latitude>" + tp.latitude + "</latitude>");
			sb.append("<altitude>0</altitude>");
			sb.append("<range>200</range>");
			sb.append("<tilt>75</tilt>");
			sb.append("<heading>" + tp.heading + "</heading>");
			sb.append("");
			sb.append("");
		}
		sb.append("</gx:Playlist>").append("</gx:Tour>");
	}

	/**
	 * Sums the haversine lengths of consecutive legs, so three points joined by 100 m legs give
	 * 200 m.
	 */
	double getTotalDistance() {
		// if < 2 points, return 0.0
		// else return sum
		double total = 0.0;
		if (points.size() > 1) {
			for (int i = 1; i < points.size(); ++i) {
				total = total
						+ AlertMarker.haversineMeters(((TrackPoint) points.get(i - 1)).latitude,
								((TrackPoint) points.get(i - 1)).longitude,
								((TrackPoint) points.get(i)).latitude, ((TrackPoint) points.get(i)).longitude);
			}
		}
		return (total);
	}

	/**
	 * Adds legs in order and stops after the leg that ends at pointNumber, so pointNumber 2 sums
	 * the legs 0 to 1 and 1 to 2. A pointNumber past the last point, or a negative one, never
	 * triggers the stop and yields the full total.
	 */
	double getDistanceUpTo(int pointNumber) {
		double total = 0.0;
		if (pointNumber == 0)
			return (0.0);
		if (points.size() > 1) {
			for (int i = 1; i < points.size(); ++i) {
				total = total
						+ AlertMarker.haversineMeters(((TrackPoint) points.get(i - 1)).latitude,
								((TrackPoint) points.get(i - 1)).longitude,
								((TrackPoint) points.get(i)).latitude, ((TrackPoint) points.get(i)).longitude);
				if (pointNumber > 0 && i >= pointNumber)
					break;
			}
		}
		return (total);
	}

	/**
	 * A plain subtraction of stored times in milliseconds, so it gives the track's span only when
	 * the points are in time order.
	 */
	long getDuration() {
		// time between first and last points
		if (points.size() < 2)
			return (0L);
		else
			return (((TrackPoint) points.get(points.size() - 1)).time - ((TrackPoint) points.get(0)).time);
	}

	/**
	 * With times 1000, 4000 and 9000, pointNumber 1 gives 3000 and any number past 2 gives 8000. A
	 * negative number makes get throw IndexOutOfBoundsException.
	 */
	long getTimeOffset(int pointNumber) {
		// if last or > points.size(), duration, else time between start and N
		if (points.size() < 2)
			return (0L);
		else if (pointNumber > points.size() - 1)
			return (((TrackPoint) points.get(points.size() - 1)).time - ((TrackPoint) points.get(0)).time);
		else
			return (((TrackPoint) points.get(pointNumber)).time - ((TrackPoint) points.get(0)).time);
	}

}
