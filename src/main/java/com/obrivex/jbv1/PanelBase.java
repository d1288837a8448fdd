/*
 * Declares an empty abstract base type with no state or behavior.
 */
package com.obrivex.jbv1;

public abstract class PanelBase {
}
