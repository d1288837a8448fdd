/*
 * Declares an empty abstract base type with no members or behavior.
 */
package com.obrivex.jbv1;

public abstract class BaseMarker {
}
