/*
 * Adapts a view click into a call to MarksMapActivity.setCategoryAny, passing one marker's
 * AlertMarker record, its map Marker, and the buttons, label and tint list of its action panel.
 * All fields are public and final, so the set of views is fixed for the life of the listener. A
 * panel rebuilt with new views needs a new listener.
 */
package com.obrivex.jbv1;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

/**
 * Fields are captured once at construction and forwarded to MarksMapActivity.setCategoryAny.
 * The clicked view v is the only input that changes per click.
 */
public final class MarkerActionListener implements View.OnClickListener
{
    public final MarksMapActivity activity;
    public final AlertMarker record;
    public final Marker marker;
    public final Button editButton;
    public final Button deleteButton;
    public final Button shareButton;
    public final Button navigateButton;
    public final TextView labelView;
    public final Button closeButton;
    public final ColorStateList tintColors;

    public MarkerActionListener(MarksMapActivity activity, AlertMarker record, Marker marker, Button editButton, Button deleteButton, Button shareButton, Button navigateButton, TextView labelView, Button closeButton, ColorStateList tintColors)
    {
        this.activity = activity;
        this.record = record;
        this.marker = marker;
        this.editButton = editButton;
        this.deleteButton = deleteButton;
        this.shareButton = shareButton;
        this.navigateButton = navigateButton;
        this.labelView = labelView;
        this.closeButton = closeButton;
        this.tintColors = tintColors;
    }

    @Override
    public final void onClick(View v)
    {
        // Arguments must stay in setCategoryAny's parameter order, with the clicked view last.
        activity.setCategoryAny(record, marker, editButton, deleteButton, shareButton, navigateButton, labelView, closeButton, tintColors, v);
    }
}
