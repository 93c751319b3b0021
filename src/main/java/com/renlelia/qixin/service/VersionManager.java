/*
 * Learns of newer app versions in two ways. listen hooks a packet listener onto a smack connection
 * for pushed VersionUpdate extensions, and checkVersion asks over JSON-RPC and waits for the
 * answer. Both paths build a Version and pass it to rememberVersion, which compares it with the
 * installed version and stores the outcome in shared preferences. Pushed versions also go to every
 * registered VersionListener, while checkVersion only returns its result.
 */
package com.renlelia.qixin.service;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;

import com.renlelia.qixin.pktextension.VersionUpdate;
import com.renlelia.qixin.pktextension.VersionUpdateProvider;
import com.renlelia.qixin.rpc.JSONRPCCallerAux;
import com.renlelia.qixin.service.aidl.IVersionManager;
import com.renlelia.qixin.ui.listener.VersionListener;
import com.renlelia.qixin.utils.SharePrefUtils;
import com.renlelia.qixin.utils.VersionUtils;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.ProviderManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * New versions of the app: asked of the server (utils.client.queryInstallation) or pushed by it
 * (VersionUpdate). A newer version is kept where SharePrefUtils.hasNewVersion/getNewVersion read it.
 */
public class VersionManager implements IVersionManager {

    private static final String TAG = VersionManager.class.getSimpleName();

    private static final String ELEMENT = "jeEvent";
    private static final String NAMESPACE = "http://ejiahe.com/eim/version";

    private final Context mContext;
    private final List<VersionListener> mListeners = new CopyOnWriteArrayList<VersionListener>();

    public VersionManager(Context context) {
        mContext = context;
        // The parser of the push extension must be registered before listen, so the pushed element
        // arrives as a VersionUpdate for the cast below.
        ProviderManager.getInstance().addExtensionProvider(ELEMENT, NAMESPACE, new VersionUpdateProvider());
    }

    /** Hears the server's version pushes on this smack connection. */
    public void listen(XMPPConnection connection) {
        connection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                VersionUpdate update = (VersionUpdate) packet.getExtension(ELEMENT, NAMESPACE);
                // The items are copied into a new list, so the Version does not share the
                // extension's list.
                onVersion(new Version(update.getVersion(), update.getDownloadUrl(), update.getUpdateType(),
                        new ArrayList<String>(update.getUpdateItems())));
            }
        }, new PacketExtensionFilter(ELEMENT, NAMESPACE));
    }

    private void onVersion(Version version) {
        rememberVersion(version);
        // A listener that throws RemoteException is logged and skipped; the rest are still told.
        for (VersionListener listener : mListeners) {
            try {
                listener.onVersionUpdate(version);
            } catch (RemoteException e) {
                JeLog.stackTrace(TAG, e);
            }
        }
    }

    private void rememberVersion(Version version) {
        // The flag is rewritten on every check, so an older or equal version clears it. The stored
        // version string changes only when newer, so it can outlast a cleared flag.
        boolean newer = VersionUtils.needUpgrade(mContext, version.getVersionStr());
        SharePrefUtils.setHasNewVersion(mContext, newer);
        if (newer) {
            SharePrefUtils.setNewVersion(mContext, version.getVersionStr());
        }
    }

    @Override
    public void addVersionListener(VersionListener listener) throws RemoteException {
        // Null and duplicates are ignored, so each listener is told once per push.
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    @Override
    public void removeListener(VersionListener listener) throws RemoteException {
        mListeners.remove(listener);
    }

    @Override
    public Version checkVersion() throws RemoteException {
        SyncRpcListener listener = new SyncRpcListener();
        // Sends the installed version name; the answer comes back through the listener, and await
        // gives null when there is none.
        JSONRPCCallerAux.getRPCCaller(mContext, listener).checkVersionForUpdate(VersionUtils.getAppVersionName(mContext));
        String result = listener.await();
        if (result == null) {
            return null;
        }
        try {
            JSONObject installation = new JSONObject(result);
            List<String> items = new ArrayList<String>();
            JSONArray log = installation.optJSONArray("versionLog");
            // Blank log entries are dropped: ["a", "", "b"] gives the items a and b. A missing
            // versionLog gives an empty list.
            for (int i = 0; log != null && i < log.length(); i++) {
                if (!TextUtils.isEmpty(log.optString(i))) {
                    items.add(log.optString(i));
                }
            }
            String updateType = installation.optString("extControl");
            Version version = new Version(installation.optString("version"), installation.optString("downloadURL"),
                    TextUtils.isEmpty(updateType) ? "default" : updateType, items);
            // Unlike a push, this result updates the preferences but tells no VersionListener.
            rememberVersion(version);
            return version;
        } catch (JSONException e) {
            JeLog.e(TAG, "bad installation record: " + result);
            return null;
        }
    }
}
