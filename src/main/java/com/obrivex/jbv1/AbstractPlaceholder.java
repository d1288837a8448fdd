/*
 * An empty abstract class with no fields, methods or behavior.
 */
package com.obrivex.jbv1;

public abstract class AbstractPlaceholder
{
}
