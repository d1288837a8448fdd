/*
 * Abstract class with no members, so it cannot be instantiated itself.
 */
package com.obrivex.jbv1;

public abstract class EmptyBase {
}
