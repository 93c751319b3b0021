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
 * Organisation contacts (vcards of the people in table contacts) by name, full pinyin and
 * initials; numeric keywords also match the mobile and SIP numbers, and with BIT_T9KEY the
 * dial-pad key of the name. For the dial pad the result's upshotString is the number to call.
 */
public class OrgnizationSearch implements ISearchStrategy {
    static final String[] PROJECTION = { "jid", "nickname", "pinyin", "short_pinyin", "t9key", "workCell",
            "workPager", "avatar_url" };

    private final ContentResolver mResolver;
    private final int mToken;

    public OrgnizationSearch(Context context, ContentResolver resolver, int token) {
        mResolver = resolver;
        mToken = token;
    }

    /**
     * The LIKE terms for vcards, bracketed, with their arguments appended to args.
     */
    static String likeTerms(String keywords, boolean dialPad, List<String> args) {
        String pattern = "%" + keywords + "%";
        StringBuilder sb = new StringBuilder("(nickname like ? or pinyin like ? or short_pinyin like ?");
        args.add(pattern);
        args.add(pattern);
        args.add(pattern);
        if (Utils.isNumeric(keywords)) {
            sb.append(" or workCell like ? or workPager like ?");
            args.add(pattern);
            args.add(pattern);
            if (dialPad) {
                sb.append(" or t9key like ?");
                args.add(pattern);
            }
        }
        return sb.append(")").toString();
    }

    /**
     * Scores each vcard row of the cursor (PROJECTION) and adds a type-1 upshot for each match.
     */
    static void collect(Cursor cursor, String keywords, boolean dialPad, List<SearchUpshot> upshots) {
        boolean numeric = Utils.isNumeric(keywords);
        while (cursor.moveToNext()) {
            String name = cursor.getString(1);
            String workCell = cursor.getString(5);
            String workPager = cursor.getString(6);
            FieldMatch match = FieldMatch.best(keywords, name, cursor.getString(2), cursor.getString(3),
                    dialPad && numeric ? cursor.getString(4) : null, numeric ? workCell : null,
                    numeric ? workPager : null);
            if (match == null) {
                continue;
            }
            String upshotString;
            if (match.field >= 4) {
                upshotString = match.matchString;
            } else if (dialPad) {
                upshotString = TextUtils.isEmpty(workCell) ? workPager : workCell;
            } else {
                upshotString = name;
            }
            if (TextUtils.isEmpty(upshotString)) {
                continue;
            }
            SearchUpshot upshot = new SearchUpshot(1, upshotString, match.matchValue, name, cursor.getString(0));
            upshot.setSign(match.matchString);
            upshot.setAvatarUrl(cursor.getString(7));
            upshots.add(upshot);
        }
    }

    @Override
    public List<SearchUpshot> find(String keywords) {
        List<SearchUpshot> upshots = new ArrayList<SearchUpshot>();
        boolean dialPad = (mToken & UniversalSearcher.BIT_T9KEY) != 0;
        List<String> args = new ArrayList<String>();
        String selection = "jid in (select jid from contacts) and " + likeTerms(keywords, dialPad, args);
        Cursor cursor = mResolver.query(UserDataMeta.VcardsTable.CONTENT_URI, PROJECTION, selection,
                args.toArray(new String[args.size()]), null);
        if (cursor == null) {
            return upshots;
        }
        collect(cursor, keywords, dialPad, upshots);
        cursor.close();
        return upshots;
    }
}
