/*
 * Stand-in for SQLCipher for Android (net.sqlcipher.database.SQLiteDatabase): a thin wrapper that
 * hands every call on to android.database.sqlite.SQLiteDatabase (no encryption); loadLibs loads
 * nothing.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class SQLiteDatabase {

    /** Passed as null by the callers; the wrapped database uses Android's default cursors. */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase mDb;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        mDb = db;
    }

    /** SQLCipher loads its native libraries here; the stand-in needs none. */
    public static void loadLibs(Context context) {
    }

    public void execSQL(String sql) {
        try {
            mDb.execSQL(sql);
        } catch (android.database.sqlite.SQLiteException e) {
            throw SQLiteException.wrap(e);
        }
    }

    public void execSQL(String sql, Object[] bindArgs) {
        try {
            mDb.execSQL(sql, bindArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw SQLiteException.wrap(e);
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            return mDb.rawQuery(sql, selectionArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw SQLiteException.wrap(e);
        }
    }

    /** Row id of the new row, -1 on failure (like Android's). */
    public long insert(String table, String nullColumnHack, ContentValues values) {
        return mDb.insert(table, nullColumnHack, values);
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        try {
            return mDb.insertOrThrow(table, nullColumnHack, values);
        } catch (android.database.sqlite.SQLiteException e) {
            throw SQLiteException.wrap(e);
        }
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        try {
            return mDb.update(table, values, whereClause, whereArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw SQLiteException.wrap(e);
        }
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        try {
            return mDb.delete(table, whereClause, whereArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw SQLiteException.wrap(e);
        }
    }

    public void beginTransaction() {
        mDb.beginTransaction();
    }

    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    public void endTransaction() {
        mDb.endTransaction();
    }

    public boolean isOpen() {
        return mDb.isOpen();
    }

    public void close() {
        mDb.close();
    }

    /** The wrapped Android database (for the stand-in's own classes). */
    android.database.sqlite.SQLiteDatabase unwrap() {
        return mDb;
    }
}
