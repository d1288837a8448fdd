/*
 * Holds one alert's data in public fields that callers read and change directly. The constructor
 * copies its arguments and replaces a null address or url with an empty string. When no
 * description is given, it derives one from the band through bandLabelFor. The fields below the
 * constructor are not set by it and start as null or false.
 */
package com.obrivex.jbv1;

import android.graphics.drawable.GradientDrawable;

import java.util.ArrayList;

/**
 * Common Alert info
 */
public class Alert {
    public long timestamp;
    public String address;
    public long frequency;
    public int type;
    public String description;
    public int band;
    public int signalStrength;
    public long firstSeen;
    public long lastSeen;
    public long duration;
    public double distance;
    public int bearing;
    public String url;
    public String note;
    public int sortOrder = 0;
    public long lockoutId; // > 0: the lockout that covers this alert

    public Alert(long p_ts, String p_addr, long p_freq, int p_type, String p_desc, int p_band, int p_strength,
                 long p_first, long p_last, long p_duration, double p_distance, int p_bearing, String p_url, String p_note) {
        timestamp = p_ts;
        address = p_addr;
        frequency = p_freq;
        type = p_type;
        description = p_desc;
        band = p_band;
        signalStrength = p_strength;
        firstSeen = p_first;
        lastSeen = p_last;
        duration = p_duration;
        distance = p_distance;
        bearing = p_bearing;
        url = p_url;
        note = p_note;
        sortOrder = 0;
        if (address == null)
            address = "";
        if (url == null)
            url = "";
        // if desc empty or null, use band string
        if (description == null || description.equals("")) {
            // This runs after band is assigned, because the derived description is read from the
            // band field.
            refreshDescription();
        }
    }

    /**
     * Thresholds are tested from highest to lowest and the first match returns, so each band lands
     * in exactly one range. For example, 24000 fails the 30000 test and stops at 23000. The value
     * 10000 fails every test and is not 0, so it gets "?", as negatives do.
     */
    public static String bandLabelFor(int band) {
        if(band > 30000) return("");
        if(band > 23000) return("");
        if(band > 10999) return("");
        if(band > 10000) return("");
        if(band == 0) return("");
        else return ("?");
    }

    public String getBandLabel() {
        return(bandLabelFor(band));
    }

    /**
     * Overwrites any description, including one passed to the constructor.
     */
    public void refreshDescription()
    {
        description = getBandLabel();
    }

    public String name = null;

    public String label = null;
    public String shortName = null;
    public String sourceName = null;
    public String tag = null;
    public String extra = null;
    public String iconName = null;
    public boolean selected = false;
    public boolean highlighted = false;
    public GradientDrawable background = null;
    public ArrayList children = null;

}
