/*
 * Declares the callbacks for a group chat that changed, was removed or was deleted, and a Stub
 * base that a listener extends so it can travel as an IBinder and be turned back into itself by
 * asInterface.
 */
package com.renlelia.qixin.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.renlelia.qixin.service.ChatRoom;

/**
 * Told about changes of the user's group chats (IChatRoomManager's fire methods). Everything runs
 * in one process, so asInterface hands back the listener's own object.
 */
public interface IChatRoomListener extends IInterface {

    void onChatRoomChanged(ChatRoom chatRoom, int type) throws RemoteException;

    void onChatRoomRemoved(String roomJid, String operatorJid, boolean isNeedFinish) throws RemoteException;

    void onChatRoomDeleted(String roomJid) throws RemoteException;

    abstract class Stub extends Binder implements IChatRoomListener {

        private static final String DESCRIPTOR = "com.renlelia.qixin.service.aidl.IChatRoomListener";

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface on this binder
            // returns it; without this, asInterface would yield null.
            attachInterface(this, DESCRIPTOR);
        }

        public static IChatRoomListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A binder from another process has no local interface, so the result there is null
            // rather than a proxy.
            return iin instanceof IChatRoomListener ? (IChatRoomListener) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
