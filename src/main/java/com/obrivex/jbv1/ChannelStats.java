package com.obrivex.jbv1;

/**
 * Frequency statistics of the alerts linked to one lockout (frequencies in MHz).
 */
public class ChannelStats {
    final int seenCount;
    final int linkedCount;
    final int averageFrequency;
    final int bestFrequency;
    final int worstFrequency;

    public ChannelStats(int averageFrequency, int bestFrequency, int worstFrequency, int seenCount, int linkedCount) {
        this.seenCount = seenCount;
        this.linkedCount = linkedCount;
        this.averageFrequency = averageFrequency;
        this.bestFrequency = bestFrequency;
        this.worstFrequency = worstFrequency;
    }
}
