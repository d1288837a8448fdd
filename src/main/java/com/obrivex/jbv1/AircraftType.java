package com.obrivex.jbv1;

/**
 * An aircraft type designator's description and wake turbulence category (L, M, H or J).
 */
public class AircraftType {
    final String description;
    final String wakeCategory;

    public AircraftType(String description, String wakeCategory) {
        this.description = description;
        this.wakeCategory = wakeCategory != null && !wakeCategory.isEmpty() ? wakeCategory : "?";
    }
}
