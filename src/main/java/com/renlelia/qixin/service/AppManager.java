package com.renlelia.qixin.service;

import android.content.Context;
import android.os.RemoteException;

import com.renlelia.qixin.pktextension.AppListIQ;
import com.renlelia.qixin.providers.AppHelper;
import com.renlelia.qixin.service.aidl.IAppManager;
import com.renlelia.qixin.ui.listener.AppUpdateListener;
import com.renlelia.qixin.utils.Utils;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.ProviderManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The apps of the user's tenements and public accounts: fetched from the server after the login
 * into AppHelper's rows (an app not stored before is new), marked read when opened.
 */
public class AppManager implements IAppManager {

    private static final String TAG = AppManager.class.getSimpleName();

    private final Context mContext;
    private XMPPConnection mConnection;
    private final List<AppUpdateListener> mListeners = new CopyOnWriteArrayList<AppUpdateListener>();

    public AppManager(Context context) {
        mContext = context;
        ProviderManager.getInstance().addIQProvider(AppListIQ.ELEMENT, AppListIQ.NAMESPACE, new AppListIQ.Provider());
    }

    /** Works on this smack connection from now on. */
    public void listen(XMPPConnection connection) {
        mConnection = connection;
    }

    /**
     * Replaces the stored apps with the server's list (stored apps keep their new flag, apps the
     * server no longer lists are deleted) and tells the listeners; false when the server did not answer.
     */
    public boolean loadApps() {
        IQ answer = mConnection == null ? null : Utils.syncSendIQ(mConnection, new AppListIQ(), IQ.Type.GET, 10 * 1000L);
        if (!(answer instanceof AppListIQ)) {
            JeLog.w(TAG, "no app list from the server");
            return false;
        }
        AppHelper helper = AppHelper.getHelperInstance(mContext);
        Set<String> appIds = new HashSet<String>();
        for (AppAgent app : ((AppListIQ) answer).getApps()) {
            appIds.add(app.getAppId());
            if (helper.isExist(app.getAppId())) {
                helper.updateApp(app);
            } else {
                app.setIsNew(true);
                helper.addApp(app);
            }
        }
        for (AppAgent app : helper.getApps()) {
            if (!appIds.contains(app.getAppId())) {
                helper.delApp(app.getAppId());
            }
        }
        for (AppUpdateListener listener : mListeners) {
            try {
                listener.onAppListUpdate();
            } catch (RemoteException e) {
                JeLog.stackTrace(TAG, e);
            }
        }
        return true;
    }

    @Override
    public void addAppUpdateListener(AppUpdateListener listener) throws RemoteException {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    @Override
    public void removeAppUpdateListener(AppUpdateListener listener) throws RemoteException {
        mListeners.remove(listener);
    }

    @Override
    public void readApps(String appId) throws RemoteException {
        AppHelper.getHelperInstance(mContext).updateNewState(appId, false);
        for (AppUpdateListener listener : mListeners) {
            listener.onAppNewStateChange(appId);
        }
    }
}
