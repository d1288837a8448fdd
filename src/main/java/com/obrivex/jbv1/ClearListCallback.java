package com.obrivex.jbv1;

import java.util.List;

import n2.g_2;

class ClearListCallback implements CancelableCallback {
    final PrefsActivity.DownloadProgressHelper helper;
    final List list;
    final g_2 store;

    ClearListCallback(final PrefsActivity.DownloadProgressHelper helper, final List list, final g_2 store) {
        this.helper = helper;
        this.list = list;
        this.store = store;
    }

    @Override
    public void onFinished() {
        // Unchecked cast: an element that is not n2.c_2 throws ClassCastException partway through
        // the list.
        for (n2.c_2 item : (List<n2.c_2>) this.list) {
            this.store.H(item);
        }
        // Runs once, after every item has been handled.
        helper.activity.reloadScreen(this.helper.screenKey);
    }

    @Override
    public void onCancel() {
    }
}
