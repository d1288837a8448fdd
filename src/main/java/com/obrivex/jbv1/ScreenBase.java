/*
 * Empty abstract base class that declares no members.
 */
package com.obrivex.jbv1;

public abstract class ScreenBase {
}
