/*
 * Holds one connection wrapper and a set of managers that share it, and hands each of them to
 * bound clients through a single binder. onCreate builds the wrapper, then builds every manager at
 * once so the getters can answer as soon as a client binds. Each time the wrapper makes a new
 * smack connection, the managers are attached to that connection and the public account manager is
 * rebuilt for it. The casts in the connection step depend on the concrete classes chosen in the
 * first step. onDestroy shuts down the SIP manager and then the connection.
 */
package com.renlelia.qixin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.renlelia.qixin.pktextension.PublicAccountEvent;
import com.renlelia.qixin.pktextension.PublicAccountEventProvider;
import com.renlelia.qixin.pktextension.PublicAccountIQProvider;
import com.renlelia.qixin.pktextension.PublicAccountListGet;
import com.renlelia.qixin.service.AppManager;
import com.renlelia.qixin.service.CallerDisplayManager;
import com.renlelia.qixin.service.ChatRoomManager;
import com.renlelia.qixin.service.ConferenceManager;
import com.renlelia.qixin.service.ContactManager;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.LocalContactManager;
import com.renlelia.qixin.service.NewOrgManager;
import com.renlelia.qixin.service.OfflineTransferManager;
import com.renlelia.qixin.service.PublicAccountManager;
import com.renlelia.qixin.service.RichMessageManager;
import com.renlelia.qixin.service.SessionManager;
import com.renlelia.qixin.service.SipPhoneManager;
import com.renlelia.qixin.service.SystemPropertyManager;
import com.renlelia.qixin.service.VcardManager;
import com.renlelia.qixin.service.VersionManager;
import com.renlelia.qixin.service.XmppConnection;
import com.renlelia.qixin.service.aidl.IAppManager;
import com.renlelia.qixin.service.aidl.ICallerDisplayManager;
import com.renlelia.qixin.service.aidl.IChatRoomManager;
import com.renlelia.qixin.service.aidl.IConferenceManager;
import com.renlelia.qixin.service.aidl.IContactManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.ILocalContactManager;
import com.renlelia.qixin.service.aidl.INewOrgManager;
import com.renlelia.qixin.service.aidl.IOfflineTransferManager;
import com.renlelia.qixin.service.aidl.IPublicAccountManager;
import com.renlelia.qixin.service.aidl.IRichMessageManager;
import com.renlelia.qixin.service.aidl.ISessionManager;
import com.renlelia.qixin.service.aidl.ISipPhoneManager;
import com.renlelia.qixin.service.aidl.ISystemPropertyManager;
import com.renlelia.qixin.service.aidl.IVcardManager;
import com.renlelia.qixin.service.aidl.IVersionManager;
import com.renlelia.qixin.service.aidl.IXmppConnection;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.provider.ProviderManager;

/**
 * The background service: holds the XMPP connection and the managers; the screens reach them
 * through the ICoreService binder. Runs in the app's own process. Bound with BIND_AUTO_CREATE by
 * the login screen, started after a successful login, stopped by MainActivity.
 */
public class CoreService extends Service {

    private static final String TAG = CoreService.class.getSimpleName();

    /**
     * Created in onCreate before any manager, because every manager that takes it is built after
     * it; the binder also returns this same object to clients.
     */
    private XmppConnection mXmppConnection;

    /**
     * Assigned only in createManagers(XMPPConnection), so it stays null until the first smack
     * connection exists and is replaced by a new instance for each later connection.
     */
    private IPublicAccountManager mPublicAccountManager;
    private ISessionManager mSessionManagerIf;
    private IAppManager mAppManager;
    private IConferenceManager mConferenceManager;
    private IContactManager mContactManager;
    private IVcardManager mVcardManager;
    private INewOrgManager mNewOrgManager;
    private ISipPhoneManager mSipPhoneManager;
    private IVersionManager mVersionManager;
    private IOfflineTransferManager mOfflineTransferManager;
    private IRichMessageManager mRichMessageManagerIf;
    private ILocalContactManager mLocalContactManager;
    private ICallerDisplayManager mCallerDisplayManager;
    private ISystemPropertyManager mSystemPropertyManager;
    /**
     * Same object as mSessionManagerIf, kept under its concrete type so in-process code and
     * listen() can reach methods outside the binder interface; likewise mRichMessageManager.
     */
    public SessionManager mSessionManager;
    public RichMessageManager mRichMessageManager;
    private IChatRoomManager mChatRoomManager;

    /**
     * One stub shared by every client; each getter returns the current field, so a client that
     * cached a manager keeps the old instance after a field is reassigned.
     */
    private final ICoreService.Stub mBinder = new ICoreService.Stub() {

        @Override
        public boolean isStarted() throws RemoteException {
            // mXmppConnection is set in onCreate, which the system runs before onBind, so a bound
            // client never meets it null.
            return mXmppConnection.isStarted();
        }

        @Override
        public IXmppConnection getXmppConnection() throws RemoteException {
            return mXmppConnection;
        }

        @Override
        public ISessionManager getSessionManager() throws RemoteException {
            return mSessionManagerIf;
        }

        @Override
        public IAppManager getAppManager() throws RemoteException {
            return mAppManager;
        }

        @Override
        public IConferenceManager getConferenceManager() throws RemoteException {
            return mConferenceManager;
        }

        @Override
        public IContactManager getContactManager() throws RemoteException {
            return mContactManager;
        }

        @Override
        public IVcardManager getVcardManager() throws RemoteException {
            return mVcardManager;
        }

        @Override
        public INewOrgManager getNewOrgManager() throws RemoteException {
            return mNewOrgManager;
        }

        @Override
        public ISipPhoneManager getSipPhoneManager() throws RemoteException {
            return mSipPhoneManager;
        }

        @Override
        public IVersionManager getVersionManager() throws RemoteException {
            return mVersionManager;
        }

        @Override
        public IOfflineTransferManager getOfflineTransferManager() throws RemoteException {
            return mOfflineTransferManager;
        }

        @Override
        public IPublicAccountManager getPublicAccountManager() throws RemoteException {
            // Returns null until the wrapper has reported its first connection (see
            // mPublicAccountManager).
            return mPublicAccountManager;
        }

        @Override
        public IRichMessageManager getRichMessageManager() throws RemoteException {
            return mRichMessageManagerIf;
        }

        @Override
        public ILocalContactManager getLocalContactManager() throws RemoteException {
            return mLocalContactManager;
        }

        @Override
        public ICallerDisplayManager getCallerDisplayManager() throws RemoteException {
            return mCallerDisplayManager;
        }

        @Override
        public ISystemPropertyManager getSystemPropertyManager() throws RemoteException {
            return mSystemPropertyManager;
        }

        @Override
        public IChatRoomManager getChatRoomManager() throws RemoteException {
            return mChatRoomManager;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        JeLog.d(TAG, "onCreate");
        // The listener calls the field-based overload below, which casts and uses the managers
        // built by createManagers() on the next line, so those managers must exist before a
        // connection is reported.
        mXmppConnection = new XmppConnection(this, new XmppConnection.OnConnectionCreatedListener() {
            @Override
            public void onConnectionCreated(XMPPConnection connection) {
                createManagers(connection);
            }
        });
        createManagers();
    }

    /** Managers that need no XMPP connection: one line each. */
    private void createManagers() {
        // Construction order follows the dependencies: VcardManager comes before the contact,
        // organisation and local-contact managers, SessionManager before the rich-message and
        // chat-room managers, and ConferenceManager before SipPhoneManager.
        mConferenceManager = new ConferenceManager(this, mXmppConnection);
        mVcardManager = new VcardManager(this, mXmppConnection);
        mContactManager = new ContactManager(this, (VcardManager) mVcardManager);
        mNewOrgManager = new NewOrgManager(this, mXmppConnection, (VcardManager) mVcardManager, (ContactManager) mContactManager);
        mLocalContactManager = new LocalContactManager(this, (VcardManager) mVcardManager);
        // The instance is stored twice: under its concrete type, for listen() and direct calls,
        // and under its interface, for the binder.
        mSessionManager = new SessionManager(this, mXmppConnection);
        mSessionManagerIf = mSessionManager;
        mRichMessageManager = new RichMessageManager(this, mXmppConnection, mSessionManager);
        mRichMessageManagerIf = mRichMessageManager;
        mOfflineTransferManager = new OfflineTransferManager(this, mXmppConnection);
        mChatRoomManager = new ChatRoomManager(this, mXmppConnection, mSessionManager);
        mSipPhoneManager = new SipPhoneManager(this, mXmppConnection, (ConferenceManager) mConferenceManager);
        mCallerDisplayManager = new CallerDisplayManager(this);
        mAppManager = new AppManager(this);
        mVersionManager = new VersionManager(this);
        mSystemPropertyManager = new SystemPropertyManager(this, mXmppConnection);
    }

    /**
     * Managers that work on the XMPP connection: one line each. Called once per new smack
     * connection, after it connected and before the login (so their packet listeners hear what
     * the server sends right after it).
     */
    private void createManagers(XMPPConnection connection) {
        ((ConferenceManager) mConferenceManager).listen(connection);
        ((VcardManager) mVcardManager).listen(connection);
        ((ContactManager) mContactManager).listen(connection);
        ((NewOrgManager) mNewOrgManager).listen(connection);
        // listen() is given each new connection; the managers themselves are not recreated, so any
        // state they hold carries over from one connection to the next.
        mSessionManager.listen(connection);
        mRichMessageManager.listen(connection);
        ((ChatRoomManager) mChatRoomManager).listen(connection);
        ((AppManager) mAppManager).listen(connection);
        ((VersionManager) mVersionManager).listen(connection);
        // ProviderManager is a process-wide smack singleton, so these registrations run again for
        // every new connection under the same element and namespace keys.
        ProviderManager.getInstance().addIQProvider(PublicAccountListGet.ELEMENT, PublicAccountListGet.NAMESPACE,
                new PublicAccountIQProvider());
        ProviderManager.getInstance().addExtensionProvider(PublicAccountEvent.ELEMENT, PublicAccountEvent.NAMESPACE,
                new PublicAccountEventProvider());
        // Unlike the other managers, this one takes the connection in its constructor, so a fresh
        // instance replaces the previous one each time.
        mPublicAccountManager = new PublicAccountManager(this, connection);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every intent gets the same binder, whatever its contents.
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After the process is killed the system does not restart the service by itself; it comes
        // back only through a new bind or start.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The SIP manager is shut down before the connection wrapper is destroyed, then the
        // framework's own teardown runs last.
        JeLog.d(TAG, "onDestroy");
        ((SipPhoneManager) mSipPhoneManager).destroy();
        mXmppConnection.destroy();
        super.onDestroy();
    }
}
