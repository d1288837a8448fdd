/*
 * Declares an empty abstract class with no members or behavior.
 */
package com.obrivex.jbv1;

public abstract class PlaceholderBase {
}
