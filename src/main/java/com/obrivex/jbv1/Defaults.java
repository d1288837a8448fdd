/*
 * Provides a static no-op method that does nothing when invoked.
 */
package com.obrivex.jbv1;

public abstract class Defaults {
    public static void noop() {
        // Intentionally empty
    }
}
