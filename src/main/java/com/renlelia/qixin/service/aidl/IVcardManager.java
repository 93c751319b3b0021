package com.renlelia.qixin.service.aidl;

import android.os.RemoteException;

import com.renlelia.qixin.service.JeMap;
import com.renlelia.qixin.service.Vcard;

/**
 * Name cards (vcard-temp) of the organisation's people, kept in table vcards.
 */
public interface IVcardManager {

    /** The card as stored, with the person's positions; null if none is stored. */
    Vcard getVcardFromDB(String jid) throws RemoteException;

    /**
     * Fetches the cards whose version on the server differs from the given one (jid to local
     * version, "0" for none) and stores them; with subscribe, the server also reports later
     * changes of these cards until unsubscribed or the connection is lost.
     */
    void getVcards(JeMap jidToVersion, boolean subscribe) throws RemoteException;

    /** Uploads the picture to the file server, saves its URL in the own card; the URL, or null. */
    String upLoadAvatar(String localPath) throws RemoteException;

    /** Forgets the subscriptions (the server drops them with the connection). */
    void clearVcardSubscribe() throws RemoteException;

    /** Saves the own card's nickname, English name, sex and signature on the server; true if saved. */
    boolean saveMyVcard(Vcard vcard) throws RemoteException;
}
