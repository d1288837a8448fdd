/*
 * Draws a text view's text twice, a normal fill pass and then an outline pass in the stroke color
 * over it, when a stroke width is set. Width and color come from the layout attributes, and the
 * width is converted from dp to pixels. While the outline pass switches the text color, invalidate
 * is suppressed. The view also measures to zero size when it holds no text.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView that can draw an outline stroke around its text.
 */
public class StrokedTextView extends AppCompatTextView {
	private int textColor;
	private int strokeColor;
	private float strokeWidth;
	/**
	 * True only during onDraw's two passes. It lets invalidate ignore the repaint requests that
	 * the temporary color changes cause.
	 */
	private boolean strokeInProgress;

	public StrokedTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	public void invalidate() {
		// Ignore invalidations while drawing stroke text.
		if (strokeInProgress) return;
		super.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (strokeWidth > 0) {
			strokeInProgress = true;
			Paint textPaint = getPaint();
			textPaint.setStyle(Paint.Style.FILL);
			super.onDraw(canvas);
			int currentColor = getCurrentTextColor();
			// When the current text color equals 0x60808080, only the fill pass is drawn.
			if (currentColor != 0x60808080) {
				textPaint.setStyle(Paint.Style.STROKE);
				textPaint.setStrokeWidth(strokeWidth);
				textPaint.setColor(strokeColor);
				// The view's own text color is swapped too, because the superclass draw sets the
				// paint color from the current text color. It is restored right after the stroke
				// pass.
				setTextColor(strokeColor);
				super.onDraw(canvas);
				setTextColor(currentColor);
			}
			strokeInProgress = false;
		}
		else {
			super.onDraw(canvas);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Collapse to zero size when there is no text.
		CharSequence text = getText();
		if (TextUtils.isEmpty(text)) {
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setStrokeColor(int strokeColor) {
		this.strokeColor = strokeColor;
	}

	public void setStrokeWidth(float strokeWidth) {
		// The value is taken in dp, so the constructor's attribute value is also read as dp.
		this.strokeWidth = JBV1Util.dpToPx(strokeWidth);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
		// Forces a new measure, so the view collapses or grows again when its text becomes empty
		// or non-empty.
		requestLayout();
	}

	@Override
	public void setTextColor(int color) {
		this.textColor = color;
		super.setTextColor(color);
	}

	/**
	 * The stroke color defaults to the current text color, and a width of 0 turns outlining off.
	 */
	public StrokedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (attrs != null) {
			TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.StrokedTextView);
			strokeColor = styledAttrs.getColor(R.styleable.StrokedTextView_strokeColor, getCurrentTextColor());
			strokeWidth = styledAttrs.getFloat(R.styleable.StrokedTextView_strokeWidth, 0);
			styledAttrs.recycle();
		}
		else {
			strokeColor = getCurrentTextColor();
			strokeWidth = 0;
		}
		setStrokeWidth(strokeWidth);
	}

}
