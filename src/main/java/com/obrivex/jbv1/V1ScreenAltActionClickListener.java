/*
 * Click listener that hands its five constructor values, plus the clicked view, to the static
 * V1Screen.handleAltActionClick rather than handleActionClick.
 */
package com.obrivex.jbv1;

import android.view.View;
import android.widget.TextView;

public final class V1ScreenAltActionClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        V1Screen.handleAltActionClick(V1, labelView, valueView, unitView, item, view);
    }

    public final V1Screen V1;
    public final TextView labelView;
    public final TextView valueView;
    public final TextView unitView;
    public final DialogAutoDismiss item;

    /**
     * The textView argument is stored as unitView and passed in that slot.
     */
    public V1ScreenAltActionClickListener(V1Screen screen, TextView labelView, TextView valueView, TextView textView, DialogAutoDismiss item) {
        this.V1 = screen;
        this.labelView = labelView;
        this.valueView = valueView;
        this.unitView = textView;
        this.item = item;
    }
}
