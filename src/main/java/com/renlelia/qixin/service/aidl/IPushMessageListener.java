/*
 * Declares the callbacks for a received public-account message and for a change of accounts, and a
 * Stub base whose constructor and asInterface let a listener pass as an IBinder and come back as
 * itself.
 */
package com.renlelia.qixin.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.renlelia.qixin.service.TextMessage;

/**
 * Callback of IPublicAccountManager: public-account messages and account changes. Everything runs
 * in the app's process, so the Stub is a local binder only.
 */
public interface IPushMessageListener extends IInterface {

    void onRecvMessage(TextMessage message) throws RemoteException;

    void onPublicAccountChanged(int type) throws RemoteException;

    abstract class Stub extends Binder implements IPushMessageListener {

        private static final String DESCRIPTOR = "com.renlelia.qixin.service.aidl.IPushMessageListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPushMessageListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Null for a binder registered under another descriptor, or for a remote proxy, which
            // has no local interface.
            return iin instanceof IPushMessageListener ? (IPushMessageListener) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
