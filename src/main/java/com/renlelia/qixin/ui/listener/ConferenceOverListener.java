/*
 * Empty callback for the end of a conference; subclasses override only what they use.
 */
package com.renlelia.qixin.ui.listener;

import android.os.RemoteException;

import com.renlelia.qixin.service.ConferenceProperty;

/**
 * A conference is over.
 */
public abstract class ConferenceOverListener {

    public void onConferenceOverNotify(ConferenceProperty property) throws RemoteException {
    }
}
