/*
 * Wraps a media `Cursor` so that it always exposes `MediaStore` DATA and MIME_TYPE columns. When
 * the underlying cursor lacks one, a virtual column is appended after the real ones. The virtual
 * DATA column returns the given `Uri` as a string, and the virtual MIME_TYPE column returns the
 * given MIME type, both typed as strings. The column index, name, count and value methods all
 * agree on these virtual positions, while real columns pass straight through to the wrapped
 * cursor.
 */
package com.obrivex.jbv1;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.Arrays;

public class MediaCursorWrapper extends CursorWrapper {
    /**
     * -1 when the wrapped cursor already has DATA; otherwise the virtual index, which equals the
     * real column count.
     */
    private final int dataColumnIndex;
    /**
     * -1 when the wrapped cursor has MIME_TYPE; otherwise the first free index after the real
     * columns and any virtual DATA column.
     */
    private final int mimeColumnIndex;
    private final String mimeTypeValue;
    private final Uri uri;

    public MediaCursorWrapper(Cursor cursor) {
        this(cursor, null);
    }

    /**
     * True means the wrapped cursor supplies DATA itself, so no virtual column is added.
     */
    private boolean hasDataColumn() {
        return -1 == dataColumnIndex;
    }
    private boolean hasMimeColumn() {
        return -1 == mimeColumnIndex;
    }
    @Override
    public int getColumnCount() {
        // For example, 3 real columns lacking both DATA and MIME_TYPE give a count of 5.
        int realCount = super.getColumnCount();
        if (!hasDataColumn())
            ++realCount;
        if (!hasMimeColumn())
            ++realCount;
        return realCount;
    }

    @Override
    public int getColumnIndex(String columnName) {
        if (!hasDataColumn() && MediaStore.MediaColumns.DATA.equalsIgnoreCase(columnName))
            return dataColumnIndex;
        if (!hasMimeColumn() && MediaStore.MediaColumns.MIME_TYPE.equalsIgnoreCase(columnName))
            return mimeColumnIndex;
        return super.getColumnIndex(columnName);
    }

    @Override
    public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
        if (!hasDataColumn() && MediaStore.MediaColumns.DATA.equalsIgnoreCase(columnName))
            return dataColumnIndex;
        if (!hasMimeColumn() && MediaStore.MediaColumns.MIME_TYPE.equalsIgnoreCase(columnName))
            return mimeColumnIndex;
        return super.getColumnIndexOrThrow(columnName);
    }

    @Override
    public String getColumnName(int columnIndex) {
        if (columnIndex == dataColumnIndex)
            return MediaStore.MediaColumns.DATA;
        if (columnIndex == mimeColumnIndex)
            return MediaStore.MediaColumns.MIME_TYPE;
        return super.getColumnName(columnIndex);
    }

    @Override
    public String[] getColumnNames() {
        String[] realNames = super.getColumnNames();
        if (hasDataColumn() && hasMimeColumn())
            return realNames;
        // `copyOf` pads the array with nulls up to the full count, and the virtual names then fill
        // those slots.
        String[] allNames = Arrays.copyOf(realNames, getColumnCount());
        if (!hasDataColumn())
            allNames[dataColumnIndex] = MediaStore.MediaColumns.DATA;
        if (!hasMimeColumn())
            allNames[mimeColumnIndex] = MediaStore.MediaColumns.MIME_TYPE;
        return allNames;
    }

    @Override
    public String getString(int columnIndex) {
        if (!hasDataColumn() && columnIndex == dataColumnIndex)
            return uri != null ? uri.toString() : null;
        if (!hasMimeColumn() && columnIndex == mimeColumnIndex)
            return mimeTypeValue;
        return super.getString(columnIndex);
    }

    @Override
    public int getType(int columnIndex) {
        if (!hasDataColumn() && columnIndex == dataColumnIndex)
            return Cursor.FIELD_TYPE_STRING;
        if (!hasMimeColumn() && columnIndex == mimeColumnIndex)
            return Cursor.FIELD_TYPE_STRING;
        return super.getType(columnIndex);
    }

    @Override
    public boolean isNull(int columnIndex) {
        if (!hasDataColumn() && columnIndex == dataColumnIndex)
            return uri == null;
        if (!hasMimeColumn() && columnIndex == mimeColumnIndex)
            return mimeTypeValue == null;
        return super.isNull(columnIndex);
    }

    public MediaCursorWrapper(Cursor cursor, String mimeType) {
        this(cursor, mimeType, null);
    }
    /**
     * For example, 3 real columns with neither DATA nor MIME_TYPE put DATA at 3 and MIME_TYPE at
     * 4. With only DATA present, MIME_TYPE goes at 3. With only MIME_TYPE present, DATA goes at 3.
     */
    public MediaCursorWrapper(Cursor cursor, String mimeType, Uri uri) {
        super(cursor);
        this.uri = uri;
        int realDataColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
        if (realDataColumn >= 0)
            dataColumnIndex = -1;
        else
            dataColumnIndex = cursor.getColumnCount();
        int realMimeColumn = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
        if (realMimeColumn >= 0)
            mimeColumnIndex = -1;
        else if (dataColumnIndex == -1)
            mimeColumnIndex = cursor.getColumnCount();
        else
            mimeColumnIndex = dataColumnIndex+1;
        mimeTypeValue = mimeType;
    }
}
