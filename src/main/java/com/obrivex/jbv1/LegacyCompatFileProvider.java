/*
 * FileProvider that returns every query result wrapped in a MediaCursorWrapper and inherits all
 * other behaviour unchanged.
 */
package com.obrivex.jbv1;

import android.database.Cursor;
import android.net.Uri;

import androidx.core.content.FileProvider;

public class LegacyCompatFileProvider extends FileProvider {

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return new MediaCursorWrapper(super.query(uri, projection, selection, selectionArgs, sortOrder));
    }
}
