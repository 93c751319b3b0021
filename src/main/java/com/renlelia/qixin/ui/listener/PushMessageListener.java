/*
 * Extends the AIDL stub, so an instance is itself a binder that can be registered with the
 * service; both callbacks do nothing unless overridden.
 */
package com.renlelia.qixin.ui.listener;

import android.os.RemoteException;

import com.renlelia.qixin.service.TextMessage;
import com.renlelia.qixin.service.aidl.IPushMessageListener;

/** Told by IPublicAccountManager about public-account messages and account changes (3 = deleted). */
public abstract class PushMessageListener extends IPushMessageListener.Stub {

    @Override
    public void onRecvMessage(TextMessage message) throws RemoteException {
    }

    @Override
    public void onPublicAccountChanged(int type) throws RemoteException {
    }
}
