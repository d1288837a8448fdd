/*
 * Wraps an org.json JSONObject that holds two numbers under highValue and lowValue. It is built
 * empty or parsed from text, and toString turns it back into JSON text.
 */
package com.obrivex.jbv1;

import org.json.JSONException;
import org.json.JSONObject;

class JsonVector {
    private JSONObject json;
    
    JsonVector() {
        json = new JSONObject();
    }
    
    JsonVector(final String string) throws JSONException {
        // Malformed text throws JSONException.
        json = new JSONObject(string);
    }
    
    float getHighValue() throws JSONException {
        // Throws JSONException if the key is missing or not numeric.
        return (float)json.getDouble("highValue");
    }
    
    float getLowValue() throws JSONException {
        return (float)json.getDouble("lowValue");
    }

    void setHighValue(float highValue) throws JSONException {
        // The float widens to double, so 0.1f is written as 0.10000000149011612 and the getters'
        // float cast brings back 0.1f; NaN or infinity throws JSONException.
        json.put("highValue", highValue);
    }

    void setLowValue(float lowValue) throws JSONException {
        json.put("lowValue", lowValue);
    }
    
    @Override
    public String toString() {
        return json.toString();
    }
}
