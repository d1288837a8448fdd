/*
 * Wraps alert markers, aircraft, BLE trackers and map alerts each in a ScreenTarget and sorts them
 * together in one list. The add methods only append, in call order, and nothing clears items, so
 * repeated calls accumulate. The time values given to sortByPriority are passed to each target's
 * own scoring methods.
 */
package com.obrivex.jbv1;

import java.util.ArrayList;
import java.util.Comparator;

public class TargetList {
    ArrayList items = new ArrayList();

    TargetList() {
    }

    /**
     * Kind 4 targets always sort first, ordered by trackEntry.lastRssi highest first, since b is
     * compared with a. When both targets are kind 1 or 2, one whose adjustValue exceeds 90 sorts
     * after one that does not, and ties fall back to computeBound. Every other pair is ordered by
     * computeBound ascending, e.g. bounds 3.0 and 7.5 put the 3.0 target first.
     */
    private static int compareTargets(
            double nowMs,
            double muteMs,
            double adaptiveMs,
            ScreenTarget a,
            ScreenTarget b
    ) {
        int i = a.kind;
        if (i == 4) {
            if (b.kind == 4) {
                return Integer.compare(b.trackEntry.lastRssi, a.trackEntry.lastRssi);
            }
            return -1;
        }

        if (b.kind == 4) {
            return 1;
        }

        if (i == 2 || i == 1) {
            if (b.kind == 2 || b.kind == 1) {
                boolean aIsPopup = a.adjustValue(nowMs, muteMs, adaptiveMs) > 90;
                boolean bIsPopup = b.adjustValue(nowMs, muteMs, adaptiveMs) > 90;
                int v = Boolean.compare(aIsPopup, bIsPopup);
                if (v == 0) {
                    double ab = a.computeBound(nowMs, muteMs);
                    double bb = b.computeBound(nowMs, muteMs);
                    return Double.compare(ab, bb);
                }
                return v;
            }
        }

        double ab = a.computeBound(nowMs, muteMs);
        double bb = b.computeBound(nowMs, muteMs);
        return Double.compare(ab, bb);
    }

    void addAlertMarkers(ArrayList markers) {
        int i;
        for (i = 0; i < markers.size(); i++) {
            AlertMarker a = (AlertMarker) markers.get(i);
            items.add(new ScreenTarget(a));
        }
    }

    void addAircraft(ArrayList aircraft) {
        int i;
        for (i = 0; i < aircraft.size(); i++) {
            Aircraft a = (Aircraft) aircraft.get(i);
            items.add(new ScreenTarget(a));
        }
    }

    void addBleTrackers(ArrayList trackers) {
        int i;
        for (i = 0; i < trackers.size(); i++) {
            BleTracker a = (BleTracker) trackers.get(i);
            items.add(new ScreenTarget(a));
        }
    }

    void addBeaconEntries(ArrayList entries) {
        int i;
        for (i = 0; i < entries.size(); i++) {
            MapAlert a = (MapAlert) entries.get(i);
            items.add(new ScreenTarget(a));
        }
    }

    /**
     * Sorts items in place and returns that same list, so later add calls append to the returned
     * object.
     */
    ArrayList sortByPriority(double nowMs, double muteMs, double adaptiveMs) {
        items.sort((Comparator<ScreenTarget>) (a, b) -> compareTargets(nowMs, muteMs, adaptiveMs, a, b));
        return items;
    }
}
