package com.renlelia.qixin.service.aidl;

import android.os.RemoteException;

/**
 * The phone-book contacts imported into table localContact.
 */
public interface ILocalContactManager {

    /** Reloads the contacts from the table (and sends them to the server if they changed). */
    void loadFromDB() throws RemoteException;
}
