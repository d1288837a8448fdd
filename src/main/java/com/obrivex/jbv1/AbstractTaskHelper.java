/*
 * Abstract holder of a static init hook whose body does nothing.
 */
package com.obrivex.jbv1;

public abstract class AbstractTaskHelper {

    public static void init() {
    }
}
