/*
 * An empty abstract base class that declares no fields or methods.
 */
package com.obrivex.jbv1;

public abstract class AbstractAlertBase {
}
