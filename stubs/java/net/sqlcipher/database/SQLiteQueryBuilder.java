/*
 * Stand-in for SQLCipher for Android (net.sqlcipher.database.SQLiteQueryBuilder): hands the calls
 * on to android.database.sqlite.SQLiteQueryBuilder on the wrapped database.
 */
package net.sqlcipher.database;

import android.database.Cursor;

/**
 * Runs each query with Android's SQLiteQueryBuilder on the database inside the given wrapper,
 * rethrowing its errors as the SQLCipher exception.
 */
public class SQLiteQueryBuilder {

    private final android.database.sqlite.SQLiteQueryBuilder mBuilder = new android.database.sqlite.SQLiteQueryBuilder();

    public void setTables(String inTables) {
        mBuilder.setTables(inTables);
    }

    public void appendWhere(CharSequence inWhere) {
        mBuilder.appendWhere(inWhere);
    }

    public Cursor query(SQLiteDatabase db, String[] projectionIn, String selection, String[] selectionArgs,
            String groupBy, String having, String sortOrder, String limit) {
        try {
            return mBuilder.query(db.unwrap(), projectionIn, selection, selectionArgs, groupBy, having,
                    sortOrder, limit);
        } catch (android.database.sqlite.SQLiteException e) {
            throw SQLiteException.wrap(e);
        }
    }
}
