/*
 * Tracks one target's readings over time: the constructor records the first AlertRecord2, and each
 * addAlert call appends a TargetSnapshot, drops snapshots older than 90 seconds, then recomputes
 * trend slopes and averages from what remains. computeTrends fits least-squares lines against
 * sample order over the last 9, 7, 5 and 3 seconds. It writes rawFront slopes to the *Slope fields
 * and rawRear slopes to the *Intercept fields. Strength statistics and the rising, falling and
 * steady counts come from each record's frequency, compared with the first one. The list must stay
 * in creation order, because trimming and strengthSpread both stop at the first sample outside
 * their window.
 */
package com.obrivex.jbv1;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

public class AlertHistory {
    /**
     * Snapshots oldest first, as appended; trimOldAlerts removes from the front, so none older
     * than 90 seconds survive an addAlert call.
     */
    public ArrayList<TargetSnapshot> alerts;
    /**
     * Least-squares slope of rawFront per sample over the last 9 seconds; the 7, 5 and 3 second
     * windows go to the mid, long and fast fields.
     */
    public int shortSlope;
    /**
     * Despite the name, holds the slope of rawRear over the same 9 second window, not an
     * intercept; the other *Intercept fields follow the same pattern.
     */
    public int shortIntercept;

    public int fastSlope;
    public int fastIntercept;

    public int longSlope;
    public int longIntercept;

    public int midSlope;
    public int midIntercept;
    /**
     * First record's frequency; every later frequency is compared with it, not with the previous
     * one, to choose rising, falling or steady.
     */
    public int initialStrength;
    /**
     * Running total and count behind averageStrength; they cover every record ever added,
     * including ones later trimmed from the list.
     */
    private int strengthSum;
    private int strengthCount;
    public int averageStrength;
    /**
     * Integer mean of the index field over snapshots from the last 15 seconds; left unchanged
     * while fewer than two snapshots exist.
     */
    public int recentAverage;
    public int risingCount;
    public int fallingCount;
    public int steadyCount;
    /**
     * Sum of the AlertMarker.haversineMeters results that addAlert adds, one for each record after
     * the first.
     */
    public double totalDistance;
    /**
     * Elapsed-realtime ms at construction; lastInterval is measured from it, not from the previous
     * record.
     */
    public long startTime;
    public long lastInterval;

    // Constructor to create a new target with its first alert
    public AlertHistory(AlertRecord2 newAlert) {
        alerts = new ArrayList();
        shortSlope = 0;
        shortIntercept = 0;
    
        fastSlope = 0;
        fastIntercept = 0;
    
        longSlope = 0;
        longIntercept = 0;
        midSlope = 0;
        midIntercept = 0;
        initialStrength = 0;
        strengthSum = 0;
        averageStrength = 0;
        recentAverage = 0;
        risingCount = 0;
        fallingCount = 0;
        steadyCount = 0;
        totalDistance = 0D;
        startTime = 0L;
        lastInterval = 0L;
        startTime = JBV1Util.getElapsedRealtime();
        TargetSnapshot firstAlert = new TargetSnapshot(newAlert);
        alerts.add(firstAlert);
        initialStrength = newAlert.frequency;
        averageStrength = initialStrength;
        strengthSum = initialStrength;
        // strengthCount starts at 1, so the first addAlert averages over two records, e.g.
        // frequencies 40 then 50 give (40+50)/2 = 45.
        strengthCount = 1;
        recentAverage = initialStrength;
    }

    /**
     * Removes snapshots older than 90 seconds from the front and stops at the first younger one,
     * which relies on creation order. Any exception is logged and leaves the remaining snapshots
     * in place.
     */
    private void trimOldAlerts() {
        long now = JBV1Util.getElapsedRealtime();
        Iterator it = alerts.iterator();
        try {
            while (it.hasNext()) {
                TargetSnapshot alert = (TargetSnapshot) it.next();

                long expiry = now - 90000L;
                // Remove oldest samples
                if (alert.creationTime < expiry) {
                    it.remove();
                }
                else {
                    break; // done
                }
            }
        }
        catch (Exception e) {
            Log.e("AlertHistoryList", "trim", e);
        }
    }

    /**
     * Does nothing with fewer than two snapshots. Otherwise one pass collects sums for the 15
     * second index average and for four nested windows; a snapshot inside 3 seconds is also inside
     * 5, 7 and 9. Each window's n counts up from 1, so x is the sample's position within that
     * window, not its time.
     */
    private void computeTrends() {
        double sumXX9 = 0.0;
        double sumX9 = 0.0;
        double sumY9 = 0.0;
        double sumXY9 = 0.0;
        double sumY29 = 0.0;
        double sumXY29 = 0.0;
        long n9 = 0L;

        double sumXX7 = 0.0;
        double sumX7 = 0.0;
        double sumY7 = 0.0;
        double sumXY7 = 0.0;
        double sumY27 = 0.0;
        double sumXY27 = 0.0;
        long n7 = 0L;

        double sumXX5 = 0.0;
        double sumX5 = 0.0;
        double sumY5 = 0.0;
        double sumXY5 = 0.0;
        double sumY25 = 0.0;
        double sumXY25 = 0.0;
        long n5 = 0L;

        double sumXX3 = 0.0;
        double sumX3 = 0.0;
        double sumY3 = 0.0;
        double sumXY3 = 0.0;
        double sumY23 = 0.0;
        double sumXY23 = 0.0;
        long n3 = 0L;
        int indexSum15 = 0;
        int alertCount15 = 0;
        if (alerts.size() > 1) {
            long now = JBV1Util.getElapsedRealtime();
            long startTime9 = now - 9000L;
            long startTime7 = now - 7000L;
            long startTime5 = now - 5000L;
            long startTime3 = now - 3000L;
            long startTime15 = now - 15000L;
            Iterator it = alerts.iterator();
            while (it.hasNext()) {
                TargetSnapshot alert = (TargetSnapshot) it.next();
                boolean in15 = alert.creationTime >= startTime15;
                if (in15) {
                    indexSum15 = indexSum15 + alert.index;
                    alertCount15++;
                }
                if (alert.creationTime >= startTime9) {
                    n9++;
                    sumX9 = sumX9 + n9;
                    sumY9 = sumY9 + alert.rawFront;
                    sumY29 = sumY29 + alert.rawRear;
                    sumXX9 = sumXX9 + n9 * n9;
                    sumXY9 = sumXY9 + alert.rawFront * n9;
                    sumXY29 = sumXY29 + alert.rawRear * n9;
                    if (alert.creationTime >= startTime7) {
                        n7++;
                        sumX7 = sumX7 + n7;
                        sumY7 = sumY7 + alert.rawFront;
                        sumY27 = sumY27 + alert.rawRear;
                        sumXX7 = sumXX7 + n7 * n7;
                        sumXY7 = sumXY7 + alert.rawFront * n7;
                        sumXY27 = sumXY27 + alert.rawRear * n7;
                        if (alert.creationTime >= startTime5) {
                            n5++;
                            sumX5 = sumX5 + n5;
                            sumY5 = sumY5 + alert.rawFront;
                            sumY25 = sumY25 + alert.rawRear;
                            sumXX5 = sumXX5 + n5 * n5;
                            sumXY5 = sumXY5 + alert.rawFront * n5;
                            sumXY25 = sumXY25 + alert.rawRear * n5;
                            if (alert.creationTime >= startTime3) {
                                n3++;
                                sumX3 = sumX3 + n3;
                                sumY3 = sumY3 + alert.rawFront;
                                sumY23 = sumY23 + alert.rawRear;
                                sumXX3 = sumXX3 + n3 * n3;
                                sumXY3 = sumXY3 + alert.rawFront * n3;
                                sumXY23 = sumXY23 + alert.rawRear * n3;
                            }
                        }
                    }
                }
            }

            // Least-squares slopes of rawFront and rawRear over each time window
            double denominator = (n9 * sumXX9) - (sumX9 * sumX9);
            // Slope = (n·Σxy − Σx·Σy)/(n·Σx² − (Σx)²). Example: rawFront 10, 12, 14 gives n=3,
            // Σx=6, Σx²=14, Σy=36 and Σxy=76, so (228−216)/(42−36) = 2. With one sample in a
            // window both parts are 0, the division yields NaN, and Math.round turns that into 0.
            shortSlope = (int) Math.round(((n9 * sumXY9) - (sumX9 * sumY9)) / denominator);
            shortIntercept = (int) Math.round(((n9 * sumXY29) - (sumX9 * sumY29)) / denominator);

            denominator = (n7 * sumXX7) - (sumX7 * sumX7);
            midSlope = (int) Math.round(((n7 * sumXY7) - (sumX7 * sumY7)) / denominator);
            midIntercept = (int) Math.round(((n7 * sumXY27) - (sumX7 * sumY27)) / denominator);

            denominator = (n5 * sumXX5) - (sumX5 * sumX5);
            longSlope = (int) Math.round(((n5 * sumXY5) - (sumX5 * sumY5)) / denominator);
            longIntercept = (int) Math.round(((n5 * sumXY25) - (sumX5 * sumY25)) / denominator);

            denominator = (n3 * sumXX3) - (sumX3 * sumX3);
            fastSlope = (int) Math.round(((n3 * sumXY3) - (sumX3 * sumY3)) / denominator);
            fastIntercept = (int) Math.round(((n3 * sumXY23) - (sumX3 * sumY23)) / denominator);
            // Integer division truncates, e.g. indexes 3, 4 and 4 give 11/3 = 3.
            if (alertCount15 > 0)
                recentAverage = indexSum15 / alertCount15;
        }
    }

    /**
     * The snapshot is appended before trimming and trend fitting, so the new reading is part of
     * every window computed here.
     */
    public void addAlert(AlertRecord2 newAlert) {
        // Accumulate distance from the previous sample
        if (alerts.size() > 0) {
            TargetSnapshot lastAlert = (TargetSnapshot) alerts.get(alerts.size() - 1);
            // Distance is added only when a previous snapshot exists; with an empty list this step
            // is skipped.
            totalDistance = totalDistance + AlertMarker.haversineMeters(newAlert.bearing, newAlert.speed, lastAlert.left, lastAlert.top);
            long now = JBV1Util.getElapsedRealtime();
            // Time since construction, not since the previous record.
            lastInterval = now - startTime;
        }

        TargetSnapshot alert = new TargetSnapshot(newAlert);
        alerts.add(alert);
        trimOldAlerts();
        computeTrends();
        try {
            strengthSum = strengthSum + newAlert.frequency;
            strengthCount++;
            // strengthCount is at least 2 here, so the divisor is never zero; the result
            // truncates.
            averageStrength = strengthSum / strengthCount;
        } catch (Exception andoidBug) {
        }

        // Each record counts in exactly one of steady, rising or falling, judged against
        // initialStrength.
        if (initialStrength == newAlert.frequency) steadyCount++;
        else if (initialStrength < newAlert.frequency) risingCount++;  // had gotten stronger
        else
            fallingCount++;
    }

    /**
     * Compute raw signal strength spread (max - min) over the last sinceMs milliseconds.
     * Iterates the TargetSnapshot list backwards over all non-zero raw values
     * within that interval.
     *
     * @param sinceMs Interval in ms, counted back from now
     * @return Raw signal spread, or 0 if no valid readings
     */
    int strengthSpread(long sinceMs) {
        long cutoff = JBV1Util.getElapsedRealtime() - sinceMs;
        // Sentinels: any positive index replaces 99999 as the minimum, and maxRaw stays -1 only
        // when no positive index fell inside the window.
        int minRaw = 99999;
        int maxRaw = -1;
        for (int i = alerts.size() - 1; i >= 0; i--) {
            TargetSnapshot snap = (TargetSnapshot) alerts.get(i);
            // The scan runs newest first, so the first snapshot older than the cutoff ends it.
            if (snap.creationTime < cutoff) break;
            int raw = snap.index;
            if (raw > 0) {
                if (raw < minRaw) minRaw = raw;
                if (raw > maxRaw) maxRaw = raw;
            }
        }
        // Example: indexes 5, 9 and 7 give 9 − 5 = 4; a single valid reading gives 0.
        return maxRaw >= 0 ? (maxRaw - minRaw) : 0;
    }
}
