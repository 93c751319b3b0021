/*
 * Reads and updates group chat rows in the chatRooms table through the content resolver, using a
 * single instance built lazily from the application context. getAvatarUrlByJid reads one column
 * for a room jid, and updateChatRoomState puts rooms that were left mid-update back into the
 * need-update state.
 */
package com.renlelia.qixin.providers;

import android.content.ContentValues;
import android.content.Context;

import com.renlelia.qixin.providers.UserDataMeta.ChatRoomTable;

/**
 * 群聊（表 chatRooms）。need_to_change_avatar：0 资料是新的，1 需要更新资料，2 正在更新。
 */
public class ChatRoomHelper {
    private static final String TAG = ChatRoomHelper.class.getSimpleName();

    /**
     * The three values of need_to_change_avatar listed in the class comment.
     */
    public static final int INFO_UP_TO_DATE = 0;
    public static final int INFO_NEED_UPDATE = 1;
    public static final int INFO_UPDATING = 2;

    private static volatile ChatRoomHelper mChatRoomHelper;
    private Context mContext;

    public ChatRoomHelper(Context context) {
        mContext = context;
    }

    public static ChatRoomHelper getHelperInstance(Context context) {
        if (mChatRoomHelper == null) {
            synchronized (ChatRoomHelper.class) {
                if (mChatRoomHelper == null) {
                    mChatRoomHelper = new ChatRoomHelper(context.getApplicationContext());
                }
            }
        }
        return mChatRoomHelper;
    }

    public String getAvatarUrlByJid(String roomJid) {
        // A one-column lookup by room jid, delegated to Queries.firstString.
        return Queries.firstString(mContext, ChatRoomTable.CONTENT_URI, "avatar_url", "jid=?", new String[] { roomJid });
    }

    /**
     * 程序退出时还在更新资料的群，改回“需要更新”，下次再取。
     */
    public void updateChatRoomState() {
        ContentValues values = new ContentValues();
        values.put("need_to_change_avatar", INFO_NEED_UPDATE);
        // Only rows in state 2 are changed, to 1; rows in state 0 or 1 are untouched, so calling
        // this more than once changes nothing further.
        mContext.getContentResolver().update(ChatRoomTable.CONTENT_URI, values, "need_to_change_avatar=?",
                new String[] { String.valueOf(INFO_UPDATING) });
    }
}
