/*
 * Declares an empty abstract class with no fields or methods to inherit.
 */
package com.obrivex.jbv1;

public abstract class AbstractBaseStub {
}
