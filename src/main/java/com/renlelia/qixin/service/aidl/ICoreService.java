package com.renlelia.qixin.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The binder of CoreService: its state and its managers. Everything runs in the app's process,
 * so asInterface hands back the service's own object (no proxy).
 */
public interface ICoreService extends IInterface {

    /** True once a login succeeded in this service's life. */
    boolean isStarted() throws RemoteException;

    IXmppConnection getXmppConnection() throws RemoteException;

    ISessionManager getSessionManager() throws RemoteException;

    IAppManager getAppManager() throws RemoteException;

    IConferenceManager getConferenceManager() throws RemoteException;

    IContactManager getContactManager() throws RemoteException;

    IVcardManager getVcardManager() throws RemoteException;

    INewOrgManager getNewOrgManager() throws RemoteException;

    ISipPhoneManager getSipPhoneManager() throws RemoteException;

    IVersionManager getVersionManager() throws RemoteException;

    IOfflineTransferManager getOfflineTransferManager() throws RemoteException;

    IPublicAccountManager getPublicAccountManager() throws RemoteException;

    IRichMessageManager getRichMessageManager() throws RemoteException;

    ILocalContactManager getLocalContactManager() throws RemoteException;

    ICallerDisplayManager getCallerDisplayManager() throws RemoteException;

    ISystemPropertyManager getSystemPropertyManager() throws RemoteException;

    /** Group chats (not reached by the present screens). */
    IChatRoomManager getChatRoomManager() throws RemoteException;

    abstract class Stub extends Binder implements ICoreService {

        private static final String DESCRIPTOR = "com.renlelia.qixin.service.aidl.ICoreService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ICoreService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof ICoreService ? (ICoreService) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
