/*
 * Holds the pick list for the member pickers and turns the server's user notices into calls on
 * three listener lists. The constructor registers the parsers first. listen() then hooks
 * mEventListener onto each new connection, and handleEvent() sends userStatus and userRole to the
 * user info listeners and inviteUser to the invite listeners. Removal listeners are reached
 * through fireRemoveUser(), not through handleEvent(). unSubscribe() is passed to the
 * VcardManager.
 */
package com.renlelia.qixin.service;

import android.content.Context;
import android.os.RemoteException;

import com.renlelia.qixin.pktextension.ServerEvent;
import com.renlelia.qixin.pktextension.SrvTimeQueryExtension;
import com.renlelia.qixin.pktextension.SrvUtilsExtProvider;
import com.renlelia.qixin.service.aidl.IContactManager;
import com.renlelia.qixin.ui.listener.MsgInviteUserListener;
import com.renlelia.qixin.ui.listener.MsgRemoveUserListener;
import com.renlelia.qixin.ui.listener.UserInfoListener;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.ProviderManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The pick list of the member pickers, and the server's pushes about the user's account
 * ({@code <jeEvent xmlns="http://ejiahe.com/eim/user">}: userStatus, userRole, inviteUser with old/new or
 * tid/tenementName/adminName). Also registers the parser of the utility IQs' answers.
 */
public class ContactManager implements IContactManager {

    private static final String TAG = ContactManager.class.getSimpleName();

    private final Context mContext;
    private final VcardManager mVcardManager;
    private final PickList mPickList = new PickList();
    private final List<UserInfoListener> mUserInfoListeners = new CopyOnWriteArrayList<UserInfoListener>();
    private final List<MsgInviteUserListener> mInviteListeners = new CopyOnWriteArrayList<MsgInviteUserListener>();
    private final List<MsgRemoveUserListener> mRemoveListeners = new CopyOnWriteArrayList<MsgRemoveUserListener>();

    /**
     * The filter in listen() lets through only packets carrying this extension, so getExtension
     * finds it, and the provider registered in the constructor makes it a ServerEvent.
     */
    private final PacketListener mEventListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            handleEvent((ServerEvent) packet.getExtension(ServerEvent.ELEMENT, ServerEvent.NS_USER));
        }
    };

    public ContactManager(Context context, VcardManager vcardManager) {
        mContext = context;
        mVcardManager = vcardManager;
        ProviderManager pm = ProviderManager.getInstance();
        // The jeExtension IQ provider parses the answers of the utility queries; the ServerEvent
        // provider must be in place before listen(), so that notices arrive typed.
        pm.addIQProvider("jeExtension", SrvTimeQueryExtension.NAMESPACE, new SrvUtilsExtProvider());
        pm.addExtensionProvider(ServerEvent.ELEMENT, ServerEvent.NS_USER, new ServerEvent.Provider(ServerEvent.NS_USER));
    }

    public void listen(XMPPConnection connection) {
        // Call this once per new connection, because the listener is tied to that connection.
        connection.addPacketListener(mEventListener, new PacketExtensionFilter(ServerEvent.ELEMENT, ServerEvent.NS_USER));
    }

    @Override
    public void addUserStatusChanged(UserInfoListener listener) throws RemoteException {
        // Null and duplicate listeners are skipped, so each is notified once; the copy-on-write
        // lists let handleEvent() loop while the lists change.
        if (listener != null && !mUserInfoListeners.contains(listener)) {
            mUserInfoListeners.add(listener);
        }
    }

    @Override
    public void removeUserStatusChanged(UserInfoListener listener) throws RemoteException {
        mUserInfoListeners.remove(listener);
    }

    @Override
    public void addMsgInviteUserListener(MsgInviteUserListener listener) throws RemoteException {
        if (listener != null && !mInviteListeners.contains(listener)) {
            mInviteListeners.add(listener);
        }
    }

    @Override
    public void removeMsgInviteUserListener(MsgInviteUserListener listener) throws RemoteException {
        mInviteListeners.remove(listener);
    }

    @Override
    public void addMsgRemoveUserListener(MsgRemoveUserListener listener) throws RemoteException {
        if (listener != null && !mRemoveListeners.contains(listener)) {
            mRemoveListeners.add(listener);
        }
    }

    @Override
    public void removeMsgRemoveUserListener(MsgRemoveUserListener listener) throws RemoteException {
        mRemoveListeners.remove(listener);
    }

    @Override
    public PickList getPickList() throws RemoteException {
        // Returns the same PickList instance each time, so all pickers share one selection.
        return mPickList;
    }

    @Override
    public void unSubscribe(String jid) throws RemoteException {
        // Passed straight to the VcardManager given to the constructor.
        mVcardManager.unSubscribe(jid);
    }

    /** The user was removed from the last tenement it belonged to. */
    void fireRemoveUser(String tid, String tenementName, String adminName) throws RemoteException {
        // A RemoteException from a listener stops the loop and goes to the caller.
        for (MsgRemoveUserListener listener : mRemoveListeners) {
            listener.onRemoveUserMsg(tid, tenementName, adminName);
        }
    }

    void handleEvent(ServerEvent event) {
        // Each type reads its own attributes: old and new for status and role, and tid,
        // tenementName and adminName for invitations.
        String type = event.getType();
        try {
            if ("userStatus".equals(type)) {
                for (UserInfoListener listener : mUserInfoListeners) {
                    listener.onUserStatusChanged(event.get("old"), event.get("new"));
                }
            } else if ("userRole".equals(type)) {
                for (UserInfoListener listener : mUserInfoListeners) {
                    listener.onUserRoleChanged(event.get("old"), event.get("new"));
                }
            } else if ("inviteUser".equals(type)) {
                for (MsgInviteUserListener listener : mInviteListeners) {
                    listener.onInviteUserMsg(event.get("tid"), event.get("tenementName"), event.get("adminName"));
                }
            } else {
                // Unknown types are logged as warnings and otherwise ignored.
                JeLog.w(TAG, "unknown user event " + type);
            }
        } catch (RemoteException e) {
            // A RemoteException from one listener ends the loop, so the listeners after it miss
            // that event; the exception is logged with its stack trace.
            JeLog.stackTrace(TAG, e);
        }
    }
}
