package com.renlelia.qixin.model.loaders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.renlelia.qixin.providers.SqliteHelper;
import com.renlelia.qixin.providers.UserDataProvider;

/**
 * Runs raw SQL on the user database on a worker thread and turns the cursor into D there; it
 * reloads when any of the given provider URIs changes. No open database gives a null result.
 */
public abstract class BaseRawCursorLoader<D> extends BaseRawLoader<D> {
    private final String mSql;
    private final String[] mSelectionArgs;

    public BaseRawCursorLoader(Context context, Uri[] uris, String sql, String[] selectionArgs) {
        super(context, uris);
        mSql = sql;
        mSelectionArgs = selectionArgs;
    }

    /**
     * Runs on the worker thread; the cursor is closed by the loader when this returns.
     */
    protected abstract D processCursorInBackground(Cursor data);

    @Override
    public D loadInBackground() {
        SqliteHelper helper = UserDataProvider.getHelperInstance(getContext());
        if (helper == null) {
            return null;
        }
        Cursor cursor = helper.getReadableDatabase().rawQuery(mSql, mSelectionArgs);
        try {
            return processCursorInBackground(cursor);
        } finally {
            cursor.close();
        }
    }
}
