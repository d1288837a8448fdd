/*
 * Grid tile that renders one AlertRecord2 and stays linked to it through record.gridItem until
 * cleanup clears the link. The constructor calls markShown, which picks text or an image from the
 * record's source, applies colors and then calls updateLastTouch. Later refreshes go through
 * updateLastTouch alone, which switches between a normal and a dimmed look depending on
 * isReportable. The dimmed flag remembers which look is applied, so colors are re-applied only
 * when that state flips.
 */
package com.obrivex.jbv1;

import android.graphics.Paint;

public class AlertGridItem extends GridItem {
    AlertRecord2 alert;
    int backgroundColor;
    int textSize;
    Paint textPaint;
    /**
     * True while the non-reportable colors are applied; markShown clears it, and so does
     * updateLastTouch once the record becomes reportable.
     */
    boolean dimmed;
    boolean flashing;

    public AlertGridItem(V1Screen screen, AlertRecord2 record) {
        super(screen);
        this.textPaint = new Paint();
        this.dimmed = false;
        this.flashing = false;
        this.alert = record;
        record.gridItem = this;
        this.dismissable = false;
        this.markShown();
    }

    /**
     * Used by both branches of updateLastTouch. Strike-through marks a record that has a
     * lastSeenTime or is expired, and underline marks a priority source. The paint then goes to
     * setStrikeThrough so both flags take effect together.
     */
    private void applyAlertStyle() {
        this.setDirectionIcon(this.alert.signalDirection);
        this.setSignalLevel(this.alert.thresholdLow);
        Paint paint = this.textPaint;
        AlertRecord2 record = alert;
        paint.setStrikeThruText(record.lastSeenTime > 0L || record.isExpired);
        this.textPaint.setUnderlineText(this.alert.previousSource.isPriority());
        this.setStrikeThrough(this.textPaint);
        this.setSecondaryText(JBV1Util.getAlertSummary(this.alert));
    }

    @Override
    public boolean isAnimationEnabled() {
        return super.isAnimationEnabled() && !this.alert.isOnScreen;
    }

    @Override
    public void updateLastTouch() {
        if (alert.isReportable) {
            if (this.dimmed) {
                this.dimmed = false;
                this.applyDisplayColors();
            }

            this.applyAlertStyle();
            AlertRecord2 record = alert;
            float alpha;
            // Seen, expired or pinged records are drawn at 75% opacity; fresh ones are fully
            // opaque.
            if (record.lastSeenTime > 0L || record.isExpired || record.lastPing > 0L) {
                alpha = 0.75F;
            } else {
                alpha = 1.0F;
            }

            this.setRootAlpha(alpha);
        } else if (!this.dimmed) {
            this.dimmed = true;
            this.applyAlertStyle();
            // The dimmed colors are applied only on the transition into the dimmed state, because
            // the flag blocks this branch afterwards.
            this.applyColors(-4144960, -1073741824, true);
            this.setRootAlpha(1.0F);
        }

        super.updateLastTouch();
    }

    /**
     * Caches backgroundColor and textSize so the normal look can be restored when the tile leaves
     * the dimmed state. textSize holds the value from getColorIndex, which is passed on as the
     * text color and the icon tint.
     */
    void applyDisplayColors() {
        this.backgroundColor = JBV1Util.getLockoutColor(this.alert);
        this.textSize = JBV1Util.getColorIndex(this.alert);
        AlertRecord2 record = alert;
        // A recently seen record without a lastSeenTime gets a fill plus a separate stroke color;
        // every other record uses setColors for both.
        if (record.isRecentlySeen && record.lastSeenTime <= 0L) {
            this.setFillColor(this.backgroundColor);
            this.setStrokeColor(-657931);
        } else {
            this.setColors(this.backgroundColor);
        }

        this.setTextColors(this.textSize, true);
        this.setAlertIconTint(this.textSize);
    }

    @Override
    protected void cleanup() {
        super.cleanup();
        this.alert.gridItem = null;
    }

    @Override
    public long getElapsedMillis() {
        return JBV1Util.getElapsedRealtime() - this.alert.lastTime;
    }

    @Override
    public String getName() {
        String name;
        if (this.alert.previousSource.isNotWrapped()) {
            name = "Signal";
        } else {
            name = "V1";
        }

        return name;
    }

    @Override
    public void markShown() {
        // Wrapped sources show a band abbreviation and the frequency. Unwrapped sources show the
        // signal-source image and the first available of subtitle, location or description,
        // falling back to the frequency text.
        if (!this.alert.previousSource.isNotWrapped()) {
            this.showText(JBV1Util.getBandAbbrev(this.alert.bandIndex));
            this.setFrequencyText(this.alert.frequencyText);
        } else {
            this.showImage(R.drawable.grid_signal_source);
            if (this.alert.previousSource.hasSubtitle()) {
                this.setFrequencyText(this.alert.previousSource.getSubtitle());
            } else if (this.alert.previousSource.hasLocation()) {
                this.setFrequencyText(this.alert.previousSource.getLocation());
            } else if (this.alert.previousSource.hasDescription()) {
                this.setFrequencyText(this.alert.previousSource.getDescription());
            } else {
                this.setFrequencyText(this.alert.frequencyText);
            }
        }

        this.applyDisplayColors();
        // Reset after applyDisplayColors so that updateLastTouch re-evaluates dimming from the
        // normal state and dims again if the record is not reportable.
        this.dimmed = false;
        this.updatePeak(this.alert.thresholdHigh);
        this.updateLastTouch();
        this.setClickListener(ListenerUtil.alertClickListener(this.alert, v1Screen));
        super.markShown();
    }
}
