package com.obrivex.jbv1;

public abstract class AlertFilter {

    public abstract boolean isActive();

    public abstract boolean isConnected();

    /**
     * By default a filter reports neither silent nor muted.
     */
    public boolean isSilent() {
        return false;
    }

    public boolean isMuted() {
        return false;
    }
}
