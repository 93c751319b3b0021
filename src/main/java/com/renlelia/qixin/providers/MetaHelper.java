/*
 * Finds the show mode of a card field in the metas table, preferring a rule for the given person
 * over the tenant's default rule. getShowMode runs up to two lookups through queryShowMode, which
 * delegates to Queries.firstString.
 */
package com.renlelia.qixin.providers;

import android.content.Context;

import com.renlelia.qixin.providers.UserDataMeta.MetaTable;

/**
 * 名片字段的显示规则（表 metas）。id 为字段名（与名片的 meta 键一致，如 "telephone"、"jobNumber"、
 * "extTelephone"）；jid 为空的行是租户的默认规则，某人自己的行优先。
 */
public class MetaHelper {
    private static final String TAG = MetaHelper.class.getSimpleName();

    private static volatile MetaHelper mMetaHelper;
    private Context mContext;

    public MetaHelper(Context context) {
        mContext = context;
    }

    public static MetaHelper getHelperInstance(Context context) {
        if (mMetaHelper == null) {
            synchronized (MetaHelper.class) {
                if (mMetaHelper == null) {
                    mMetaHelper = new MetaHelper(context.getApplicationContext());
                }
            }
        }
        return mMetaHelper;
    }

    /**
     * 字段的显示模式，没有规则时为 null。
     */
    public String getShowMode(String tid, String jid, String fieldKey) {
        // First lookup: the row for this field, tenant and person.
        String showMode = queryShowMode("id=? and tid=? and jid=?", new String[] { fieldKey, tid, jid });
        if (showMode == null) {
            // Runs only when the first lookup gave null, which also happens when the person's row
            // exists but its showmode is null; default rows are those whose jid is NULL or ''.
            showMode = queryShowMode("id=? and tid=? and (jid is null or jid='')", new String[] { fieldKey, tid });
        }
        return showMode;
    }

    private String queryShowMode(String selection, String[] args) {
        return Queries.firstString(mContext, MetaTable.CONTENT_URI, "showmode", selection, args);
    }
}
