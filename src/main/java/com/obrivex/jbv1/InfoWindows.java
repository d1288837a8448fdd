/*
 * Places views over a map layout at the screen positions of LatLng coordinates. There are two
 * kinds of view. A small altitude bubble from inflateBubble is centred on its point and dropped
 * when it comes near the right or bottom edge. An aircraft data panel from bindViews and
 * fillInfoView sits above its point, is shifted to stay inside the right edge, and flips below the
 * point when it would pass the top. Each view is measured right after inflation, so its size is
 * known for placement before any layout pass. The update methods move a view that is already added
 * when the projection changes, and remove it once its point leaves the allowed area.
 */
package com.obrivex.jbv1;

import android.graphics.Point;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

import lecho.lib.hellocharts.view.LineChartView;

public abstract class InfoWindows {

    static AltitudeLabel addInfoView(LayoutInflater inflater, ViewGroup mapLayout, Projection proxProjection, LatLng coords, float altitude) {
        Point proxPoint = proxProjection.toScreenLocation(coords);
        // If we are off-screen, return
        if (proxPoint.x < 0 || proxPoint.x >= mapLayout.getWidth() * 0.95f) {
            return null;
        }
        if (proxPoint.y < 0 || proxPoint.y >= mapLayout.getHeight() * 0.95f) {
            return null;
        }
        LinearLayout infoView = inflateBubble(inflater, mapLayout, altitude);
        // Equivalent to x,y coords in screen pixels from top left
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) infoView.getLayoutParams();
        int width = infoView.getMeasuredWidth();
        int height = infoView.getMeasuredHeight();
        int adjustedWidth = width / 2;
        int adjustedHeight = height / 2;
        // Centring example: an 80x40 bubble at point (300,200) gets a left margin of 260 and a top
        // margin of 180.
        params.leftMargin = proxPoint.x - adjustedWidth;
        params.topMargin = proxPoint.y - adjustedHeight;
        infoView.setLayoutParams(params);
        mapLayout.addView(infoView);
        return new AltitudeLabel(infoView, coords);
    }

    /**
     * Unlike addInfoView, the full width and height count as on-screen here. Returns false, and
     * adds nothing, when the point is off-screen or when bindViews fails.
     */
    static boolean placeInfoView(LayoutInflater inflater, ViewGroup mapLayout, Projection proxProjection, Aircraft aircraft, AircraftHighlight highlight) {
        Point proxPoint = proxProjection.toScreenLocation(aircraft.position);
        // If we are off-screen, return
        if (proxPoint.x < 0 || proxPoint.x >= mapLayout.getWidth()) {
            return false;
        }
        if (proxPoint.y < 0 || proxPoint.y >= mapLayout.getHeight()) {
            return false;
        }
        if (!bindViews(inflater, mapLayout, aircraft, highlight)) {
            return false;
        }
        // Equivalent to x,y coords in screen pixels from top left
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) highlight.panel.getLayoutParams();
        int parentWidth = mapLayout.getWidth();
        int width = highlight.panel.getMeasuredWidth();
        int height = highlight.panel.getMeasuredHeight();
        // Compute left
        int left = proxPoint.x - width / 2;
        // Compute top
        int top = proxPoint.y - height - margin;
        int rx = left + width;
        // Clamp the popup so it doesn't go off the right edge!
        int pushLeftFromEdge = (rx > parentWidth) ? rx - parentWidth : 0;
        if (pushLeftFromEdge > 0) {
            left -= pushLeftFromEdge;
        } else if (left < 0) {
            // Take care of negative numbers
            left = 0;
        }if (top < 0) {
            // If the panel is too close to the top, it goes margin pixels below the point instead.
            // For example, y=100 with a height of 150 gives a negative top, so top becomes 100 +
            // margin.
            top = proxPoint.y + margin;
        }
        params.leftMargin = left;
        params.topMargin = top;
        highlight.panel.setLayoutParams(params);
        mapLayout.addView(highlight.panel);
        return true;
    }

    /**
     * Returns true when the view is null, has no parent, or was moved. Returns false after
     * removing the view (because coords are null or the point left the 95% area), or after an
     * exception, which is logged and leaves the view where it was. The view is centred on the
     * point in the same way as in addInfoView.
     */
    static boolean updateBubblePositionClamped(LinearLayout infoView, LatLng coords, Projection proxProjection) {
        try {
            if (infoView == null) return true;
            ViewGroup mapLayout = (ViewGroup) infoView.getParent();
            // If no coords, we are done
            if (coords == null) {
                if (mapLayout != null) {
                    mapLayout.removeView(infoView);
                }
                return false;
            }
            Point proxPoint = proxProjection.toScreenLocation(coords);
            // Nothing to place without a parent
            if (mapLayout == null) {
                return true;
            }
            // If we are off-screen, remove it
            if (proxPoint.x < 0 || proxPoint.x >= mapLayout.getWidth() * 0.95f) {
                mapLayout.removeView(infoView);
                return false;
            }
            if (proxPoint.y < 0 || proxPoint.y >= mapLayout.getHeight() * 0.95f) {
                mapLayout.removeView(infoView);
                return false;
            }
            // Equivalent to x,y coords in screen pixels from top left
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) infoView.getLayoutParams();
            int width = infoView.getMeasuredWidth();
            int height = infoView.getMeasuredHeight();
            int adjustedWidth = width / 2;
            int adjustedHeight = height / 2;
            params.leftMargin = proxPoint.x - adjustedWidth;
            params.topMargin = proxPoint.y - adjustedHeight;
            infoView.setLayoutParams(params);
            return true;
        } catch (Exception e) {
            Log.e("InfoView", "error", e);
        }
        return false;
    }

    /**
     * Same return rules as updateBubblePositionClamped, but the whole layout counts as on-screen.
     * Placement matches placeInfoView: above the point, shifted inside the right edge, and flipped
     * below when top is negative.
     */
    static boolean updateBubblePosition(LinearLayout infoView, LatLng coords, Projection proxProjection) {
        try {
            if (infoView == null) return true;
            ViewGroup mapLayout = (ViewGroup) infoView.getParent();
            // If no coords, we are done
            if (coords == null) {
                if (mapLayout != null) {
                    mapLayout.removeView(infoView);
                }
                return false;
            }
            Point proxPoint = proxProjection.toScreenLocation(coords);
            // Nothing to place without a parent
            if (mapLayout == null) {
                return true;
            }
            // If we are off-screen, remove it
            if (proxPoint.x < 0 || proxPoint.x >= mapLayout.getWidth()) {
                mapLayout.removeView(infoView);
                return false;
            }
            if (proxPoint.y < 0 || proxPoint.y >= mapLayout.getHeight()) {
                mapLayout.removeView(infoView);
                return false;
            }
            // Equivalent to x,y coords in screen pixels from top left
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) infoView.getLayoutParams();
            int parentWidth = mapLayout.getWidth();
            int width = infoView.getMeasuredWidth();
            int height = infoView.getMeasuredHeight();
            // Compute left
            int left = proxPoint.x - width / 2;
            // Compute top
            int top = proxPoint.y - height - margin;
            int rx = left + width;
            // Clamp the popup so it doesn't go off the right edge!
            int pushLeftFromEdge = (rx > parentWidth) ? rx - parentWidth : 0;
            if (pushLeftFromEdge > 0) {
                left -= pushLeftFromEdge;
            } else if (left < 0) {
                // Take care of negative numbers
                left = 0;
            }if (top < 0) {
                top = proxPoint.y + margin;
            }
            params.leftMargin = left;
            params.topMargin = top;
            infoView.setLayoutParams(params);
            return true;
        } catch (Exception e) {
            Log.e("InfoView", "error", e);
        }
        return false;
    }

    /**
     * Used where a label has nothing to show, such as a missing airport code or the suffix for
     * non-UAT aircraft.
     */
    final static CharSequence EMPTY_TEXT = "";
    /**
     * The gap in pixels between the point and a panel, read from JBV1Util.popupMargin when the
     * class loads.
     */
    final static int margin = JBV1Util.popupMargin;

    static LinearLayout inflateBubble(LayoutInflater inflater, ViewGroup mapLayout, float altitude) {
        // Inflated with mapLayout as the root but not attached, so the view gets mapLayout's
        // layout params for the later cast; the caller adds it.
        LinearLayout infoView = (LinearLayout) inflater.inflate(R.layout.altitude_label, mapLayout, false);
        TextView infoText = infoView.findViewById(R.id.altitudeText);
        try {
            // The altitude is rounded to a whole number in the default locale, so 1234.6 shows as
            // 1235. Elevation is altitude + 10, so bubbles for higher altitudes are drawn above
            // lower ones.
            infoText.setText(String.format(Locale.getDefault(), "%.0f", altitude));
            infoView.setElevation(altitude + 10.0f);
        } catch (Exception e) {

        }
        // Measuring with no limits gives the size that the centring code halves.
        infoView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return infoView;
    }

    /**
     * Returns false, and logs the error, if inflation, filling or marker access throws; errors
     * from fillInfoView arrive here wrapped in a RuntimeException. On success, highlight.panel is
     * a new view that has not been added yet, and placeInfoView adds it.
     */
    static boolean bindViews(LayoutInflater inflater, ViewGroup mapLayout, Aircraft aircraft, AircraftHighlight highlight) {
        try {
            highlight.panel = (LinearLayout) inflater.inflate(R.layout.aircraft_data, mapLayout, false);
            // Fields and view IDs are paired exactly as written here. fillInfoView writes through
            // the fields, so changing either side changes which text appears where.
            highlight.speedLabel = highlight.panel.findViewById(R.id.airport);
            highlight.bandLabel = highlight.panel.findViewById(R.id.band);
            highlight.distanceLabel = highlight.panel.findViewById(R.id.aircraftId);
            highlight.headingLabel = highlight.panel.findViewById(R.id.typeEtc);
            highlight.typeLabel = highlight.panel.findViewById(R.id.typeEtc2);
            highlight.nameLabel = highlight.panel.findViewById(R.id.altitude);
            highlight.timeLabel = highlight.panel.findViewById(R.id.speed);
            highlight.countLabel = highlight.panel.findViewById(R.id.count);
            highlight.icon = highlight.panel.findViewById(R.id.icon);
            highlight.chart = highlight.panel.findViewById(R.id.chart);
            fillInfoView(aircraft, highlight);
            highlight.panel.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            // Link the panel to its marker
            highlight.marker.setTag(highlight.panel);
            if (!highlight.marker.isVisible()) {
                // Hide the panel while its marker is hidden
                highlight.panel.setVisibility(View.GONE);
            }
        } catch (Exception | OutOfMemoryError e) {
            Log.e("InfoView", "error", e);
            return false;
        }
        return true;
    }

    /**
     * Writes every label of the panel from the aircraft, so all highlight fields must already be
     * bound. Any exception or OutOfMemoryError is logged and rethrown as a RuntimeException.
     */
    static void fillInfoView(Aircraft aircraft, AircraftHighlight highlight) {
        try {
            // The panel is fully opaque for aircraft that have an image, or that are both in the
            // altitude band and low flying; all others are drawn at 0.75 alpha.
            if (aircraft.hasImage || (AircraftClient.isInAltitudeBand(aircraft) && AircraftClient.isLowFlying(aircraft))) {
                highlight.panel.setAlpha(1.0f);
            } else {
                highlight.panel.setAlpha(0.75f);
            }
            boolean showMaxDistance = aircraft.maxDistance < 10.0d;
            if (JBV1App.useEnglish) {
                // distance is in metres: 0.000621371 converts it to miles and 0.001 to kilometres.
                // For example, 5000 shows as 3.1 mi or 5.0 km.
                highlight.countLabel.setText(String.format(Locale.getDefault(), "%.1f%s", aircraft.distance * 0.000621371d, " mi"));
            } else {
                highlight.countLabel.setText(String.format(Locale.getDefault(), "%.1f%s", aircraft.distance * 0.001d, " km"));
            }
            highlight.speedLabel.setText(aircraft.airportCode == null ? InfoWindows.EMPTY_TEXT : aircraft.airportCode);
            // Seconds since the last sample
            float factor = 1000.0f;
            // sampleTime is in milliseconds, so a sample 2600 ms old rounds to 3 s.
            int secondsAgo = Math.round((System.currentTimeMillis() - aircraft.sampleTime) / factor);
            // Max distance replaces the icon code only when it is below 10 and the code is 'X'.
            // Below -9.95 the decimal is dropped, since "%.1f" would already print "-10.0"; for
            // example, -12.34 shows "-12". "u" is appended for UAT (978 MHz) aircraft.
            highlight.bandLabel.setText(
                    !showMaxDistance || !(aircraft.sourceCode == 'X')
                    ? "(" + secondsAgo + "s) " + aircraft.sourceCode
                    : "(" + secondsAgo + "s) " + String.format(Locale.getDefault(), (aircraft.maxDistance >= -9.95d) ? "%.1f%s" : "%.0f%s", aircraft.maxDistance, aircraft.isUat ? "u" : EMPTY_TEXT)
            );
            highlight.icon.setImageResource(AircraftClient.getMarkerResource(aircraft, false));
            // Shows the registration, falling back to the callsign when the registration is null
            // or empty.
            highlight.distanceLabel.setText(aircraft.registration == null || aircraft.registration.isEmpty() ? aircraft.callsign : aircraft.registration);
            String aircraftModel = aircraft.typeCode == null ? "" : aircraft.typeCode;
            highlight.headingLabel.setText(aircraftModel);
            String altText = JBV1Util.numberFormat.format(aircraft.altitude) + " ft ";
            // The arrow and signed offset appear only for non-zero verticalRate; zero leaves just the
            // count and " ft ".
            if (aircraft.verticalRate < 0) {
                // %+d keeps the sign, so a rate of -512.4 adds "▼ -512" and a rate of 300 adds "▲
                // +300".
                altText += "\u25BC " + String.format(Locale.getDefault(), "%+d", Math.round(aircraft.verticalRate));
            } else if (aircraft.verticalRate > 0) {
                altText += "\u25B2 " + String.format(Locale.getDefault(), "%+d", Math.round(aircraft.verticalRate));
            }
            highlight.nameLabel.setText(altText);
            // Ground speed is rounded to whole knots, so 87.6 shows as 88 kt.
            String speedText = String.format(Locale.getDefault(), "%d", Math.round(aircraft.groundSpeed)) + " kt";
            highlight.timeLabel.setText(speedText);
            // Shows the first non-empty of: serialNumber; arrival when it differs from
            // registration; otherwise airline.
            if (!(aircraft.serialNumber == null) && !aircraft.serialNumber.isEmpty()) {
                highlight.typeLabel.setText(aircraft.serialNumber);
            } else if (!(aircraft.arrival == null) && !aircraft.arrival.isEmpty() && !aircraft.arrival.equals(aircraft.registration)) {
                highlight.typeLabel.setText(aircraft.arrival);
            } else {
                highlight.typeLabel.setText(aircraft.airline);
            }
            // Chart only for aircraft with a trail that are low, slow and not climbing or descending fast
            if (
                aircraft.path.points.size() > 2
                && aircraft.engineTypeCode != 3
                && aircraft.altitude <= 3000
                && aircraft.groundSpeed <= 100.0d
                && Math.abs(aircraft.verticalRate) < 1000.0d
            ) {
                // Both branches set the chart's visibility, so filling a panel again turns the
                // chart on or off as the aircraft's values change.
                highlight.chart.setVisibility(View.VISIBLE);
                ChartRenderer.drawChart(highlight.chart, aircraft, JBV1App.carAltitudeFeet, 0.0f, false);
            } else {
                highlight.chart.setVisibility(View.GONE);
            }
        } catch (Exception | OutOfMemoryError e) {
            Log.e("InfoView", "error", e);
            throw new RuntimeException(e);
        }
    }

}
