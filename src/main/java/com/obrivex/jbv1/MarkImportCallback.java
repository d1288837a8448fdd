/*
 * Finishing the import confirmation writes the parsed marks through
 * primaryDatabase.importUserMarks, replacing or appending as the flag says, then toasts the
 * returned count through postToast; cancelling does nothing.
 */
package com.obrivex.jbv1;

import android.content.Context;

import java.util.ArrayList;

class MarkImportCallback implements CancelableCallback
{
    final ArrayList importList;
    final boolean replace;
    final Context context;

    MarkImportCallback(ArrayList importList, boolean replace, Context context)
    {
        this.importList = importList;
        this.replace = replace;
        this.context = context;
    }

    @Override
    public void onFinished()
    {
        int count = JBV1App.primaryDatabase.importUserMarks(importList, replace);
        PrefsUtil.postToast(context, "User marks imported = " + count);
    }

    @Override
    public void onCancel()
    {
    }
}
