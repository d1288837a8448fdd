package com.obrivex.jbv1;

import java.util.List;

import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.PointValue;

/**
 * A timeline chart line that remembers which alert it was drawn for, so a tap on it can select
 * that alert.
 */
public class AlertLine extends Line {
    private long alertId = 0L;

    public AlertLine() {
        super();
    }

    public AlertLine(List<PointValue> values) {
        super(values);
    }

    public long getAlertId() {
        return alertId;
    }

    public void setAlertId(long alertId) {
        this.alertId = alertId;
    }
}
