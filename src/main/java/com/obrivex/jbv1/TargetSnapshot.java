/*
 * Copies an AlertRecord2 into flat public fields, turning the front and rear signals into scores
 * for the record's band and choosing a distance value by signal direction.
 */
package com.obrivex.jbv1;

import com.esplibrary.data.Direction;

/**
 * Snapshot of a tracked target's state.
 */
public class TargetSnapshot {
    public int index;
    public long firstTimestamp;
    public int rawFront;
    public int scaledFront;
    public int rawRear;
    public int scaledRear;
    public Direction direction;
    public int distance;
    public int scaledDistance;
    public double left;
    public double top;
    public double right;
    public double bottom;
    public boolean flagged = false;
    public boolean enabled = false;
    public long time;
    public int count;
    /**
     * Taken when the snapshot is created, not from the record.
     */
    public long creationTime = JBV1Util.getElapsedRealtime();

    /**
     * Populates a snapshot from the provided alert record. Scaled values are
     * computed with {@link com.obrivex.jbv1.SignalTables}.
     *
     * @param t record describing the target
     */
    public TargetSnapshot(AlertRecord2 t) {
        index = t.frequency;
        rawFront = t.frontSignal;
        scaledFront = SignalTables.computeScore(rawFront, t.bandIndex);
        rawRear = t.rearSignal;
        scaledRear = SignalTables.computeScore(rawRear, t.bandIndex);
        direction = t.signalDirection;
        // left, top, right and bottom hold the record's bearing, speed, altitude and accuracy.
        left = t.bearing;
        top = t.speed;
        right = t.altitude;
        bottom = t.accuracy;
        time = t.lastSeenTime;
        count = t.multiplier;
        // Requires a non-empty timestamps array.
        firstTimestamp = t.timestamps[0];
        flagged = t.isRelayed || t.isHeld;
        // signalDirection must be non-null, because switching on a null enum throws. Side averages
        // both readings, so front 6 and rear 3 give Math.round(4.5) = 5; other directions leave
        // scaledDistance at 0.
        switch (direction) {
            case Front:
                distance = t.frontSignal;
                scaledDistance = scaledFront;
                break;
            case Rear:
                distance = t.rearSignal;
                scaledDistance = scaledRear;
                break;
            case Side:
                distance = Math.round((t.frontSignal + t.rearSignal) / 2f);
                scaledDistance = Math.round((scaledFront + scaledRear) / 2f);
                break;
            default:
                distance = 0;
                break;
        }
    }
}
