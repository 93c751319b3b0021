/*
 * A test content provider for the phone's contacts that answers every query from the static ROWS
 * list. Each row holds contact id, display name, number and version in that order, and query maps
 * the requested columns onto those positions. Selection, arguments and sort order are not applied.
 * Insert, delete, update and getType do nothing.
 */
package com.renlelia.qixin.testing;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The phone's contacts provider: rows {contact id, name, number, version}. */
public class PhoneBook extends ContentProvider {
    /**
     * Shared by every test in the JVM, so a test fills it after clearing it, before the provider
     * is queried.
     */
    public static final List<String[]> ROWS = new ArrayList<String[]>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // The cursor's columns are exactly the requested projection, so a null projection has no
        // columns to build from.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (String[] row : ROWS) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // The fixed order of the four values inside each row.
                List<String> columns = Arrays.asList(ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.RawContacts.VERSION);
                // A projected column outside the four gives indexOf -1 and the row access throws.
                // For example, a projection of {NUMBER, DISPLAY_NAME} takes row[2] then row[1].
                values[i] = row[columns.indexOf(projection[i])];
            }
            cursor.addRow(values);
        }
        // Rows come back in list order, one cursor row per list entry, duplicates included.
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
