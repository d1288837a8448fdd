/*
 * Forwards a click to PresetDialogUtils.toggleRow together with one row's position, label,
 * Preference and key, the shared valueViews and rows arrays, the layout params and the clicked
 * view. The arrays are held by reference, not copied. Any change made to their elements, by
 * toggleRow or elsewhere, is therefore seen on the next click.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.Preference;

public final class PreferenceRowClickListener implements View.OnClickListener
{
    public final int position;
    public final String label;
    public final TextView[] valueViews;
    public final Preference preference;
    public final String key;
    public final Context context;
    public final LinearLayout[] rows;
    public final LinearLayout.LayoutParams rowParams;

    public PreferenceRowClickListener(int position, String label, TextView[] valueViews, Preference preference, String key, Context context, LinearLayout[] rows, LinearLayout.LayoutParams rowParams)
    {
        this.position = position;
        this.label = label;
        this.valueViews = valueViews;
        this.preference = preference;
        this.key = key;
        this.context = context;
        this.rows = rows;
        this.rowParams = rowParams;
    }

    @Override
    public final void onClick(View v)
    {
        PresetDialogUtils.toggleRow(position, label, valueViews, preference, key, context, rows, rowParams, v);
    }
}
