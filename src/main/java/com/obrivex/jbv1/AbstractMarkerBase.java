/*
 * Empty abstract base type that declares no fields or methods.
 */
package com.obrivex.jbv1;

public abstract class AbstractMarkerBase {
}
