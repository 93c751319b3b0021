/*
 * Runs group-chat operations as blocking IQ round trips and mirrors their results into the content
 * provider's room, room-member and session tables for the current account. Each remote operation
 * builds a request, and request() attaches member items, addresses it to the component and waits
 * for an ok answer. change() and the fetch methods then hand the answer to storeRooms, which
 * rewrites each room through storeRoom and broadcasts it to registered listeners. Pushed events,
 * heard once listen() is called for a connection, take these same paths. The constructor registers
 * the IQ and event parsers that both directions need.
 */
package com.renlelia.qixin.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;

import com.renlelia.qixin.pktextension.ChatRoomEvent;
import com.renlelia.qixin.pktextension.JeExtensionIQ;
import com.renlelia.qixin.providers.ChatRoomHelper;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.service.aidl.IChatRoomListener;
import com.renlelia.qixin.service.aidl.IChatRoomManager;
import com.renlelia.qixin.utils.ChineseHelper;
import com.renlelia.qixin.utils.Utils;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.ProviderManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Group chats on the jeconference.&lt;domain&gt; component. Each operation is one IQ
 * {@code <jeExtension xmlns="http://ejiahe.com/eim/chatroom"><OP room=".." ..><member jid=".."/>*</OP>}
 * answered with result="ok"/"fail" and the room as it is then: {@code <room jid subject description
 * admin creator memberInvite memberExit confEnabled applyAdmin creationDate modificationDate/>} and
 * {@code <member room jid name role/>} items. Rooms are kept in chatRooms and roomMembers; the
 * component's events (ChatRoomEvent) refresh a changed room or drop a room the user left or lost.
 */
public class ChatRoomManager extends IChatRoomManager.Stub {

    private static final String TAG = ChatRoomManager.class.getSimpleName();
    /**
     * Wait limit passed to Utils.syncSendIQ for every request; after it, the request counts as
     * unanswered and the operation fails.
     */
    private static final long TIMEOUT = 10000;

    /** fireChatRoomChangedListeners type: the room was created or its members or settings changed. */
    public static final int TYPE_CHANGED = 0;

    private final Context mContext;
    private final XmppConnection mXmppConnection;
    private final SessionManager mSessionManager;
    /**
     * Holds the binder clients added through addChatRoomListener and drops one whose process dies.
     * Every broadcast walks it between beginBroadcast and finishBroadcast.
     */
    private final RemoteCallbackList<IChatRoomListener> mListeners = new RemoteCallbackList<IChatRoomListener>();

    /**
     * Runs on smack's packet thread for each packet carrying a ChatRoomEvent. "changed" re-fetches
     * the room, which stores it and broadcasts a change. "removed" and "deleted" drop the local
     * rows before broadcasting, so a listener reading the tables already finds the room gone. Any
     * other event type is ignored.
     */
    private final PacketListener mEventListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            // The PacketExtensionFilter set up in listen only passes packets that carry this
            // extension, so the lookup finds it.
            ChatRoomEvent event = (ChatRoomEvent) packet.getExtension(ChatRoomEvent.ELEMENT, ChatRoomEvent.NAMESPACE);
            String room = event.get("room");
            try {
                if ("changed".equals(event.getType())) {
                    getChatRoomByJid(room);
                } else if ("removed".equals(event.getType())) {
                    removeLocalRoom(room);
                    fireChatRoomRemovedListeners(room, event.get("operator"), true);
                } else if ("deleted".equals(event.getType())) {
                    removeLocalRoom(room);
                    fireChatRoomDeletedListeners(room);
                }
            } catch (RemoteException e) {
                JeLog.e(TAG, "room event: " + e);
            }
        }
    };

    /**
     * The parsers go into smack's global ProviderManager so answers arrive as JeExtensionIQ and
     * events as ChatRoomEvent. An answer parsed any other way is treated by request() as a
     * failure.
     */
    public ChatRoomManager(Context context, XmppConnection xmppConnection, SessionManager sessionManager) {
        mContext = context;
        mXmppConnection = xmppConnection;
        mSessionManager = sessionManager;
        ProviderManager pm = ProviderManager.getInstance();
        pm.addIQProvider(JeExtensionIQ.ELEMENT, JeExtensionIQ.NAMESPACE_CHATROOM,
                new JeExtensionIQ.Provider(JeExtensionIQ.NAMESPACE_CHATROOM));
        pm.addExtensionProvider(ChatRoomEvent.ELEMENT, ChatRoomEvent.NAMESPACE, new ChatRoomEvent.Provider());
    }

    /** Hears the room events of a new smack connection. */
    public void listen(XMPPConnection connection) {
        // The listener is attached to one connection object, so it has to be added again for each
        // new connection.
        connection.addPacketListener(mEventListener, new PacketExtensionFilter(ChatRoomEvent.ELEMENT,
                ChatRoomEvent.NAMESPACE));
    }

    @Override
    public ChatRoom getChatRoom(String jid) throws RemoteException {
        String account = mSessionManager.account();
        Cursor cursor = mContext.getContentResolver().query(UserDataMeta.ChatRoomTable.CONTENT_URI, null,
                "jid=? and account=?", new String[] { jid, account }, null);
        if (cursor == null) {
            return null;
        }
        ChatRoom room = null;
        // Only the first matching row is read, and the room object exists only if there is one.
        if (cursor.moveToFirst()) {
            room = new ChatRoom(jid);
            room.setSubject(cursor.getString(cursor.getColumnIndex("subject")));
            room.setDescription(cursor.getString(cursor.getColumnIndex("description")));
            room.setAdmin(cursor.getString(cursor.getColumnIndex("admin")));
            room.setCreatorJid(cursor.getString(cursor.getColumnIndex("creator")));
            room.setMemberCount(cursor.getInt(cursor.getColumnIndex("member_count")));
            // storeRoom writes these flags as 1 or 0; any other stored value reads as false.
            room.setMemberInviteFlag(cursor.getInt(cursor.getColumnIndex("member_invite_flag")) == 1);
            room.setMemberExitFlag(cursor.getInt(cursor.getColumnIndex("member_exit_flag")) == 1);
            room.setCreateConfEnabled(cursor.getInt(cursor.getColumnIndex("conf_enable_flag")) == 1);
            room.setApplyAdmin(cursor.getInt(cursor.getColumnIndex("apply_admin")) == 1);
            room.setNeedToUpdateInfoFlag(cursor.getInt(cursor.getColumnIndex("need_to_change_avatar")));
            room.setPinyin(cursor.getString(cursor.getColumnIndex("pinyin")));
            room.setShortPinyin(cursor.getString(cursor.getColumnIndex("short_pinyin")));
            room.setCreationDate(cursor.getString(cursor.getColumnIndex("creation_date")));
            room.setModificationDate(cursor.getString(cursor.getColumnIndex("modification_date")));
            room.setAvatarUrl(cursor.getString(cursor.getColumnIndex("avatar_url")));
        }
        cursor.close();
        if (room == null) {
            return null;
        }
        // In the member table, the column jid holds the owning account and member_jid holds the
        // member. The projection fixes the column order, so indexes 0 to 2 are member_jid,
        // member_name and role.
        cursor = mContext.getContentResolver().query(UserDataMeta.RoomMemberTable.CONTENT_URI,
                new String[] { "member_jid", "member_name", "role" }, "chatroom_jid=? and jid=?",
                new String[] { jid, account }, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                room.addUser(cursor.getString(0));
                room.addChatRoomMember(new ChatRoomMember(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
            }
            cursor.close();
        }
        return room;
    }

    @Override
    public void addChatRoomListener(IChatRoomListener listener) throws RemoteException {
        if (listener != null) {
            mListeners.register(listener);
        }
    }

    @Override
    public void removeChatRoomListener(IChatRoomListener listener) throws RemoteException {
        if (listener != null) {
            mListeners.unregister(listener);
        }
    }

    @Override
    public void getChatRoomByIds(List<String> ids) throws RemoteException {
        if (ids == null) {
            return;
        }
        for (String id : ids) {
            getChatRoomByJid(id.contains("@") ? id : id + "@" + component());
        }
    }

    @Override
    public void getChatRoomByJid(String roomJid) throws RemoteException {
        // When the answer is missing or not ok, the local rows stay as they are and no listener is
        // called.
        JeExtensionIQ answer = request(IQ.Type.GET, new JeExtensionIQ(JeExtensionIQ.NAMESPACE_CHATROOM, "room")
                .put("room", roomJid), null);
        if (answer != null) {
            storeRooms(answer, false);
        }
    }

    /** Fetches the rooms whose row is marked as needing an update. */
    @Override
    public void getChatRoomById() throws RemoteException {
        // The marked jids are collected and the cursor is closed before any network fetch starts.
        List<String> jids = new ArrayList<String>();
        Cursor cursor = mContext.getContentResolver().query(UserDataMeta.ChatRoomTable.CONTENT_URI,
                new String[] { "jid" }, "need_to_change_avatar=? and account=?",
                new String[] { String.valueOf(ChatRoomHelper.INFO_NEED_UPDATE), mSessionManager.account() }, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                jids.add(cursor.getString(0));
            }
            cursor.close();
        }
        getChatRoomByIds(jids);
    }

    /** Fetches all rooms of the user: rows for each, rows of rooms the user is no longer in dropped. */
    @Override
    public void getChatRooms(String lastLocalTimestamp, String maxExpandedTimestamp) throws RemoteException {
        // Passing true to storeRooms makes it delete every local room the answer does not list. A
        // failed request returns before that point and so deletes nothing.
        JeExtensionIQ answer = request(IQ.Type.GET, new JeExtensionIQ(JeExtensionIQ.NAMESPACE_CHATROOM, "rooms"), null);
        if (answer != null) {
            storeRooms(answer, true);
        }
    }

    @Override
    public synchronized void fireChatRoomChangedListeners(ChatRoom chatRoom, int type) throws RemoteException {
        // Each beginBroadcast must be closed by finishBroadcast, and RemoteCallbackList does not
        // allow two broadcasts at once; synchronized on all three fire methods keeps them from
        // overlapping. A client that throws is skipped, and the rest are still called.
        final int n = mListeners.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                mListeners.getBroadcastItem(i).onChatRoomChanged(chatRoom, type);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        mListeners.finishBroadcast();
    }

    @Override
    public synchronized void fireChatRoomRemovedListeners(String roomJid, String operatorJid, boolean isNeedFinish)
            throws RemoteException {
        // Same broadcast pattern; operatorJid and isNeedFinish reach every listener unchanged.
        final int n = mListeners.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                mListeners.getBroadcastItem(i).onChatRoomRemoved(roomJid, operatorJid, isNeedFinish);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        mListeners.finishBroadcast();
    }

    @Override
    public synchronized void fireChatRoomDeletedListeners(String roomJid) throws RemoteException {
        final int n = mListeners.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                mListeners.getBroadcastItem(i).onChatRoomDeleted(roomJid);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        mListeners.finishBroadcast();
    }

    @Override
    public boolean createChatRoom(String name, List<String> memberJids) throws RemoteException {
        // The create request names no room; the answer carries the new room, including its jid,
        // and change() stores it like any other.
        return change(new JeExtensionIQ(JeExtensionIQ.NAMESPACE_CHATROOM, "create").put("subject", name), memberJids);
    }

    @Override
    public boolean deleteChatRoom(String roomJid) throws RemoteException {
        // Delete and exit use only the ok status of the answer. On success, the local rows are
        // removed first and the listeners are told afterwards.
        if (request(IQ.Type.SET, op("delete", roomJid), null) == null) {
            return false;
        }
        removeLocalRoom(roomJid);
        fireChatRoomDeletedListeners(roomJid);
        return true;
    }

    @Override
    public boolean exitChatRoom(String roomJid) throws RemoteException {
        if (request(IQ.Type.SET, op("exit", roomJid), null) == null) {
            return false;
        }
        removeLocalRoom(roomJid);
        // The user's own bare jid is reported as the operator who removed the room.
        fireChatRoomRemovedListeners(roomJid, mXmppConnection.getBareXmppUser(), true);
        return true;
    }

    @Override
    public boolean deleteMember(String roomJid, String memberJid) throws RemoteException {
        // The single member is wrapped in a list so request() adds exactly one member item.
        List<String> members = new ArrayList<String>();
        members.add(memberJid);
        return change(op("delMember", roomJid), members);
    }

    @Override
    public boolean addMember(String roomJid, List<String> memberJids) throws RemoteException {
        return change(op("addMember", roomJid), memberJids);
    }

    @Override
    public boolean giveUpAdmin(String roomJid) throws RemoteException {
        return change(op("giveUpAdmin", roomJid), null);
    }

    @Override
    public boolean applyAdmin(String roomJid) throws RemoteException {
        return change(op("applyAdmin", roomJid), null);
    }

    @Override
    public boolean transferAdmin(String roomJid, String oldJid) throws RemoteException {
        // The given jid is sent in the admin attribute of the transferAdmin operation.
        return change(op("transferAdmin", roomJid).put("admin", oldJid), null);
    }

    @Override
    public boolean setPrivileges(String roomJid, boolean isAllowMemberInvite, boolean isAllowMemberExit,
            boolean isAllowMultiConf) throws RemoteException {
        return change(op("setPrivileges", roomJid).put("memberInvite", isAllowMemberInvite)
                .put("memberExit", isAllowMemberExit).put("confEnabled", isAllowMultiConf), null);
    }

    @Override
    public boolean modifyChatRoomInfo(String roomJid, String subject, String description) throws RemoteException {
        return change(op("modifyInfo", roomJid).put("subject", subject).put("description", description), null);
    }

    /**
     * Builds an operation element already carrying its room attribute; callers chain further
     * attributes with put, which returns the same IQ.
     */
    private static JeExtensionIQ op(String operation, String roomJid) {
        return new JeExtensionIQ(JeExtensionIQ.NAMESPACE_CHATROOM, operation).put("room", roomJid);
    }

    /** Sends a changing operation; the room the server answers with replaces the local rows. */
    private boolean change(JeExtensionIQ iq, List<String> memberJids) throws RemoteException {
        // Returns false when the request fails, leaving the local rows as they were. On success,
        // every room in the answer is stored and broadcast as TYPE_CHANGED.
        JeExtensionIQ answer = request(IQ.Type.SET, iq, memberJids);
        if (answer == null) {
            return false;
        }
        storeRooms(answer, false);
        return true;
    }

    /** The answer, or null when the server failed, refused or did not answer. */
    private JeExtensionIQ request(IQ.Type type, JeExtensionIQ iq, List<String> memberJids) {
        // Sends nothing when there is no connection or it is not authenticated. Callers then see
        // null, the same result as a server failure.
        XMPPConnection connection = mXmppConnection.getConnection();
        if (connection == null || !connection.isAuthenticated()) {
            return null;
        }
        // Each jid becomes one member item with a single jid attribute, added in list order.
        if (memberJids != null) {
            for (String jid : memberJids) {
                Map<String, String> member = new HashMap<String, String>();
                member.put("jid", jid);
                iq.addItem("member", member);
            }
        }
        iq.setTo(component());
        IQ answer = Utils.syncSendIQ(connection, iq, type, TIMEOUT);
        // Anything other than a JeExtensionIQ whose isOk holds counts as a failure, including no
        // answer at all. The answer's message attribute is logged when present.
        if (!(answer instanceof JeExtensionIQ) || !((JeExtensionIQ) answer).isOk()) {
            JeLog.e(TAG, "chat room request failed: " + (answer instanceof JeExtensionIQ
                    ? ((JeExtensionIQ) answer).get("message") : "no answer"));
            return null;
        }
        return (JeExtensionIQ) answer;
    }

    private String component() {
        XMPPConnection connection = mXmppConnection.getConnection();
        // The domain comes from the current connection's service name; for example, service "im"
        // gives "jeconference.im".
        return "jeconference." + (connection == null ? "" : connection.getServiceName());
    }

    /** Replaces the rows of each room in the answer; with all, drops the rooms it does not list. */
    private void storeRooms(JeExtensionIQ answer, boolean all) throws RemoteException {
        // Collects every room jid in the answer so the full-list pass below can tell which local
        // rows are no longer listed.
        List<String> kept = new ArrayList<String>();
        for (Map<String, String> item : answer.getItems("room")) {
            String jid = item.get("jid");
            kept.add(jid);
            List<Map<String, String>> members = new ArrayList<Map<String, String>>();
            // Member items come as one flat list for all rooms and are matched to a room by their
            // room attribute. A room with no matching items is stored with member_count 0.
            for (Map<String, String> member : answer.getItems("member")) {
                if (jid.equals(member.get("room"))) {
                    members.add(member);
                }
            }
            storeRoom(item, members);
            // The listener gets the room as read back from the tables, so it sees exactly what was
            // stored.
            fireChatRoomChangedListeners(getChatRoom(jid), TYPE_CHANGED);
        }
        // Rooms dropped here are removed silently, with no removed or deleted broadcast.
        if (all) {
            Cursor cursor = mContext.getContentResolver().query(UserDataMeta.ChatRoomTable.CONTENT_URI,
                    new String[] { "jid" }, "account=?", new String[] { mSessionManager.account() }, null);
            List<String> gone = new ArrayList<String>();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    if (!kept.contains(cursor.getString(0))) {
                        gone.add(cursor.getString(0));
                    }
                }
                cursor.close();
            }
            for (String jid : gone) {
                removeLocalRoom(jid);
            }
        }
    }

    /**
     * Writes one room answer into the tables: the room row is updated or inserted, and the member
     * rows are replaced. A conversation is also made sure to exist when the room has a subject.
     */
    private void storeRoom(Map<String, String> item, List<Map<String, String>> members) {
        String jid = item.get("jid");
        String subject = item.get("subject");
        // Member jids are joined with commas and no trailing separator; for example, members a and
        // b give "a,b".
        StringBuilder memberJids = new StringBuilder();
        for (Map<String, String> member : members) {
            memberJids.append(memberJids.length() == 0 ? "" : ",").append(member.get("jid"));
        }
        ContentValues values = new ContentValues();
        values.put("jid", jid);
        values.put("subject", subject);
        values.put("description", item.get("description"));
        values.put("member_count", members.size());
        values.put("creator", item.get("creator"));
        values.put("members", memberJids.toString());
        values.put("admin", item.get("admin"));
        values.put("member_invite_flag", "true".equals(item.get("memberInvite")) ? 1 : 0);
        values.put("member_exit_flag", "true".equals(item.get("memberExit")) ? 1 : 0);
        values.put("conf_enable_flag", "true".equals(item.get("confEnabled")) ? 1 : 0);
        values.put("apply_admin", "true".equals(item.get("applyAdmin")) ? 1 : 0);
        // The row is marked up to date, so getChatRoomById does not fetch it again until it is
        // marked otherwise.
        values.put("need_to_change_avatar", ChatRoomHelper.INFO_UP_TO_DATE);
        values.put("pinyin", ChineseHelper.hanziToPinyin(subject));
        values.put("short_pinyin", ChineseHelper.hanziToShortPinyin(subject));
        values.put("creation_date", item.get("creationDate"));
        values.put("modification_date", item.get("modificationDate"));
        String account = mSessionManager.account();
        values.put("account", account);
        // Updates the existing row for this room and account, and inserts only when the update
        // matched no rows.
        if (mContext.getContentResolver().update(UserDataMeta.ChatRoomTable.CONTENT_URI, values, "jid=? and account=?",
                new String[] { jid, account }) <= 0) {
            mContext.getContentResolver().insert(UserDataMeta.ChatRoomTable.CONTENT_URI, values);
        }
        // Member rows are replaced wholesale: all old rows for this room and account are deleted,
        // then the answer's list is inserted, so members who left disappear.
        mContext.getContentResolver().delete(UserDataMeta.RoomMemberTable.CONTENT_URI, "chatroom_jid=? and jid=?",
                new String[] { jid, account });
        for (Map<String, String> member : members) {
            ContentValues row = new ContentValues();
            row.put("chatroom_jid", jid);
            row.put("jid", account);
            row.put("member_jid", member.get("jid"));
            row.put("member_name", member.get("name"));
            row.put("role", member.get("role"));
            row.put("pinyin", ChineseHelper.hanziToPinyin(member.get("name")));
            mContext.getContentResolver().insert(UserDataMeta.RoomMemberTable.CONTENT_URI, row);
        }
        // A room the user belongs to shows in the conversation list even before its first message.
        if (!TextUtils.isEmpty(subject)) {
            ContentValues session = new ContentValues();
            session.put("participant_name", subject);
            session.put("member_count", members.size());
            // An existing conversation only gets its name and member count refreshed. Otherwise,
            // one is created through SessionManager.updateSession with an empty body.
            if (mContext.getContentResolver().update(UserDataMeta.SessionsTable.CONTENT_URI, session,
                    "participant=? and account=?", new String[] { jid, account }) <= 0) {
                mSessionManager.updateSession(jid, subject, "", SessionManager.MIMETYPE_TEXT, item.get("creator"),
                        0, null, 0);
            }
        }
    }

    /** The room's rows, its member rows and its conversation go. */
    private void removeLocalRoom(String roomJid) {
        // One argument pair serves all three deletes, because each table keys the room and the
        // account in that order: jid/account, chatroom_jid/jid and participant/account.
        String[] args = new String[] { roomJid, mSessionManager.account() };
        mContext.getContentResolver().delete(UserDataMeta.ChatRoomTable.CONTENT_URI, "jid=? and account=?", args);
        mContext.getContentResolver().delete(UserDataMeta.RoomMemberTable.CONTENT_URI, "chatroom_jid=? and jid=?", args);
        mContext.getContentResolver().delete(UserDataMeta.SessionsTable.CONTENT_URI, "participant=? and account=?", args);
    }
}
