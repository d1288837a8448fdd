package com.obrivex.jbv1;

/**
 * One saved signal recording: when it was made, its title and detail, how many signals it holds,
 * and whether it is checked in the list.
 */
public class AlertItem3 {
    final long time;
    final String title;
    final String detail;
    final int count;
    boolean checked = false;

    public AlertItem3(String title, String detail, long time, int count) {
        this.time = time;
        this.title = title;
        this.detail = detail;
        this.count = count;
    }
}
