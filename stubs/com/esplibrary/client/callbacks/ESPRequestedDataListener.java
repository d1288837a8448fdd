// Stand-in for the detector's ESP client library (com.esplibrary), which no registry serves.
package com.esplibrary.client.callbacks;

/** Completion of a request that returns data; error is null on success, data null on failure. */
public interface ESPRequestedDataListener<T> {
    void onRequestCompleted(T data, String error);
}
