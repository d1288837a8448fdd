package com.obrivex.jbv1;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Seek bar preference whose stored value counts steps of a fixed increment: the user sees
 * value * increment. The increment comes from an "increment" attribute in the XML (default 1).
 */
public class MySeekBarPreferenceInc extends MySeekBarPreference {
    private int increment = 1;

    public MySeekBarPreferenceInc(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("increment".equals(attrs.getAttributeName(i))) {
                    increment = Math.max(1, attrs.getAttributeIntValue(i, 1));
                }
            }
        }
    }

    public int getIncrement() {
        return increment;
    }

    public int getDisplayValue() {
        return getValue() * increment;
    }
}
