/*
 * Reads and writes third-party application records through the content provider at
 * AppsTable.CONTENT_URI, translating between AppAgent objects and rows keyed by the agentid
 * column. One shared instance, built lazily from the application context, serves every caller, and
 * each method makes its own self-contained provider call, so no call order is required. Writes
 * turn a missing tid into "0" and booleans into 1/0, and constructAppAgent reverses that mapping
 * when rows are read back. Most list queries keep only rows whose client_type has its lowest bit
 * set and return them ordered by the sort column.
 */
package com.renlelia.qixin.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.renlelia.qixin.providers.UserDataMeta.AppsTable;
import com.renlelia.qixin.service.AppAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * AppHelper.java
 * Function：第三方应用数据库的增删改
 */
public class AppHelper {

    private static final String TAG = AppHelper.class.getSimpleName();

    /**
     * The shared instance is volatile so that a helper published inside the synchronized block is
     * fully visible to threads that read it in the unsynchronized first check.
     */
    private static volatile AppHelper mAppHelper;
    private Context mContext;

    public AppHelper(Context context) {
        this.mContext = context;
    }

    public static AppHelper getHelperInstance(Context context) {
        // Double-checked locking builds the helper once; later calls ignore their context argument
        // and return the first instance.
        if (mAppHelper == null) {
            synchronized (AppHelper.class) {
                if (mAppHelper == null) {
                    // The application context is stored rather than the caller's context, so a
                    // helper that lives for the whole process does not keep an activity alive.
                    mAppHelper = new AppHelper(context.getApplicationContext());
                }
            }
        }
        return mAppHelper;
    }

    /**
     * 添加第三方应用数据
     *
     * @param app
     */
    public void addApp(AppAgent app) {
        // The same thirteen columns are filled as in bulkInsert; booleans become 1 or 0 because
        // the columns hold integers.
        ContentValues values = new ContentValues();
        values.put("agentid", app.getAppId());
        String tid = app.getTid();
        // A null or empty tid is written as "0", the same value getAppsByTid and getAppIdsByTids
        // substitute, so apps with no type can still be found by those lookups.
        if (TextUtils.isEmpty(tid)) {
            tid = "0";
        }
        values.put("tid", tid);
        values.put("name", app.getName());
        values.put("desc", app.getDesc());
        values.put("icon", app.getIcon());
        values.put("url", app.getUrl());
        values.put("modification", app.getModifyDate());
        values.put("client_type", app.getClientType());
        values.put("is_new", app.isNew() ? 1 : 0);
        values.put("is_notify", app.isNotify() ? 1 : 0);
        values.put("msg_count", app.getMsgCount());
        values.put("sort", app.getSort());
        values.put("color", app.getColor());
        mContext.getContentResolver().insert(AppsTable.CONTENT_URI, values);
    }

    /**
     * 添加第三方应用数据
     *
     * @param appAgents 第三方应用List
     */
    public void bulkInsert(List<AppAgent> appAgents){
        // The array is sized to the list and filled by the counter i, so every agent occupies one
        // slot and the whole list goes to the provider in a single bulkInsert call.
        int size = appAgents.size();
        ContentValues[] results = new ContentValues[size];
        int i = 0;
        for (AppAgent appAgent : appAgents){
            ContentValues values = new ContentValues();
            values.put("agentid", appAgent.getAppId());
            String tid = appAgent.getTid();
            if (TextUtils.isEmpty(tid)) {
                tid = "0";
            }
            values.put("tid", tid);
            values.put("name", appAgent.getName());
            values.put("desc", appAgent.getDesc());
            values.put("icon", appAgent.getIcon());
            values.put("url", appAgent.getUrl());
            values.put("modification", appAgent.getModifyDate());
            values.put("client_type", appAgent.getClientType());
            values.put("is_new", appAgent.isNew() ? 1 : 0);
            values.put("is_notify", appAgent.isNotify() ? 1 : 0);
            values.put("msg_count", appAgent.getMsgCount());
            values.put("sort", appAgent.getSort());
            values.put("color", appAgent.getColor());
            results[i] = values;
            i++;
        }
        mContext.getContentResolver().bulkInsert(AppsTable.CONTENT_URI, results);
    }

    /**
     * 更新第三方应用数据
     *
     * @param app
     */
    public void updateApp(AppAgent app) {
        // Only the descriptive columns are rewritten; is_new, is_notify, msg_count and sort keep
        // their stored values. The row is matched by agentid, and if no row has that id nothing is
        // written or inserted.
        ContentValues values = new ContentValues();
        String tid = app.getTid();
        if (TextUtils.isEmpty(tid)) {
            tid = "0";
        }
        values.put("tid", tid);
        values.put("name", app.getName());
        values.put("desc", app.getDesc());
        values.put("icon", app.getIcon());
        values.put("url", app.getUrl());
        values.put("color", app.getColor());
        values.put("modification", app.getModifyDate());
        values.put("client_type", app.getClientType());
        mContext.getContentResolver().update(AppsTable.CONTENT_URI, values, "agentid = ?",
                new String[]{app.getAppId()});
    }

    /**
     * 设置appId对应应用的新状态
     *
     * @param AppID
     */
    public void updateNewState(String AppID, boolean isNew) {
        ContentValues values = new ContentValues();
        // Only the is_new flag of the row matching AppID changes; isNew reads it back as true when
        // the stored integer is nonzero.
        values.put("is_new", isNew ? 1 : 0);
        mContext.getContentResolver().update(AppsTable.CONTENT_URI, values, "agentid = ?",
                new String[]{AppID});
    }

    /**
     * 根据appid删除相应数据
     *
     * @param appId
     */
    public void delApp(String appId) {
        mContext.getContentResolver().delete(AppsTable.CONTENT_URI, "agentid = ?",
                new String[]{appId});
    }

    /**
     * 根据类型删除相应数据
     *
     * @param tid
     */
    public void delAppByTid(String tid) {
        // The tid is passed unchanged, so an empty value matches no row that addApp wrote, since
        // addApp stores "0" in its place.
        mContext.getContentResolver().delete(AppsTable.CONTENT_URI, "tid = ?",
                new String[]{tid});
    }

    /**
     * 删除所有的第三方应用数据
     */
    public void delAllApps() {
        // A null selection with null arguments removes every row in the apps table.
        mContext.getContentResolver().delete(AppsTable.CONTENT_URI, null, null);
    }

    /**
     * 根据appId更新免打扰状态和消息数量
     *
     * @param appId
     * @param isNotify
     * @param msgCount
     */
    public void updateAppNotify(String appId, boolean isNotify, String msgCount) {

        ContentValues values = new ContentValues();
        values.put("is_notify", isNotify ? 1 : 0);
        // msg_count is stored as the given string, and constructAppAgent turns an empty stored
        // value back into "0".
        values.put("msg_count", msgCount);
        mContext.getContentResolver().update(AppsTable.CONTENT_URI, values, "agentid = ?",
                new String[]{appId});

    }

    private AppAgent constructAppAgent(Cursor cursor) {
        AppAgent app = null;
        // Builds an agent from the cursor's current row only, so the caller must already have
        // moved the cursor; a null or closed cursor yields null.
        if (cursor != null && !cursor.isClosed()) {
            String tid = cursor.getString(cursor.getColumnIndex("tid"));
            String appId = cursor.getString(cursor.getColumnIndex("agentid"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String desc = cursor.getString(cursor.getColumnIndex("desc"));
            String icon = cursor.getString(cursor.getColumnIndex("icon"));
            String url = cursor.getString(cursor.getColumnIndex("url"));
            String modifyDate = cursor.getString(cursor.getColumnIndex("modification"));
            String color = cursor.getString(cursor.getColumnIndex("color"));
            int clientType = cursor.getInt(cursor.getColumnIndex("client_type"));
            int isNotify = cursor.getInt(cursor.getColumnIndex("is_notify"));
            String msgCount = cursor.getString(cursor.getColumnIndex("msg_count"));
            // A missing or empty message count is reported as "0" so callers always receive a
            // numeric string.
            if (TextUtils.isEmpty(msgCount)) {
                msgCount = "0";
            }
            int isNew = cursor.getInt(cursor.getColumnIndex("is_new"));
            int sort = cursor.getInt(cursor.getColumnIndex("sort"));
            app = new AppAgent(appId);
            app.setTid(tid);
            app.setName(name);
            app.setDesc(desc);
            app.setIcon(icon);
            app.setUrl(url);
            app.setModifyDate(modifyDate);
            app.setClientType(clientType);
            app.setIsNotify(isNotify != 0);
            app.setMsgCount(msgCount);
            app.setIsNew(isNew != 0);
            app.setSort(sort);
            app.setColor(color);
        }
        return app;
    }

    /**
     * 获取所有的可见应用
     * */
    public List<AppAgent> getAvailableApps(){
        List<AppAgent> apps = new ArrayList<AppAgent>();
        // The bitwise test keeps rows whose client_type has bit 1 set: a value of 3 gives 3 & 1 =
        // 1 and is kept, while 2 gives 0 and is excluded. Results come back in ascending sort
        // order.
        String select = "client_type & ? != 0";
        String[] where = new String[]{String.valueOf(1)};
        Cursor cursor = mContext.getContentResolver().query(AppsTable.CONTENT_URI, null, select, where, "sort");
        while (cursor.moveToNext()){
            apps.add(constructAppAgent(cursor));
        }
        cursor.close();
        return apps;
    }

    /**
     * 获得与某种类型相关联的应用agent
     *
     * @param typeId
     * @return
     */
    public List<AppAgent> getAppsByTid(String typeId) {

        // An empty type id is searched as "0", matching how addApp and bulkInsert store apps with
        // no tid.
        if (TextUtils.isEmpty(typeId)) {
            typeId = "0";
        }
        List<AppAgent> result = new ArrayList<AppAgent>();
        String select = "tid = ? AND client_type & ? != 0";
        String[] where = new String[]{typeId, String.valueOf(1)};
        Cursor cursor = mContext.getContentResolver().query(AppsTable.CONTENT_URI, null, select,
                where, "sort");
        while (cursor.moveToNext()) {
            result.add(constructAppAgent(cursor));
        }
        cursor.close();
        return result;
    }

    /**
     * 获取所有应用
     *
     * @return List<AppAgent>
     */
    public List<AppAgent> getApps() {
        List<AppAgent> result = new ArrayList<AppAgent>();
        Cursor cursor = mContext.getContentResolver().query(AppsTable.CONTENT_URI, null, null, null,
                "sort");
        while (cursor.moveToNext()) {
            result.add(constructAppAgent(cursor));
        }
        cursor.close();
        return result;

    }

    /**
     * 获得tid相关联的应用id
     *
     * @param tids
     * @return
     */
    public List<String> getAppIdsByTids(List<String> tids) {

        // One "?" is appended per tid and the trailing comma is then removed, so tids must hold at
        // least one element. For ["a", null] the clause becomes "tid in (?,?)" with arguments
        // ["a", "0"].
        StringBuilder sBuild = new StringBuilder();
        List<String> args = new ArrayList<String>();
        for (String tid : tids) {
            sBuild.append("?,");
            if (TextUtils.isEmpty(tid)) {
                args.add("0");
            } else {
                args.add(tid);
            }
        }
        sBuild.deleteCharAt(sBuild.lastIndexOf(","));
        List<String> result = new ArrayList<String>();
        String select = "tid in (" + sBuild.toString() + ") " + "AND "
                + "client_type & ? != 0";
        // The mask argument is appended after all tid arguments because its placeholder comes last
        // in the selection; for the example above the final arguments are ["a", "0", "1"].
        args.add(String.valueOf(1));
        String[] where = args.toArray(new String[args.size()]);
        Cursor cursor = mContext.getContentResolver().query(AppsTable.CONTENT_URI,
                new String[]{"agentid"}, select, where, "sort");
        while (cursor.moveToNext()) {
            // Column 0 is agentid, the only column in the projection.
            result.add(cursor.getString(0));
        }
        cursor.close();
        return result;

    }

    /**
     * 根据AppId获取对应应用的名称
     *
     * @param AppId
     * @return
     */
    public String getAppNameByAppID(String AppId) {
        // An empty string is returned when AppId is empty or no row matches; otherwise the name
        // from the first matching row is returned.
        String AppName = "";
        if (!TextUtils.isEmpty(AppId)) {
            String select = "agentid = ?";
            String[] where = new String[]{AppId};
            Cursor cursor = mContext.getContentResolver().query(AppsTable.CONTENT_URI,
                    new String[]{"name"}, select, where, null);
            if (cursor.moveToNext()) {
                AppName = cursor.getString(0);
            }
            cursor.close();
        }
        return AppName;
    }

    /**
     * 根据AppId获取对应应用的图标地址
     *
     * @param AppId
     * @return
     */
    public String getAppIconByAppID(String AppId) {
        // As with the name lookup, an empty id or a missing row leaves the empty-string default.
        String AppIcon = "";
        if (!TextUtils.isEmpty(AppId)) {
            String select = "agentid = ?";
            String[] where = new String[]{AppId};
            Cursor cursor = mContext.getContentResolver().query(AppsTable.CONTENT_URI,
                    new String[]{"icon"}, select, where, null);
            if (cursor.moveToNext()) {
                AppIcon = cursor.getString(0);
            }
            cursor.close();
        }
        return AppIcon;
    }

    /**
     * 根据AppId获取对应应用的颜色值
     * @param AppId
     * @return
     */
    public String getAppColorByAppID(String AppId){
        // This default is returned when AppId is empty, when no row matches, or when the stored
        // color is empty. The while loop keeps the color of the last matching row.
        String AppColor = "008bec";
        if(!TextUtils.isEmpty(AppId)){
            String select = "agentid = ?";
            String[] where = new String[]{AppId};
            Cursor cursor = mContext.getContentResolver().query(AppsTable.CONTENT_URI,
                    new String[]{"color"}, select, where, null);
            while (cursor.moveToNext()){
                AppColor = cursor.getString(0);
            }
            cursor.close();
            if(TextUtils.isEmpty(AppColor)){
                AppColor = "008bec";
            }
        }
        return AppColor;
    }

    /**
     * 删除与某种类型相关联的应用agent
     *
     * @param tid
     */
    public void delAppsByTid(String tid) {
        // Unlike delAppByTid, an empty tid deletes nothing here instead of running a delete that
        // matches no rows.
        if (!TextUtils.isEmpty(tid)) {
            mContext.getContentResolver().delete(AppsTable.CONTENT_URI, "tid = ?",
                    new String[]{tid});
        }
    }

    /**
     * 判断应用数据是否存在
     *
     * @param appId
     * @return
     */
    public boolean isExist(String appId) {
        // An empty id returns false without running a query.
        if (TextUtils.isEmpty(appId)) {
            return false;
        }
        Cursor cursor = mContext.getContentResolver().query(AppsTable.CONTENT_URI,
                new String[]{"agentid"}, "agentid = ?",
                new String[]{appId}, null);
        boolean isExist = false;
        // A null cursor counts as not found; otherwise the result is whether at least one row has
        // this agentid.
        if (cursor != null) {
            isExist = cursor.moveToNext();
            cursor.close();
        }
        return isExist;
    }

    /**
     * 根据AppId判断应用是否是新的
     *
     * @param AppId
     * @return
     */
    public boolean isNew(String AppId) {
        boolean isNew = false;
        if (!TextUtils.isEmpty(AppId)) {

            Cursor cursor = mContext.getContentResolver().query(AppsTable.CONTENT_URI,
                    new String[]{"is_new"}, "agentid = ?",
                    new String[]{AppId}, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    // A stored nonzero integer means new; an empty id, a null cursor or a missing
                    // row all leave the result false.
                    isNew = cursor.getInt(0) != 0;
                }
                cursor.close();
            }
        }
        return isNew;
    }
}
