/*
 * A LinearLayout whose dispatchSetPressed override does nothing, so this layout's own pressed
 * state is never passed down to its children.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class UnPressableLinearLayout extends LinearLayout {

    public UnPressableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void dispatchSetPressed(boolean pressed) {
        // ignore attempts to set as pressed.
    }
}
