/*
 * Turns a menu item into a collapsible action view backed by an empty View and always returns
 * false.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;

public abstract class MenuHelper {

    static boolean setupCollapsibleActionView(Context context, MenuItem menuItem) {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        menuItem.setActionView(new View(context));
        // Returning false from both callbacks tells the menu not to expand or collapse the action
        // view.
        menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return false;
            }
            public boolean onMenuItemActionExpand(MenuItem item) {
                return false;
            }
        });
        return false;
    }
}
