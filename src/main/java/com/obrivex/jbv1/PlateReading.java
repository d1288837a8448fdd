/*
 * Holds one immutable plate reading: time, sequence number, position, plate, state and type, plus
 * a ';'-separated vector string. The string is parsed once in the constructor into a float array,
 * which is null when the string is missing, empty or unparsable.
 */
package com.obrivex.jbv1;

import android.util.Log;

public class PlateReading {

    final long timestamp;
    final long sequence;
    final double latitude;
    final double longitude;
    final String vectorsText;
    final float[] vectors;
    final String plate;
    final String state;
    final String type;

    public PlateReading(long timestamp, long sequence, double latitude, double longitude, String vectorsText, String plate, String state, String type) {
        this.timestamp = timestamp;
        this.sequence = sequence;
        this.latitude = latitude;
        this.longitude = longitude;
        this.vectorsText = vectorsText;
        this.plate = plate;
        this.state = state;
        this.type = type;

        // parse vectors
        this.vectors = parseVectors();
    }

    // parse vectors from the ';'-separated Vector string into an array of numbers
    private float[] parseVectors() {
        // A null or empty string skips parsing and returns null.
        if (vectorsText != null && !vectorsText.isEmpty()) {
            try {
                // For example, "3;-7;12" splits into three parts and becomes [3.0, -7.0, 12.0].
                // Trailing empty parts are dropped by split, so "1;2;" gives two parts.
                String[] vectorsString = vectorsText.split(";");
                // A string of only separators, such as ";", splits into zero parts, so this test
                // fails and the result is null.
                if (vectorsString.length > 0) {
                    float[] floats = new float[vectorsString.length];
                    for (int ii = 0; ii < vectorsString.length; ++ii) {
                        // Each part must be an integer. "1.5" or an empty middle part, as in
                        // "1;;2", throws NumberFormatException, which discards the whole array.
                        floats[ii] = Integer.parseInt(vectorsString[ii]);
                    }
                    return floats;
                }
            } catch (Exception ex) {
                Log.e("ALPR", "error parsing vectors", ex);
            }
        }
        return null;
    }
}
