package com.renlelia.qixin.model.loaders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Queries the provider on a worker thread and turns the cursor into D there; the cursor is closed
 * afterwards. With several URIs the first is queried and all are watched, so a change in any of
 * them reloads. A null cursor (no user database yet) gives a null result.
 */
public abstract class BaseCursorLoader<D> extends BaseRawLoader<D> {
    private final Uri mUri;
    private final String[] mProjection;
    private final String mSelection;
    private final String[] mSelectionArgs;
    private final String mSortOrder;

    public BaseCursorLoader(Context context, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        this(context, new Uri[] { uri }, projection, selection, selectionArgs, sortOrder);
    }

    public BaseCursorLoader(Context context, Uri[] uris, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        super(context, uris);
        mUri = uris[0];
        mProjection = projection;
        mSelection = selection;
        mSelectionArgs = selectionArgs;
        mSortOrder = sortOrder;
    }

    /**
     * Runs on the worker thread; the cursor is closed by the loader when this returns.
     */
    protected abstract D processCursorInBackground(Cursor data);

    @Override
    public D loadInBackground() {
        Cursor cursor = getContext().getContentResolver().query(mUri, mProjection, mSelection, mSelectionArgs,
                mSortOrder);
        if (cursor == null) {
            return null;
        }
        try {
            return processCursorInBackground(cursor);
        } finally {
            cursor.close();
        }
    }
}
