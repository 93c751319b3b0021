package com.renlelia.qixin.service.aidl;

import android.os.RemoteException;

import com.renlelia.qixin.service.ArchiveMessage;

import java.util.List;

/**
 * Rich messages (files, images, voice, news) and the message state kept by the server: the
 * processed receipts and the archived messages.
 */
public interface IRichMessageManager {

    /** The conversation with bareJid was read here: clears its unread count and tells the server. */
    void handleMessageStateById(String bareJid) throws RemoteException;

    /** Deletes the listed archived messages (offline files, room shared files) on the server. */
    void delSingleArchiveMessageList(List<ArchiveMessage> archiveMessages) throws RemoteException;
}
