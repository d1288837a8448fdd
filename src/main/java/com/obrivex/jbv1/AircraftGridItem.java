/*
 * Shows one aircraft as a tile on the V1 screen grid. The constructor links the aircraft back to
 * this tile, picks its marker icon and calls markShown. markShown sets the icon, label and click
 * handler, then refreshes the tile through updateLastTouch. updateLastTouch recomputes the signal
 * level, the rotations relative to the screen heading, the distance and altitude text, and the
 * colors from the aircraft's current fields. cleanup clears the back-link, and markIgnored asks
 * the aircraft client to hide the aircraft.
 */
package com.obrivex.jbv1;

import android.util.Log;

public class AircraftGridItem extends GridItem {

    Aircraft aircraft;
    int iconId;

    public AircraftGridItem(V1Screen v1Screen, Aircraft aircraft) {
        super(v1Screen);
        this.aircraft = aircraft;
        aircraft.gridItem = this;
        // Must be set before markShown on the next line, because markShown reads iconId to choose
        // the image.
        this.iconId = AircraftClient.getMarkerResource(aircraft, true);
        markShown();
    }

    @Override
    public String getName() { return "Aircraft"; }

    @Override
    public void updateLastTouch() {

        // Signal level is the percent difference between distance and 3200.0.
        setSignalLevel(JBV1Util.percentDifference(aircraft.distance, 3200.0));

        // The bearing is made relative to v1Screen.heading by subtracting it.
        setDirectionRotation((float) aircraft.bearing - v1Screen.heading, true);

        float speedAlert = 0.0f;
        // A negative speedValue skips the delta, so the alert rotation stays at 0.
        if (aircraft.speedValue >= 0.0) {
            speedAlert = AngleUtil.headingDelta((float)aircraft.speedValue, v1Screen.heading);
        }
        setAlertRotation(speedAlert, true);

        setSecondaryText(JBV1Util.formatDistanceKm(aircraft.distance, true) + "  " + JBV1Util.numberFormat.format(aircraft.altitude));

        int textColor = -657931;
        // A route takes precedence over an image, and only the image branch switches the text to a
        // dark color.
        if (aircraft.hasRoute) {
            setFillColor(-1048576);
            setStrokeColor(-7339888);
        } else if (aircraft.hasImage) {
            setFillColor(-30720);
            setStrokeColor(-7339888);
            textColor = -16777216;
        } else {
            setColors(-7339888);
        }

        setTextColors(textColor, true);
        setAlertIconTint(textColor);

        super.updateLastTouch();
    }

    @Override
    protected void markIgnored() {
        super.markIgnored();
        // A failure is logged so that the tile still ends up marked ignored.
        try { v1Screen.aircraftClient.setAircraftHidden(aircraft, true); }
        catch (Exception e) { Log.e("GridItemPaws", "error", e); }
    }


    @Override
    public long getElapsedMillis()
    {
        return (JBV1Util.getElapsedRealtime() - (aircraft.endTime));
    }


    @Override
    protected void cleanup() {
        super.cleanup();
        aircraft.gridItem = null;
    }

    @Override
    public void markShown()
    {
        if (iconId != 0)
        {
            showImage(iconId);
        }
        else
        {
            // Used when getMarkerResource returns 0.
            showImage(R.drawable.outline_flight_24);
        }

        String shortType = aircraft.getDisplayName();
        setFrequencyText(shortType);
        updateLastTouch();
        setClickListener(ListenerUtil.aircraftClickListener(aircraft, v1Screen));
        super.markShown();
    }
}
