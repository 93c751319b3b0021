package com.renlelia.qixin.service.aidl;

import android.os.RemoteException;

import com.renlelia.qixin.service.CallTimeLimit;
import com.renlelia.qixin.service.ConfMemberInfo;
import com.renlelia.qixin.service.Conference;
import com.renlelia.qixin.service.ConferenceProperty;
import com.renlelia.qixin.service.Participator;
import com.renlelia.qixin.ui.listener.ConferenceListener;
import com.renlelia.qixin.ui.listener.ConferenceOverListener;

import java.util.List;

/**
 * Phone conferences run by the conference server: begin, members, control, end, the list of
 * conferences and the user's call minutes. Reached through ICoreService.getConferenceManager().
 */
public interface IConferenceManager {

    void addConferenceListener(ConferenceListener listener) throws RemoteException;

    void removeConferenceListener(ConferenceListener listener) throws RemoteException;

    void addConferenceOverListener(ConferenceOverListener listener) throws RemoteException;

    void removeConferenceOverListener(ConferenceOverListener listener) throws RemoteException;

    /** Begins the conference; on success getConfSN() and getConfId() are set. */
    void makeConference(ConferenceProperty property) throws RemoteException;

    boolean finishConference(String confSN) throws RemoteException;

    String getConfSN() throws RemoteException;

    void setConfSN(String confSN) throws RemoteException;

    String getConfId() throws RemoteException;

    String getQueryConfSN() throws RemoteException;

    String getReJoinConfSN() throws RemoteException;

    void setReJoinConfSN(String confSN) throws RemoteException;

    int getVersion() throws RemoteException;

    void setVersion(int version) throws RemoteException;

    List<Conference> getConfList() throws RemoteException;

    /** @return the conference's members, or null when it is over or unknown */
    ConferenceProperty getConfMembers(String confSN, String sipAccount, int type) throws RemoteException;

    /** The live member list of the conference being set up or run. */
    List<ConfMemberInfo> getMembersList() throws RemoteException;

    void clearMembersList() throws RemoteException;

    void clearModifyNameList() throws RemoteException;

    boolean addCallMember(Participator participator) throws RemoteException;

    boolean callBack(String confSN, Participator participator) throws RemoteException;

    boolean confMemberHangUp(int memberId) throws RemoteException;

    boolean delMemberNumber(String confSN, List<Participator> participators) throws RemoteException;

    boolean editMemberCallNumber(Participator participator) throws RemoteException;

    boolean enableSpeak(int memberId) throws RemoteException;

    boolean disableSpeak(int memberId, String name) throws RemoteException;

    /** 0 mutes everyone, 1 lets everyone speak. */
    boolean advancedConfCtrl(int mode) throws RemoteException;

    CallTimeLimit checkAvailMinute() throws RemoteException;

    String getResultMessage() throws RemoteException;

    /** The conference is over for this user: records it and tells the listeners. */
    void fireConferenceSavedListener() throws RemoteException;
}
