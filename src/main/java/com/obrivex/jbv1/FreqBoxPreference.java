package com.obrivex.jbv1;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

public class FreqBoxPreference extends DialogPreference {

    public FreqBoxPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        this.v0(false);

        // The key base comes from the attribute at index 1, so it depends on attribute order in
        // the XML. Base "x" reads "xLower", "xUpper" and "xAnnounce".
        String key = attrs.getAttributeValue(1);
        String sKeyLower = key + "Lower";
        String sKeyUpper = key + "Upper";
        String sKeyLabel = key + "Announce";

        N0(R.layout.prefs_freq_box);
        O0(null);
        P0(null);

        SharedPreferences sp = PreferenceManager.b(m());
        String sLower = sp.getString(sKeyLower, "").trim();
        String sUpper = sp.getString(sKeyUpper, "").trim();
        String sLabel = sp.getString(sKeyLabel, "").trim();

        // Summary
        String sSummary;
        // The summary is built only here, from values stored when the preference is created. An
        // empty lower value gives "Not set". Otherwise, lower "24.100", upper "24.200" and label
        // "K" give 24.100-24.200, "K", and an empty label gives ", Not announced".
        if(sLower.equals("")) {
            sSummary = "Not set";
        } else {
            sSummary = sLower + "-" + sUpper;
            if(!sLabel.equals("")) {
                sSummary += ", \"" + sLabel + "\"";
            } else {
                sSummary += ", Not announced";
            }
        }
        w0(sSummary);
    }

    @Override
    public void T(Preference preference, boolean dependencyMet) {
        A0(!dependencyMet);
        super.T(preference, dependencyMet);
    }

    @Override
    public void l0(boolean enabled) {
        A0(enabled);
        super.l0(enabled);
    }
}
