/*
 * Runs the soft phone. NativeSipPhone reports registration and call events through the
 * SipEventListener callbacks, and the UI drives the phone through the ISipPhoneManager methods.
 * Calls are tracked in mCalls by their native call id. An outgoing call waits in mPendingCall,
 * with id -1, until adopt gives it the real id. ended() closes each call: it writes the final
 * call-log row, turns the SIP status code into a SipPhoneListener callback, and always finishes
 * with onCallFinish. init must have registered the account before makeCall can succeed, and
 * mPendingCall and mCurrentCall are changed under the lock on this.
 */
package com.renlelia.qixin.service;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.RemoteException;
import android.os.Vibrator;
import android.text.TextUtils;

import com.renlelia.qixin.pjsip.NativeSipPhone;
import com.renlelia.qixin.pjsip.PJSIP_ROLE;
import com.renlelia.qixin.pjsip.SipCall;
import com.renlelia.qixin.pktextension.ConferenceIQ;
import com.renlelia.qixin.providers.CallLogHelper;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.aidl.ISipPhoneManager;
import com.renlelia.qixin.ui.listener.ConferenceCallListener;
import com.renlelia.qixin.ui.listener.SipPhoneListener;
import com.renlelia.qixin.utils.NotificationUtils;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.ResidentInfo;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The soft phone over lib ntxsip (NativeSipPhone). init() asks the server (ConferenceIQ ntxInfo)
 * for the PBX address and registers the user's SIP account (the vcard's, else the server's). Every
 * call gets a call-log row (converseLogs, through CallLogHelper): outgoing 1, incoming 3, missed 4,
 * with its duration when it ends. Conference legs (the PBX gives a member id) go to the
 * ConferenceCallListeners when this user begins or rejoins a conference, otherwise they open the
 * conference screen.
 */
public class SipPhoneManager implements ISipPhoneManager, NativeSipPhone.SipEventListener {

    private static final String TAG = SipPhoneManager.class.getSimpleName();

    /**
     * Call-log types. An outgoing row is CALL_OUT from start to end. An incoming row starts as
     * CALL_IN and ended() changes it to CALL_MISSED when the call was neither connected nor hung
     * up here.
     */
    private static final int CALL_OUT = 1;
    private static final int CALL_IN = 3;
    private static final int CALL_MISSED = 4;

    private final Context mContext;
    private final XmppConnection mXmppConnection;
    private final ConferenceManager mConferenceManager;
    private final NativeSipPhone mPhone;
    /**
     * Copy-on-write lists, so fire can iterate while listeners are added or removed from other
     * threads without a ConcurrentModificationException.
     */
    private final List<SipPhoneListener> mPhoneListeners = new CopyOnWriteArrayList<SipPhoneListener>();
    private final List<ConferenceCallListener> mConfCallListeners = new CopyOnWriteArrayList<ConferenceCallListener>();
    /**
     * Live calls by native call id. An entry is added by onIncomingCall, incomingConferenceLeg or
     * adopt, and removed by ended().
     */
    private final Map<Integer, SipCall> mCalls = new ConcurrentHashMap<Integer, SipCall>();
    /**
     * Ids of calls ended from this side, by hangupCall or by a declined conference leg. ended()
     * counts such a call as ended rather than missed or failed.
     */
    private final Map<Integer, Boolean> mHungUpHere = new ConcurrentHashMap<Integer, Boolean>();
    /**
     * Conference legs given to the ConferenceCallListeners. If one of them disconnects before it
     * connects, those listeners get onConferenceReject.
     */
    private final Map<Integer, Boolean> mHandedOn = new ConcurrentHashMap<Integer, Boolean>();

    /**
     * The call the UI is shown. ended() clears it only if it is still the same object, so a newer
     * call is never dropped.
     */
    private SipCall mCurrentCall;
    /**
     * At most one outgoing call can wait here between makeCall and its native id.
     */
    private SipCall mPendingCall;
    private CallerInfo mCallerInfo;
    /**
     * volatile because these flags are set through the AIDL setters and read in native callbacks
     * on other threads.
     */
    private volatile boolean mBeginConf;
    private volatile boolean mReJoinConf;
    private String mSipAccount = "";
    private Ringtone mRingtone;
    private Thread mInitThread;

    public SipPhoneManager(Context context, XmppConnection xmppConnection, ConferenceManager conferenceManager) {
        mContext = context;
        mXmppConnection = xmppConnection;
        mConferenceManager = conferenceManager;
        mPhone = new NativeSipPhone(this);
    }

    /**
     * Maps an event code to one listener method: 0 through 10 each pick a specific callback, and
     * any other value (ended passes 11) calls onCallFinish. A RemoteException from one listener is
     * logged, and the remaining listeners still get the event.
     */
    private void fire(int what, int cid, int arg) {
        for (SipPhoneListener l : mPhoneListeners) {
            try {
                switch (what) {
                    case 0:
                        l.onIncomingCall(cid);
                        break;
                    case 1:
                        l.onCallOut(cid);
                        break;
                    case 2:
                        l.onCalleeRinging(cid);
                        break;
                    case 3:
                        l.onCallerRequestTerminated(cid, arg);
                        break;
                    case 4:
                        l.onCallerRequestTimeout(cid);
                        break;
                    case 5:
                        l.onCalleeTemporarilyUnavailable(cid);
                        break;
                    case 6:
                        l.onCalleeRejected(cid);
                        break;
                    case 7:
                        l.onCallEnd(cid);
                        break;
                    case 8:
                        l.onCallDisconnElse(cid);
                        break;
                    case 9:
                        l.onAnswerFail(cid);
                        break;
                    case 10:
                        l.onHangupFail(cid);
                        break;
                    default:
                        l.onCallFinish();
                        break;
                }
            } catch (RemoteException e) {
                JeLog.e(TAG, "listener: " + e);
            }
        }
    }

    // ------------------------------------------------------------------ NativeSipPhone events

    @Override
    public void onRegState(int code) {
        // Registration results are only logged. makeCall asks mPhone.isRegistered() instead.
        JeLog.d(TAG, "registration " + mSipAccount + ": " + code);
    }

    /**
     * Handles an incoming call. A positive or zero memberId marks a conference leg. Otherwise the
     * caller is resolved to a jid and a name, a CALL_IN row is written, ringing starts, and the
     * answer screen opens.
     */
    @Override
    public void onIncomingCall(int cid, String from, int memberId, String confSerial) {
        if (memberId >= 0) {
            incomingConferenceLeg(cid, from, memberId, confSerial);
            return;
        }
        // A second ordinary call while one is active is refused with 486 Busy Here. It never
        // enters mCalls, so it gets no call-log row and its later state events are ignored.
        if (isCalling()) {
            mPhone.hangup(cid, 486);
            return;
        }
        VcardHelper vcards = VcardHelper.getHelperInstance(mContext);
        String jid = vcards.getJidBySipAccount(mContext, from);
        if (TextUtils.isEmpty(jid)) {
            // No contact has this SIP account, so the number is matched against phone numbers. If
            // that fails too, jid stays empty and the name is "".
            jid = vcards.matchJidByPhoneNum(mContext, from);
        }
        String name = TextUtils.isEmpty(jid) ? "" : vcards.getNickNameByJid(jid);
        SipCall call = new SipCall(cid, SipCall.TYPE_CALL, PJSIP_ROLE.PJSIP_ROLE_UAS, from, jid, name);
        // The row is written before ringing so its id can go into the intent, and ended() later
        // finishes the same row.
        call.setCallLogId(CallLogHelper.getHelperInstance(mContext).insertCallLog(jid, name, from, CALL_IN,
                call.getStartTime()));
        mCalls.put(cid, call);
        mCurrentCall = call;
        startRingAndVibrate();

        Intent intent = new Intent().setClassName(mContext, "com.renlelia.qixin.ui.InCallActivity");
        intent.setAction("answer_call_action");
        // Needed because mContext is not an Activity context here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("answercall", from);
        intent.putExtra("name", name);
        intent.putExtra("participant", jid);
        intent.putExtra("calllog_id", String.valueOf(call.getCallLogId()));
        intent.putExtra("mcid", cid);
        mContext.startActivity(intent);
        fire(0, cid, 0);
    }

    /**
     * Conference legs get no call-log row, because ended() logs only TYPE_CALL.
     */
    private void incomingConferenceLeg(int cid, String from, int memberId, String confSerial) {
        SipCall call = new SipCall(cid, SipCall.TYPE_CONFERENCE, PJSIP_ROLE.PJSIP_ROLE_UAS, from, "", "");
        mCalls.put(cid, call);
        mCurrentCall = call;
        // mReJoinConf is cleared after one leg, while mBeginConf stays set until
        // setBeginConf(false).
        if (mBeginConf || mReJoinConf) {
            mReJoinConf = false;
            mHandedOn.put(cid, true);
            for (ConferenceCallListener l : mConfCallListeners) {
                try {
                    l.onConferenceCall(cid, memberId);
                } catch (RemoteException e) {
                    JeLog.e(TAG, "listener: " + e);
                }
            }
            return;
        }
        // invited by someone else: the conference screen opens in its incoming view and answers
        Conference conference = null;
        // A RemoteException leaves conference null, so the leg is declined below.
        try {
            conference = mConferenceManager.getConference(confSerial);
            mConferenceManager.setConfSN(confSerial);
        } catch (RemoteException e) {
            JeLog.e(TAG, "conference " + confSerial + ": " + e);
        }
        // No known conference: the leg is declined with 603 Decline and marked as hung up here, so
        // ended() reports onCallEnd.
        if (conference == null) {
            mHungUpHere.put(cid, true);
            mPhone.hangup(cid, 603);
            return;
        }
        startRingAndVibrate();
        Intent intent = new Intent().setClassName(mContext, "com.renlelia.qixin.ui.ConfOperationActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("view_flag", 4);
        intent.putExtra("conference", conference);
        intent.putExtra("cid", cid);
        mContext.startActivity(intent);
    }

    /**
     * Turns a native state change into listener events. An unknown id from a UAC leg while an
     * outgoing call is pending means the native callback came before makeCall got its id back, so
     * the call is adopted here.
     */
    @Override
    public void onCallState(int cid, int state, int code, int role) {
        SipCall call;
        synchronized (this) {
            call = mCalls.get(cid);
            if (call == null && role == PJSIP_ROLE.PJSIP_ROLE_UAC.ordinal() && mPendingCall != null) {
                call = adopt(cid);
            }
        }
        // Unknown ids are ignored; this includes the busy-refused calls.
        if (call == null) {
            return;
        }
        switch (state) {
            case NativeSipPhone.STATE_CALLING:
                fire(1, cid, 0);
                break;
            case NativeSipPhone.STATE_EARLY:
                // Remote ringing is reported only for calls this side placed.
                if (call.getRole() == PJSIP_ROLE.PJSIP_ROLE_UAC) {
                    fire(2, cid, 0);
                }
                break;
            case NativeSipPhone.STATE_CONFIRMED:
                stopRingAndVibrate();
                // The connect time marks the call as connected in ended(), which also measures the
                // duration from it.
                call.setConnectTime(System.currentTimeMillis());
                for (SipPhoneListener l : mPhoneListeners) {
                    try {
                        l.onCallConnected(cid, call.getCallLogId());
                    } catch (RemoteException e) {
                        JeLog.e(TAG, "listener: " + e);
                    }
                }
                break;
            case NativeSipPhone.STATE_DISCONNECTED:
                ended(call, code);
                break;
            default:
                break;
        }
    }

    /** The outgoing call placed by makeCall got its id. */
    private SipCall adopt(int cid) {
        // The caller must hold the lock on this; onCallState and makeCall both do. The pending
        // call's number, jid, name and call-log id move to a new SipCall with the real id.
        // Clearing mPendingCall makes sure the same call is adopted only once.
        SipCall pending = mPendingCall;
        mPendingCall = null;
        SipCall call = new SipCall(cid, SipCall.TYPE_CALL, PJSIP_ROLE.PJSIP_ROLE_UAC, pending.getNumber(),
                pending.getJid(), pending.getName());
        call.setCallLogId(pending.getCallLogId());
        mCalls.put(cid, call);
        mCurrentCall = call;
        return call;
    }

    /**
     * Finishes a call in a fixed order: stop ringing, drop the call from mCalls and mCurrentCall,
     * finish the call log, notify conference listeners, then report the end reason and
     * onCallFinish.
     */
    private void ended(SipCall call, int code) {
        int cid = call.getCid();
        stopRingAndVibrate();
        // Removed before any listener runs, so isCalling() reports no call for this one during the
        // callbacks.
        mCalls.remove(cid);
        boolean here = mHungUpHere.remove(cid) != null;
        synchronized (this) {
            if (mCurrentCall == call) {
                mCurrentCall = null;
            }
        }
        long now = System.currentTimeMillis();
        boolean connected = call.getConnectTime() > 0;
        boolean uas = call.getRole() == PJSIP_ROLE.PJSIP_ROLE_UAS;
        if (call.getCallType() == SipCall.TYPE_CALL && call.getCallLogId() >= 0) {
            // Example: an unanswered incoming call the user hung up is stored as CALL_IN. The same
            // call cancelled by the caller is stored as CALL_MISSED and raises the missed-call
            // notification.
            int type = !uas ? CALL_OUT : (connected || here ? CALL_IN : CALL_MISSED);
            if (type == CALL_MISSED) {
                ResidentInfo missed = new ResidentInfo();
                missed.setMissPhoneInfo();
                NotificationUtils.sendResidentNotification(mContext, missed);
            }
            // Both times are in milliseconds, so the duration is too. Connected at 10000 and ended
            // at 70000 stores 60000; a call that never connected stores 0.
            CallLogHelper.getHelperInstance(mContext).finishCallLog(call.getCallLogId(), type, now,
                    connected ? now - call.getConnectTime() : 0);
        }
        if (mHandedOn.remove(cid) != null && !connected) {
            for (ConferenceCallListener l : mConfCallListeners) {
                try {
                    l.onConferenceReject();
                } catch (RemoteException e) {
                    JeLog.e(TAG, "listener: " + e);
                }
            }
        }
        // A connected or locally ended call reports onCallEnd. Otherwise the SIP code picks the
        // event: 487 gives onCallerRequestTerminated with the role ordinal, 408 gives the timeout
        // event, 480 gives temporarily unavailable, 486 or 603 give rejected, and anything else
        // gives onCallDisconnElse.
        if (connected || here) {
            fire(7, cid, 0);
        } else if (code == 487) {
            fire(3, cid, call.getRole().ordinal());
        } else if (code == 408) {
            fire(4, cid, 0);
        } else if (code == 480) {
            fire(5, cid, 0);
        } else if (code == 486 || code == 603) {
            fire(6, cid, 0);
        } else {
            fire(8, cid, 0);
        }
        fire(11, cid, 0);
    }

    /**
     * DTMF received from the far end is only logged.
     */
    @Override
    public void onDtmf(int cid, String digits) {
        JeLog.d(TAG, "DTMF " + digits + " on call " + cid);
    }

    // ------------------------------------------------------------------ ISipPhoneManager

    @Override
    public void init(String param) throws RemoteException {
        // Registration runs on its own thread because register() waits for the server's answer. A
        // call made while that thread is still alive returns at once.
        synchronized (this) {
            if (mInitThread != null && mInitThread.isAlive()) {
                return;
            }
            mInitThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    register();
                }
            }, "sip-init");
        }
        // Started outside the lock, so a slow start does not block other synchronized methods.
        mInitThread.start();
    }

    /**
     * If the server gives no answer or an error, this logs and returns, and the phone stays
     * unregistered.
     */
    private void register() {
        ConferenceIQ answer = mConferenceManager.request(new ConferenceIQ(ConferenceIQ.NAMESPACE_NTX, "ntxInfo"), IQ.Type.GET);
        if (answer == null || !answer.isOk()) {
            JeLog.e(TAG, "no SIP service: " + (answer == null ? "no answer" : answer.get("message")));
            return;
        }
        // The user's own vcard SIP account comes first; the server's "sip" value is used only when
        // the vcard has none.
        String account = null;
        try {
            Vcard vcard = VcardHelper.getHelperInstance(mContext).getVcardById(
                    StringUtils.parseBareAddress(mXmppConnection.getXmppUser()));
            if (vcard != null && vcard.getSipAccount() != null) {
                account = vcard.getSipAccount().getPhoneNum();
            }
        } catch (RemoteException e) {
            JeLog.e(TAG, "own vcard: " + e);
        }
        if (TextUtils.isEmpty(account)) {
            account = answer.get("sip");
        }
        // Registering again with the same account would cost the live calls, so that case returns
        // here.
        if (mPhone.isRegistered() && account.equals(mSipAccount)) {
            return;     // already on line: a second init (the main screen bound again) keeps the calls
        }
        // The conference flag is true only for the exact text "true". A missing port is passed as
        // 0.
        PrefUtils.saveSipInfoToPreference(mContext, account, answer.get("code"), "true".equals(answer.get("conference")));
        mSipAccount = account;
        if (!mPhone.register(answer.get("host"), answer.getInt("port", 0), account)) {
            JeLog.e(TAG, "SIP registration of " + account + " failed");
        }
    }

    /** Leaves the PBX (the service ends). */
    public void destroy() {
        // Unregisters the SIP account from the PBX.
        mPhone.unregister();
    }

    /**
     * A null listener or one already in the list is ignored.
     */
    @Override
    public void addPhoneListener(SipPhoneListener listener) throws RemoteException {
        if (listener != null && !mPhoneListeners.contains(listener)) {
            mPhoneListeners.add(listener);
        }
    }

    @Override
    public void removePhoneListener(SipPhoneListener listener) throws RemoteException {
        mPhoneListeners.remove(listener);
    }

    @Override
    public void addConferenceCallListener(ConferenceCallListener listener) throws RemoteException {
        if (listener != null && !mConfCallListeners.contains(listener)) {
            mConfCallListeners.add(listener);
        }
    }

    @Override
    public void removeConferenceCallListener(ConferenceCallListener listener) throws RemoteException {
        mConfCallListeners.remove(listener);
    }

    /**
     * Places an outgoing call. It returns false for an empty number, an unregistered phone, a call
     * in progress, a call already pending, or a native failure.
     */
    @Override
    public boolean makeCall(String number, String name, String avatarId, String jid, String displayNum) throws RemoteException {
        if (TextUtils.isEmpty(number) || !mPhone.isRegistered()) {
            return false;
        }
        String shown = TextUtils.isEmpty(displayNum) ? number : displayNum;
        if (TextUtils.isEmpty(jid)) {
            jid = VcardHelper.getHelperInstance(mContext).getJidBySipAccount(mContext, number);
        }
        SipCall pending = new SipCall(-1, SipCall.TYPE_CALL, PJSIP_ROLE.PJSIP_ROLE_UAC, number, jid, name);
        // The check and the setting of mPendingCall happen under one lock, so two concurrent
        // makeCall calls cannot both pass.
        synchronized (this) {
            if (isCalling() || mPendingCall != null) {
                return false;
            }
            // The row stores displayNum when given, else the dialled number.
            pending.setCallLogId(CallLogHelper.getHelperInstance(mContext).insertCallLog(jid, name, shown, CALL_OUT,
                    pending.getStartTime()));
            mPendingCall = pending;
        }
        // Called outside the lock, so native callbacks for this call can run onCallState in the
        // meantime and adopt it first.
        int cid = mPhone.makeCall(number);
        synchronized (this) {
            // Adopts here only if no callback has done it already.
            if (cid >= 0 && mCalls.get(cid) == null && mPendingCall == pending) {
                adopt(cid);
            }
            // Cleared in every case, including a failed call with a negative id.
            if (mPendingCall == pending) {
                mPendingCall = null;
            }
        }
        // A failed dial still closes its row, as CALL_OUT with zero duration.
        if (cid < 0) {
            CallLogHelper.getHelperInstance(mContext).finishCallLog(pending.getCallLogId(), CALL_OUT,
                    System.currentTimeMillis(), 0);
            return false;
        }
        return true;
    }

    /**
     * Ringing stops even when the answer fails. An unknown id or a native failure fires
     * onAnswerFail.
     */
    @Override
    public boolean answerCall(int cid) throws RemoteException {
        stopRingAndVibrate();
        SipCall call = mCalls.get(cid);
        if (call == null || !mPhone.answer(cid)) {
            fire(9, cid, 0);
            return false;
        }
        mCurrentCall = call;
        return true;
    }

    /**
     * An unknown id returns false with no event. The call is marked before the native hangup, so
     * the disconnect event reports onCallEnd; the mark is undone and onHangupFail is fired if the
     * hangup fails.
     */
    @Override
    public boolean hangupCall(int cid) throws RemoteException {
        stopRingAndVibrate();
        if (!mCalls.containsKey(cid)) {
            return false;
        }
        mHungUpHere.put(cid, true);
        if (!mPhone.hangup(cid, 0)) {
            mHungUpHere.remove(cid);
            fire(10, cid, 0);
            return false;
        }
        return true;
    }

    /**
     * A failed send is only logged; the caller gets no result.
     */
    @Override
    public void sendDtmf(int cid, String digits) throws RemoteException {
        if (!mPhone.sendDtmf(cid, digits)) {
            JeLog.w(TAG, "DTMF " + digits + " not sent on call " + cid);
        }
    }

    @Override
    public void setSpeakerMode(boolean on) throws RemoteException {
        AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (audio != null) {
            audio.setSpeakerphoneOn(on);
        }
    }

    /**
     * Only zero is special: 0 mutes the microphone and any other level unmutes it.
     */
    @Override
    public void setConfAdjustRxLevel(float level) throws RemoteException {
        AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (audio != null) {
            audio.setMicrophoneMute(level == 0f);
        }
    }

    @Override
    public CallerInfo getCallerInfo() throws RemoteException {
        return mCallerInfo;
    }

    /**
     * Stored only so that AIDL clients can read it back; nothing else here uses it.
     */
    @Override
    public void setCallerInfo(CallerInfo info) throws RemoteException {
        mCallerInfo = info;
    }

    @Override
    public SipCall getCurrentCall() throws RemoteException {
        return mCurrentCall;
    }

    /**
     * Clears the current call without touching mCalls.
     */
    @Override
    public synchronized void setCurrentCall() throws RemoteException {
        mCurrentCall = null;
    }

    /**
     * A pending outgoing call is not counted here, which is why makeCall also checks mPendingCall.
     */
    @Override
    public boolean isCalling() {
        return mCurrentCall != null || !mCalls.isEmpty();
    }

    /**
     * Ringtone and vibration each follow their own preference. The pattern {0, 1000, 1000} with
     * repeat index 0 vibrates for 1 s and pauses for 1 s from the start, and keeps repeating until
     * it is cancelled.
     */
    private synchronized void startRingAndVibrate() {
        if (PrefUtils.getRing(mContext)) {
            try {
                mRingtone = RingtoneManager.getRingtone(mContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
                if (mRingtone != null) {
                    mRingtone.play();
                }
            } catch (RuntimeException e) {
                JeLog.w(TAG, "no ringtone: " + e);
            }
        }
        if (PrefUtils.getViberate(mContext)) {
            Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(new long[] {0, 1000, 1000}, 0);
            }
        }
    }

    /**
     * The vibrator is cancelled whatever the preference. Both methods are synchronized, so
     * mRingtone is not replaced while it is being stopped.
     */
    @Override
    public synchronized void stopRingAndVibrate() {
        if (mRingtone != null) {
            mRingtone.stop();
            mRingtone = null;
        }
        Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    @Override
    public void setBeginConf(boolean begin) throws RemoteException {
        mBeginConf = begin;
    }

    /**
     * This flag is one-shot: incomingConferenceLeg clears it after handing on the first leg.
     */
    @Override
    public void setReJionConf(boolean rejoin) throws RemoteException {
        mReJoinConf = rejoin;
    }

    /**
     * Rows are deleted by their date text, through CallLogHelper.
     */
    @Override
    public void deleteCallLog(String callDate) throws RemoteException {
        CallLogHelper.getHelperInstance(mContext).deleteCallLog(callDate);
    }
}
