/*
 * Reads the localContact table in pinyin order and keeps the rows as an in-memory list for
 * getLocalContacts. It also groups the rows into one card per jid and passes the cards to
 * VcardManager for uploading when the stored phone-book version differs from the one last sent.
 * Until loadFromDB has run, the list is empty. The sent version lives only in this instance, so a
 * new manager uploads again on its first load.
 */
package com.renlelia.qixin.service;

import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;

import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.service.aidl.ILocalContactManager;
import com.renlelia.qixin.utils.PrefUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone-book contacts of table localContact (one row per number, filled by
 * LocalContactHelper.saveContactsToDB): kept in memory for the pickers, and sent to the server as
 * the user's private contacts whenever the phone book's version changed since the last sending.
 */
public class LocalContactManager implements ILocalContactManager {

    private static final String TAG = LocalContactManager.class.getSimpleName();

    private final Context mContext;
    private final VcardManager mVcardManager;
    /**
     * Volatile and replaced whole by loadFromDB, so a reader sees either the old list or the
     * complete new one, never a half-filled list.
     */
    private volatile List<LocalContact> mContacts = new ArrayList<LocalContact>();
    private String mSentVersion;

    public LocalContactManager(Context context, VcardManager vcardManager) {
        mContext = context;
        mVcardManager = vcardManager;
    }

    @Override
    public void loadFromDB() throws RemoteException {
        List<LocalContact> contacts = new ArrayList<LocalContact>();
        // The LinkedHashMap keeps cards in the order of each contact's first row and merges rows
        // that share a jid. For example, rows (7, Li, A) and (7, Li, B) give two LocalContacts but
        // one card whose work-cell list is [A, B].
        Map<String, LocalVcard> vcards = new LinkedHashMap<String, LocalVcard>();
        Cursor cursor = mContext.getContentResolver().query(UserDataMeta.LocalContactTable.CONTENT_URI,
                new String[] { "jid", "name", "phonenum" }, null, null, "pinyin asc");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String jid = cursor.getString(0);
                contacts.add(new LocalContact(jid, cursor.getString(1), cursor.getString(2), false));
                LocalVcard vcard = vcards.get(jid);
                if (vcard == null) {
                    vcard = new LocalVcard(jid, cursor.getString(1));
                    vcards.put(jid, vcard);
                }
                vcard.getWorkCellNumList().add(cursor.getString(2));
            }
            cursor.close();
        }
        mContacts = contacts;
        String version = PrefUtils.getSysContactVersion(mContext);
        // The version is recorded only when the upload reports success, so a failed upload is
        // tried again on the next load. An empty table sends nothing.
        if (!version.equals(mSentVersion) && !vcards.isEmpty()
                && mVcardManager.uploadLocalVcards(new ArrayList<LocalVcard>(vcards.values()))) {
            mSentVersion = version;
        }
        JeLog.d(TAG, "local contacts loaded: " + contacts.size());
    }

    /** The contacts as last loaded. */
    public List<LocalContact> getLocalContacts() {
        // Returns the same list object that loadFromDB built, not a copy.
        return mContacts;
    }
}
