package com.renlelia.qixin.service.aidl;

import android.os.RemoteException;

import com.renlelia.qixin.pjsip.SipCall;
import com.renlelia.qixin.service.CallerInfo;
import com.renlelia.qixin.ui.listener.ConferenceCallListener;
import com.renlelia.qixin.ui.listener.SipPhoneListener;

/**
 * The soft phone: registers the user's SIP account, places, answers and ends calls, and keeps
 * the call logs. Reached through ICoreService.getSipPhoneManager().
 */
public interface ISipPhoneManager {

    /** Registers the own SIP account (from the user's vcard) at the PBX. */
    void init(String param) throws RemoteException;

    void addPhoneListener(SipPhoneListener listener) throws RemoteException;

    void removePhoneListener(SipPhoneListener listener) throws RemoteException;

    void addConferenceCallListener(ConferenceCallListener listener) throws RemoteException;

    void removeConferenceCallListener(ConferenceCallListener listener) throws RemoteException;

    boolean makeCall(String number, String name, String avatarId, String jid, String displayNum) throws RemoteException;

    boolean answerCall(int cid) throws RemoteException;

    boolean hangupCall(int cid) throws RemoteException;

    void sendDtmf(int cid, String digits) throws RemoteException;

    void setSpeakerMode(boolean on) throws RemoteException;

    /** 0 mutes the microphone, 1.0 restores it. */
    void setConfAdjustRxLevel(float level) throws RemoteException;

    CallerInfo getCallerInfo() throws RemoteException;

    void setCallerInfo(CallerInfo info) throws RemoteException;

    /** @return the call in progress, or null */
    SipCall getCurrentCall() throws RemoteException;

    /** Forgets the call in progress. */
    void setCurrentCall() throws RemoteException;

    boolean isCalling() throws RemoteException;

    void stopRingAndVibrate() throws RemoteException;

    /** The next call from the conference server is this user's leg of the conference he begins. */
    void setBeginConf(boolean begin) throws RemoteException;

    /** The next call from the conference server rejoins a conference. */
    void setReJionConf(boolean rejoin) throws RemoteException;

    /** Deletes the call-log row that started at callDate (the starttime text). */
    void deleteCallLog(String callDate) throws RemoteException;
}
