/*
 * Keeps one map-alert tile in step with its MapAlert. markShown sets the title, base colors and
 * click listener, then calls updateLastTouch, which refreshes the level, direction, icon and the
 * distance/age line. The color choice depends on typeCode and isPolice. colorApplied stops
 * updateLastTouch from re-coloring once a positive typeCode has been handled. markIgnored also
 * flags the entry as stale.
 */
package com.obrivex.jbv1;

/**
 * Grid tile for one MapAlert, linked back through entry.gridItem until cleanup.
 */
public class CsaGridItem extends GridItem {
    MapAlert beacon;
    boolean colorApplied = false;

    public CsaGridItem(V1Screen screen, MapAlert entry) {
        super(screen);
        this.beacon = entry;
        entry.gridItem = this;
        this.markShown();
    }

    @Override
    public void updateLastTouch() {
        MapAlert entry = this.beacon;
        double level;
        // When hits equals 4 and speedValue is positive, speedValue drives the level; otherwise
        // bearing does. Either value is then passed with 3200 to percentDifference.
        if (entry.hits == 4 && entry.speedValue > 0.0D) {
            level = entry.speedValue;
        } else {
            level = entry.bearing;
        }

        this.setSignalLevel(JBV1Util.percentDifference(level, 3200.0));
        // The rotation is the entry's speed field minus the screen's currentHeading, so the arrow
        // is drawn relative to the current heading.
        this.setDirectionRotation((float) this.beacon.speed - v1Screen.currentHeading, true);
        this.showImage(this.beacon.getIconBgRes());

        String separator;
        if (this.beacon.isBlinking) {
            separator = JBV1App.downTriangleText;
        } else {
            separator = "  ";
        }

        this.setSecondaryText(JBV1Util.formatDistanceKm(this.beacon.bearing, true) + separator + this.beacon.formatAge(false));
        // Handles an entry whose typeCode becomes positive after markShown ran; once colored, this
        // branch is skipped.
        if (!this.colorApplied) {
            MapAlert current = this.beacon;
            if (current.typeCode > 0) {
                this.colorApplied = true;
                if (current.isPolice) {
                    this.setColors(JBV1Util.withAlpha(JBV1App.colorCustomC, -16777216));
                } else {
                    this.setStrokeColor(-1048576);
                }
            }
        }

        super.updateLastTouch();
    }

    @Override
    protected void cleanup() {
        super.cleanup();
        this.beacon.gridItem = null;
    }

    @Override
    protected void markIgnored() {
        super.markIgnored();
        this.beacon.isStale = true;
    }

    @Override
    public long getElapsedMillis() {
        return JBV1Util.getElapsedRealtime() - this.beacon.createdMillis;
    }

    @Override
    public String getName() {
        return "CSA";
    }

    @Override
    public void markShown() {
        this.setFrequencyText(this.beacon.title);
        MapAlert entry = this.beacon;
        // Text color for entries that are not police; police entries use a different fixed value
        // below.
        int textColor = -16777216;
        // With a positive typeCode, police entries use colorCustomC and others use colorCustomA
        // plus a separate stroke. Otherwise police entries use colorCustomB. Every branch passes
        // the same constant to withAlpha.
        if (entry.typeCode > 0) {
            int color;
            if (entry.isPolice) {
                color = JBV1App.colorCustomC;
            } else {
                color = JBV1App.colorCustomA;
            }

            this.setColors(JBV1Util.withAlpha(color, -16777216));
            if (!this.beacon.isPolice) {
                this.setStrokeColor(-1048576);
            }

            this.colorApplied = true;
        } else {
            int color;
            if (entry.isPolice) {
                color = JBV1App.colorCustomB;
            } else {
                color = JBV1App.colorCustomA;
            }

            this.setColors(JBV1Util.withAlpha(color, -16777216));
        }

        this.setTextColors(this.beacon.isPolice ? -657931 : textColor, false);
        this.updateLastTouch();
        this.setClickListener(ListenerUtil.beaconClickListener(this.beacon, v1Screen));
        super.markShown();
    }
}
