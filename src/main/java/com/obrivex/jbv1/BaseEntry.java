/*
 * Declares an empty abstract class that has no fields or methods.
 */
package com.obrivex.jbv1;

public abstract class BaseEntry {
}
