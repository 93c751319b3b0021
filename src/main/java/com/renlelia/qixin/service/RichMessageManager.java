/*
 * Turns incoming rich messages into local rows and keeps read state in step with the server. The
 * constructor registers the extension and IQ providers, and listen must then be called for each
 * new connection to attach the two listeners. mRichListener passes each rich message to
 * handleRichMessage. That method writes rows per item, then updates unread counts, notifications
 * and the session row. mStateListener and handleMessageStateById both use markProcessed to clear a
 * conversation's unread state, and handleMessageStateById also sends a receipt to the server.
 * delSingleArchiveMessageList sends one del IQ for a batch.
 */
package com.renlelia.qixin.service;

import android.content.ContentValues;
import android.content.Context;
import android.os.RemoteException;

import com.renlelia.qixin.pktextension.JeExtensionIQ;
import com.renlelia.qixin.pktextension.MessageStateEvent;
import com.renlelia.qixin.pktextension.MessageStateProvider;
import com.renlelia.qixin.pktextension.RichMessageExt;
import com.renlelia.qixin.pktextension.RichMessageProvider;
import com.renlelia.qixin.pktextension.SessionFileExt;
import com.renlelia.qixin.pktextension.SessionImageExt;
import com.renlelia.qixin.pktextension.SessionNewsExt;
import com.renlelia.qixin.pktextension.SessionTextExt;
import com.renlelia.qixin.pktextension.SessionVoiceExt;
import com.renlelia.qixin.providers.BaseMessageHelper;
import com.renlelia.qixin.providers.MessageHelper;
import com.renlelia.qixin.providers.NonTextMessageHelper;
import com.renlelia.qixin.providers.UnreadHelper;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.service.aidl.IRichMessageManager;
import com.renlelia.qixin.utils.DateUtils;
import com.renlelia.qixin.utils.Utils;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rich messages and message state. Rich items (RichMessageProvider) become rows: text in messages,
 * image and voice in nonTextMessages, files in offlineFiles (waiting on the server), news articles
 * in news; each also in basemessages, and the conversation's session row is updated. Processed
 * receipts ({@code <processed with=JID/>}, {@code <processed messageId=ID/>}) go to the server when a
 * conversation is read here and, when the server sends them, clear the unread count and mark the
 * messages processed. Archived messages are deleted on the server over NAMESPACE_ARCHIVE.
 */
public class RichMessageManager implements IRichMessageManager {

    private static final String TAG = RichMessageManager.class.getSimpleName();
    private static final long TIMEOUT = 10000;

    private final Context mContext;
    private final XmppConnection mXmppConnection;
    /**
     * The concrete SessionManager rather than the interface: account, duplicate checks, sender
     * lookup, the open-chat field and session updates all come from it.
     */
    private final SessionManager mSessionManager;

    /**
     * Catches every exception from handleRichMessage, including a failed cast, so one bad packet
     * is logged instead of escaping this listener.
     */
    private final PacketListener mRichListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            try {
                handleRichMessage((Message) packet);
            } catch (Exception e) {
                JeLog.e(TAG, "rich message: " + e);
            }
        }
    };

    private final PacketListener mStateListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            MessageStateEvent event = (MessageStateEvent) packet.getExtension(MessageStateEvent.ELEMENT,
                    MessageStateEvent.NAMESPACE);
            // A message of another user carrying the state mark is an already-read message,
            // handled where it is stored; only the server's own receipts are handled here.
            if (event == null || (packet.getFrom() != null && packet.getFrom().contains("@"))) {
                return;
            }
            // Each jid is reduced to its bare form before its whole conversation is marked
            // processed.
            for (String jid : event.getJids()) {
                markProcessed(StringUtils.parseBareAddress(jid));
            }
            // Message-id receipts touch only the basemessages row with that bid for this account;
            // unread counters and the session row are left as they are.
            for (String messageId : event.getMessageIds()) {
                ContentValues values = new ContentValues();
                values.put("isprocessed", 1);
                values.put("unread_flag", 0);
                mContext.getContentResolver().update(UserDataMeta.BaseMessageTable.CONTENT_URI, values,
                        "bid=? and account=?", new String[] { messageId, mSessionManager.account() });
            }
        }
    };

    public RichMessageManager(Context context, XmppConnection xmppConnection, SessionManager sessionManager) {
        mContext = context;
        mXmppConnection = xmppConnection;
        mSessionManager = sessionManager;
        // These providers go to the global ProviderManager and so apply to every connection.
        // Without them, getExtension would not yield RichMessageExt or MessageStateEvent, and both
        // listeners would find nothing to handle.
        ProviderManager pm = ProviderManager.getInstance();
        pm.addExtensionProvider(RichMessageExt.ELEMENT, RichMessageExt.NAMESPACE, new RichMessageProvider());
        pm.addExtensionProvider(MessageStateEvent.ELEMENT, MessageStateEvent.NAMESPACE, new MessageStateProvider());
        pm.addIQProvider(JeExtensionIQ.ELEMENT, JeExtensionIQ.NAMESPACE_ARCHIVE,
                new JeExtensionIQ.Provider(JeExtensionIQ.NAMESPACE_ARCHIVE));
    }

    /** Hears the rich messages and receipts of a new smack connection. */
    public void listen(XMPPConnection connection) {
        // Each listener is filtered by element and namespace, so it only sees packets carrying its
        // own extension.
        connection.addPacketListener(mRichListener, new PacketExtensionFilter(RichMessageExt.ELEMENT,
                RichMessageExt.NAMESPACE));
        connection.addPacketListener(mStateListener, new PacketExtensionFilter(MessageStateEvent.ELEMENT,
                MessageStateEvent.NAMESPACE));
    }

    @Override
    public void handleMessageStateById(String bareJid) throws RemoteException {
        // Local state is cleared first, so the conversation reads as processed even when no
        // connection is available and no receipt can be sent.
        markProcessed(bareJid);
        XMPPConnection connection = mXmppConnection.getConnection();
        if (connection == null || !connection.isAuthenticated()) {
            return;
        }
        MessageStateEvent event = new MessageStateEvent();
        event.setJids(bareJid);
        // The receipt goes to the server's service name as a normal message carrying only the
        // processed extension with this jid.
        Message message = new Message(connection.getServiceName(), Message.Type.normal);
        message.addExtension(event);
        connection.sendPacket(message);
    }

    @Override
    public void delSingleArchiveMessageList(List<ArchiveMessage> archiveMessages) throws RemoteException {
        // A null or empty list sends nothing.
        if (archiveMessages == null || archiveMessages.isEmpty()) {
            return;
        }
        XMPPConnection connection = mXmppConnection.getConnection();
        if (connection == null || !connection.isAuthenticated()) {
            return;
        }
        JeExtensionIQ iq = new JeExtensionIQ(JeExtensionIQ.NAMESPACE_ARCHIVE, "del");
        iq.setTo(connection.getServiceName());
        // All entries go into one del IQ as message items with type, with and id, so a single ok
        // or not-ok answer covers the whole batch.
        for (ArchiveMessage archive : archiveMessages) {
            Map<String, String> item = new HashMap<String, String>();
            item.put("type", archive.getType());
            item.put("with", archive.getWith());
            item.put("id", archive.getId());
            iq.addItem("message", item);
        }
        IQ answer = Utils.syncSendIQ(connection, iq, IQ.Type.SET, TIMEOUT);
        // A failure is only logged; no local rows are changed here whatever the answer.
        if (!(answer instanceof JeExtensionIQ) || !((JeExtensionIQ) answer).isOk()) {
            JeLog.e(TAG, "delSingleArchiveMessageList failed");
        }
    }

    /** The conversation with bareJid counts as read: unread mark, session count, base messages. */
    private void markProcessed(String bareJid) {
        UnreadHelper.getHelperInstance(mContext).updateUnRead(bareJid, 0);
        mSessionManager.clearSessionUnread(bareJid);
        ContentValues values = new ContentValues();
        values.put("isprocessed", 1);
        values.put("unread_flag", 0);
        // Matches every row of the conversation for this account, not just the newest, so older
        // unread items are cleared as well.
        mContext.getContentResolver().update(UserDataMeta.BaseMessageTable.CONTENT_URI, values,
                "participant=? and account=?", new String[] { bareJid, mSessionManager.account() });
    }

    private void handleRichMessage(Message message) throws RemoteException {
        RichMessageExt ext = (RichMessageExt) message.getExtension(RichMessageExt.ELEMENT, RichMessageExt.NAMESPACE);
        String participant = StringUtils.parseBareAddress(message.getFrom());
        String packetId = message.getPacketID();
        // Drops the whole message if its packet id is already a basemessages bid, so redelivery
        // stores nothing twice. Only the first item's bid equals the packet id, so this check only
        // looks at item 0.
        if (ext == null || mSessionManager.isStored(UserDataMeta.BaseMessageTable.CONTENT_URI, "bid", packetId)) {
            return;
        }
        String account = mSessionManager.account();
        String senderId = mSessionManager.senderId(message);
        String senderName = mSessionManager.senderName(message);
        // All items of one message share this stamp and the sender id and name above.
        Date time = message.getStamp();
        // Read if the server marked the message processed or if its conversation is the chat open
        // now; this decides the unread flags, the counter and whether a receipt is sent back.
        boolean read = message.isProcessed() || participant.equals(mSessionManager.mCurrOpenChat);
        // last and mimeType end up describing the last recognised item, which becomes the session
        // preview; last stays null if no item is recognised.
        String last = null;
        int mimeType = SessionManager.MIMETYPE_TEXT;
        int index = 0;
        for (Object item : ext.getRichMsgs()) {
            // Item 0 keeps the packet id and later items get a suffix, e.g. packet id abc with
            // three items gives abc, abc_1, abc_2. index advances before any skip, so the suffix
            // always follows the item's position.
            String bid = index == 0 ? packetId : packetId + "_" + index;
            index++;
            BaseMessage base;
            if (item instanceof SessionTextExt) {
                TextMessage txtmsg = new TextMessage(bid);
                txtmsg.setBody(((SessionTextExt) item).getContent());
                txtmsg.setSendState(MessageHelper.SEND_STATE_NORMAL);
                txtmsg.setSenderId(senderId);
                txtmsg.setSenderName(senderName);
                // Text goes to the messages table through MessageHelper and, like every recognised
                // item, to basemessages at the end of the loop.
                MessageHelper.getHelperInstance(mContext).addMessage(fill(txtmsg, account, participant, time, read));
                base = txtmsg;
                last = txtmsg.getBody();
                mimeType = SessionManager.MIMETYPE_TEXT;
            } else if (item instanceof SessionImageExt) {
                SessionImageExt image = (SessionImageExt) item;
                // fill must run before nonText, because nonText copies the bid, account,
                // participant, unread flag and time from the filled base.
                base = fill(new BaseMessage(bid), account, participant, time, read);
                ContentValues values = nonText(base, SessionManager.MIMETYPE_IMAGE, image.getId(), image.getName(),
                        senderId, senderName);
                values.put("fileLength", image.getFileSize());
                // The item carries a single download URL, so it is stored as both the small and
                // the source URL.
                values.put("download_url_small", image.getDownloadURL());
                values.put("download_url_src", image.getDownloadURL());
                mContext.getContentResolver().insert(UserDataMeta.NonTextMessagesTable.CONTENT_URI, values);
                last = "[图片]";
                mimeType = SessionManager.MIMETYPE_IMAGE;
            } else if (item instanceof SessionFileExt) {
                SessionFileExt file = (SessionFileExt) item;
                base = fill(new BaseMessage(bid), account, participant, time, read);
                ContentValues values = new ContentValues();
                // File items use the bid as oid, unlike fetched files, which use the server id,
                // and they always start as waiting with direction 0.
                values.put("oid", bid);
                values.put("account", account);
                values.put("peer", participant);
                values.put("direction", 0);
                values.put("fileid", file.getId());
                values.put("filename", file.getName());
                values.put("filesize", file.getFileSize());
                values.put("transfer_size", 0);
                values.put("progress", 0);
                values.put("status", OfflineTransferManager.STATUS_WAITING);
                values.put("iserror", 0);
                values.put("islocal", 0);
                values.put("senderId", senderId);
                values.put("senderName", senderName);
                values.put("timestamp", DateUtils.getDateString(time));
                values.put("download_url", file.getDownloadURL());
                mContext.getContentResolver().insert(UserDataMeta.OfflineFilesTable.CONTENT_URI, values);
                // Replaces the TYPE_NON_TEXT that fill set, so the basemessages row is typed as an
                // offline file.
                base.setType(BaseMessage.TYPE_OFFLINE_FILE);
                last = "[文件]" + file.getName();
                mimeType = SessionManager.MIMETYPE_FILE;
            } else if (item instanceof SessionVoiceExt) {
                SessionVoiceExt voice = (SessionVoiceExt) item;
                base = fill(new BaseMessage(bid), account, participant, time, read);
                ContentValues values = nonText(base, SessionManager.MIMETYPE_VOICE, voice.getId(), voice.getName(),
                        senderId, senderName);
                values.put("voicelength", voice.getLength());
                // Voice rows get only a source URL, plus the length.
                values.put("download_url_src", voice.getDownloadURL());
                mContext.getContentResolver().insert(UserDataMeta.NonTextMessagesTable.CONTENT_URI, values);
                last = "[语音]";
                mimeType = SessionManager.MIMETYPE_VOICE;
            } else if (item instanceof SessionNewsExt) {
                base = fill(new BaseMessage(bid), account, participant, time, read);
                // Replaces the TYPE_NON_TEXT that fill set.
                base.setType(BaseMessage.TYPE_NEWS);
                boolean firstArticle = true;
                // One news row per article, all sharing the item's bid as packet_id; the preview
                // is the first article's title. With no articles, last keeps any earlier value
                // while mimeType still becomes news.
                for (Article article : ((SessionNewsExt) item).getArticles()) {
                    ContentValues values = new ContentValues();
                    values.put("article_id", article.getArticleId());
                    values.put("packet_id", bid);
                    values.put("participant", participant);
                    values.put("direction", 0);
                    values.put("title", article.getTitle());
                    values.put("description", article.getDesc());
                    values.put("pic_url", article.getPicUrl());
                    values.put("url", article.getUrl());
                    values.put("status", 0);
                    values.put("iserror", 0);
                    values.put("islocal", 0);
                    values.put("senderId", senderId);
                    values.put("senderName", senderName);
                    values.put("timestamp", DateUtils.getDateString(time));
                    mContext.getContentResolver().insert(UserDataMeta.NewsTable.CONTENT_URI, values);
                    if (firstArticle) {
                        last = article.getTitle();
                        firstArticle = false;
                    }
                }
                mimeType = SessionManager.MIMETYPE_NEWS;
            } else {
                // Unrecognised items write no rows at all, not even basemessages, but still use up
                // an index.
                continue;
            }
            BaseMessageHelper.getHelperInstance(mContext).addMessage(base, participant);
        }
        if (last == null) {
            // If no item was recognised, nothing else happens: no unread count, notification or
            // session update.
            return;
        }
        // Unread messages bump the counter and notify. Messages read because their chat is open
        // send a processed receipt back. One already processed on the server needs neither.
        if (!read) {
            UnreadHelper.getHelperInstance(mContext).updateUnRead(participant, 1);
            mSessionManager.notifyUnread(participant, message, last);
        } else if (participant.equals(mSessionManager.mCurrOpenChat)) {
            handleMessageStateById(participant);
        }
        // The session row gets the last item's preview and type, with 0 passed when read and 1
        // otherwise.
        mSessionManager.updateSession(participant, mSessionManager.sessionName(participant, message), last, mimeType,
                senderId, MessageHelper.SEND_STATE_NORMAL, time, read ? 0 : 1);
    }

    /**
     * Shared setup for received items: direction 0, not local, and unread is the inverse of read.
     * Every non-text item becomes TYPE_NON_TEXT, which the file and news branches then override.
     * The same object is returned for chaining.
     */
    private static <T extends BaseMessage> T fill(T base, String account, String participant, Date time, boolean read) {
        base.setAccout(account);
        base.setParticipant(participant);
        base.setTimeStamp(time);
        base.setDirection(0);
        base.setLocal(false);
        base.setUnread(!read);
        if (!(base instanceof TextMessage)) {
            base.setType(BaseMessage.TYPE_NON_TEXT);
        }
        return base;
    }

    /**
     * Builds the common nonTextMessages columns for a received image or voice item. nid and
     * packet_id both take the bid, and the status is done with zero progress. Callers add the
     * type-specific columns before inserting.
     */
    private static ContentValues nonText(BaseMessage base, int mimeType, String fileId, String fileName,
            String senderId, String senderName) {
        ContentValues values = new ContentValues();
        values.put("nid", base.getBid());
        values.put("account", base.getAccout());
        values.put("participant", base.getParticipant());
        values.put("direction", 0);
        values.put("packet_id", base.getBid());
        values.put("mimetype", mimeType);
        values.put("fileid", fileId);
        values.put("filename", fileName);
        values.put("transfer_size", 0);
        values.put("progress", 0);
        values.put("status", NonTextMessageHelper.STATUS_DONE);
        values.put("iserror", 0);
        values.put("islocal", 0);
        values.put("isunread", base.isUnread() ? 1 : 0);
        values.put("senderId", senderId);
        values.put("senderName", senderName);
        values.put("timestamp", DateUtils.getDateString(base.getTimeStamp()));
        return values;
    }
}
