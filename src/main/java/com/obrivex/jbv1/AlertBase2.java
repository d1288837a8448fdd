/*
 * Declares an empty abstract base class with no fields or methods of its own.
 */
package com.obrivex.jbv1;

public abstract class AlertBase2 {
}
