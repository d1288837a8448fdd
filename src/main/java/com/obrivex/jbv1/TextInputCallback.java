/*
 * Receives the outcome of a text input: the entered string, or a cancellation.
 */
package com.obrivex.jbv1;

public interface TextInputCallback {
    void onResult(String result);
    void onCancel();
}
