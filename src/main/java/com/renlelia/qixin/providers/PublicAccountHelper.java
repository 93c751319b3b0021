/*
 * Keeps official accounts in the publicAccounts table and converts between rows and PublicAccount
 * objects. Writes go through toValues, which also derives pinyin search columns from the name, and
 * addPublicAccount and bulkInsert first delete any stored row with the same jid, so a new write
 * replaces the old one. Whole objects are read through fromCursor, and single values such as the
 * name, an avatar URL or an existence check through getPublicAccountString, a one-column lookup by
 * jid. A single instance per process is built lazily from the application context.
 */
package com.renlelia.qixin.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.renlelia.qixin.providers.UserDataMeta.PublicAccountTable;
import com.renlelia.qixin.service.PublicAccount;
import com.renlelia.qixin.utils.ChineseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 公众号（表 publicAccounts）的读写，每个 jid 一行。
 */
public class PublicAccountHelper {
    private static final String TAG = PublicAccountHelper.class.getSimpleName();

    private static volatile PublicAccountHelper mPublicAccountHelper;
    private Context mContext;

    public PublicAccountHelper(Context context) {
        mContext = context;
    }

    public static PublicAccountHelper getHelperInstance(Context context) {
        if (mPublicAccountHelper == null) {
            synchronized (PublicAccountHelper.class) {
                if (mPublicAccountHelper == null) {
                    mPublicAccountHelper = new PublicAccountHelper(context.getApplicationContext());
                }
            }
        }
        return mPublicAccountHelper;
    }

    private ContentValues toValues(PublicAccount account) {
        ContentValues values = new ContentValues();
        // A null name is stored as "" and is also the input for the pinyin columns.
        String name = account.getName() == null ? "" : account.getName();
        values.put("jid", account.getJid());
        values.put("name", name);
        values.put("type", account.getType());
        values.put("status", account.getStatus());
        values.put("isInteractive", account.isInteractive() ? 1 : 0);
        values.put("isPresenceEnabled", account.isPresenceEnabled() ? 1 : 0);
        values.put("icon_big_url", account.getIconUrl());
        values.put("icon_small_url", account.getIconSmallUrl());
        // The pinyin columns are only written; fromCursor does not read them back.
        values.put("pinyin", ChineseHelper.hanziToPinyin(name));
        values.put("short_pinyin", ChineseHelper.hanziToShortPinyin(name));
        values.put("description", account.getDescription());
        values.put("tenement_id", account.getTenementId());
        values.put("admins", account.getAdmins());
        values.put("creation_date", account.getCreationDate());
        values.put("modification_date", account.getModificationDate());
        return values;
    }

    /**
     * 同 jid 的旧行先删掉，再一次写入。
     */
    public void bulkInsert(List<PublicAccount> accounts) {
        // A null or empty list writes nothing and makes no delete calls.
        if (accounts == null || accounts.isEmpty()) {
            return;
        }
        ContentValues[] values = new ContentValues[accounts.size()];
        for (int i = 0; i < values.length; i++) {
            // Every delete runs before the single bulkInsert, so if the list holds the same jid
            // twice, both entries are inserted.
            removePublicAccount(accounts.get(i).getJid());
            values[i] = toValues(accounts.get(i));
        }
        // One bulkInsert call for the whole array.
        mContext.getContentResolver().bulkInsert(PublicAccountTable.CONTENT_URI, values);
    }

    public void addPublicAccount(PublicAccount account) {
        // Delete, then insert, so the account replaces any stored row for its jid.
        removePublicAccount(account.getJid());
        mContext.getContentResolver().insert(PublicAccountTable.CONTENT_URI, toValues(account));
    }

    public void removePublicAccount(String jid) {
        // Deletes every row with this jid.
        mContext.getContentResolver().delete(PublicAccountTable.CONTENT_URI, "jid=?", new String[] { jid });
    }

    public boolean isPublicAccountExit(String jid) {
        // Counts as existing when the _id lookup for the jid returns non-null.
        return getPublicAccountString(jid, "_id") != null;
    }

    public List<String> getPublicAccountJids() {
        List<String> jids = new ArrayList<String>();
        // Only jid is projected, hence index 0; a null cursor gives an empty list.
        Cursor cursor = mContext.getContentResolver().query(PublicAccountTable.CONTENT_URI, new String[] { "jid" },
                null, null, null);
        if (cursor == null) {
            return jids;
        }
        while (cursor.moveToNext()) {
            jids.add(cursor.getString(0));
        }
        cursor.close();
        return jids;
    }

    public List<PublicAccount> getPublicAccounts() {
        List<PublicAccount> accounts = new ArrayList<PublicAccount>();
        // All columns of all rows, one PublicAccount per row through fromCursor; a null cursor
        // gives an empty list.
        Cursor cursor = mContext.getContentResolver().query(PublicAccountTable.CONTENT_URI, null, null, null, null);
        if (cursor == null) {
            return accounts;
        }
        while (cursor.moveToNext()) {
            accounts.add(fromCursor(cursor));
        }
        cursor.close();
        return accounts;
    }

    /**
     * 没有这个公众号时为 null。
     */
    public PublicAccount getPublicAccount(String jid) {
        // Only the first matching row is read; when none matches, null is returned.
        Cursor cursor = mContext.getContentResolver().query(PublicAccountTable.CONTENT_URI, null, "jid=?",
                new String[] { jid }, null);
        if (cursor == null) {
            return null;
        }
        PublicAccount account = null;
        if (cursor.moveToFirst()) {
            account = fromCursor(cursor);
        }
        cursor.close();
        return account;
    }

    private PublicAccount fromCursor(Cursor cursor) {
        // The constructor takes jid and name; the remaining fields are set from their columns by
        // name.
        PublicAccount account = new PublicAccount(cursor.getString(cursor.getColumnIndex("jid")),
                cursor.getString(cursor.getColumnIndex("name")));
        account.setType(cursor.getString(cursor.getColumnIndex("type")));
        account.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
        // The flags are stored as 1 or 0 by toValues and turned back into booleans with != 0, so
        // any nonzero value reads as true.
        account.setInteractive(cursor.getInt(cursor.getColumnIndex("isInteractive")) != 0);
        account.setPresenceEnabled(cursor.getInt(cursor.getColumnIndex("isPresenceEnabled")) != 0);
        account.setIconUrl(cursor.getString(cursor.getColumnIndex("icon_big_url")));
        account.setIconSmallUrl(cursor.getString(cursor.getColumnIndex("icon_small_url")));
        account.setDescription(cursor.getString(cursor.getColumnIndex("description")));
        account.setTenementId(cursor.getString(cursor.getColumnIndex("tenement_id")));
        account.setAdmins(cursor.getString(cursor.getColumnIndex("admins")));
        account.setCreationDate(cursor.getString(cursor.getColumnIndex("creation_date")));
        account.setModificationDate(cursor.getString(cursor.getColumnIndex("modification_date")));
        return account;
    }

    /**
     * Only status is changed; when no row has this jid, nothing is updated.
     */
    public void updateStatus(String jid, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        mContext.getContentResolver().update(PublicAccountTable.CONTENT_URI, values, "jid=?", new String[] { jid });
    }

    /**
     * 小图标地址，没有小图标时用大图标。
     */
    public String getAvatarUrlByJid(String jid) {
        // TextUtils.isEmpty treats null and "" alike, so an empty small icon URL also falls back
        // to a second lookup for the big one.
        String url = getPublicAccountString(jid, "icon_small_url");
        return TextUtils.isEmpty(url) ? getPublicAccountString(jid, "icon_big_url") : url;
    }

    public String getPublicNameByJid(String jid) {
        return getPublicAccountString(jid, "name");
    }

    private String getPublicAccountString(String jid, String column) {
        // The shared one-column lookup by jid behind the name, avatar and existence reads,
        // delegated to Queries.firstString.
        return Queries.firstString(mContext, PublicAccountTable.CONTENT_URI, column, "jid=?", new String[] { jid });
    }
}
