package com.obrivex.jbv1;

/**
 * One row of the signal recordings list: the recording's id and name, value (when), detail and
 * extra texts, and the row's display state. alert is the band entry the row stands for; with no
 * entry (index -1) the row shows only its texts.
 */
public class AlertItem2 {
    final long id;
    final String name;
    final String value;
    final String detail;
    final String extra;
    String type = "";
    String note = null;
    String speed = "";
    int distance = 0;
    int leftIconRes = 0;
    int rightIconRes = 0;
    int paintFlags = 0;
    boolean selected = false;
    // a recording's start time and signal count, as the checkable list shows them
    long time = 0;
    int count = 0;
    boolean highlighted = false;
    boolean inverted = false;
    AlertRecord3 alert = new AlertRecord3("", "");

    public AlertItem2(long id, String name, String value, String detail, String extra) {
        this.id = id;
        this.name = name;
        this.value = value;
        this.detail = detail;
        this.extra = extra;
    }
}
