package com.renlelia.qixin.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.RemoteException;
import android.os.Vibrator;
import android.text.TextUtils;

import com.renlelia.qixin.CoreService;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.BaseMessageHelper;
import com.renlelia.qixin.providers.MessageHelper;
import com.renlelia.qixin.providers.SessionHelper;
import com.renlelia.qixin.providers.UnreadHelper;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.providers.UserDataProvider;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.pktextension.RichMessageExt;
import com.renlelia.qixin.service.aidl.ISessionManager;
import com.renlelia.qixin.utils.DateUtils;
import com.renlelia.qixin.utils.NotificationUtils;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.ResidentInfo;

import net.sqlcipher.database.SQLiteDatabase;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

import java.util.Date;

/**
 * Conversations: stores the chat and group-chat text messages that arrive (tables messages and
 * basemessages, unread mark in unread), sends text messages with their send state, and keeps one
 * row per conversation in sessions (last message, its time, owner and send state, unread count).
 * Room JIDs are on the jeconference component; their messages come as groupchat from
 * room@jeconference.&lt;domain&gt;/&lt;sender's user name&gt;.
 */
public class SessionManager implements ISessionManager {

    private static final String TAG = SessionManager.class.getSimpleName();

    /** sessions.mimetype / nonTextMessages.mimetype of the last message. */
    public static final int MIMETYPE_TEXT = 0;
    public static final int MIMETYPE_IMAGE = 1;
    public static final int MIMETYPE_VOICE = 2;
    public static final int MIMETYPE_FILE = 3;
    public static final int MIMETYPE_NEWS = 4;

    /** Extension that carries the sender's display name: {@code <jeEvent xmlns=NS><senderName/></jeEvent>}. */
    public static final String NAMESPACE_MESSAGE = "http://ejiahe.com/eim/jemessage";

    /** Bare JID of the conversation the user has open; its messages arrive already read. */
    public volatile String mCurrOpenChat;

    private final Context mContext;
    private final XmppConnection mXmppConnection;

    private final PacketListener mMessageListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            try {
                handleChatMessage((Message) packet);
            } catch (Exception e) {
                JeLog.e(TAG, "incoming message: " + e);
            }
        }
    };

    /** Chat and group-chat messages with a body; public-account and rich messages have their own managers. */
    private static final PacketFilter CHAT_FILTER = new PacketFilter() {
        @Override
        public boolean accept(Packet packet) {
            if (!(packet instanceof Message)) {
                return false;
            }
            Message message = (Message) packet;
            return (message.getType() == Message.Type.chat || message.getType() == Message.Type.groupchat)
                    && !TextUtils.isEmpty(message.getBody())
                    && message.getExtension("jeEvent", "http://ejiahe.com/eim/public") == null
                    && message.getExtension(RichMessageExt.ELEMENT, RichMessageExt.NAMESPACE) == null;
        }
    };

    /** Friend requests (presence subscriptions from other users): handleSubscribe. */
    private final PacketListener mSubscribeListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            try {
                handleSubscribe((Presence) packet);
            } catch (Exception e) {
                JeLog.e(TAG, "incoming friend request: " + e);
            }
        }
    };

    private static final PacketFilter SUBSCRIBE_FILTER = new PacketFilter() {
        @Override
        public boolean accept(Packet packet) {
            return packet instanceof Presence && ((Presence) packet).getType() == Presence.Type.subscribe;
        }
    };

    public SessionManager(Context context, XmppConnection xmppConnection) {
        mContext = context;
        mXmppConnection = xmppConnection;
    }

    /** Hears the messages of a new smack connection (before its login, so offline messages are caught). */
    public void listen(XMPPConnection connection) {
        connection.addPacketListener(mMessageListener, CHAT_FILTER);
        connection.addPacketListener(mSubscribeListener, SUBSCRIBE_FILTER);
    }

    @Override
    public String sendMessage(String participant, String body) throws RemoteException {
        boolean room = isRoom(participant);
        Message message = new Message(participant, room ? Message.Type.groupchat : Message.Type.chat);
        message.setBody(body);
        String myJid = account();
        String myName = VcardHelper.getHelperInstance(mContext).getNickNameByJid(myJid);
        if (!TextUtils.isEmpty(myName)) {
            DefaultPacketExtension ext = new DefaultPacketExtension("jeEvent", NAMESPACE_MESSAGE);
            ext.setValue("senderName", myName);
            message.addExtension(ext);
        }
        TextMessage txtmsg = new TextMessage(message.getPacketID());
        txtmsg.setAccout(myJid);
        txtmsg.setParticipant(participant);
        txtmsg.setBody(body);
        txtmsg.setTimeStamp(message.getStamp());
        txtmsg.setLocal(true);
        txtmsg.setDirection(message.getDirection());
        txtmsg.setSenderId(myJid);
        txtmsg.setSenderName(myName);
        txtmsg.setUnread(false);

        // Stored as sending first: a send cut off by the app's end is turned to failed at the next start.
        txtmsg.setSendState(MessageHelper.SEND_STATE_SENDING);
        saveMessage(txtmsg);
        // A sent message counts as processed once the peer's receipt arrives (RichMessageManager).
        ContentValues values = new ContentValues();
        values.put("isprocessed", 0);
        mContext.getContentResolver().update(UserDataMeta.BaseMessageTable.CONTENT_URI, values, "bid=? and account=?",
                new String[] { txtmsg.getBid(), myJid });

        int sendState = MessageHelper.SEND_STATE_FAILED;
        XMPPConnection connection = mXmppConnection.getConnection();
        if (connection != null && connection.isAuthenticated()) {
            try {
                connection.sendPacket(message);
                sendState = MessageHelper.SEND_STATE_NORMAL;
            } catch (Exception e) {
                JeLog.e(TAG, "send failed: " + e);
            }
        }
        values = new ContentValues();
        values.put("sendState", sendState);
        mContext.getContentResolver().update(UserDataMeta.MessagesTable.CONTENT_URI, values, "packetid=? and account=?",
                new String[] { txtmsg.getBid(), myJid });
        updateSession(participant, sessionName(participant, null), body, MIMETYPE_TEXT, myJid, sendState,
                txtmsg.getTimeStamp(), 0);
        return message.getPacketID();
    }

    @Override
    public void destroySession(String participant) throws RemoteException {
        SessionHelper.getHelperInstance(mContext).delSession(participant);
        mContext.getContentResolver().delete(UserDataMeta.UnreadTable.CONTENT_URI, "participant=?",
                new String[] { participant });
    }

    /**
     * Updates the conversation's row for a message already stored: last message, time, sender,
     * and one more unread message (with its notification) unless it was read elsewhere or the
     * conversation is open.
     */
    public void handleIncommingMessage(Message message) {
        String participant = StringUtils.parseBareAddress(message.getFrom());
        boolean read = message.isProcessed() || participant.equals(mCurrOpenChat);
        updateSession(participant, sessionName(participant, message), message.getBody(), MIMETYPE_TEXT,
                senderId(message), MessageHelper.SEND_STATE_NORMAL, message.getStamp(), read ? 0 : 1);
        if (!read) {
            notifyUnread(participant, message, message.getBody());
        }
    }

    /**
     * The unread-message notification (sender and text; MainActivity puts the resident one back
     * when the messages are opened), with the notification sound and a vibration as the settings'
     * switches say.
     */
    void notifyUnread(String participant, Message message, String text) {
        String sender = senderName(message);
        ResidentInfo info = new ResidentInfo();
        info.setUnreadMsgInfo(TextUtils.isEmpty(sender) ? sessionName(participant, message) : sender, text);
        NotificationUtils.setIsHasgUnreadMsg(true);
        NotificationUtils.sendResidentNotification(mContext, info);
        if (PrefUtils.getRing(mContext)) {
            Ringtone ringtone = RingtoneManager.getRingtone(mContext,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if (ringtone != null) {
                ringtone.play();
            }
        }
        if (PrefUtils.getViberate(mContext)) {
            Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(300);
            }
        }
    }

    private void handleChatMessage(Message message) throws RemoteException {
        String participant = StringUtils.parseBareAddress(message.getFrom());
        if (isStored(UserDataMeta.MessagesTable.CONTENT_URI, "packetid", message.getPacketID())) {
            return;
        }
        TextMessage txtmsg = new TextMessage(message.getPacketID());
        txtmsg.setAccout(account());
        txtmsg.setParticipant(participant);
        txtmsg.setBody(message.getBody());
        txtmsg.setTimeStamp(message.getStamp());
        txtmsg.setLocal(false);
        txtmsg.setDirection(message.getDirection());
        txtmsg.setSendState(MessageHelper.SEND_STATE_NORMAL);
        txtmsg.setSenderId(senderId(message));
        txtmsg.setSenderName(senderName(message));
        if (participant.equals(mCurrOpenChat)) {
            txtmsg.setUnread(false);
            CoreService service = (CoreService) mContext;
            if (service.mRichMessageManager != null) {
                service.mRichMessageManager.handleMessageStateById(participant);
            }
        } else {
            txtmsg.setUnread(!message.isProcessed());
            UnreadHelper.getHelperInstance(mContext).updateUnRead(participant, message.isProcessed() ? 0 : 1);
        }
        saveMessage(txtmsg);
        handleIncommingMessage(message);
    }

    /**
     * A friend request: a validation message (validateState 0, applying) and one more unread on
     * the "verfication_message" session row that opens them (ValidateMessageActivity).
     */
    private void handleSubscribe(Presence presence) {
        String from = StringUtils.parseBareAddress(presence.getFrom());
        String name = sessionName(from, null);
        Date time = new Date();
        ContentValues values = new ContentValues();
        values.put("validate_id", presence.getPacketID());
        values.put("participant", from);
        values.put("name", name);
        values.put("direction", 0);
        values.put("body", presence.getStatus() == null ? "" : presence.getStatus());
        values.put("validateState", 0);
        values.put("unread", 1);
        values.put("timestamp", DateUtils.getDateString(time));
        mContext.getContentResolver().insert(UserDataMeta.ValidateMessagesTable.CONTENT_URI, values);
        UnreadHelper.getHelperInstance(mContext).updateUnRead("verfication_message", 1);
        updateSession("verfication_message", mContext.getString(R.string.validate_title),
                name + mContext.getString(R.string.validate_applying), MIMETYPE_TEXT, from,
                MessageHelper.SEND_STATE_NORMAL, time, 1);
    }

    /** Whether this user already has a row of table with column = value (a message delivered twice). */
    boolean isStored(Uri table, String column, String value) {
        Cursor cursor = mContext.getContentResolver().query(table, new String[] { column }, column + "=? and account=?",
                new String[] { value, account() }, null);
        if (cursor == null) {
            return false;
        }
        boolean stored = cursor.getCount() > 0;
        cursor.close();
        return stored;
    }

    /** messages + basemessages in one transaction. */
    void saveMessage(TextMessage txtmsg) {
        SQLiteDatabase db = UserDataProvider.getHelperInstance(mContext).getWritableDatabase();
        try {
            db.beginTransaction();
            MessageHelper.getHelperInstance(mContext).addMessage(txtmsg);
            BaseMessageHelper.getHelperInstance(mContext).addMessage(txtmsg, txtmsg.getParticipant());
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Writes the conversation's row: a new one, or the existing one with the new last message.
     * addUnread 0 leaves the unread count as it is.
     */
    synchronized void updateSession(String participant, String name, String lastMessage, int mimeType,
            String senderId, int sendState, Date time, int addUnread) {
        ContentValues values = new ContentValues();
        values.put("participant_name", name);
        values.put("lastmessage", lastMessage == null ? "" : lastMessage);
        values.put("lastmessage_owner", senderId);
        values.put("sender_id", senderId);
        values.put("mimetype", mimeType);
        values.put("send_state", sendState);
        values.put("timestamp", DateUtils.getDateString(time == null ? new Date() : time));
        int unread = 0;
        boolean exists = false;
        String account = account();
        Cursor cursor = mContext.getContentResolver().query(UserDataMeta.SessionsTable.CONTENT_URI,
                new String[] { "unread" }, "participant=? and account=?", new String[] { participant, account }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                exists = true;
                unread = cursor.getInt(0);
            }
            cursor.close();
        }
        values.put("unread", addUnread > 0 ? unread + addUnread : (participant.equals(mCurrOpenChat) ? 0 : unread));
        if (exists) {
            mContext.getContentResolver().update(UserDataMeta.SessionsTable.CONTENT_URI, values,
                    "participant=? and account=?", new String[] { participant, account });
        } else {
            values.put("participant", participant);
            values.put("account", account);
            values.put("session_id", participant);
            values.put("_priority", 0);
            values.put("top_timestamp_flag", 0);
            values.put("remind_me_flag", 0);
            values.put("show_session_flag", 1);
            mContext.getContentResolver().insert(UserDataMeta.SessionsTable.CONTENT_URI, values);
        }
    }

    /** Clears the unread count of the conversation's row (the unread mark is UnreadHelper's). */
    void clearSessionUnread(String participant) {
        ContentValues values = new ContentValues();
        values.put("unread", 0);
        mContext.getContentResolver().update(UserDataMeta.SessionsTable.CONTENT_URI, values, "participant=? and account=?",
                new String[] { participant, account() });
    }

    /**
     * The conversation's display name: the room's subject, the contact's vCard name, the name the
     * message carries, the name the row already has, else the user part of the JID.
     */
    String sessionName(String participant, Message message) {
        String name = null;
        if (isRoom(participant)) {
            Cursor cursor = mContext.getContentResolver().query(UserDataMeta.ChatRoomTable.CONTENT_URI,
                    new String[] { "subject" }, "jid=?", new String[] { participant }, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
                cursor.close();
            }
        } else {
            name = VcardHelper.getHelperInstance(mContext).getNickNameByJid(participant);
            if (TextUtils.isEmpty(name) && message != null) {
                name = senderName(message);
            }
        }
        if (TextUtils.isEmpty(name)) {
            name = SessionHelper.getHelperInstance(mContext).getSessionNameByJID(participant);
        }
        return TextUtils.isEmpty(name) ? StringUtils.parseName(participant) : name;
    }

    /** The sender: the member for a room message (resource = user name), else the bare sender. */
    String senderId(Message message) {
        String from = message.getFrom();
        if (isRoom(from) && !TextUtils.isEmpty(StringUtils.parseResource(from))) {
            return StringUtils.parseResource(from) + "@" + serviceNameOrEmpty();
        }
        return StringUtils.parseBareAddress(from);
    }

    /** The senderName the message carries, else the sender's vCard name; may be null. */
    String senderName(Message message) {
        PacketExtension ext = message.getExtension("jeEvent", NAMESPACE_MESSAGE);
        if (ext instanceof DefaultPacketExtension) {
            String name = ((DefaultPacketExtension) ext).getValue("senderName");
            if (!TextUtils.isEmpty(name)) {
                return name;
            }
        }
        return VcardHelper.getHelperInstance(mContext).getNickNameByJid(senderId(message));
    }

    static boolean isRoom(String jid) {
        return jid != null && jid.contains("@jeconference.");
    }

    private String serviceNameOrEmpty() {
        try {
            String name = mXmppConnection.getServiceName();
            return name == null ? "" : name;
        } catch (RemoteException e) {
            return "";
        }
    }

    /** The user's bare JID ("" before any login): the account column of the user's rows. */
    String account() {
        try {
            String jid = mXmppConnection.getBareXmppUser();
            return jid == null ? "" : jid;
        } catch (RemoteException e) {
            return "";
        }
    }
}
