// Test-only replacement of sqlcipher-android's SQLiteStatement: hands each call on to Android's
// android.database.sqlite.SQLiteStatement (see SQLiteDatabase in this folder).
package net.zetetic.database.sqlcipher;

/**
 * Wraps one Android statement made by SQLiteDatabase.compileStatement and passes each call on
 * unchanged, so bind indexes start at 1 and results follow Android's SQLiteStatement:
 * executeInsert gives the new row id or -1, and executeUpdateDelete gives the number of changed
 * rows. Implementing Closeable lets callers release the Android statement with try-with-resources.
 */
public final class SQLiteStatement implements java.io.Closeable {
    private final android.database.sqlite.SQLiteStatement statement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        this.statement = statement;
    }

    public void bindNull(int index) {
        statement.bindNull(index);
    }

    public void bindLong(int index, long value) {
        statement.bindLong(index, value);
    }

    public void bindDouble(int index, double value) {
        statement.bindDouble(index, value);
    }

    public void bindString(int index, String value) {
        statement.bindString(index, value);
    }

    public void bindBlob(int index, byte[] value) {
        statement.bindBlob(index, value);
    }

    public void clearBindings() {
        statement.clearBindings();
    }

    public void execute() {
        statement.execute();
    }

    public int executeUpdateDelete() {
        return statement.executeUpdateDelete();
    }

    public long executeInsert() {
        return statement.executeInsert();
    }

    public long simpleQueryForLong() {
        return statement.simpleQueryForLong();
    }

    public String simpleQueryForString() {
        return statement.simpleQueryForString();
    }

    @Override
    public void close() {
        statement.close();
    }
}
