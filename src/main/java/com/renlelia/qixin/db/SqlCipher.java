package com.renlelia.qixin.db;

import android.content.Context;
import android.database.Cursor;

import com.renlelia.qixin.providers.UserDataProvider;
import com.renlelia.qixin.service.JeLog;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Writes an unencrypted copy of the open user database (for the diagnostics upload).
 */
public class SqlCipher {
    private static final String TAG = SqlCipher.class.getSimpleName();

    /**
     * The output file is attached with an empty key (no encryption); each table is created there
     * with its own CREATE statement and filled from the user database.
     */
    public static void export_decryption(Context context, String outPath) {
        SQLiteDatabase db = UserDataProvider.getHelperInstance(context).getWritableDatabase();
        db.execSQL("ATTACH DATABASE ? AS plaintext KEY ''", new Object[] { outPath });
        try {
            Cursor cursor = db.rawQuery("SELECT name, sql FROM main.sqlite_master WHERE type='table'"
                    + " AND name NOT LIKE 'sqlite_%' AND sql IS NOT NULL", null);
            try {
                while (cursor.moveToNext()) {
                    String table = "\"" + cursor.getString(0).replace("\"", "\"\"") + "\"";
                    db.execSQL(cursor.getString(1).replaceFirst("^CREATE TABLE ", "CREATE TABLE plaintext."));
                    db.execSQL("INSERT INTO plaintext." + table + " SELECT * FROM main." + table);
                }
            } finally {
                cursor.close();
            }
            JeLog.d(TAG, "export_decryption to " + outPath);
        } finally {
            db.execSQL("DETACH DATABASE plaintext");
        }
    }
}
