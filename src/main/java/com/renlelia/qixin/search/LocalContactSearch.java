/*
 * Searches phone contacts through the content resolver. The query matches name, full pinyin and
 * initials. Numeric keywords also match the phone number, and on the dial pad the name's T9 key as
 * well. FieldMatch scores each row over a fixed list of five field slots. The slot that wins,
 * together with the dial-pad bit of mToken, decides whether the result shows the name or the
 * number.
 */
package com.renlelia.qixin.search;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Phone contacts (table localContact) by name, full pinyin and initials; numeric keywords also
 * match the number, and with BIT_T9KEY the dial-pad key of the name. For the dial pad the
 * result's upshotString is the number.
 */
public class LocalContactSearch implements ISearchStrategy {
    /**
     * Column order is relied on by index: 1 name, 4 t9key, 5 phonenum.
     */
    private static final String[] PROJECTION = { "jid", "name", "pinyin", "short_pinyin", "t9key", "phonenum" };

    private final ContentResolver mResolver;
    private final int mToken;

    public LocalContactSearch(Context context, ContentResolver resolver, int token) {
        mResolver = resolver;
        mToken = token;
    }

    @Override
    public List<SearchUpshot> find(String keywords) {
        List<SearchUpshot> upshots = new ArrayList<SearchUpshot>();
        boolean numeric = Utils.isNumeric(keywords);
        // The dial pad is signalled by the BIT_T9KEY bit in the token passed at construction.
        boolean dialPad = (mToken & UniversalSearcher.BIT_T9KEY) != 0;
        String pattern = "%" + keywords + "%";
        List<String> args = new ArrayList<String>();
        String selection = "name like ? or pinyin like ? or short_pinyin like ?";
        args.add(pattern);
        args.add(pattern);
        args.add(pattern);
        // Non-numeric keywords search only the three name fields; the number term needs numeric
        // keywords, and the T9 term needs the dial pad as well.
        if (numeric) {
            selection += " or phonenum like ?";
            args.add(pattern);
            if (dialPad) {
                selection += " or t9key like ?";
                args.add(pattern);
            }
        }
        Cursor cursor = mResolver.query(UserDataMeta.LocalContactTable.CONTENT_URI, PROJECTION, selection,
                args.toArray(new String[args.size()]), null);
        if (cursor == null) {
            return upshots;
        }
        while (cursor.moveToNext()) {
            String name = cursor.getString(1);
            String number = cursor.getString(5);
            // The slots are name 0, pinyin 1, initials 2, t9key 3 and number 4. Disabled slots are
            // passed as null and skipped, so the indexes stay fixed.
            FieldMatch match = FieldMatch.best(keywords, name, cursor.getString(2), cursor.getString(3),
                    dialPad && numeric ? cursor.getString(4) : null, numeric ? number : null);
            if (match == null) {
                continue;
            }
            // On the dial pad the number is always shown. Otherwise it is shown only when slot 4
            // won. For example, "138" matching the number more closely than any name field shows
            // the number.
            String upshotString = (dialPad || match.field == 4) ? number : name;
            // Rows with no value to show, such as a dial-pad hit on a contact without a number,
            // are dropped.
            if (TextUtils.isEmpty(upshotString)) {
                continue;
            }
            SearchUpshot upshot = new SearchUpshot(2, upshotString, match.matchValue, name, cursor.getString(0));
            upshot.setSign(match.matchString);
            upshots.add(upshot);
        }
        cursor.close();
        return upshots;
    }
}
