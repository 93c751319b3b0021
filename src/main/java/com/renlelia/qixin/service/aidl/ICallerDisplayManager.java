package com.renlelia.qixin.service.aidl;

import android.os.RemoteException;

/**
 * Shows who is calling on the phone's own (GSM) line. Reached through
 * ICoreService.getCallerDisplayManager().
 */
public interface ICallerDisplayManager {

    /** Stops following the phone line's state. */
    void stopTelephoneListen() throws RemoteException;
}
