/*
 * Extends the library SeekBarPreference so that a long press on its row opens the preset dialog,
 * and the row hides itself instead of only graying out: it becomes invisible when disabled or when
 * a preference it depends on asks dependents to disable. All other seek bar behavior is inherited.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;
import androidx.preference.SeekBarPreference;

public class MySeekBarPreference extends SeekBarPreference {
    /**
     * One listener instance, reused on every bind.
     */
    private final View.OnLongClickListener longClickListener = view -> handleLongClick(view);
    public MySeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private boolean handleLongClick(View v) {
        PresetDialogUtils.showPresetDialog(getContext(), this);
        // Consuming the long press stops the row from also seeing a click.
        return true;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Attached after the superclass bind so it is added on top of the listeners the library
        // sets.
        holder.itemView.setOnLongClickListener(longClickListener);
    }

    @Override
    public void onDependencyChanged(Preference preference, boolean b) {
        setVisible(!b);
        super.onDependencyChanged(preference, b);
    }

    @Override
    public void setEnabled(boolean enabled) {
        setVisible(enabled);
        super.setEnabled(enabled);
    }

    public MySeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MySeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MySeekBarPreference(Context context) {
        super(context);
    }

}
