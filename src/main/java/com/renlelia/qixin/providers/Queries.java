package com.renlelia.qixin.providers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/** One value read through the provider, as the helpers ask for it. */
final class Queries {

    private Queries() {
    }

    /** The first row's value of one column, null when no row matches. */
    static String firstString(Context context, Uri uri, String column, String selection, String[] args) {
        Cursor cursor = context.getContentResolver().query(uri, new String[] { column }, selection, args, null);
        if (cursor == null) {
            return null;
        }
        String value = null;
        if (cursor.moveToFirst()) {
            value = cursor.getString(0);
        }
        cursor.close();
        return value;
    }
}
