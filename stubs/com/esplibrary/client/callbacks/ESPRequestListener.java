// Stand-in for the detector's ESP client library (com.esplibrary), which no registry serves.
package com.esplibrary.client.callbacks;

/** Completion of a request that returns no data; error is null on success. */
public interface ESPRequestListener {
    void onRequestCompleted(String error);
}
