package com.obrivex.jbv1;

/**
 * Whether an aircraft address is on the user's list as whitelisted (status 1) or blacklisted
 * (status 0).
 */
public class ListingState {
    private final int status;

    public ListingState(int status) {
        this.status = status;
    }

    boolean isWhitelisted() {
        return status == 1;
    }

    boolean isBlacklisted() {
        return status == 0;
    }
}
