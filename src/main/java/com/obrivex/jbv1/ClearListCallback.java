/*
 * Forgets every Flic 2 button in the given list through the manager once the user confirms, then
 * reloads the settings screen named by the helper's screen key.
 */
package com.obrivex.jbv1;

import java.util.List;

import io.flic.flic2libandroid.Flic2Button;
import io.flic.flic2libandroid.Flic2Manager;

class ClearListCallback implements CancelableCallback {
    final PrefsActivity.DownloadProgressHelper helper;
    final List list;
    final Flic2Manager store;

    ClearListCallback(final PrefsActivity.DownloadProgressHelper helper, final List list, final Flic2Manager store) {
        this.helper = helper;
        this.list = list;
        this.store = store;
    }

    @Override
    public void onFinished() {
        // Unchecked cast: an element that is not a Flic2Button throws ClassCastException partway through
        // the list.
        for (Flic2Button item : (List<Flic2Button>) this.list) {
            this.store.forgetButton(item);
        }
        // Reached with an empty list as well, so the screen is reloaded even when nothing was
        // forgotten.
        helper.activity.reloadScreen(this.helper.screenKey);
    }

    @Override
    public void onCancel() {
    }
}
