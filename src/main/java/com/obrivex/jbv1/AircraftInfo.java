/*
 * Holds one aircraft type record and derives the engine count and engine type from the second and
 * third characters of the description code. Both derivations fall back to defaults instead of
 * throwing, and toString prints every field on its own line.
 */
package com.obrivex.jbv1;

public class AircraftInfo {

    String icao;
    String aircraftDescription;
    String description;
    String modelFullName;
    String wtc;
    int engineCount;
    String engineType;
    String manufacturerCode;

    AircraftInfo(String icao, String description, String manufacturerCode, String model, String wtc) {
        this.icao = icao;
        this.description = description;
        try {
            // A 'C' in the second position counts as one engine; otherwise that character is
            // parsed as a digit, so "L2J" gives 2. A null or short description, or a non-digit,
            // lands in the catch and yields 1.
            if (description.charAt(1) == 'C') {
                this.engineCount = 1;
            } else {
                this.engineCount = Integer.parseInt("" + description.charAt(1));
            }
        } catch (Exception e) {
            this.engineCount = 1;
        }
        try {
            // The third character is kept as a one-letter string, e.g. "J" for "L2J"; if it is
            // missing the type is the empty string.
            this.engineType = "" + description.charAt(2);
        } catch (Exception e) {
            this.engineType = "";
        }
        this.manufacturerCode = manufacturerCode;
        this.modelFullName = model;
        this.wtc = wtc;
    }

    @Override
    public String toString() {
        return "icao=" + this.icao + "\n" +
                "aircraftDescription=" + this.aircraftDescription + "\n" +
                "description=" + this.description + "\n" +
                "engineCount=" + this.engineCount + "\n" +
                "engineType=" + this.engineType + "\n" +
                "manufacturerCode=" + this.manufacturerCode + "\n" +
                "modelFullName=" + this.modelFullName + "\n" +
                "wtc=" + this.wtc;
    }

}
