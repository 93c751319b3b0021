/*
 * Searches the extended attributes of people for values containing the keywords, keeping only
 * attributes whose showmode marks them as shown. It can be limited to one tenement. The content
 * resolver runs the query and each row is rescored with FieldMatch. The contact's name and avatar
 * come from vcards through correlated subqueries.
 */
package com.renlelia.qixin.search;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.renlelia.qixin.providers.UserDataMeta;

import java.util.ArrayList;
import java.util.List;

/**
 * People whose shown extended attributes (table contactexts) contain the keywords, optionally in
 * one tenement only (type 1, upshotString is the attribute value).
 */
public class ContactExtSearch implements ISearchStrategy {
    /**
     * Columns 2 and 3 are subqueries on vcards for the same jid, so they are null when the person
     * has no vcard.
     */
    private static final String[] PROJECTION = { "jid", "value",
            "(select vcards.nickname from vcards where vcards.jid=contactexts.jid) as name",
            "(select vcards.avatar_url from vcards where vcards.jid=contactexts.jid) as avatarUrl" };

    private final ContentResolver mResolver;
    private final String mTid;

    public ContactExtSearch(Context context, ContentResolver resolver) {
        // Without a tenement id, attributes of every tenement are searched.
        this(context, resolver, null);
    }

    public ContactExtSearch(Context context, ContentResolver resolver, String tid) {
        mResolver = resolver;
        mTid = tid;
    }

    @Override
    public List<SearchUpshot> find(String keywords) {
        List<SearchUpshot> upshots = new ArrayList<SearchUpshot>();
        // A null or empty showmode counts as shown, just like 'show'.
        String selection = "value like ? and (showmode is null or showmode='' or showmode='show')";
        String[] args = { "%" + keywords + "%" };
        if (!TextUtils.isEmpty(mTid)) {
            // The tenement condition is put in front, so args is rebuilt as {mTid, pattern} to
            // keep the placeholders in order.
            selection = "tid=? and " + selection;
            args = new String[] { mTid, args[0] };
        }
        Cursor cursor = mResolver.query(UserDataMeta.ContactExtTable.CONTENT_URI, PROJECTION, selection, args, null);
        if (cursor == null) {
            return upshots;
        }
        while (cursor.moveToNext()) {
            String value = cursor.getString(1);
            // Only the value is scored, so a non-null match always has field 0.
            FieldMatch match = FieldMatch.best(keywords, value);
            if (match == null) {
                continue;
            }
            // upshotString is the matched part of the value, not the whole value, and the name
            // comes from the vcards subquery.
            SearchUpshot upshot = new SearchUpshot(1, match.matchString, match.matchValue, cursor.getString(2),
                    cursor.getString(0));
            upshot.setAvatarUrl(cursor.getString(3));
            upshots.add(upshot);
        }
        cursor.close();
        return upshots;
    }
}
