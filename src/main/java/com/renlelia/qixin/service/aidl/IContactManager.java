package com.renlelia.qixin.service.aidl;

import android.os.RemoteException;

import com.renlelia.qixin.service.PickList;
import com.renlelia.qixin.ui.listener.MsgInviteUserListener;
import com.renlelia.qixin.ui.listener.MsgRemoveUserListener;
import com.renlelia.qixin.ui.listener.UserInfoListener;

/**
 * Contacts: the pickers' pick list and the server's pushes about the user's account.
 */
public interface IContactManager {

    void addUserStatusChanged(UserInfoListener listener) throws RemoteException;

    void removeUserStatusChanged(UserInfoListener listener) throws RemoteException;

    void addMsgInviteUserListener(MsgInviteUserListener listener) throws RemoteException;

    void removeMsgInviteUserListener(MsgInviteUserListener listener) throws RemoteException;

    void addMsgRemoveUserListener(MsgRemoveUserListener listener) throws RemoteException;

    void removeMsgRemoveUserListener(MsgRemoveUserListener listener) throws RemoteException;

    /** The contacts picked for a chat group or a conference (a live list shared by the screens). */
    PickList getPickList() throws RemoteException;

    /** Stops the server's reports of changes of jid's card (asked by getVcards with subscribe). */
    void unSubscribe(String jid) throws RemoteException;
}
