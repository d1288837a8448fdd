/*
 * Abstract class with no members, usable only as a common supertype.
 */
package com.obrivex.jbv1;

public abstract class AlertBase {
}
