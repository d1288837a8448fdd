package com.obrivex.jbv1;

public abstract class SwipeStateListener {

    public abstract boolean isActive();

    public abstract boolean isConnected();

    /**
     * By default the listener reports neither silent nor muted.
     */
    public boolean isSilent() {
        return false;
    }

    public boolean isMuted() {
        return false;
    }
}
