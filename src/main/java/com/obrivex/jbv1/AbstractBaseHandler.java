/*
 * Declares an empty abstract class with no fields, constructors or methods.
 */
package com.obrivex.jbv1;

public abstract class AbstractBaseHandler {
}
