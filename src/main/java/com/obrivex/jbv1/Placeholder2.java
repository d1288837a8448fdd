/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.obrivex.jbv1;

public abstract class Placeholder2 {
}
