/*
 * Shows one BLE tracker as a grid tile. The constructor links the tracker back to this tile and
 * calls markShown, which sets the image, texts, colors and click handler and refreshes the signal
 * level through updateLastTouch. cleanup clears the back-link, and markIgnored sets the tracker's
 * handled flag.
 */
package com.obrivex.jbv1;

public class TrackerGridItem extends GridItem
{
    BleTracker tracker;

    @Override
    public String getName()
    {
        return "Tracker";
    }

    public TrackerGridItem(V1Screen v1Screen, BleTracker tracker)
    {
        super(v1Screen);
        this.tracker = tracker;
        // Set before markShown, which reads the tracker.
        tracker.gridItem = this;
        markShown();
    }

    @Override
    public void updateLastTouch()
    {
        setSignalLevel(tracker.getSignalPriority());
        super.updateLastTouch();
    }

    @Override
    protected void cleanup()
    {
        super.cleanup();
        tracker.gridItem = null;
    }

    @Override
    protected void markIgnored()
    {
        super.markIgnored();
        tracker.handled = true;
    }


    @Override
    public long getElapsedMillis()
    {
        // Elapsed time is measured from the tracker's pendingTime.
        return (JBV1Util.getElapsedRealtime() - tracker.pendingTime);
    }

    @Override
    public void markShown()
    {
        setDirectionImage(R.drawable.outline_my_location_24);
        showImage(tracker.priorityLevel);
        setFrequencyText(tracker.getTypeName());
        setSecondaryText(tracker.name);
        setFillColor(-1048576);
        setTextColors(-657931, true);
        updateLastTouch();
        setClickListener(ListenerUtil.trackerClickListener(tracker, v1Screen));
        super.markShown();
    }
}
