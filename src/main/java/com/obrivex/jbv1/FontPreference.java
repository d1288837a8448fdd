package com.obrivex.jbv1;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

/**
 * Preference whose summary text is drawn in the selected speedometer font.
 */
public class FontPreference extends Preference {

    Context context;
    TextView summaryView;

    public FontPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
    }

    public void refreshFont()
    {
        // Uses "hemi" when speedoFont has no stored value.
        String name = JBV1App.prefs.getString("speedoFont", "hemi");
        applyFont(name);
    }

    public void applyFont(String fontName)
    {
        // summaryView is null until S has bound the view, so calls made before that pass null.
        JBV1Util.applyTypeface(context, summaryView, fontName);
    }

    @Override
    public void S(PreferenceViewHolder holder) {
        super.S(holder);

        // The summary view is looked up again on every bind, because bound views can change, and
        // the font is then reapplied to it.
        summaryView = (TextView)holder.itemView.findViewById(android.R.id.summary);
        refreshFont();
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
