/*
 * Holds the server endpoints the app uses, parsed from a JSON string kept in shared preferences,
 * and refreshes that string over JSON-RPC. request resets the reply flags and loads the cached
 * copy, then queries the outer and inner preference addresses; it acts on the instance in
 * JeApplication.mServerAddr rather than on this. The first successful reply is saved, parsed
 * again, and records which host and port answered, while a failure reaches the listener only if
 * nothing has succeeded or failed before it. The getters fall back to preference values until a
 * load has succeeded and a responding host is known, and replaceUrlDomain rewrites URLs with the
 * loaded pairs.
 */
package com.renlelia.qixin.service;

import android.content.Context;
import android.text.TextUtils;

import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.rpc.JSONRPCCaller;
import com.renlelia.qixin.rpc.JSONRPCCallerAux;
import com.renlelia.qixin.rpc.JeJSONRPCException;
import com.renlelia.qixin.utils.SharePrefUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerAddr {

    private static final String TAG = ServerAddr.class.getSimpleName();

    /**
     * One rewrite rule from adjustUrlList: the first occurrence of src in a URL is replaced by
     * dst.
     */
    class AddrPair {
        public String src = "";
        public String dst = "";

        public AddrPair(String src, String dst) {
            this.src = src;
            this.dst = dst;
        }

        @Override
        public String toString() {
            return "{" +
                    "src='" + src + '\'' +
                    ", dst='" + dst + '\'' +
                    '}';
        }
    }

    private static ServerAddr mAddr = null;

    /**
     * Set only after load has read every key without a JSONException; both getters check it before
     * trusting the cached host and port.
     */
    private boolean mInited = false;

    /**
     * Shared by all requests in flight: the first success sets it, and every later success
     * callback is then ignored.
     */
    public boolean mIsReponsed = false;

    /**
     * Lets at most one failure reach a listener in each request round.
     */
    public boolean mIsFailed = false;

    public String mEimfsUrl = "";

    public String mEimfsUrlSafe = "";

    public String mXmppLoginIP = "0.0.0.0";

    public int mXmppLoginPort = 5222;
    public String mEimHttpsIP = "0.0.0.0";
    public int mEimHttpPort = 9090;

    public int mEimHttpsPort = 9091;

    /**
     * Applied in list order by replaceUrlDomain.
     */
    public List<AddrPair> mAdjustUrl = new ArrayList<AddrPair>();

    /**
     * Created on first call, without synchronization.
     */
    public static ServerAddr getInstance() {
        if (null == mAddr) {
            mAddr = new ServerAddr();
        }
        return mAddr;
    }

    /**
     * mEimHttpsIP and mEimHttpsPort are not reset here, so a host recorded by an earlier reply
     * survives a reload.
     */
    private void init() {

        mInited = false;

        mEimfsUrl = "";

        mEimfsUrlSafe = "";

        mXmppLoginIP = "";

        mXmppLoginPort = 5222;

        mEimHttpPort = 9090;

        mEimHttpsPort = 9091;

        if (null == mAdjustUrl) {
            mAdjustUrl = new ArrayList<AddrPair>();
        } else {
            mAdjustUrl.clear();
        }

    }

    /**
     * Keys are read in order, and a missing or mistyped key throws, leaving mInited false while
     * fields read before it keep their new values. Example: a string without eim.http.port sets
     * both eimfs URLs and the XMPP login IP and port, then stops with port 9090 and an empty pair
     * list.
     */
    public void load(Context context) {
        init();

        try {
            JSONObject jResult = new JSONObject(SharePrefUtils.getServersAddr(context));

            mEimfsUrl = jResult.getString("eimfs.baseUrl");

            mEimfsUrlSafe = jResult.getString("eimfs.baseUrlSafe");

            mXmppLoginIP = jResult.getString("xmpp.login.ip");

            mXmppLoginPort = jResult.getInt("xmpp.login.port");

            mEimHttpPort = jResult.getInt("eim.http.port");

            JSONArray jList = jResult.getJSONArray("adjustUrlList");

            for (int i = 0; i < jList.length(); ++i) {
                JSONObject object = jList.getJSONObject(i);
                String src = object.getString("srcUrl");
                String dst = object.getString("dstUrl");
                addAddrPair(src, dst);
            }

            mInited = true;

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void addAddrPair(String src, String dst) {
        mAdjustUrl.add(new AddrPair(src, dst));
    }

    public interface ResponseListener {
        void onSussess();

        void onFailure(JeJSONRPCException error);
    }

    public void request(Context context) {
        request(context, null);
    }

    /**
     * The cached configuration is loaded first, so the fields are usable before any reply. The
     * outer address is queried, then the inner one; both requests can be in flight at once and
     * share the listener. If both preference addresses are empty, no request is sent and the
     * listener is never called.
     */
    public void request(Context context, ResponseListener listener) {

        JeApplication.mServerAddr.mIsReponsed = false;

        JeApplication.mServerAddr.mIsFailed = false;

        // set from local, then get from network.
        JeApplication.mServerAddr.load(context);

        // get addr from server
        String xmppLoginIP = SharePrefUtils.getEimOutIp(context);

        if (!TextUtils.isEmpty(xmppLoginIP)) {
            int httpsPort = SharePrefUtils.getHttpsOutPort(context);
            final JSONRPCCaller RPCCaller = JSONRPCCallerAux.getRPCCaller(context, xmppLoginIP, httpsPort, new RPCGetServerAddrListener(
                    context, xmppLoginIP, httpsPort, listener));
            RPCCaller.getServerAddrConfig(xmppLoginIP);
        }
        xmppLoginIP = SharePrefUtils.getEimInIp(context);

        if (!TextUtils.isEmpty(xmppLoginIP)) {
            int httpsPort = SharePrefUtils.getHttpsInPort(context);
            final JSONRPCCaller RPCCaller = JSONRPCCallerAux.getRPCCaller(context, xmppLoginIP, httpsPort, new RPCGetServerAddrListener(
                    context, xmppLoginIP, httpsPort, listener));
            RPCCaller.getServerAddrConfig(xmppLoginIP);
        }

    }

    private class RPCGetServerAddrListener implements JSONRPCCaller.OnRPCJsonRequestListener {
        private Context mContext;

        private ResponseListener mListener;

        private String mHost = "0.0.0.0";

        private int mPort = 9091;

        public RPCGetServerAddrListener(Context context, String host, int port, ResponseListener listener) {
            mContext = context;
            mListener = listener;
            mHost = host;
            mPort = port;
        }

        @Override
        public void onRequestSuccess(String response) {
            // Only the first success among the parallel requests is handled. It stores the raw
            // reply, parses it again, and records this request's host and port, which lets the
            // getters stop falling back to preferences once the parse succeeds.
            if (!JeApplication.mServerAddr.mIsReponsed) {
                JeApplication.mServerAddr.mIsReponsed = true;
                SharePrefUtils.saveServerAddr(mContext, response);
                JeApplication.mServerAddr.load(mContext);
                JeApplication.mServerAddr.mEimHttpsIP = mHost;
                JeApplication.mServerAddr.mEimHttpsPort = mPort;
                JeLog.i(TAG, "ServerAddr: " + JeApplication.mServerAddr.toString());
                // the login screen reads the general configuration (password reset) before any login
                SystemPropertyManager.loadGeneralConfig(mContext);
                if (mListener != null) {
                    mListener.onSussess();
                }
            }
        }

        @Override
        public void onRequestFailed(JeJSONRPCException e) {
            JeLog.d(TAG, "RPCGetServerAddr fail");
            // Example: the outer request fails first, so onFailure fires; if the inner request
            // then succeeds, onSussess still fires, because a failure does not set mIsReponsed.
            if (!JeApplication.mServerAddr.mIsReponsed) {
                if (!JeApplication.mServerAddr.mIsFailed) {
                    JeApplication.mServerAddr.mIsFailed = true;
                    if (mListener != null) {
                        mListener.onFailure(e);
                    }
                }
            }
        }

    }

    /**
     * Null or empty input returns an empty string. src and dst are matched and inserted literally
     * through Pattern.quote and Matcher.quoteReplacement, and each pair sees the output of the
     * pairs before it: with hostA to hostB, then hostB to hostC, a URL containing hostA ends up
     * containing hostC.
     */
    public String replaceUrlDomain(String url) {
        String tempUrl = url;
        if (TextUtils.isEmpty(url)) {
            tempUrl = "";
        } else {
            for (AddrPair addr : mAdjustUrl) {
                if (tempUrl.contains(addr.src)) {
                    tempUrl = tempUrl.replaceFirst(Pattern.quote(addr.src), Matcher.quoteReplacement(addr.dst));
                }
            }
        }
        return tempUrl;
    }

    public String getEimHttpsIP(Context context) {
        String eimHttpsIP = "0.0.0.0";
        // The cached host is used only when a load succeeded and a reply has replaced the default
        // address string; otherwise the outer preference IP is used, or the inner one when the
        // outer equals that default.
        if (mInited && !"0.0.0.0".equals(mEimHttpsIP)) {
            eimHttpsIP = mEimHttpsIP;
        } else {
            eimHttpsIP = SharePrefUtils.getEimOutIp(context);
            if (eimHttpsIP.equals("0.0.0.0")) {
                eimHttpsIP = SharePrefUtils.getEimInIp(context);
            }
        }
        return eimHttpsIP;
    }

    public int getEimHttpsPort(Context context) {
        int eimHttpsPort = 0;
        // Picks the port that pairs with the address getEimHttpsIP would choose; when neither
        // preference address is set, it falls back to 9091, the field's own default.
        if (mInited && !"0.0.0.0".equals(mEimHttpsIP)) {
            eimHttpsPort = mEimHttpsPort;
        } else {
            String eimHttpsIP = SharePrefUtils.getEimOutIp(context);
            eimHttpsPort = SharePrefUtils.getHttpsOutPort(context);

            if (eimHttpsIP.equals("0.0.0.0")) {
                eimHttpsIP = SharePrefUtils.getEimInIp(context);
                eimHttpsPort = SharePrefUtils.getHttpsInPort(context);

                if (eimHttpsIP.equals("0.0.0.0")) {
                    eimHttpsPort = 9091;
                }

            }
        }

        return eimHttpsPort;
    }

    @Override
    public String toString() {
        return "{" +
                "mEimfsUrl='" + mEimfsUrl + '\'' +
                ", mEimfsUrlSafe='" + mEimfsUrlSafe + '\'' +
                ", mXmppLoginIP='" + mXmppLoginIP + '\'' +
                ", mXmppLoginPort='" + mXmppLoginPort + '\'' +
                ", mEimHttpPort='" + mEimHttpPort + '\'' +
                ", mAdjustUrl=" + mAdjustUrl +
                '}';
    }
}
