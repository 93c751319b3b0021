/*
 * Serves public-account operations to other processes through a binder stub, and turns server
 * pushes into database rows and listener callbacks. The constructor attaches a packet listener to
 * the XMPP connection. Its filter admits only normal or chat messages that carry the public-event
 * extension, and each admitted message goes to handlePublicAccountMessageRecv, which acts on the
 * extension class: it refreshes account records, deletes an account, or stores a pushed text. The
 * binder methods send blocking IQ requests to the public-account component and write the replies
 * through the shared provider helpers. Every client listener sits in one RemoteCallbackList and is
 * told about both new messages and account changes.
 */
package com.renlelia.qixin.service;

import android.content.Context;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.renlelia.qixin.CoreService;
import com.renlelia.qixin.pktextension.ConsultRespEvent;
import com.renlelia.qixin.pktextension.GetPublicSubscribers;
import com.renlelia.qixin.pktextension.PubliAccountCompetenceEvent;
import com.renlelia.qixin.pktextension.PublicAccountDeleteEvent;
import com.renlelia.qixin.pktextension.PublicAccountEvent;
import com.renlelia.qixin.pktextension.PublicAccountGet;
import com.renlelia.qixin.pktextension.PublicAccountListGet;
import com.renlelia.qixin.pktextension.PublicAccountPresencesGet;
import com.renlelia.qixin.pktextension.PushMessageEvent;
import com.renlelia.qixin.providers.BaseMessageHelper;
import com.renlelia.qixin.providers.MessageHelper;
import com.renlelia.qixin.providers.PublicAccountHelper;
import com.renlelia.qixin.providers.SessionHelper;
import com.renlelia.qixin.providers.TopContactsHelper;
import com.renlelia.qixin.providers.UnreadHelper;
import com.renlelia.qixin.providers.UserDataProvider;
import com.renlelia.qixin.service.aidl.IPublicAccountManager;
import com.renlelia.qixin.service.aidl.IPushMessageListener;
import com.renlelia.qixin.utils.Constant;
import com.renlelia.qixin.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class PublicAccountManager extends IPublicAccountManager.Stub {

    /**
     * Binder callbacks from client processes; the list drops a callback whose process dies, so
     * dead listeners are never called.
     */
    private final RemoteCallbackList<IPushMessageListener> mMsgListeners = new RemoteCallbackList<IPushMessageListener>();

    /**
     * Taken once at construction and used both for the inbound packet listener and for every
     * outbound IQ request.
     */
    private XMPPConnection mConnection;

    /**
     * handleRecvMessage casts this to CoreService, so message handling needs the context to be
     * that service.
     */
    private Context mService;

    private static final String TAG = PublicAccountManager.class.getSimpleName();

    public PublicAccountManager(Context ctx, XMPPConnection connection) {
        mService = ctx;
        mConnection = connection;

        // Accepts a packet only when it is a Message of type normal or chat and has an extension
        // with this element name and namespace; groupchat, headline and error messages are
        // rejected even if they carry the extension.
        PacketFilter MessageFilter = new PacketFilter() {

            @Override
            public boolean accept(Packet packet) {
                if (packet instanceof Message) {
                    Message message = (Message) packet;
                    Message.Type messageType = message.getType();
                    if (messageType == Message.Type.normal || messageType == Message.Type.chat) {
                        if (message.getExtension("jeEvent", "http://ejiahe.com/eim/public") != null) {
                            return true;
                        }
                    }
                }
                return false;
            }
        };

        // Listening starts as soon as the manager is constructed; the cast to Message below cannot
        // fail because the filter accepts nothing else.
        mConnection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                Message message = (Message) packet;
                handlePublicAccountMessageRecv(message);
            }
        }, MessageFilter);

    }

    /*
     * handle a public account event received from the server.
     * @param message.
     */
    protected void handlePublicAccountMessageRecv(Message message) {

        // The packet parser chooses the concrete class for this element and namespace, and the
        // instanceof chain below picks the event kind from it; an extension of any other class
        // falls through and has no effect.
        PacketExtension extension = message.getExtension("jeEvent", "http://ejiahe.com/eim/public");
        if (extension instanceof PublicAccountEvent) {
            PublicAccountEvent accountEvent = (PublicAccountEvent) extension;
            List<PublicAccount> accounts = accountEvent.getAccounts();
            // The whole batch is written before the loop, so the existence check inside the loop
            // runs after this insert.
            PublicAccountHelper.getHelperInstance(mService).bulkInsert(accounts);
            for (PublicAccount publicAccount : accounts) {
                // Each account in the event becomes a top contact, even one whose JID is empty.
                TopContactsHelper.getHelperInstance(mService).addTopContact(publicAccount.getJid());
                // if the public account exists, update the session name
                if (!TextUtils.isEmpty(publicAccount.getJid())
                        && PublicAccountHelper.getHelperInstance(mService).isPublicAccountExit(publicAccount.getJid())) {
                    String subject = publicAccount.getName();
                    String sessionName = SessionHelper.getHelperInstance(mService).getSessionNameByJID(publicAccount.getJid());
                    // The participant name is rewritten when it is empty or differs from the
                    // account name; both branches make the same call, and an equal name leaves the
                    // session untouched.
                    if (TextUtils.isEmpty(sessionName)) {
                        SessionHelper.getHelperInstance(mService).updateParticipantName(publicAccount.getJid(), subject);
                    } else if (!sessionName.equals(subject)) {
                        SessionHelper.getHelperInstance(mService).updateParticipantName(publicAccount.getJid(), subject);
                    }
                }
            }
            // Listeners get the type that the event reports, after every database write for the
            // batch has finished.
            firePublicAccountListeners(accountEvent.getType());
        } else if (extension instanceof PubliAccountCompetenceEvent) {
            // nothing to do
        } else if (extension instanceof PublicAccountDeleteEvent) {
            PublicAccountDeleteEvent deleteEvent = (PublicAccountDeleteEvent) extension;
            // A delete event removes the account row and its top-contact entry, then broadcasts
            // the fixed change type 3 rather than a type taken from the event.
            deletePublicAccountData(deleteEvent.getJid());
            firePublicAccountListeners(3);
        } else if (extension instanceof PushMessageEvent) {
            // Push messages and consult responses both go to handleRecvMessage with UI refresh on;
            // that method reads the extension again to tell them apart.
            handleRecvMessage(message, true);
        } else if (extension instanceof ConsultRespEvent) {
            handleRecvMessage(message, true);
        }
    }

    /**
     * get public accounts from remote server.
     * 
     * @param jids
     *            jid list of public account to get
     * @param getType
     *            1 get all public account
     *            2 get special accounts
     */
    @Override
    public void getPublicAccounts(List<String> jids, int getType) throws RemoteException {
        // Type 1 fetches the full list and reconciles local storage with it; type 2 fetches only
        // the given JIDs; any other value does nothing.
        if (getType == 1) {
            PublicAccountListGet publicAccountListGet = new PublicAccountListGet();
            publicAccountListGet.setAccountsType("full");
            publicAccountListGet.setTo("jepublic." + mConnection.getServiceName());
            // Blocks the binder thread for up to the 10000 ms timeout given to the helper; a null
            // reply or one of type ERROR leaves local data unchanged.
            IQ response = Utils.syncSendIQ(mConnection, publicAccountListGet, IQ.Type.SET, 10 * 1000L);
            if (response != null && response.getType() != IQ.Type.ERROR) {
                publicAccountListGet = (PublicAccountListGet) response;
                List<PublicAccount> accounts = publicAccountListGet.getAccounts();
                Map<String, Map<String, String>> accountsMap = publicAccountListGet.getAccountsMap();
                List<String> accountJids = PublicAccountHelper.getHelperInstance(mService).getPublicAccountJids();
                // Example: stored JIDs a and b, and a reply that lists only a. b loses its account
                // row and top contact. a is also dropped from top contacts here unless its JID
                // contains the customer-service text, and the next loop adds a back, so the stored
                // accounts left as top contacts are the ones in the reply.
                for (String jid : accountJids) {
                    if (!accountsMap.containsKey(jid)) {
                        deletePublicAccountData(jid);
                    }
                    if (!jid.contains("customerservice@jepublic")
                            && TopContactsHelper.getHelperInstance(mService).isTopContactExist(jid)) {
                        TopContactsHelper.getHelperInstance(mService).removeTopContact(jid);
                    }
                }

                for (PublicAccount publicAccount : accounts) {
                    TopContactsHelper.getHelperInstance(mService).addTopContact(publicAccount.getJid());
                    // Accounts are added one at a time here, and a session name is refreshed only
                    // when a session for that JID already exists, unlike the push path, which
                    // checks for the stored account instead.
                    PublicAccountHelper.getHelperInstance(mService).addPublicAccount(publicAccount);
                    if (!TextUtils.isEmpty(publicAccount.getJid())
                            && SessionHelper.getHelperInstance(mService).isSessionExist(publicAccount.getJid())) {
                        String subject = publicAccount.getName();
                        String sessionName = SessionHelper.getHelperInstance(mService).getSessionNameByJID(publicAccount.getJid());
                        if (TextUtils.isEmpty(sessionName)) {
                            SessionHelper.getHelperInstance(mService).updateParticipantName(publicAccount.getJid(), subject);
                        } else if (!sessionName.equals(subject)) {
                            SessionHelper.getHelperInstance(mService).updateParticipantName(publicAccount.getJid(), subject);
                        }
                    }
                }
            }
        } else if (getType == 2) {
            // Type 2 stores the reply and adds top contacts, but deletes nothing and leaves
            // session names alone.
            PublicAccountGet publicAccountGet = new PublicAccountGet();
            publicAccountGet.setTo("jepublic." + mConnection.getServiceName());
            publicAccountGet.setAccountJids(jids);
            publicAccountGet.setAccountsType("full");
            IQ response = Utils.syncSendIQ(mConnection, publicAccountGet, IQ.Type.SET, 10 * 1000L);
            if (response != null && response.getType() != IQ.Type.ERROR) {
                List<PublicAccount> accounts = ((PublicAccountGet) response).getAccounts();
                PublicAccountHelper.getHelperInstance(mService).bulkInsert(accounts);
                for (PublicAccount publicAccount : accounts) {
                    TopContactsHelper.getHelperInstance(mService).addTopContact(publicAccount.getJid());
                }
            }
        }

    }

    /*
     * get public account status
     * @param public account jid.
     */
    @Override
    public void getPublicAccountPresences(List<String> jids) throws RemoteException {
        PublicAccountPresencesGet presencesGet = new PublicAccountPresencesGet();
        presencesGet.setTo("jepublic." + mConnection.getServiceName());
        presencesGet.setAccountJids(jids);
        // Same request pattern and timeout as the account fetch; a good reply maps each account
        // JID to a status.
        IQ response = Utils.syncSendIQ(mConnection, presencesGet, IQ.Type.SET, 10 * 1000L);
        if (response != null && response.getType() != IQ.Type.ERROR) {
            PublicAccountPresencesGet presencesResultGet = (PublicAccountPresencesGet) response;
            Map<String, Integer> map = presencesResultGet.getStatusMap();
            // For each stored account, the map keys are scanned until one equals its JID, and the
            // status is written only when it differs. Example: stored a with status 0 and b with
            // status 1, map {a:1}: a is set to 1 and saved, b finds no key and stays as it is;
            // JIDs in the map that have no stored account are ignored.
            List<PublicAccount> accounts = PublicAccountHelper.getHelperInstance(mService).getPublicAccounts();
            for (PublicAccount account : accounts) {
                Set<String> keySet = map.keySet();
                Iterator<String> keyIterator = keySet.iterator();
                while (keyIterator.hasNext()) {
                    String key = keyIterator.next();
                    if (account != null && account.getJid() != null && key != null) {
                        if (account.getJid().equals(key)) {
                            if (account.getStatus() != map.get(key)) {
                                account.setStatus(map.get(key));
                                PublicAccountHelper.getHelperInstance(mService).updateStatus(key, map.get(key));
                            }
                            break;
                        }
                    }
                }
            }
            map.clear();
        }
    }

    /*
     * get subscribers by public account Jid.
     * return public account subscribers
     */
    @Override
    public List<PublicSubscriber> getSubscribers(String jid) throws RemoteException {
        GetPublicSubscribers getSubscribers = new GetPublicSubscribers();
        getSubscribers.setTo("jepublic." + mConnection.getServiceName());
        getSubscribers.setJid(jid);
        List<PublicSubscriber> subscriberList = new ArrayList<PublicSubscriber>();
        // Unlike the other requests this is a GET with a 15-second timeout, and only a RESULT
        // reply counts; otherwise the caller gets the fresh empty list, not null.
        IQ response = Utils.syncSendIQ(mConnection, getSubscribers, IQ.Type.GET, 15 * 1000L);
        if (response != null && response.getType() == IQ.Type.RESULT) {
            GetPublicSubscribers SubscribersReponse = (GetPublicSubscribers) response;
            subscriberList = SubscribersReponse.getPublicSubscribers();
        }
        return subscriberList;
    }

    @Override
    public PublicAccount getPublicAccount(String jid) {
        // Reads only the local database and sends no request, so the account reflects the last
        // fetch or push.
        return PublicAccountHelper.getHelperInstance(mService).getPublicAccount(jid);
    }

    /*
     * receive public account message.
     * @param message.
     */
    public void handleRecvMessage(Message message, boolean isRefreshUI) {
        // The text comes from the push event's content or, for a consult response, from the
        // message content; either way it is also copied into the packet body before the session
        // manager sees the packet.
        PacketExtension extension = message.getExtension("jeEvent", "http://ejiahe.com/eim/public");
        String bodyTxt = "";
        String participant = message.getFrom();
        String id = message.getPacketID();
        if (extension instanceof PushMessageEvent) {
            PushMessageEvent messageEvent = (PushMessageEvent) extension;
            bodyTxt = messageEvent.getContent();
            message.setBody(messageEvent.getContent());
        } else if (extension instanceof ConsultRespEvent) {
            // A consult response whose packet already has a body is logged and dropped here,
            // before anything is stored.
            if (!TextUtils.isEmpty(message.getBody())) {
                Log.d(TAG, "handleRecvMessage " + message.getPacketID() + " " + message.getBody());
                return;
            }
            ConsultRespEvent responseEvent = (ConsultRespEvent) extension;
            bodyTxt = message.getContent();
            message.setBody(message.getContent());
            // When the event reports isConsult, the method returns after setting the body and
            // stores nothing.
            if (responseEvent.isConsult()) {
                JeLog.d(TAG, "isConsult return");
                return;
            }
        }

        // The packet ID guards against duplicates: a message already saved under this ID, or one
        // with empty text, produces no row and no callbacks.
        if (!MessageHelper.getHelperInstance(mService).isMessagePacketIdExist(message.getPacketID())) {
            if (TextUtils.isEmpty(bodyTxt))
                return;

            if (message.isSmiley()) {
                bodyTxt = Utils.parserSimleyMsg(mService, bodyTxt);
            }
            // The stored copy takes the packet ID as its ID and the full from address, resource
            // included, as its participant, and has no sender ID or name; messages in the
            // SYN_MESSAGE direction also get send state 3.
            TextMessage txtmsg = new TextMessage(id);
            txtmsg.setParticipant(participant);
            txtmsg.setBody(bodyTxt);
            txtmsg.setTimeStamp(message.getStamp());
            txtmsg.setLocal(false);
            txtmsg.setDirection(message.getDirection());
            if (message.getDirection() == Constant.SYN_MESSAGE)
                txtmsg.setSendState(3);
            txtmsg.setError(false);
            txtmsg.setSenderId(null);
            txtmsg.setSenderName(null);
            int unreadCount = 1;
            // The open chat is compared with the sender's bare address; for example, an open chat
            // a@host matches a sender a@host/res. On a match the unread counter is left alone and
            // the rich message manager updates that chat's message state. Otherwise the row is
            // flagged unread unless the packet is already processed, and updateUnRead receives 1,
            // or 0 for a processed packet.
            if (((CoreService) mService).mSessionManager.mCurrOpenChat != null
                    && (((CoreService) mService).mSessionManager.mCurrOpenChat.equals(StringUtils.parseBareAddress(participant)) || txtmsg
                            .isLocal())) {
                // It's an message to current session.Don't update the unread state
                if (((CoreService) mService).mSessionManager.mCurrOpenChat != null
                        && ((CoreService) mService).mSessionManager.mCurrOpenChat.equals(StringUtils.parseBareAddress(participant)))
                    try {
                        ((CoreService) mService).mRichMessageManager.handleMessageStateById(StringUtils.parseBareAddress(participant));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
            } else {
                txtmsg.setUnread(!message.isProcessed());
                // update the unread state
                UnreadHelper.getHelperInstance(mService).updateUnRead(StringUtils.parseBareAddress(participant),
                        message.isProcessed() ? 0 : unreadCount);
            }
            // The message is saved even when isRefreshUI is false; only the session update and
            // listener callbacks depend on the flag.
            saveMessage(txtmsg);
            // The session manager receives the original packet, whose body now holds the event
            // text, while listeners receive the stored TextMessage.
            if (isRefreshUI) {
                // update the convers list
                ((CoreService) mService).mSessionManager.handleIncommingMessage(message);
                // fire the listener
                fireRecvListeners(txtmsg);
            }
        }

    }

    /**
     * Both inserts run between beginTransaction and endTransaction on the writable database.
     * setTransactionSuccessful is reached only if neither insert throws, and the finally block
     * ends the transaction in every case; an exception is printed and not passed on, so the caller
     * sees no failure.
     */
    void saveMessage(TextMessage txtmsg) {
        SQLiteDatabase db = UserDataProvider.getHelperInstance(mService).getWritableDatabase();
        try {
            db.beginTransaction();
            MessageHelper.getHelperInstance(mService).addMessage(txtmsg);
            BaseMessageHelper.getHelperInstance(mService).addMessage(txtmsg, txtmsg.getParticipant());
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            db.endTransaction();
        }
    }

    /*
     *  how to receive message by this method.
     * 
     * @sa PushMessageListener will get call back.
     */
    @Override
    public void addMessageListener(IPushMessageListener listen) {
        // Null listeners are ignored; the list is keyed by each listener's binder, so a client can
        // later remove the same listener object.
        if (listen != null) {
            mMsgListeners.register(listen);
        }
    }

    @Override
    public void removeMessageListener(IPushMessageListener listen) {
        if (listen != null) {
            mMsgListeners.unregister(listen);
        }
    }

    /*
     * notify upper application when receive a public account message.
     */
    synchronized void fireRecvListeners(TextMessage txtmsg) {
        // beginBroadcast takes a snapshot of the registered callbacks, and finishBroadcast after
        // the loop releases it. A RemoteException from one listener is printed, and the remaining
        // listeners are still called.
        final int N = mMsgListeners.beginBroadcast();
        for (int i = 0; i < N; i++) {
            IPushMessageListener listener = mMsgListeners.getBroadcastItem(i);
            if (listener != null) {
                try {
                    listener.onRecvMessage(txtmsg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        mMsgListeners.finishBroadcast();
    }

    /*
     * notify upper application when the state of public account are changed
     * or a public account is subscribed
     */
    private synchronized void firePublicAccountListeners(int type) {
        // Same broadcast pattern as fireRecvListeners but calls onPublicAccountChanged. Both
        // methods lock this object, so their broadcasts never overlap on the shared list.
        final int N = mMsgListeners.beginBroadcast();
        for (int i = 0; i < N; i++) {
            IPushMessageListener listener = mMsgListeners.getBroadcastItem(i);
            if (listener != null) {
                try {
                    listener.onPublicAccountChanged(type);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        mMsgListeners.finishBroadcast();
    }

    /**
     * Removes only the account row and its top-contact entry; sessions and stored messages for the
     * JID are left in place.
     */
    public void deletePublicAccountData(String jid) {
        PublicAccountHelper.getHelperInstance(mService).removePublicAccount(jid);

        TopContactsHelper.getHelperInstance(mService).removeTopContact(jid);

    }
}
