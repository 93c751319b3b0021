/*
 * Maintains the nonTextMessages table for image, voice and mixed messages. updateNonTextPath
 * rewrites stored file paths after the storage root is renamed, working directly on the writable
 * database, and updateNonTextMessageStatus marks transfers left in progress as failed, through the
 * content resolver.
 */
package com.renlelia.qixin.providers;

import android.content.ContentValues;
import android.content.Context;

import com.renlelia.qixin.providers.UserDataMeta.NonTextMessagesTable;
import com.renlelia.qixin.utils.PathUtils;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 非文本消息（图片、语音、图文混合，表 nonTextMessages）。status：0 完成，1 传输中，2 传输失败。
 */
public class NonTextMessageHelper {
    private static final String TAG = NonTextMessageHelper.class.getSimpleName();

    public static final int STATUS_DONE = 0;
    public static final int STATUS_TRANSFERRING = 1;
    public static final int STATUS_FAILED = 2;

    private static volatile NonTextMessageHelper mNonTextMessageHelper;
    private Context mContext;

    public NonTextMessageHelper(Context context) {
        mContext = context;
    }

    public static NonTextMessageHelper getHelperInstance(Context context) {
        if (mNonTextMessageHelper == null) {
            synchronized (NonTextMessageHelper.class) {
                if (mNonTextMessageHelper == null) {
                    mNonTextMessageHelper = new NonTextMessageHelper(context.getApplicationContext());
                }
            }
        }
        return mNonTextMessageHelper;
    }

    /**
     * 存储目录由 /qixin/ 或 /workbal/ 改名为 /gzb/ 后（见 JeApplication.onCreate），改写三种文件路径。
     */
    public void updateNonTextPath() {
        SQLiteDatabase db = UserDataProvider.getHelperInstance(mContext).getWritableDatabase();
        // The three path columns of a message, each rewritten below.
        String[] columns = { "filepath", "filepath_middle", "filepath_large" };
        String[] oldRoots = { PathUtils.QIXIN_ROOT_PATH, PathUtils.WORKBAL_ROOT_PATH };
        for (String column : columns) {
            for (String oldRoot : oldRoots) {
                // Column names are joined into the SQL text because bound parameters cannot stand
                // for identifiers, while the roots are bound; SQLite replace substitutes every
                // occurrence of the old root in the value, and rows without it stay the same.
                // Three columns times two roots gives six statements, none of which sends a
                // resolver notification.
                db.execSQL("UPDATE nonTextMessages SET " + column + "=replace(" + column + ", ?, ?)",
                        new Object[] { oldRoot, PathUtils.GZB_ROOT_PATH });
            }
        }
    }

    /**
     * 程序退出时还在传输的消息算作失败。
     */
    public void updateNonTextMessageStatus() {
        ContentValues values = new ContentValues();
        // Both status 2 and iserror 1 are set on every row that was in status 1.
        values.put("status", STATUS_FAILED);
        values.put("iserror", 1);
        mContext.getContentResolver().update(NonTextMessagesTable.CONTENT_URI, values, "status=?",
                new String[] { String.valueOf(STATUS_TRANSFERRING) });
    }
}
