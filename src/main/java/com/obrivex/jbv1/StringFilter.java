/*
 * Declares a package-private one-method predicate that accepts or rejects a string.
 */
package com.obrivex.jbv1;

interface StringFilter {

    boolean accept(String target);

}
