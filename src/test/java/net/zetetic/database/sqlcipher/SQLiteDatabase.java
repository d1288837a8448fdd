// Test-only replacement of sqlcipher-android's SQLiteDatabase. Its native library never loads on
// the JVM, so under Robolectric this class hands every call on to Android's own
// android.database.sqlite.SQLiteDatabase (no encryption). Only the members the app calls exist.
// SQLCipher's sqlcipher_export(name), which Android's SQLite lacks, copies the schema and rows
// into the attached database here; an ATTACH's KEY is ignored, so no file is ever encrypted.
package net.zetetic.database.sqlcipher;

import android.content.ContentValues;
import android.database.Cursor;

public class SQLiteDatabase {
    /** Stand-in for the cursor factory type the open helpers name; the app always passes null. */
    public interface CursorFactory {
    }

    final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        db.execSQL(sql, bindArgs);
    }

    public void rawExecSQL(String sql, Object... args) {
        java.util.regex.Matcher export = java.util.regex.Pattern.compile("(?i)select sqlcipher_export\\('(\\w+)'\\)").matcher(sql);
        if (!export.matches()) {
            db.execSQL(sql, args);
            return;
        }
        java.util.List<String[]> schema = new java.util.ArrayList<>();
        try (Cursor c = db.rawQuery("select type, name, sql from main.sqlite_master where sql is not null"
                + " and name not like 'sqlite_%' order by rowid", null)) {
            while (c.moveToNext()) schema.add(new String[]{c.getString(0), c.getString(1), c.getString(2)});
        }
        String target = export.group(1);
        for (String[] item : schema) {
            db.execSQL(item[2].replaceFirst("(?i)^(create\\s+(unique\\s+)?\\w+\\s+(if\\s+not\\s+exists\\s+)?)", "$1" + target + "."));
            if ("table".equals(item[0])) db.execSQL("insert into " + target + ".\"" + item[1] + "\" select * from main.\"" + item[1] + "\"");
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public long replace(String table, String nullColumnHack, ContentValues values) {
        return db.replace(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public SQLiteStatement compileStatement(String sql) {
        return new SQLiteStatement(db.compileStatement(sql));
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public boolean inTransaction() {
        return db.inTransaction();
    }

    public void setForeignKeyConstraintsEnabled(boolean enable) {
        db.setForeignKeyConstraintsEnabled(enable);
    }

    public boolean enableWriteAheadLogging() {
        return db.enableWriteAheadLogging();
    }

    public void disableWriteAheadLogging() {
        db.disableWriteAheadLogging();
    }

    public int getVersion() {
        return db.getVersion();
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public final String getPath() {
        return db.getPath();
    }
}
