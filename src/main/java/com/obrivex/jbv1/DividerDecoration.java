/*
 * Draws one divider drawable under each attached child of a RecyclerView, spanning the list
 * between its left and right padding; the drawable is loaded once in the constructor.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Item Decoration class to permit dividers between items in a recyclerview
 * list
 */

public class DividerDecoration extends RecyclerView.ItemDecoration {
	private final Drawable divider;

	public DividerDecoration(Context context) {
		divider = androidx.core.content.ContextCompat.getDrawable(context,
                R.drawable.line_divider);
	}

	/**
	 * Runs after the children are drawn, so the dividers lie on top of them, and the last attached
	 * child gets one too.
	 */
	@Override
	public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {

		int left = parent.getPaddingLeft();
		int right = parent.getWidth() - parent.getPaddingRight();
		int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = parent.getChildAt(i);
			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
					.getLayoutParams();
			// Starting below the bottom margin places the line outside the item's own area.
			int top = child.getBottom() + params.bottomMargin;
			int bottom = top + divider.getIntrinsicHeight();
			divider.setBounds(left, top, right, bottom);
			divider.draw(c);
		}
	}
}
