/*
 * Declares a one-method callback that receives a single String result.
 */
package com.obrivex.jbv1;

public interface StringCallback {
    void onResult(String alpr);
}
