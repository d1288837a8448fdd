/*
 * Shows a standard horizontal ProgressBar stood on end. Measuring and size changes hand
 * ProgressBar the width and height swapped, and drawing rotates the canvas, so ProgressBar lays
 * out a wide bar inside a tall view.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Horizontal-style progress bar drawn turned by 90 degrees, so it fills from the bottom up.
 */
public class VerticalProgressBar extends ProgressBar {

    public VerticalProgressBar(Context context) {
        this(context, null);
    }

    public VerticalProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public VerticalProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measured as a horizontal bar with the axes swapped.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // Example: the parent offers 40 by 300, ProgressBar measures 300 by 40, and the view
        // reports 40 by 300.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // With h = getHeight(), these two steps draw a point given as (x, y) at (y, h - x).
        // Progress that starts at x = 0 therefore appears at the bottom edge and grows upward.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }
}
