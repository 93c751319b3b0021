package com.renlelia.qixin.service.aidl;

import android.os.RemoteException;

/**
 * Conversations: sends text messages and keeps the session list (table sessions) in step with
 * what is sent and received. The screens cast it to service.SessionManager.
 */
public interface ISessionManager {

    /** Sends body to participant (a user or a room JID); returns the packet id of the stored message. */
    String sendMessage(String participant, String body) throws RemoteException;

    /** Removes the conversation's row from the session list and its unread mark. */
    void destroySession(String participant) throws RemoteException;
}
