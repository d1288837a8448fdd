/*
 * An empty abstract class that adds no state or behavior to subclasses.
 */
package com.obrivex.jbv1;

public abstract class PlaceholderBaseGolf
{

}
