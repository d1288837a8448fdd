/*
 * Empty abstract base type with no members of its own.
 */
package com.obrivex.jbv1;

public abstract class BaseHolder
{
}
