/*
 * Packs two floats into a JsonVector string and reads them back, and formats whole-number floats
 * without a fraction. JSONException from JsonVector is printed, and the methods then return null
 * or 0.
 */
package com.obrivex.jbv1;

import org.json.JSONException;

public abstract class JsonFloats {

    /**
     * x is stored as the low value and y as the high value.
     */
    public static String toJsonString(final float x, final float y) {
        try {
            final JsonVector vector = new JsonVector();
            vector.setLowValue(x);
            vector.setHighValue(y);
            return vector.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    // whole numbers are formatted without a fractional part
    static String formatFloat(float value) {
        // Example: 3.0f gives "3" and 2.5f gives "2.5".
        if (value == Math.ceil(value)) {
            return String.valueOf((int) value);
        }

        return String.valueOf(value);
    }

    /**
     * Reads the high value, so for text from toJsonString(x, y) it returns y; text that fails to
     * parse yields 0.
     */
    public static float parseFirstFloat(final String jsonValue) {
        float value = 0f;
        try {
            final JsonVector vector = new JsonVector(jsonValue);
            value = vector.getHighValue();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * Reads the low value, returning x for toJsonString(x, y) output.
     */
    public static float parseSecondFloat(final String jsonValue) {
        float value = 0f;
        try {
            final JsonVector vector = new JsonVector(jsonValue);
            value = vector.getLowValue();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return value;
    }
}
