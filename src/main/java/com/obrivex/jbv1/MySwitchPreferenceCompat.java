/*
 * Switch preference whose row text sends clicks to an optional ItemClickListener instead of the
 * row's own click handling, while a long press opens the preset dialog for eligible keys.
 * onBindViewHolder clears the row's own click listener, routes title, summary and their two
 * enclosing containers to dispatchClick, forwards clicks on the switch widget view to the row, and
 * puts the long-press handler on all four views. Like the other preferences here, it hides itself
 * when disabled or when a dependency disables dependents.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreferenceCompat;

public class MySwitchPreferenceCompat extends SwitchPreferenceCompat {
    View.OnClickListener clickListener = view -> dispatchClick(view);
    View.OnLongClickListener longClickListener = view -> handleLongClick(view);
    /**
     * Null until setItemClickListener is called, and clicks are dropped while it stays null.
     */
    ItemClickListener itemClickListener = null;

    public MySwitchPreferenceCompat(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private void dispatchClick(View v) {
        if (itemClickListener != null)
            itemClickListener.onClick(v);
    }

    private boolean handleLongClick(View v) {
        // Preferences without a key, or with preset-related keys, cannot be added to presets.
        String key = getKey();
        // Keys starting with the preset prefixes are themselves preset settings, so they show a
        // toast instead of the dialog.
        if (key != null && !key.startsWith("presetsUnl") && !key.startsWith("presetChanges")) {
            PresetDialogUtils.showPresetDialog(getContext(), this);
        } else
            Toast.makeText(getContext(), "Not eligible for presets", Toast.LENGTH_SHORT).show();
        // Returns true in both branches, so the long press is always consumed.
        return true;
    }

    private static void clickView(View item, View v) {
        // Forward the click to the whole item.
        item.performClick();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View item = holder.itemView;
        View title = holder.findViewById(android.R.id.title);
        View summary = holder.findViewById(android.R.id.summary);
        View me = holder.findViewById(R.id.MySwitchPreferenceCompat);

        // Route clicks on the title's container and its parent to the click listener.
        View parent = (View) title.getParent();
        if (parent != null) {
            parent.setOnClickListener(clickListener);
            parent = (View) parent.getParent();
            if (parent != null)
                parent.setOnClickListener(clickListener);
        }

        // Removes the listener set on the row during the superclass bind, so the row itself no
        // longer handles clicks.
        item.setOnClickListener(null);

        title.setOnClickListener(clickListener);
        summary.setOnClickListener(clickListener);
        // The widget view does not toggle on its own; its click is passed to the row via
        // performClick.
        me.setOnClickListener(v -> clickView(item, v));

        item.setOnLongClickListener(longClickListener);
        title.setOnLongClickListener(longClickListener);
        summary.setOnLongClickListener(longClickListener);
        me.setOnLongClickListener(longClickListener);
    }

    @Override
    public void onDependencyChanged(Preference preference, boolean b) {
        // Hides the row while the dependency asks dependents to disable, and shows it again
        // otherwise.
        setVisible(!b);
        super.onDependencyChanged(preference, b);
    }

    void setItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Disabling hides the row instead of leaving it grayed out.
        setVisible(enabled);
        super.setEnabled(enabled);
    }

    public MySwitchPreferenceCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MySwitchPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MySwitchPreferenceCompat(Context context) {
        super(context);
    }

    interface ItemClickListener {
        void onClick(View v);
    }

}
