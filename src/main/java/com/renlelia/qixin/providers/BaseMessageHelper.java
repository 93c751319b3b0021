/*
 * Writes and deletes rows of the basemessages table through the content resolver, one row per chat
 * message, using a single instance that is built lazily from the application context. addMessage
 * flattens a BaseMessage plus the conversation participant into one row, and
 * delMessagesByMessageId removes rows for one bid within one conversation.
 */
package com.renlelia.qixin.providers;

import android.content.ContentValues;
import android.content.Context;

import com.renlelia.qixin.providers.UserDataMeta.BaseMessageTable;
import com.renlelia.qixin.service.BaseMessage;
import com.renlelia.qixin.utils.DateUtils;

import java.util.Date;

/**
 * 聊天记录的总序列（表 basemessages）：每条消息一行，bid 指向具体类型表里的消息，msgtype 为
 * BaseMessage.TYPE_* 之一。
 */
public class BaseMessageHelper {
    private static final String TAG = BaseMessageHelper.class.getSimpleName();

    /**
     * Volatile is required by the double-checked locking in getHelperInstance, so a thread that
     * skips the lock still sees a fully built instance.
     */
    private static volatile BaseMessageHelper mBaseMessageHelper;
    private Context mContext;

    public BaseMessageHelper(Context context) {
        mContext = context;
    }

    public static BaseMessageHelper getHelperInstance(Context context) {
        if (mBaseMessageHelper == null) {
            synchronized (BaseMessageHelper.class) {
                if (mBaseMessageHelper == null) {
                    // The application context is stored rather than the caller's context, so the
                    // process-wide instance does not keep an Activity alive.
                    mBaseMessageHelper = new BaseMessageHelper(context.getApplicationContext());
                }
            }
        }
        return mBaseMessageHelper;
    }

    public void addMessage(BaseMessage msg, String participant) {
        ContentValues values = new ContentValues();
        values.put("bid", msg.getBid());
        values.put("account", msg.getAccout());
        values.put("participant", participant);
        // A message without a timestamp is stamped with the current time, so every row gets a
        // timestamp string.
        Date time = msg.getTimeStamp() == null ? new Date() : msg.getTimeStamp();
        values.put("timestamp", DateUtils.getDateString(time));
        values.put("direction", msg.getDirection());
        values.put("msgtype", msg.getType());
        // unread_flag and isprocessed are both derived from isUnread but with opposite values: an
        // unread message is stored as 1 and 0, a read one as 0 and 1.
        values.put("unread_flag", msg.isUnread() ? 1 : 0);
        values.put("isprocessed", msg.isUnread() ? 0 : 1);
        values.put("isshowtimestamp", msg.isShowTimeStamp() ? 1 : 0);
        mContext.getContentResolver().insert(BaseMessageTable.CONTENT_URI, values);
    }

    /**
     * Both bid and participant must match, so the same bid stored under another participant is
     * left in place.
     */
    public void delMessagesByMessageId(String bid, String participant) {
        mContext.getContentResolver().delete(BaseMessageTable.CONTENT_URI, "bid=? and participant=?",
                new String[] { bid, participant });
    }
}
