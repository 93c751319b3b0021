/*
 * Reads single fields of the vcards table by jid, SIP account or phone number, and saves or
 * reloads whole Vcard objects. Every single-field read goes through getString, which returns the
 * first matching row's column or null. Lookups by SIP account expand the number with sipForms, so
 * both the bare account and the account prefixed with the stored sipCode match the workPager
 * column. saveVcard writes a row by updating on jid and inserting when nothing matched.
 */
package com.renlelia.qixin.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.renlelia.qixin.providers.UserDataMeta.VcardsTable;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.utils.ChineseHelper;
import com.renlelia.qixin.utils.PrefUtils;

/**
 * 名片（表 vcards）的查询。SIP 账号存在 workPager 列；拨号时号码前可能带 sipCode，按号码查找时带不带都认。
 */
public class VcardHelper {
    private static final String TAG = VcardHelper.class.getSimpleName();

    private static volatile VcardHelper mVcardHelper;
    private Context mContext;

    public VcardHelper(Context context) {
        // The constructor itself takes the application context, so even an instance built directly
        // keeps no activity.
        mContext = context.getApplicationContext();
    }

    public static VcardHelper getHelperInstance(Context context) {
        if (mVcardHelper == null) {
            synchronized (VcardHelper.class) {
                if (mVcardHelper == null) {
                    mVcardHelper = new VcardHelper(context);
                }
            }
        }
        return mVcardHelper;
    }

    private String getString(String column, String selection, String[] args) {
        return Queries.firstString(mContext, VcardsTable.CONTENT_URI, column, selection, args);
    }

    private String getStringByJid(String jid, String column) {
        return getString(column, "jid=?", new String[] { jid });
    }

    public String getNickNameByJid(String jid) {
        return getStringByJid(jid, "nickname");
    }

    public String getEngNameByJid(String jid) {
        return getStringByJid(jid, "english_name");
    }

    public String getSignatrueByJid(String jid) {
        return getStringByJid(jid, "signatrue");
    }

    public String getAvatarUrlByJid(String jid) {
        return getStringByJid(jid, "avatar_url");
    }

    public String getWorkCellByJid(String jid) {
        return getStringByJid(jid, "workCell");
    }

    public String getGSMCallNumByJid(String jid) {
        // Reads the same column as getWorkCellByJid.
        return getWorkCellByJid(jid);
    }

    public String getSipAccountByJid(String jid) {
        return getStringByJid(jid, "workPager");
    }

    public boolean isVcardExit(String jid) {
        // _id is read as text only to tell whether a row exists; any matching row gives a non-null
        // value.
        return getStringByJid(jid, "_id") != null;
    }

    /**
     * SIP 账号可写作本身、sipCode+账号，两种都查。
     */
    private String[] sipForms(String number) {
        String sipCode = PrefUtils.getSipCodeFromPreferece(mContext);
        if (TextUtils.isEmpty(sipCode)) {
            // With no stored sipCode, both forms are the number itself, so the query just repeats
            // one value.
            return new String[] { number, number };
        }
        // Strips a leading sipCode, then pairs the bare account with the prefixed one. With
        // sipCode "9", both "95001" and "5001" give {"5001", "95001"}.
        String plain = number.startsWith(sipCode) ? number.substring(sipCode.length()) : number;
        return new String[] { plain, sipCode + plain };
    }

    public boolean isSipAccountExist(String number) {
        // Null or empty numbers return false before sipForms is reached, since sipForms calls
        // startsWith on the number whenever a sipCode is stored.
        if (TextUtils.isEmpty(number)) {
            return false;
        }
        return getString("_id", "workPager=? or workPager=?", sipForms(number)) != null;
    }

    public String getJidBySipAccount(Context context, String sip) {
        if (TextUtils.isEmpty(sip)) {
            return null;
        }
        return getString("jid", "workPager=? or workPager=?", sipForms(sip));
    }

    private String getStringByNumber(String column, String number) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        String[] sip = sipForms(number);
        // A number matches as a work cell exactly as given, or as a SIP account in either form;
        // the first matching row wins.
        return getString(column, "workCell=? or workPager=? or workPager=?", new String[] { number, sip[0], sip[1] });
    }

    /** "" when no one has this number (InCallActivity reads the result without a null check). */
    public String matchJidByPhoneNum(Context context, String number) {
        String jid = getStringByNumber("jid", number);
        return jid == null ? "" : jid;
    }

    public String matchNicknameByNumber(String number, Context context) {
        return getStringByNumber("nickname", number);
    }

    /**
     * 存一张服务器下发的名片（有则更新，无则插入），拼音与拨号盘键值由昵称算出。
     */
    public void saveVcard(Vcard vcard) {
        // A null nickname becomes "", so the stored name and the pinyin and T9 keys derived from
        // it are never computed from null.
        String name = vcard.getNickName() == null ? "" : vcard.getNickName();
        ContentValues values = new ContentValues();
        values.put("jid", vcard.getJid());
        values.put("nickname", name);
        values.put("english_name", vcard.getEngName());
        values.put("sex", vcard.getSex());
        values.put("companyEmail", vcard.getCompanyEmail());
        values.put("workCell", vcard.getWorkCell().getPhoneNum());
        // A missing SIP account is stored as "", not null.
        values.put("workPager", vcard.getSipAccount() == null ? "" : vcard.getSipAccount().getPhoneNum());
        values.put("pinyin", ChineseHelper.hanziToPinyin(name));
        values.put("short_pinyin", ChineseHelper.hanziToShortPinyin(name));
        values.put("t9key", LocalContactHelper.makeT9Key(name));
        values.put("signatrue", vcard.getSignatrue());
        values.put("avatar_url", vcard.getAvatarUrl());
        values.put("version", vcard.getVersion());
        // Upsert on jid: every row with this jid gets the new values, and if none matched, one row
        // is inserted with the same values, jid included.
        if (mContext.getContentResolver().update(VcardsTable.CONTENT_URI, values, "jid=?",
                new String[] { vcard.getJid() }) <= 0) {
            mContext.getContentResolver().insert(VcardsTable.CONTENT_URI, values);
        }
    }

    /**
     * 库里没有此人的名片时为 null。
     */
    public Vcard getVcardById(String jid) {
        // Null projection reads every column, so getColumnIndex finds each field by name.
        Cursor cursor = mContext.getContentResolver().query(VcardsTable.CONTENT_URI, null, "jid=?",
                new String[] { jid }, null);
        if (cursor == null) {
            return null;
        }
        Vcard vcard = null;
        // Only the first matching row is read; with no row the result stays null.
        if (cursor.moveToFirst()) {
            vcard = new Vcard(jid);
            vcard.setNickName(cursor.getString(cursor.getColumnIndex("nickname")));
            vcard.setEngName(cursor.getString(cursor.getColumnIndex("english_name")));
            vcard.setSex(cursor.getString(cursor.getColumnIndex("sex")));
            vcard.setCompanyEmail(cursor.getString(cursor.getColumnIndex("companyEmail")));
            vcard.setWorkCell(cursor.getString(cursor.getColumnIndex("workCell")));
            vcard.setSipAccount(cursor.getString(cursor.getColumnIndex("workPager")));
            vcard.setPinyin(cursor.getString(cursor.getColumnIndex("pinyin")));
            vcard.setShortPinyin(cursor.getString(cursor.getColumnIndex("short_pinyin")));
            vcard.setSignatrue(cursor.getString(cursor.getColumnIndex("signatrue")));
            vcard.setAvatarUrl(cursor.getString(cursor.getColumnIndex("avatar_url")));
            vcard.setVersion(cursor.getString(cursor.getColumnIndex("version")));
        }
        cursor.close();
        return vcard;
    }
}
