/*
 * Reads and writes text messages in the messages table through the content resolver, using a
 * single instance built lazily from the application context. isMessagePacketIdExist checks whether
 * a packet ID is already stored, addMessage inserts one TextMessage as one row, and
 * updateMessageSendState turns messages still marked as sending into failed ones.
 */
package com.renlelia.qixin.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.renlelia.qixin.providers.UserDataMeta.MessagesTable;
import com.renlelia.qixin.service.TextMessage;
import com.renlelia.qixin.utils.DateUtils;

import java.util.Date;

/**
 * 文本消息（表 messages）的读写。sendState：0 已发送或收到的消息，1 发送中，2 发送失败，3 同步来的消息。
 */
public class MessageHelper {
    private static final String TAG = MessageHelper.class.getSimpleName();

    /**
     * sendState values; state 3 from the class comment has no constant here.
     */
    public static final int SEND_STATE_NORMAL = 0;
    public static final int SEND_STATE_SENDING = 1;
    public static final int SEND_STATE_FAILED = 2;

    private static volatile MessageHelper mMessageHelper;
    private Context mContext;

    public MessageHelper(Context context) {
        mContext = context;
    }

    public static MessageHelper getHelperInstance(Context context) {
        if (mMessageHelper == null) {
            synchronized (MessageHelper.class) {
                if (mMessageHelper == null) {
                    mMessageHelper = new MessageHelper(context.getApplicationContext());
                }
            }
        }
        return mMessageHelper;
    }

    public boolean isMessagePacketIdExist(String packetId) {
        // True when at least one row has this packetid; a null cursor gives false.
        Cursor cursor = mContext.getContentResolver().query(MessagesTable.CONTENT_URI, new String[] { "_id" },
                "packetid=?", new String[] { packetId }, null);
        if (cursor == null) {
            return false;
        }
        boolean exist = cursor.getCount() > 0;
        cursor.close();
        return exist;
    }

    /**
     * Inserts without checking packetid, so avoiding duplicates depends on calling
     * isMessagePacketIdExist first.
     */
    public void addMessage(TextMessage msg) {
        ContentValues values = new ContentValues();
        values.put("account", msg.getAccout());
        values.put("participant", msg.getParticipant());
        values.put("packetid", msg.getPacketId());
        values.put("direction", msg.getDirection());
        values.put("body", msg.getBody());
        values.put("sendState", msg.getSendState());
        values.put("iserror", msg.isError() ? 1 : 0);
        values.put("islocal", msg.isLocal() ? 1 : 0);
        values.put("senderId", msg.getSenderId());
        values.put("senderName", msg.getSenderName());
        // A message without a timestamp is stamped with the current time.
        Date time = msg.getTimeStamp() == null ? new Date() : msg.getTimeStamp();
        values.put("timestamp", DateUtils.getDateString(time));
        mContext.getContentResolver().insert(MessagesTable.CONTENT_URI, values);
    }

    /**
     * 程序退出时还在发送的消息算作发送失败。
     */
    public void updateMessageSendState() {
        ContentValues values = new ContentValues();
        values.put("sendState", SEND_STATE_FAILED);
        // Only rows in state 1 become 2; rows in states 0 and 3 are untouched.
        mContext.getContentResolver().update(MessagesTable.CONTENT_URI, values, "sendState=?",
                new String[] { String.valueOf(SEND_STATE_SENDING) });
    }
}
