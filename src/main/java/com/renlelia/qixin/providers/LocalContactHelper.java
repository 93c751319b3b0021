/*
 * Copies the phone's system contacts into the localContact table and builds keypad search keys for
 * names. getSystemContactVersion returns a short summary string of the system contacts that can be
 * compared between runs, and saveContactsToDB empties and refills the table inside one database
 * transaction, then notifies observers of LocalContactTable.CONTENT_URI. makeT9Key turns a name's
 * full and initial pinyin into keypad digits through toT9 and is public, so the same key can be
 * built outside the import.
 */
package com.renlelia.qixin.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.renlelia.qixin.providers.UserDataMeta.LocalContactTable;
import com.renlelia.qixin.utils.ChineseHelper;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 手机通讯录（表 localContact）：从系统联系人导入，每个号码一行，jid 为系统联系人ID。
 * t9key 为全拼和首字母各自的拨号盘数字，以 ";" 隔开，如 "张三" 为 "94264726;97"。
 */
public class LocalContactHelper {
    private static final String TAG = LocalContactHelper.class.getSimpleName();

    /** a-z 在拨号盘上的数字 */
    private static final String T9_DIGITS = "22233344455566677778889999";

    private static volatile LocalContactHelper mLocalContactHelper;
    private Context mContext;

    public LocalContactHelper(Context context) {
        mContext = context;
    }

    public static LocalContactHelper getHelperInstance(Context context) {
        if (mLocalContactHelper == null) {
            synchronized (LocalContactHelper.class) {
                if (mLocalContactHelper == null) {
                    mLocalContactHelper = new LocalContactHelper(context.getApplicationContext());
                }
            }
        }
        return mLocalContactHelper;
    }

    /**
     * 名字的拨号盘键值：全拼与首字母的数字，以 ";" 隔开。字母以外的字符原样保留。
     */
    public static String makeT9Key(String name) {
        // The full-pinyin digits come first and the initials' digits after the ";".
        return toT9(ChineseHelper.hanziToPinyin(name)) + ";" + toT9(ChineseHelper.hanziToShortPinyin(name));
    }

    private static String toT9(String pinyin) {
        StringBuilder sb = new StringBuilder();
        for (char c : pinyin.toCharArray()) {
            // Only lowercase a to z are mapped, by index c - 'a'; for example "zhang" gives z→9,
            // h→4, a→2, n→6, g→4, so "94264". Uppercase letters, digits and spaces are kept as
            // they are.
            sb.append(c >= 'a' && c <= 'z' ? T9_DIGITS.charAt(c - 'a') : c);
        }
        return sb.toString();
    }

    /**
     * 系统联系人的版本：各原始联系人版本号之和与个数。任一联系人改动都会使它变化。
     */
    public String getSystemContactVersion() {
        Cursor cursor = mContext.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[] { ContactsContract.RawContacts.VERSION }, null, null, null);
        if (cursor == null) {
            // Without a cursor an empty string is returned instead of a sum_count value.
            return "";
        }
        // A long sum of the VERSION column, the only projected column, hence index 0.
        long sum = 0;
        while (cursor.moveToNext()) {
            sum += cursor.getLong(0);
        }
        // Formatted as sum, underscore, row count; for example three raw contacts with versions 2,
        // 5 and 1 give "8_3".
        String version = sum + "_" + cursor.getCount();
        cursor.close();
        return version;
    }

    /**
     * 以系统联系人的全部号码重建表 localContact。
     */
    public void saveContactsToDB() {
        Cursor cursor = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
        if (cursor == null) {
            return;
        }
        // Rows are written straight into the database, not through the resolver, so no per-row
        // change notifications are sent; a single notifyChange follows the commit.
        SQLiteDatabase db = UserDataProvider.getHelperInstance(mContext).getWritableDatabase();
        db.beginTransaction();
        try {
            // All rows are deleted first; if anything throws before setTransactionSuccessful,
            // endTransaction rolls back and the old rows remain.
            db.delete(LocalContactTable.TABLE_NAME, null, null);
            while (cursor.moveToNext()) {
                // A null display name becomes "", so the pinyin and key builders below get a
                // non-null name.
                String name = cursor.getString(1) == null ? "" : cursor.getString(1);
                // Whitespace and hyphens are removed, for example "138-0013 8000" becomes
                // "13800138000"; a null number becomes "".
                String number = cursor.getString(2) == null ? "" : cursor.getString(2).replaceAll("[\\s-]", "");
                ContentValues values = new ContentValues();
                // The system contact ID is stored in both jid and contact_id, so a contact with
                // two numbers yields two rows with the same jid.
                values.put("jid", cursor.getString(0));
                values.put("contact_id", cursor.getString(0));
                values.put("name", name);
                values.put("pinyin", ChineseHelper.hanziToPinyin(name));
                values.put("short_pinyin", ChineseHelper.hanziToShortPinyin(name));
                values.put("t9key", makeT9Key(name));
                values.put("phonenum", number);
                db.insert(LocalContactTable.TABLE_NAME, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            // The cursor is closed even when the import fails.
            cursor.close();
        }
        // Reached only when the transaction code did not throw, because an exception passes
        // through the finally block and skips this line.
        mContext.getContentResolver().notifyChange(LocalContactTable.CONTENT_URI, null);
    }
}
