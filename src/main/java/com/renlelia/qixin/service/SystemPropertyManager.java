package com.renlelia.qixin.service;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;

import com.renlelia.qixin.rpc.JSONRPCCallerAux;
import com.renlelia.qixin.service.aidl.ISystemPropertyManager;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.utils.SharePrefUtils;

/**
 * The server's settings for the client: system properties (from the XMPP connection) and the
 * general configuration (utils.client.getGeneralConfig), kept where SharePrefUtils.getGeneralConfig
 * reads it.
 */
public class SystemPropertyManager implements ISystemPropertyManager {

    private static final String TAG = SystemPropertyManager.class.getSimpleName();

    private final Context mContext;
    private final IXmppConnection mXmppConnection;

    public SystemPropertyManager(Context context, IXmppConnection xmppConnection) {
        mContext = context;
        mXmppConnection = xmppConnection;
    }

    /** Fetches the whole general configuration and stores it; on a background thread. */
    public static void loadGeneralConfig(Context context) {
        SyncRpcListener listener = new SyncRpcListener();
        JSONRPCCallerAux.getRPCCaller(context, listener).getGeneralCfg("");
        String config = listener.await();
        if (config == null) {
            JeLog.w(TAG, "no general configuration from the server");
            return;
        }
        SharePrefUtils.saveGeneralConfig(context, config);
    }

    @Override
    public String getExternalUrl(String key, String name) throws RemoteException {
        String url = mXmppConnection.getSystemProperty(key);
        return TextUtils.isEmpty(url) ? SharePrefUtils.getGeneralConfig(mContext, name) : url;
    }
}
