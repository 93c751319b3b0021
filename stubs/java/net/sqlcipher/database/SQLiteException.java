/*
 * Stand-in for SQLCipher for Android (net.sqlcipher.database.SQLiteException); see
 * net.sqlcipher.SQLException. Android's SQLiteException from the wrapped database is rethrown as
 * this class.
 */
package net.sqlcipher.database;

import net.sqlcipher.SQLException;

public class SQLiteException extends SQLException {

    public SQLiteException() {
        super();
    }

    public SQLiteException(String message) {
        super(message);
    }

    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }

    static SQLiteException wrap(android.database.sqlite.SQLiteException e) {
        return new SQLiteException(e.getMessage(), e);
    }
}
