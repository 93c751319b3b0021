package com.renlelia.qixin.service;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.RemoteException;
import android.text.TextUtils;

import com.renlelia.qixin.providers.PublicAccountHelper;
import com.renlelia.qixin.providers.UserDataProvider;
import com.renlelia.qixin.rpc.JSONRPCCallerAux;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IPublicAccountManager;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.SharePrefUtils;

/**
 * Logs the saved account (SharePrefUtils user name and password) in through CoreService's
 * XMPP connection and opens the user's database. Result and progress codes are those the login
 * screen reads.
 */
public class LoginAsyncTask extends AsyncTask<ICoreService, Integer, Integer> {

    private static final String TAG = LoginAsyncTask.class.getSimpleName();

    public static final int RESULT_AUTH_FAILED = 1;
    public static final int RESULT_MODIFY_PASSWORD = 2;
    public static final int RESULT_SUCCESS = 3;

    public static final int PROGRESS_CONNECT_ERROR = 4;
    public static final int PROGRESS_PASSWORD_INCORRECT = 5;
    public static final int PROGRESS_SDCARD_UNMOUNTED = 6;
    public static final int PROGRESS_CONTACTS_FAILED = 7;
    public static final int PROGRESS_NTXINFO_FAILED = 8;
    public static final int PROGRESS_LOGIN_SUCCESS = 12;
    public static final int PROGRESS_LOGIN_ERROR = 13;

    protected final Context mContext;

    public LoginAsyncTask(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    protected Integer doInBackground(ICoreService... params) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            publishProgress(PROGRESS_SDCARD_UNMOUNTED);
        }
        String username = SharePrefUtils.getUsername(mContext);
        String password = SharePrefUtils.getPassword(mContext);
        try {
            XmppConnection connection = (XmppConnection) params[0].getXmppConnection();
            // the database is open before the login, so what the server sends at once can be stored;
            // one left open by another user is closed first, so this user gets a file of their own
            String openDatabase = PrefUtils.getDatabaseNameFromPreferece(mContext);
            if (!TextUtils.isEmpty(openDatabase) && !openDatabase.equals(username)) {
                UserDataProvider.closeUserDB();
            }
            if (!UserDataProvider.createUserDB(mContext, username, username)) {
                publishProgress(PROGRESS_LOGIN_ERROR);
                return RESULT_AUTH_FAILED;
            }
            switch (connection.login(username, password)) {
                case XmppConnection.LOGIN_OK:
                    break;
                case XmppConnection.LOGIN_CONNECT_FAILED:
                    publishProgress(PROGRESS_CONNECT_ERROR);
                    return RESULT_AUTH_FAILED;
                case XmppConnection.LOGIN_AUTH_FAILED:
                    publishProgress(PROGRESS_PASSWORD_INCORRECT);
                    return RESULT_AUTH_FAILED;
                default:
                    publishProgress(PROGRESS_LOGIN_ERROR);
                    return RESULT_AUTH_FAILED;
            }
            SharePrefUtils.saveXMPPUserToPreference(mContext, connection.getXmppUser());
            publishProgress(PROGRESS_LOGIN_SUCCESS);
            if (!((NewOrgManager) params[0].getNewOrgManager()).updateOrg()) {
                publishProgress(PROGRESS_CONTACTS_FAILED);
            }
            // here the areas fetch what the login brings (contacts: PROGRESS_CONTACTS_FAILED on
            // failure, SIP gateway info: PROGRESS_NTXINFO_FAILED), each through its manager
            // public accounts with their presences, the apps and the general configuration
            IPublicAccountManager publicAccountManager = params[0].getPublicAccountManager();
            if (publicAccountManager != null) {
                publicAccountManager.getPublicAccounts(null, 1);
                publicAccountManager.getPublicAccountPresences(PublicAccountHelper.getHelperInstance(mContext).getPublicAccountJids());
            }
            ((AppManager) params[0].getAppManager()).loadApps();
            params[0].getChatRoomManager().getChatRooms(null, null);
            JeLog.i(TAG, "logged in as " + connection.getXmppUser());
            // the server may require a new password first: checkPassword's answer 605
            SyncRpcListener check = new SyncRpcListener();
            JSONRPCCallerAux.getRPCCaller(mContext, check).checkPassword(password);
            check.await();
            return check.errorCode() == 605 ? RESULT_MODIFY_PASSWORD : RESULT_SUCCESS;
        } catch (RemoteException e) {
            JeLog.stackTrace(TAG, e);
            publishProgress(PROGRESS_LOGIN_ERROR);
            return RESULT_AUTH_FAILED;
        }
    }
}
