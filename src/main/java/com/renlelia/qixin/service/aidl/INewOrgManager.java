package com.renlelia.qixin.service.aidl;

import android.os.RemoteException;

import com.renlelia.qixin.ui.listener.NewOrgListener;

/**
 * The organisation (tenements, departments, members, positions, display rules): downloaded as a
 * file and written into the database; org pushes go to the listeners.
 */
public interface INewOrgManager {

    String NO_AVAILABLE_VERSION = "no_available_version";

    void addNewOrgListener(NewOrgListener listener) throws RemoteException;

    void removeNewOrgListener(NewOrgListener listener) throws RemoteException;

    /**
     * The URL of the organisation file newer than the stored one; NO_AVAILABLE_VERSION if the stored
     * one is current; null if the server did not answer. tid null means all the user's tenements.
     */
    String requireOrgDownLoadUrl(String tid, int type) throws RemoteException;

    /** Downloads the file; its local path, or null. */
    String downloadOrgFile(String url) throws RemoteException;

    /** Reads the downloaded file; false if it is not an organisation file. */
    boolean parseJsonFile(String path) throws RemoteException;

    /** Replaces the organisation in the database by the one last parsed. */
    void DataBaseSync() throws RemoteException;
}
