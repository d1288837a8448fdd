/*
 * Stores eight bucket counts with their shares of a total and tests whether enough of the total
 * lies at or above a level.
 */
package com.obrivex.jbv1;

public class CountHistogram {

    public int count;
    public double tolerance;
    public int bias;
    public int[] counts;

    private double total;

    public double[] fractions;

    public CountHistogram(int counts, double tolerance, int bias, int b1, int b2, int b3, int b4, int b5, int b6, int b7, int b8) {
        this.count = counts;
        this.total = counts;
        this.tolerance = tolerance;
        this.bias = bias;
        // Index 0 is a placeholder so the buckets are 1 to 8; a total of 0 or less leaves every
        // fraction at 0 instead of NaN or infinity.
        this.counts = new int[] {0, b1, b2, b3, b4, b5, b6, b7, b8};
        if (counts > 0) this.fractions = new double[] {0.0, b1/total, b2/total, b3/total, b4/total, b5/total, b6/total, b7/total, b8/total};
        else this.fractions = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
    }

    public double percentAbove(int level) {
        double total = 0.0d;
        for (int i = level; i < fractions.length; i++) total += fractions[i];
        return total * 100.0d;
    }

    public boolean exceeds(int level, int percent) {
        // The level must exceed Math.round(tolerance + 2.5): a tolerance of 1.0 gives 4, so only
        // levels 5 to 8 can pass.
        return level > Math.round(tolerance + 2.5d) && percentAbove(level) >= percent;
    }
}
