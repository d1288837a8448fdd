/*
 * A preference category that disappears while it is disabled or while its dependency disables it,
 * and reappears once it is enabled again.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

public class MyPreferenceCategory extends PreferenceCategory {

    public MyPreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr,
                                int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public MyPreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MyPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyPreferenceCategory(Context context) {
        super(context);
    }

    @Override
    public void onDependencyChanged(Preference dependency, boolean disableDependent) {
        // Unlike the other preferences here, the superclass runs first and visibility is set
        // afterward.
        super.onDependencyChanged(dependency, disableDependent);
        setVisible(!disableDependent);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Visibility follows the enabled state, so a disabled category is hidden along with its
        // heading.
        setVisible(enabled);
    }
}
