/*
 * Single-method interface that reports whether a string matches.
 */
package com.obrivex.jbv1;

interface StringMatcher {
    boolean matches(String input);
}
