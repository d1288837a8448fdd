/*
 * Shows one AlertMarker as a cell on a V1Screen. The constructor calls markShown, which chooses
 * labels from typeCode, sets the icon and colors, and calls updateLastTouch. updateLastTouch
 * refreshes the signal level, the direction arrow and the distance text from the record before
 * deferring to the base class.
 */
package com.obrivex.jbv1;

/**
 * Links both ways with its AlertMarker; cleanup clears record.gridItem again.
 */
public class RecordGridItem extends GridItem
{
	AlertMarker record;
	String primaryLabel = null;
	String secondaryLabel = null;

	public RecordGridItem(V1Screen v1Screen, AlertMarker aircraftRecord)
	{
		super(v1Screen);

		record = aircraftRecord;
		record.gridItem = this;
		dismissable = false;
		markShown();
	}

	@Override
	public void updateLastTouch()
	{
		double distance = record.distanceMeters;

		// The along-track distance replaces the straight distance only when hitCount is exactly 2
		// and distanceAlong is positive.
		if(record.hitCount == 2 && record.distanceAlong > 0)
			distance = record.distanceAlong;

		// The reference distance is 2000 * 1.6 = 3200, in the same unit as the record's distances.
		setSignalLevel(JBV1Util.percentDifference(distance, 2000 * 1.6f));
		// The angle is the record's bearing minus the screen's current heading: bearing 90 and
		// heading 30 give 60. It is not normalized here, so bearing 10 with heading 350 gives
		// -340.
		setDirectionRotation((float) record.bearingDegrees - v1Screen.currentHeading, true);
		setSecondaryText(JBV1Util.formatDistanceKm(distance, true));

		super.updateLastTouch();
	}

	@Override
	protected void cleanup()
	{
		super.cleanup();
		record.gridItem = null;
	}

	@Override
	protected void markIgnored()
	{
		super.markIgnored();
	}

	@Override
	public long getElapsedMillis()
	{
		// lastSeenMillis must come from the same elapsed-realtime clock, or the difference is
		// meaningless.
		return JBV1Util.getElapsedRealtime() - record.lastSeenMillis;
	}

	@Override
	public String getName()
	{
		// Returns the short label chosen in markShown.
		return secondaryLabel;
	}

	@Override
	public void markShown()
	{
		// Type codes 4, 7 and 8 take their labels from the V1Screen; any other code asks the
		// record for them.
		if(record.typeCode == 4)
		{
			primaryLabel = v1Screen.type4Label;
			secondaryLabel = v1Screen.type4ShortLabel;
		}
		else if(record.typeCode == 7)
		{
			primaryLabel = v1Screen.type7Label;
			secondaryLabel = v1Screen.type7ShortLabel;
		}
		else if(record.typeCode == 8)
		{
			primaryLabel = v1Screen.type8Label;
			secondaryLabel = v1Screen.type8ShortLabel;
		}
		else
		{
			primaryLabel = record.getTypeLabel();
			secondaryLabel = record.getShortTypeLabel();
		}

		showImage(record.getBaseIconRes());
		setFrequencyText(secondaryLabel);

		// A mapped record gets a light fill with an opaque red outline; any other record gets a
		// single light color.
		if(record.isMapped)
		{
			int color = 0xfff5f5f5;
			int backgroundColor = 0xffd00000;

			setFillColor(color);
			setStrokeColor(backgroundColor);
		}
		else
			setColors(0xfff5f5f5);

		setTextColors(0xff000000, false);
		updateLastTouch();

		// The click listener is rebuilt on every markShown so that it carries the current
		// primaryLabel.
		setClickListener(
			ListenerUtil.markClickListener(
				record, primaryLabel, v1Screen
			)
		);

		super.markShown();
	}
}
