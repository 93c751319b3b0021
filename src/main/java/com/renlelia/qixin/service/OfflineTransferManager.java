/*
 * Fetches the server's list of offline or group-shared files for one conversation, stores each new
 * file locally, and refuses single files on the server. Both list calls go through fetch. It sends
 * a synchronous archive IQ, skips items that have no id or are already stored, and inserts one
 * offlineFiles row and one basemessages row per new file. Refusals go through a per-participant
 * OfflineTransfer cached in mTransfers, which sends a refuse IQ and marks the local row refused
 * only after an ok answer. Each network call returns silently when there is no authenticated
 * connection.
 */
package com.renlelia.qixin.service;

import android.content.ContentValues;
import android.content.Context;
import android.os.RemoteException;

import com.renlelia.qixin.pktextension.JeExtensionIQ;
import com.renlelia.qixin.providers.BaseMessageHelper;
import com.renlelia.qixin.providers.OfflineFileHelper;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.service.aidl.IOfflineTransfer;
import com.renlelia.qixin.service.aidl.IOfflineTransferManager;
import com.renlelia.qixin.service.aidl.ISessionManager;
import com.renlelia.qixin.utils.DateUtils;
import com.renlelia.qixin.utils.Utils;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Offline files: the files the server keeps for a conversation, listed from its archive
 * ({@code <jeExtension xmlns=NAMESPACE_ARCHIVE><list type="offlineFile"|"chatRoomSharedFile"
 * with=JID start=ms end=ms/>}, answered with {@code <file id name size downloadURL from timestamp
 * status/>} items) into offlineFiles rows (oid = the server's file id, one basemessages row each).
 * Besides OfflineFileHelper's 0 done, 1 transferring, 2 interrupted, a row's status is
 * STATUS_WAITING (on the server, not received yet) or STATUS_REFUSED; the files screen hides
 * statuses 3, 5, 6, 7, 9 and 10 from its edit mode, so a refused file cannot be picked.
 */
public class OfflineTransferManager implements IOfflineTransferManager {

    private static final String TAG = OfflineTransferManager.class.getSimpleName();
    private static final long TIMEOUT = 10000;

    /**
     * Status for a received file still on the server; RichMessageManager stores the same value for
     * file items that arrive inside rich messages.
     */
    public static final int STATUS_WAITING = 4;
    /**
     * Set either when the server lists a file with status "refused" or after refuseOffineFile gets
     * an ok answer.
     */
    public static final int STATUS_REFUSED = 9;

    private final Context mContext;
    private final XmppConnection mXmppConnection;
    /**
     * One OfflineTransfer per participant string, created on first use and kept for the manager's
     * lifetime; keys are the participant exactly as passed, so two spellings of one jid give two
     * entries.
     */
    private final Map<String, OfflineTransfer> mTransfers = new ConcurrentHashMap<String, OfflineTransfer>();

    public OfflineTransferManager(Context context, XmppConnection xmppConnection) {
        mContext = context;
        mXmppConnection = xmppConnection;
    }

    @Override
    public IOfflineTransfer getTransfer(String participant) throws RemoteException {
        // Returns the cached transfer or creates and stores a new one, so repeated calls for the
        // same participant share one object.
        OfflineTransfer transfer = mTransfers.get(participant);
        if (transfer == null) {
            transfer = new OfflineTransfer(participant);
            mTransfers.put(participant, transfer);
        }
        return transfer;
    }

    @Override
    public void getOfflineFiles(ISessionManager sessionManager, String participant, String lastTimeStamp, int type)
            throws RemoteException {
        fetch(sessionManager, "offlineFile", participant, lastTimeStamp, type);
    }

    @Override
    public void getSharedOwnFiles(ISessionManager sessionManager, String lastTimeStamp, String participant, int type)
            throws RemoteException {
        // The two list calls differ only in the list type sent; getSharedOwnFiles takes
        // lastTimeStamp before participant, while fetch takes participant first, so the arguments
        // are swapped here on purpose.
        fetch(sessionManager, "chatRoomSharedFile", participant, lastTimeStamp, type);
    }

    private void fetch(ISessionManager sessionManager, String fileType, String participant, String lastTimeStamp, int type) throws RemoteException {
        XMPPConnection connection = mXmppConnection.getConnection();
        // Without an authenticated connection nothing is requested or stored, and the caller gets
        // no error.
        if (connection == null || !connection.isAuthenticated()) {
            return;
        }
        // DateUtils derives the time window from lastTimeStamp and type. Only a two-element result
        // with a non-null start bounds the request; otherwise start and end are left out of the
        // IQ.
        List<Date> dates = DateUtils.getArchiveMsgDates(mContext, lastTimeStamp, type);
        JeExtensionIQ iq = new JeExtensionIQ(JeExtensionIQ.NAMESPACE_ARCHIVE, "list").put("type", fileType)
                .put("with", participant);
        if (dates.size() == 2 && dates.get(0) != null) {
            // getTime gives milliseconds since the epoch, e.g. a window from 1000 to 5000 adds
            // start 1000 and end 5000 to the request.
            iq.put("start", dates.get(0).getTime()).put("end", dates.get(1).getTime());
        }
        iq.setTo(connection.getServiceName());
        IQ answer = Utils.syncSendIQ(connection, iq, IQ.Type.GET, TIMEOUT);
        // Any answer other than an ok JeExtensionIQ, including null after the timeout, is logged
        // and ends the fetch with nothing stored.
        if (!(answer instanceof JeExtensionIQ) || !((JeExtensionIQ) answer).isOk()) {
            JeLog.e(TAG, "no offline files for " + participant);
            return;
        }
        String me = mXmppConnection.getBareXmppUser();
        for (Map<String, String> file : ((JeExtensionIQ) answer).getItems("file")) {
            String id = file.get("id");
            // Deduplicates on the server id, so repeated fetches over an overlapping window add no
            // second row. The ISessionManager passed in must be a SessionManager, or this cast
            // throws.
            if (id == null || ((SessionManager) sessionManager).isStored(UserDataMeta.OfflineFilesTable.CONTENT_URI, "oid", id)) {
                continue;
            }
            String from = StringUtils.parseBareAddress(file.get("from"));
            // A file counts as sent when its bare from address equals this account's bare jid;
            // that one decision drives direction, islocal and the default status below.
            boolean sent = me.equals(from);
            // A missing or malformed timestamp parses to 0, so such a file is dated at the epoch.
            Date time = new Date(parseLong(file.get("timestamp")));
            ContentValues values = new ContentValues();
            values.put("oid", id);
            values.put("account", me);
            values.put("peer", participant);
            values.put("direction", sent ? 1 : 0);
            // The server id fills both oid, which the duplicate check above tests, and fileid.
            values.put("fileid", id);
            values.put("filename", file.get("name"));
            values.put("filesize", parseLong(file.get("size")));
            values.put("transfer_size", 0);
            values.put("progress", 0);
            // A server status of "refused" wins; otherwise own files are done and others wait.
            // E.g. a file from the peer with no status stores 4, and the same file with status
            // refused stores 9.
            values.put("status", "refused".equals(file.get("status")) ? STATUS_REFUSED
                    : sent ? OfflineFileHelper.STATUS_DONE : STATUS_WAITING);
            values.put("iserror", 0);
            values.put("islocal", sent ? 1 : 0);
            values.put("senderId", from);
            values.put("senderName", file.get("senderName"));
            values.put("timestamp", DateUtils.getDateString(time));
            values.put("download_url", file.get("downloadURL"));
            mContext.getContentResolver().insert(UserDataMeta.OfflineFilesTable.CONTENT_URI, values);

            // The basemessages entry uses the same server id as its bid, so the two rows share one
            // id.
            BaseMessage base = new BaseMessage(id);
            base.setType(BaseMessage.TYPE_OFFLINE_FILE);
            base.setAccout(me);
            base.setParticipant(participant);
            base.setTimeStamp(time);
            base.setDirection(sent ? 1 : 0);
            BaseMessageHelper.getHelperInstance(mContext).addMessage(base, participant);
        }
    }

    /**
     * Returns 0 instead of throwing for null or non-numeric input, e.g. a missing size attribute
     * or "abc" both give 0.
     */
    private static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (Exception e) {
            return 0;
        }
    }

    /** The offline-file transfers with one participant. */
    private class OfflineTransfer implements IOfflineTransfer {

        /**
         * Sent as the with attribute of every refuse request from this transfer.
         */
        private final String mParticipant;

        OfflineTransfer(String participant) {
            mParticipant = participant;
        }

        @Override
        public void refuseOffineFile(OfflineFile file) throws RemoteException {
            XMPPConnection connection = mXmppConnection.getConnection();
            // A null file or a missing or unauthenticated connection is ignored without a request.
            if (file == null || connection == null || !connection.isAuthenticated()) {
                return;
            }
            JeExtensionIQ iq = new JeExtensionIQ(JeExtensionIQ.NAMESPACE_ARCHIVE, "refuse").put("id", file.getFileId())
                    .put("with", mParticipant);
            iq.setTo(connection.getServiceName());
            IQ answer = Utils.syncSendIQ(connection, iq, IQ.Type.SET, TIMEOUT);
            // The local row changes only after the server confirms, so a failed or timed-out
            // refusal leaves the stored status as it was.
            if (!(answer instanceof JeExtensionIQ) || !((JeExtensionIQ) answer).isOk()) {
                JeLog.e(TAG, "refuse failed: " + file.getFileId());
                return;
            }
            ContentValues values = new ContentValues();
            values.put("status", STATUS_REFUSED);
            // Matching on account as well as oid leaves rows with the same oid that belong to
            // other accounts on the device untouched.
            mContext.getContentResolver().update(UserDataMeta.OfflineFilesTable.CONTENT_URI, values, "oid=? and account=?",
                    new String[] { file.getOid(), mXmppConnection.getBareXmppUser() });
        }
    }
}
