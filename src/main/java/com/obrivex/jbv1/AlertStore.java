package com.obrivex.jbv1;

import android.content.Context;

/**
 * The alert client's store, kept open while the client runs and closed by AlertClient.release.
 * It holds only the application context.
 */
public class AlertStore {
    private Context context;

    public AlertStore(Context context) {
        this.context = context != null ? context.getApplicationContext() : null;
    }

    void close() {
        context = null;
    }
}
