/*
 * Declares an empty abstract base type with no members.
 */
package com.obrivex.jbv1;

public abstract class AbstractHelper {
}
