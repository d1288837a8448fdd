/*
 * A text-entry preference whose long press only shows a not-eligible-for-presets toast, and which
 * is hidden while it is disabled or while its dependency disables it. The toast listener is
 * attached on each bind, after the superclass has set up the row.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class MyEditTextPreference extends EditTextPreference {
    /**
     * The handler returns true, so the long press is consumed and shows nothing but the toast.
     */
    private final View.OnLongClickListener longClickListener =
            view -> showNotEligibleToast(view);

    public MyEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private boolean showNotEligibleToast(View view) {
        Toast.makeText(getContext(), "Not eligible for presets", Toast.LENGTH_SHORT).show();
        return true;
    }

    public MyEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MyEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyEditTextPreference(Context context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View view = holder.itemView;
        view.setOnLongClickListener(longClickListener);
    }

    @Override
    public void onDependencyChanged(Preference dependency, boolean disableDependent) {
        // Visibility follows the dependency before the superclass updates the enabled state, so a
        // disabled row disappears and is not just grayed out.
        setVisible(!disableDependent);
        super.onDependencyChanged(dependency, disableDependent);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Hides the row when it is disabled and shows it again when it is enabled.
        setVisible(enabled);
        super.setEnabled(enabled);
    }
}
