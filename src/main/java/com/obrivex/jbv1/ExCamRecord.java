/*
 * Holds one record of type, time, position, flags, speed and label, all set once in the
 * constructor. Its comma-separated vector text is parsed into floats at construction, and
 * getBandCode maps selected flag bits to a numeric code.
 */
package com.obrivex.jbv1;

import android.util.Log;

public class ExCamRecord {
    boolean ready = false;

    final int type;
    final long timestamp;
    final double latitude;
    final double longitude;
    final int flags;
    final String vectorText;
    final short speed;
    final String label;
    final float[] vectors;

    public ExCamRecord(final int type, final long timestamp, final double latitude, final double longitude,
                       final int flags, final String vectorText, final short speed, final String label) {
        this.type = type;
        this.timestamp = timestamp;
        this.latitude = latitude;
        this.longitude = longitude;
        this.flags = flags;
        this.vectorText = vectorText;
        this.speed = speed;
        this.label = label;

        // Runs after vectorText is assigned, because parseVectors reads that field.
        vectors = parseVectors();
    }

    // returns null when the text is empty or any value fails to parse
    private float[] parseVectors() {
        if (vectorText != null && !vectorText.isEmpty()) {
            try {
                // split drops trailing empty strings, so "," yields zero elements and falls
                // through to null, while "1.5,2" yields {1.5, 2}; a non-numeric entry throws and
                // is caught below.
                final String[] stringVectors = vectorText.split(",");
                if (stringVectors.length > 0) {
                    final float[] vectors = new float[stringVectors.length];
                    for (int i = 0; i < stringVectors.length; i++) {
                        vectors[i] = Float.parseFloat(stringVectors[i]);
                    }
                    return vectors;
                }
            } catch (Exception e) {
                Log.e("ExCam", "error parsing vectors", e);
            }
        }

        return null;
    }

    /**
     * Bit 13 wins outright with 25; otherwise any of bits 0, 2 or 3 gives 24 with bit 1 or 23
     * without; bit 1 alone gives 22, and none of these bits gives 0. Example: flags 0b11 sets bits
     * 0 and 1, giving 24.
     */
    int getBandCode() {
        int code = 0;
        if (BitFlags.isBitSet(flags, 13)) {
            code = 25;
        } else if (BitFlags.isBitSet(flags, 0) || BitFlags.isBitSet(flags, 2) || BitFlags.isBitSet(flags, 3)) {
            if (BitFlags.isBitSet(flags, 1)) {
                code = 24;
            } else {
                code = 23;
            }
        } else {
            if (BitFlags.isBitSet(flags, 1)) {
                code = 22;
            }
        }

        return code;
    }
}
