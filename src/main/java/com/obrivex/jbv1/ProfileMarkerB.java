/*
 * Empty abstract class; it declares no fields or methods.
 */
package com.obrivex.jbv1;

public abstract class ProfileMarkerB
{
}
