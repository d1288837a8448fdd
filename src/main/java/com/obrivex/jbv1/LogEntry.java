package com.obrivex.jbv1;

/**
 * One event log row: when, where from, what happened and how many times in a row.
 */
public class LogEntry {
    final long time;
    final String source;
    final String message;
    final String detail;
    final int count;

    public LogEntry(long time, String source, String message, String detail, int count) {
        this.time = time;
        this.source = source;
        this.message = message;
        this.detail = detail;
        this.count = count;
    }
}
