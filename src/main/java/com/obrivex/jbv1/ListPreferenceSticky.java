/*
 * List preference whose row opens the preset dialog from PresetDialogUtils on a long press. It
 * hides itself whenever it is disabled, either directly or through a dependency.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class ListPreferenceSticky extends ListPreference {

    private final View.OnLongClickListener longClickListener;
    public ListPreferenceSticky(Context context, AttributeSet attrs) {
        super(context, attrs);

        longClickListener = this::handleLongClick;
    }

    public ListPreferenceSticky(Context context) {
        this(context, null);
    }

    private boolean handleLongClick(View v) {
        PresetDialogUtils.showPresetDialog(getContext(), this);
        // Returning true consumes the long press, so it does not also count as a click.
        return true;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        holder.itemView.setOnLongClickListener(longClickListener);
    }

    @Override
    public void onDependencyChanged(Preference dependency, boolean disableDependent) {
        this.setVisible(!disableDependent);
        super.onDependencyChanged(dependency, disableDependent);
    }

    @Override
    public void setEnabled(boolean disableDependents) {
        // Visibility follows the argument, so setEnabled(false) also hides the row, just as
        // onDependencyChanged hides it when the dependency disables it.
        this.setVisible(disableDependents);
        super.setEnabled(disableDependents);
    }
}
