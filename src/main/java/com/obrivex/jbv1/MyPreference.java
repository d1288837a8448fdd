/*
 * Base preference that sends long presses on its row to an optional listener set through
 * setLongClickListener, always consumes them, and caps the summary at 40 lines. It hides itself
 * while it is disabled or while its dependency disables it. Subclasses such as
 * MyColorPreviewPreference call onBindViewHolder through super and may replace the long-press
 * listener afterward.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class MyPreference extends Preference {
    /**
     * A fixed internal listener is attached at bind time, so setLongClickListener works before or
     * after binding and the latest listener is used on the next press.
     */
    private final View.OnLongClickListener internalLongClickListener =
            view -> dispatchLongClick(view);

    private View.OnLongClickListener longClickListener = null;

    public MyPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public MyPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MyPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyPreference(Context context) {
        super(context);
    }

    private boolean dispatchLongClick(View view) {
        if (longClickListener != null) {
            longClickListener.onLongClick(view);
        }
        // Returns true even when there is no listener or the listener returns false, so the press
        // never falls through to other handling.
        return true;
    }

    public void setLongClickListener(View.OnLongClickListener listener) {
        longClickListener = listener;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View view = holder.itemView;
        view.setOnLongClickListener(internalLongClickListener);

        TextView summary = (TextView) holder.findViewById(android.R.id.summary);

        if (summary != null) {
            summary.setMaxLines(40);
        }
    }

    @Override
    public void onDependencyChanged(Preference dependency, boolean disableDependent) {
        // Hides the row first, then lets the superclass apply the change.
        setVisible(!disableDependent);
        super.onDependencyChanged(dependency, disableDependent);
    }

    @Override
    public void setEnabled(boolean enabled) {
        setVisible(enabled);
        super.setEnabled(enabled);
    }
}
