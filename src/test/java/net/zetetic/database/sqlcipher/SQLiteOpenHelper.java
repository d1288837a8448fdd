// Test-only replacement of sqlcipher-android's SQLiteOpenHelper: an Android
// android.database.sqlite.SQLiteOpenHelper does the opening, versioning and callbacks, and hands
// them on to the app's helper with the database wrapped as this folder's SQLiteDatabase. The
// password is ignored, so the file is a plain SQLite database.
package net.zetetic.database.sqlcipher;

import android.content.Context;

import net.zetetic.database.DatabaseErrorHandler;

/**
 * Lets the app's helper subclasses run on Android's own SQLite: the anonymous Android helper below
 * owns opening, version checks and closing, and each of its five callbacks is passed on to the
 * matching overridable method of this class with the Android database wrapped. The
 * getWritableDatabase, getReadableDatabase and callback paths all go through wrap, so while one
 * Android database stays open, onCreate, onUpgrade, onOpen and the caller all receive the same
 * wrapper object. close both closes the Android helper and drops that wrapper.
 */
public abstract class SQLiteOpenHelper {
    private final android.database.sqlite.SQLiteOpenHelper helper;
    private SQLiteDatabase wrapped;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        // The empty password, minimum version 0, null handler and hook, and WAL off all go to the
        // full constructor.
        this(context, name, "", factory, version, 0, null, null, false);
    }

    public SQLiteOpenHelper(Context context, String name, String password, SQLiteDatabase.CursorFactory factory,
                            int version, int minimumSupportedVersion, DatabaseErrorHandler errorHandler,
                            SQLiteDatabaseHook hook, boolean enableWriteAheadLogging) {
        // The Android helper gets its own null cursor factory and is only asked to open when
        // getWritableDatabase or getReadableDatabase runs, so none of these callbacks fire during
        // construction.
        helper = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onConfigure(android.database.sqlite.SQLiteDatabase db) {
                // Android calls these while opening, first onConfigure, then onCreate, onUpgrade
                // or onDowngrade as the stored version requires, then onOpen; each call receives
                // the same cached wrapper.
                SQLiteOpenHelper.this.onConfigure(wrap(db));
            }

            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(wrap(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
            }

            @Override
            public void onDowngrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onDowngrade(wrap(db), oldVersion, newVersion);
            }

            @Override
            public void onOpen(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onOpen(wrap(db));
            }
        };
        // Set here, before any open, so that the first open already uses the requested journal
        // mode.
        helper.setWriteAheadLoggingEnabled(enableWriteAheadLogging);
    }

    /**
     * The wrapper is reused while the Android helper returns the same database object and is
     * replaced when it returns a new one, for example after close and reopen; synchronized keeps
     * two threads from each creating a wrapper for the same database.
     */
    private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        if (wrapped == null || wrapped.db != db) wrapped = new SQLiteDatabase(db);
        return wrapped;
    }

    public String getDatabaseName() {
        return helper.getDatabaseName();
    }

    public SQLiteDatabase getWritableDatabase() {
        return wrap(helper.getWritableDatabase());
    }

    public SQLiteDatabase getReadableDatabase() {
        return wrap(helper.getReadableDatabase());
    }

    public synchronized void close() {
        helper.close();
        // Clearing the cache means the next get wraps the newly opened database and does not hold
        // on to the closed one.
        wrapped = null;
    }

    public void onConfigure(SQLiteDatabase db) {
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /**
     * By default a file whose stored version is above the constructor's version fails to open: a
     * file at version 3 with a helper at version 2 calls onDowngrade(db, 3, 2), which throws
     * unless a subclass overrides it.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        throw new android.database.sqlite.SQLiteException("Can't downgrade database from version " + oldVersion
                + " to " + newVersion);
    }

    public void onOpen(SQLiteDatabase db) {
    }
}
