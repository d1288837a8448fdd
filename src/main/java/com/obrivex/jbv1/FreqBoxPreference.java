/*
 * Dialog preference that edits a frequency range kept under three keys derived from one base key,
 * and shows that range as its summary. It stores nothing under its own key, and its dialog has no
 * positive or negative button.
 */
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

        this.setPersistent(false);

        // The base key comes from the second attribute of the XML element, whatever that
        // attribute's name, so attribute order in the layout matters.
        String key = attrs.getAttributeValue(1);
        String sKeyLower = key + "Lower";
        String sKeyUpper = key + "Upper";
        String sKeyLabel = key + "Announce";

        setDialogLayoutResource(R.layout.prefs_freq_box);
        setPositiveButtonText(null);
        setNegativeButtonText(null);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        String sLower = sp.getString(sKeyLower, "").trim();
        String sUpper = sp.getString(sKeyUpper, "").trim();
        String sLabel = sp.getString(sKeyLabel, "").trim();

        // Summary
        String sSummary;
        // The summary is built once, here. For example, lower "24.100", upper "24.200" and label
        // "K" give 24.100-24.200, "K". An empty lower bound shows "Not set" whatever the other
        // values hold.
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
        setSummary(sSummary);
    }

    @Override
    public void onDependencyChanged(Preference preference, boolean dependencyMet) {
        setVisible(!dependencyMet);
        super.onDependencyChanged(preference, dependencyMet);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Disabling also hides the row, and enabling shows it.
        setVisible(enabled);
        super.setEnabled(enabled);
    }
}
