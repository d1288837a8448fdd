/*
 * Preference row whose summary text is drawn in the font named by the "speedoFont" setting,
 * defaulting to "hemi". Binding a view captures its summary TextView and reapplies the font, and
 * the row's visibility follows its enabled and dependency state.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class FontPreference extends Preference {

    Context context;
    /**
     * Set only in onBindViewHolder, so refreshFont or applyFont called before the first bind
     * passes null to JBV1Util.applyTypeface.
     */
    TextView summaryView;

    public FontPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
    }

    public void refreshFont()
    {
        String name = JBV1App.defaultPrefs.getString("speedoFont", "hemi");
        applyFont(name);
    }

    public void applyFont(String fontName)
    {
        JBV1Util.applyTypeface(context, summaryView, fontName);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        summaryView = (TextView)holder.itemView.findViewById(android.R.id.summary);
        refreshFont();
    }

    @Override
    public void onDependencyChanged(Preference preference, boolean dependencyMet) {
        // Hidden when the dependency is met and shown when it is not.
        setVisible(!dependencyMet);
        super.onDependencyChanged(preference, dependencyMet);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Disabling also hides the row, and enabling shows it.
        setVisible(enabled);
        super.setEnabled(enabled);
    }

    public FontPreference(Context context)
    {
        super(context);
        this.context = context;
    }

    public FontPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
    }

    public FontPreference(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
    }
}
