/*
 * A list preference whose long press opens the preset dialog from PresetDialogUtils for this
 * preference, and which hides itself while it is disabled or while its dependency disables it. The
 * long-press listener is attached on every bind, after the superclass has set up the row.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class MyListPreference extends ListPreference {

    /**
     * Package-private, so other classes in this package can reach it.
     */
    final View.OnLongClickListener longClickListener =
            view -> openPresetMenu(view);

    public MyListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * When getKey() gives null or a value starting with "presetToLoad", only a notice is shown.
     * Otherwise PresetUtil shows its preset dialog for this preference. The long press is always
     * consumed.
     */
    private boolean openPresetMenu(View view) {
        String key = getKey();

        // Matching is by prefix, so keys such as "presetToLoad" or "presetToLoad2" get the toast,
        // while a key such as "theme" opens the dialog.
        if ((key == null) || key.startsWith("presetToLoad")) {
            Toast.makeText(getContext(), "Not eligible for presets", Toast.LENGTH_SHORT).show();
        } else {
            PresetDialogUtils.showPresetDialog(getContext(), this);
        }
        return true;
    }

    public MyListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MyListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyListPreference(Context context) {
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
        // When disableDependent is true, the row is hidden before the superclass applies the
        // disabled state.
        setVisible(!disableDependent);
        super.onDependencyChanged(dependency, disableDependent);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Visibility mirrors the enabled state, so a disabled list is never shown grayed out.
        setVisible(enabled);
        super.setEnabled(enabled);
    }
}
