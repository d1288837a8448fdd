package com.obrivex.jbv1;

/**
 * One row of the hit list: a named source with its code, hit count and total, and the distance
 * and range (in metres) it was seen over.
 */
public class HitItem {
    final String name;
    final int code;
    final int count;
    final int total;
    final float distance;
    final float range;

    public HitItem(String name, int code, int count, int total, float distance, float range) {
        this.name = name;
        this.code = code;
        this.count = count;
        this.total = total;
        this.distance = distance;
        this.range = range;
    }
}
