package com.obrivex.jbv1;

/**
 * One day of a log, as listed by AlertListAdapter3 (alert log: counts per band) and by
 * AlertLogAdapter (PAWS aircraft log: a is the day, b the count, c whitelisted, d suspect, e
 * threat). The day string is the row's name and the key its day screen is opened with.
 */
public class AlertEntry2 {
    final String date;
    final String name;
    int xCount, kCount, kaCount, kuCount, laserCount, totalCount, count;
    final String a;
    int b, c, d, e;

    /** Alert log day; count is the number of alerts that day. */
    public AlertEntry2(String date, int xCount, int kCount, int kaCount, int kuCount, int laserCount, int totalCount, int count) {
        this.date = this.name = this.a = date;
        this.xCount = xCount;
        this.kCount = kCount;
        this.kaCount = kaCount;
        this.kuCount = kuCount;
        this.laserCount = laserCount;
        this.totalCount = totalCount;
        this.count = count;
    }

    /** PAWS aircraft log day. */
    public AlertEntry2(String date, int b, int c, int d, int e) {
        this.date = this.name = this.a = date;
        this.b = this.count = b;
        this.c = c;
        this.d = d;
        this.e = e;
    }
}
