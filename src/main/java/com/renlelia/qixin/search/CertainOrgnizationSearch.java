/*
 * Finds organisation contacts in the departments of one tenement. It builds a raw SQL query on
 * vcards, limited by a subquery that joins contactvsgroup to department on the tenement id, and
 * appends OrgnizationSearch's LIKE terms. OrgnizationSearch.collect then scores the rows. dialPad
 * is always false here, so the T9 key is never matched, and upshotString is the name or the
 * matched number.
 */
package com.renlelia.qixin.search;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.renlelia.qixin.providers.SqliteHelper;
import com.renlelia.qixin.providers.UserDataProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Like OrgnizationSearch, but only the people in a department of one tenement.
 */
public class CertainOrgnizationSearch implements ISearchStrategy {
    private final Context mContext;
    private final String mTid;

    public CertainOrgnizationSearch(Context context, String tid) {
        mContext = context;
        mTid = tid;
    }

    @Override
    public List<SearchUpshot> find(String keywords) {
        List<SearchUpshot> upshots = new ArrayList<SearchUpshot>();
        SqliteHelper helper = UserDataProvider.getHelperInstance(mContext);
        // A missing helper or tenement id gives an empty list, not null.
        if (helper == null || TextUtils.isEmpty(mTid)) {
            return upshots;
        }
        List<String> args = new ArrayList<String>();
        // mTid must come first in args, because the subquery's placeholder precedes the ones that
        // likeTerms appends.
        args.add(mTid);
        String sql = "select " + TextUtils.join(",", OrgnizationSearch.PROJECTION) + " from vcards where jid in"
                + " (select t1.jid from contactvsgroup t1 join department t2 on t1.gid=t2.id where t2.tid=?) and "
                + OrgnizationSearch.likeTerms(keywords, false, args);
        // The query goes straight to the database rather than through a provider, and the cursor
        // is closed once collect has read it.
        Cursor cursor = helper.getReadableDatabase().rawQuery(sql, args.toArray(new String[args.size()]));
        OrgnizationSearch.collect(cursor, keywords, false, upshots);
        cursor.close();
        return upshots;
    }
}
