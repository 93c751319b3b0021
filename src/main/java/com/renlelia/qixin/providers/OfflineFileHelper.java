/*
 * Stores offline file transfers in the offlineFiles table, keyed by oid. updateOfflineFilePath and
 * updateOfflineFileStatus repair rows in bulk: the first rewrites path roots directly in the
 * database, and the second marks transfers left in progress as interrupted. getOfflineFileById and
 * getFileidById read a row back, and delMessageById removes it. A single instance per process is
 * built lazily from the application context.
 */
package com.renlelia.qixin.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.renlelia.qixin.providers.UserDataMeta.OfflineFilesTable;
import com.renlelia.qixin.service.OfflineFile;
import com.renlelia.qixin.utils.PathUtils;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 离线文件（表 offlineFiles），oid 为一次传输的ID。status：0 完成，1 传输中，2 传输中断。
 */
public class OfflineFileHelper {
    private static final String TAG = OfflineFileHelper.class.getSimpleName();

    public static final int STATUS_DONE = 0;
    public static final int STATUS_TRANSFERRING = 1;
    public static final int STATUS_INTERRUPTED = 2;

    private static volatile OfflineFileHelper mOfflineFileHelper;
    private Context mContext;

    public OfflineFileHelper(Context context) {
        mContext = context;
    }

    public static OfflineFileHelper getHelperInstance(Context context) {
        if (mOfflineFileHelper == null) {
            synchronized (OfflineFileHelper.class) {
                if (mOfflineFileHelper == null) {
                    mOfflineFileHelper = new OfflineFileHelper(context.getApplicationContext());
                }
            }
        }
        return mOfflineFileHelper;
    }

    /**
     * 存储目录由 /qixin/ 或 /workbal/ 改名为 /gzb/ 后（见 JeApplication.onCreate），改写文件路径。
     */
    public void updateOfflineFilePath() {
        SQLiteDatabase db = UserDataProvider.getHelperInstance(mContext).getWritableDatabase();
        String[] oldRoots = { PathUtils.QIXIN_ROOT_PATH, PathUtils.WORKBAL_ROOT_PATH };
        for (String oldRoot : oldRoots) {
            // One statement per old root, so two in all; replace changes every occurrence of the
            // root in filepath, and rows without it stay the same.
            db.execSQL("UPDATE offlineFiles SET filepath=replace(filepath, ?, ?)",
                    new Object[] { oldRoot, PathUtils.GZB_ROOT_PATH });
        }
    }

    /**
     * 程序退出时还在传输的文件标为中断。
     */
    public void updateOfflineFileStatus() {
        ContentValues values = new ContentValues();
        // Only rows in status 1 become 2; unlike the non-text messages, no iserror column is set
        // here.
        values.put("status", STATUS_INTERRUPTED);
        mContext.getContentResolver().update(OfflineFilesTable.CONTENT_URI, values, "status=?",
                new String[] { String.valueOf(STATUS_TRANSFERRING) });
    }

    /**
     * 没有这个 oid 时为 null。
     */
    public OfflineFile getOfflineFileById(String oid) {
        // The null projection loads every column, and each value is read by column name.
        Cursor cursor = mContext.getContentResolver().query(OfflineFilesTable.CONTENT_URI, null, "oid=?",
                new String[] { oid }, null);
        if (cursor == null) {
            return null;
        }
        OfflineFile file = null;
        // Only the first row with this oid is read; when none matches, null is returned.
        if (cursor.moveToFirst()) {
            // The oid comes from the argument; every other field comes from the row.
            file = new OfflineFile(oid);
            file.setPeer(cursor.getString(cursor.getColumnIndex("peer")));
            file.setDirection(cursor.getInt(cursor.getColumnIndex("direction")));
            file.setFileId(cursor.getString(cursor.getColumnIndex("fileid")));
            file.setFileName(cursor.getString(cursor.getColumnIndex("filename")));
            file.setFilePath(cursor.getString(cursor.getColumnIndex("filepath")));
            // filesize is read as a long and timestamp as a string, matching the setters.
            file.setFileSize(cursor.getLong(cursor.getColumnIndex("filesize")));
            file.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
            file.setSenderId(cursor.getString(cursor.getColumnIndex("senderId")));
            file.setSenderName(cursor.getString(cursor.getColumnIndex("senderName")));
            file.setTimeStamp(cursor.getString(cursor.getColumnIndex("timestamp")));
            file.setDownloadUrl(cursor.getString(cursor.getColumnIndex("download_url")));
        }
        cursor.close();
        return file;
    }

    /**
     * 服务器上的文件ID，没有这个 oid 时为 null。
     */
    public String getFileidById(String oid) {
        // A one-column lookup of fileid by oid, delegated to Queries.firstString.
        return Queries.firstString(mContext, OfflineFilesTable.CONTENT_URI, "fileid", "oid=?", new String[] { oid });
    }

    public void delMessageById(String oid) {
        // Deletes every row with this oid.
        mContext.getContentResolver().delete(OfflineFilesTable.CONTENT_URI, "oid=?", new String[] { oid });
    }
}
