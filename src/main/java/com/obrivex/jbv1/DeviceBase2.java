/*
 * Declares an empty abstract base class that has no members.
 */
package com.obrivex.jbv1;

public abstract class DeviceBase2 {
}
