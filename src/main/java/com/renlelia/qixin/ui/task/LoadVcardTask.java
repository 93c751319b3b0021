package com.renlelia.qixin.ui.task;

import android.os.AsyncTask;
import android.os.RemoteException;
import android.text.TextUtils;

import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.JeMap;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IVcardManager;

/**
 * Loads one person's card: asks the server for it when it is newer than the given version
 * (IVcardManager.getVcards), then returns the card as stored locally. The jid and version are
 * set before the task runs (a subclass sets them in onPreExecute). The result is null when there
 * is no service or no card.
 */
public class LoadVcardTask extends AsyncTask<Void, Void, Vcard> {
    private static final String TAG = LoadVcardTask.class.getSimpleName();

    private final ICoreService mCoreService;
    private String mJid;
    private String mVersion;

    public LoadVcardTask(ICoreService coreService) {
        mCoreService = coreService;
    }

    public void setJid(String jid) {
        mJid = jid;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    @Override
    protected Vcard doInBackground(Void... params) {
        if (mCoreService == null || TextUtils.isEmpty(mJid)) {
            return null;
        }
        try {
            IVcardManager vcardManager = mCoreService.getVcardManager();
            if (vcardManager == null) {
                return null;
            }
            vcardManager.getVcards(new JeMap(mJid, TextUtils.isEmpty(mVersion) ? "0" : mVersion), true);
            if (isCancelled()) {
                return null;
            }
            return vcardManager.getVcardFromDB(mJid);
        } catch (RemoteException e) {
            JeLog.e(TAG, "load vcard of " + mJid + " failed: " + e.getMessage());
            return null;
        }
    }
}
