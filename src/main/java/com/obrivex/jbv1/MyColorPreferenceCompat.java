/*
 * A color picker preference from the colorpicker library whose long press only shows a
 * not-eligible-for-presets toast, and which hides itself while it is disabled or while its
 * dependency disables it. Visibility is set before the superclass handles each change.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.jaredrummler.android.colorpicker.ColorPreferenceCompat;

public class MyColorPreferenceCompat extends ColorPreferenceCompat {
    /**
     * The handler returns true, so the long press is consumed and shows only the toast.
     */
    private final View.OnLongClickListener longClickListener =
            view -> showNotEligibleToast(view);

    public MyColorPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean showNotEligibleToast(View view) {
        Toast.makeText(getContext(), "Not eligible for presets", Toast.LENGTH_SHORT).show();
        return true;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View view = holder.itemView;
        view.setOnLongClickListener(longClickListener);
    }

    @Override
    public void onDependencyChanged(Preference dependency, boolean disableDependent) {
        // When disableDependent is true the row is hidden; when it is false the row is shown
        // again.
        setVisible(!disableDependent);
        super.onDependencyChanged(dependency, disableDependent);
    }

    @Override
    public void setEnabled(boolean enabled) {
        setVisible(enabled);
        super.setEnabled(enabled);
    }

    public MyColorPreferenceCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
