/*
 * Creates a new accessibility event through a static factory method.
 */
package com.obrivex.jbv1;

import android.view.accessibility.AccessibilityEvent;

public abstract class AccessibilityEvents {

    public static AccessibilityEvent obtainEvent() {
        return new AccessibilityEvent();
    }
}
