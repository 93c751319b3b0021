/*
 * Sends JSON-RPC 2.0 calls to one endpoint on a background thread and reports each outcome to a
 * listener. Each validating request method rejects bad input by calling the listener at once on
 * the calling thread. Otherwise it packs its arguments into a JSONObject and passes that, with a
 * remote method name, to request. request starts a RequestThread only when no earlier one is still
 * alive. The thread reads the listener when it starts, makes the blocking call, and turns the
 * result or a JSONRPCException into onRequestSuccess or onRequestFailed.
 */
package com.renlelia.qixin.rpc;

import android.text.TextUtils;
import android.util.Log;

import com.renlelia.qixin.service.JeLog;

import java.lang.ref.WeakReference;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;
import org.alexd.jsonrpc.JSONRPCParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 远程调用者：异步方式（Thread）
 * 
 */
public class JSONRPCCaller {

	private static final String TAG = JSONRPCCaller.class.getSimpleName();

	/**
	 * Both timeouts start at 5000 on the client built in the constructor and apply to every later
	 * call until setConnectionTimeout or setSoTimeout replaces them.
	 */
	private static final int DEFAULT_CONNECTION_TIMEOUT = 5000;
	private static final int DEFAULT_SO_TIMEOUT = 5000;

	/**
	 * The validating request methods only check this for emptiness; the endpoint itself comes from
	 * the uri passed to the constructor.
	 */
	private String mHostName;

	/**
	 * Held weakly, and strongly in mListener below: the screens pass a listener nothing else
	 * holds, which could be collected before the request thread reads it (no callback at all).
	 * The caller lives only as long as its request thread; removeListener still clears both.
	 */
	private WeakReference<OnRPCJsonRequestListener> mWeakListenerReference = new WeakReference<
			OnRPCJsonRequestListener>(
			null);
	private OnRPCJsonRequestListener mListener;

	private JSONRPCClient mRPCJSONClient;

	/**
	 * The most recent request thread, which request consults to keep at most one call in flight
	 * per caller.
	 */
	private Thread mRequestThread;

	public JSONRPCCaller(String uri, String host) {
		this.mHostName = host;
		mRPCJSONClient = JSONRPCClient.create(uri, JSONRPCParams.Versions.VERSION_2);
		mRPCJSONClient.setConnectionTimeout(DEFAULT_CONNECTION_TIMEOUT);
		mRPCJSONClient.setSoTimeout(DEFAULT_SO_TIMEOUT);
	}

	public void setConnectionTimeout(int timeout) {
		mRPCJSONClient.setConnectionTimeout(timeout);
	}

	public void setSoTimeout(int timeout) {
		mRPCJSONClient.setSoTimeout(timeout);
	}

	/**
	 * 为https方案注册端口.
	 * 
	 * @param port
	 * @see JSONRPCClient#registerScheme(String, int)
	 */
	public void setHttpsPort(int port) {
		// JSONRPCCallerAux calls this with the same port it puts into the endpoint URI.
		mRPCJSONClient.registerScheme("https", port);
	}

	/**
	 * 请求任务提交，已有请求线程运行时忽略本次请求.
	 * 
	 * @param methodName 请求方法名
	 * @param params 请求参数Json封装对象
	 */
	private void request(final String methodName, final JSONObject params) {
		// A null or finished thread lets the new call start. While one is alive, this call is
		// dropped without any callback, so two back-to-back requests on one caller yield only the
		// first.
		if (mRequestThread == null || !mRequestThread.isAlive()) {
			mRequestThread = new RequestThread(methodName, params);
			mRequestThread.start();
		}
	}

	/**
	 * 设置请求监听器
	 * 
	 * @param listener
	 */
	public void setOnRPCJsonRequestListener(OnRPCJsonRequestListener listener) {
		// A RequestThread started after this reports to the new listener. Passing null, as
		// removeListener does, makes later threads skip the remote call entirely.
		mWeakListenerReference = new WeakReference<OnRPCJsonRequestListener>(
				listener);
		mListener = listener;
	}

	/**
	 * 网络请求线程封装...
	 * 
	 */
	private class RequestThread extends Thread {

		private String methodName;
		private JSONObject params;

		public RequestThread(String methodName, JSONObject params) {
			this.methodName = methodName;
			this.params = params;
		}

		@Override
		public void run() {
			// The listener is read once, when the thread starts. If it is null here, the remote
			// call is never made. If it is cleared after this line, the callback still goes to the
			// listener captured here.
			final OnRPCJsonRequestListener listener = mWeakListenerReference
					.get();
			if (listener != null) {
				try {
					// Blocks this thread until the server answers or the client throws
					// JSONRPCException, for example on a timeout.
					Object result = mRPCJSONClient.call(methodName, params);
					if (result == null) {
						listener.onRequestFailed(new JeJSONRPCException(
								methodName, "NULL request result."));
					} else {
						// The result reaches the listener as text, so a JSON object result arrives
						// in its string form. An empty string is reported as a failure instead.
						String temp = String.valueOf(result);
						if (!TextUtils.isEmpty(temp)) {
							listener.onRequestSuccess(temp);
						} else {
							listener.onRequestFailed(new JeJSONRPCException(
									methodName, "Empty request result."));
						}
					}
				} catch (JSONRPCException e) {
					// Only the library's message is kept; JeJSONRPCException tries to parse a
					// numeric code out of it.
					listener.onRequestFailed(new JeJSONRPCException(
							methodName, e.getMessage()));
				}
			}
		}
	}

	/**
	 * 获取响应用户EIM帐号
	 * @param extension
	 */
	public void requestEIMAccount(String extension) {
		
		// Validation failures here reach the listener synchronously on the calling thread, unlike
		// results, which arrive on the request thread. With no listener set, they are silently
		// dropped.
		OnRPCJsonRequestListener listener = mWeakListenerReference.get();
		if (TextUtils.isEmpty(extension)) {
			if (listener != null) {
				listener.onRequestFailed(new JeJSONRPCException(
						"Empty extendsion number."));
			}
		} else if (TextUtils.isEmpty(mHostName)) {
			if (listener != null) {
				listener.onRequestFailed(new JeJSONRPCException(
						"Empty host name."));
			}
		} else {
			JSONObject params = new JSONObject();
			try {
				params.put("key", extension);
				// Sends the same remote method and parameter key as SearchUserName; only the
				// validation messages differ.
				request("utils.client.searchUsername", params);
			} catch (JSONException e) {
				JeLog.d(TAG, "JeJSONRPCException requestEIMAccount " + Log.getStackTraceString(e));
			}
		}
	}
	
	/**
	 * 检索用户名
	 * @param key
	 */
	public void SearchUserName(String key) {
		
		OnRPCJsonRequestListener listener = mWeakListenerReference.get();
		if (TextUtils.isEmpty(key)) {
			if (listener != null) {
				listener.onRequestFailed(new JeJSONRPCException(
						"Empty account number."));
			}
		} else if (TextUtils.isEmpty(mHostName)) {
			if (listener != null) {
				listener.onRequestFailed(new JeJSONRPCException(
						"Empty host name."));
			}
		} else {
			JSONObject params = new JSONObject();
			try {
				params.put("key", key);
				request("utils.client.searchUsername", params);
			} catch (JSONException e) {
				JeLog.d(TAG, "JeJSONRPCException SearchUserName " + Log.getStackTraceString(e));
			}
		}
	}

	/**
	 * 申请验证码
	 * 
	 * @param authKey
	 * @param type 
	 * @param sendMode
	 * @param sendChannel
	 */
	public void requestAuthCodeByAuthKey(String authKey, String type,
			String sendMode, String sendChannel) {
		OnRPCJsonRequestListener listener = mWeakListenerReference.get();
		if (TextUtils.isEmpty(authKey)) {
			if (listener != null) {
				listener.onRequestFailed(new JeJSONRPCException("Empty account."));
			}
		} else if (TextUtils.isEmpty(mHostName)) {
			if (listener != null) {
				listener.onRequestFailed(new JeJSONRPCException(
						"Empty host name."));
			}
		} else {
			JSONObject params = new JSONObject();
			try {
				params.put("authKey", authKey);
				// Only authKey is checked. A null type, sendMode or sendChannel makes
				// JSONObject.put drop that key rather than send it.
				params.put("type", type);
				params.put("sendMode", sendMode);
				params.put("sendChannel", sendChannel);
				request("utils.client.applyAuthCodeByAuthKey", params);
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}

	/**
	 * 校验验证码.
	 * 
	 * @param authKey
	 * @param authCode
	 */
	public void requestVerifyCodeByAuthKey(String authKey, String authCode) {
		OnRPCJsonRequestListener listener = mWeakListenerReference.get();
		if (TextUtils.isEmpty(authKey)) {
			if (listener != null) {
				listener.onRequestFailed(new JeJSONRPCException("Empty account."));
			}
		} else if (TextUtils.isEmpty(mHostName)) {
			if (listener != null) {
				listener.onRequestFailed(new JeJSONRPCException(
						"Empty host name."));
			}
		} else {
			JSONObject params = new JSONObject();
			try {
				params.put("authKey", authKey);
				params.put("authCode", authCode);
				request("utils.client.authCodeByAuthKey", params);
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}
	
	public void requestUserRegister(String phone, String authCode,String name,String password){
		OnRPCJsonRequestListener listener = mWeakListenerReference.get();
		if(TextUtils.isEmpty(phone)){
			if (listener != null) {
				listener.onRequestFailed(new JeJSONRPCException(
						"Empty phoneNum number."));
			}
		}else if (TextUtils.isEmpty(mHostName)) {
			if (listener != null) {
				listener.onRequestFailed(new JeJSONRPCException(
						"Empty host name."));
			}
		} else {
			JSONObject params = new JSONObject();
			try {
				params.put("phone", phone);
				// Only phone is validated; authCode, name and password are sent as given.
				params.put("authCode", authCode);
				params.put("name", name);
				params.put("password", password);
				request("org.user.register", params);
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}

	/**
	 * 修改密码
	 * 
	 * @param authKey
	 * @param authCode 验证码
	 * @param password 需要修改的密码
	 */
	public void requestModifyPwd(String authKey, String authCode, String password) {
		OnRPCJsonRequestListener listener = mWeakListenerReference.get();
		if (TextUtils.isEmpty(authKey)) {
			if (listener != null) {
				listener.onRequestFailed(new JeJSONRPCException("Empty account."));
			}
		} else if (TextUtils.isEmpty(authCode)) {
			if (listener != null) {
				listener.onRequestFailed(new JeJSONRPCException("Empty authCode."));
			}
			Log.d(TAG, "authCode is empty");
		} else if (TextUtils.isEmpty(mHostName)) {
			if (listener != null) {
				listener.onRequestFailed(new JeJSONRPCException(
						"Empty host name."));
			}
			Log.d(TAG, "mHostName is empty");
		} else {
			JSONObject params = new JSONObject();
			try {
				params.put("authKey", authKey);
				params.put("authCode", authCode);
				params.put("password", password);
				request("utils.client.modifyPwd", params);
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}

	/**
	 * 查询控制参数
	 * 
	 * @param propName 参数名称
	 */
	public void getGeneralCfg(String propName) {
		JSONObject params = new JSONObject();
		try {
			// With an empty propName, the request goes out with an empty params object and no
			// propNames key. Otherwise the name is wrapped in a one-element array.
			if (!TextUtils.isEmpty(propName)) {
				JSONArray jsonArray = new JSONArray();
				jsonArray.put(propName);
				params.put("propNames", jsonArray);
			}
			request("utils.client.getGeneralConfig", params);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * 版本更新检查
	 * 
	 * @param localVersion
	 */
	public void checkVersionForUpdate(String localVersion) {
		// This method and those after it do no validation, including of the host name, and call
		// request directly.
		JSONObject params = new JSONObject();
		try {
			params.put("type", "android");
			params.put("localVersion", localVersion);
			request("utils.client.queryInstallation", params);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * 登录预处理
	 * 
	 * @param name
	 * @param localVersion
	 */
	public void preLogin(String name, String localVersion) {
		JSONObject params = new JSONObject();
		try {
			params.put("key", name);
			// Carries the same type and localVersion fields as checkVersionForUpdate, plus key and
			// a true queryInstallation flag.
			params.put("queryInstallation", true);
			params.put("type", "android");
			params.put("localVersion", localVersion);
			request("utils.client.preLogin", params);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}
	
	/**
	 * 检查密码
	 * @param password
	 */
	public void checkPassword(String password) {
		JSONObject params = new JSONObject();
		try {
			params.put("password", password);
			request("utils.client.checkPassword", params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * SSO登录
	 * 
	 * @param ticket
	 * @param clientType
	 */
	public void ssoLogin(String ticket, String clientType) {
		JSONObject params = new JSONObject();
		try {
			params.put("ticket", ticket);
			params.put("clientType", clientType);
			request("utils.client.ssoLogin", params);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}
	
	/**
	 * 服务器地址效验
	 * 
	 * @param serverAddr
	 */
	public void getServerAddrConfig(String serverAddr) {
		JSONObject params = new JSONObject();
		try {
			params.put("serverAddr", serverAddr);
			request("utils.client.getServerAddrConfig", params);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * JSON-RPC请求监听器。<br>
	 * 网络请求的结果回调运行在非UI线程！
	 * 
	 */
	public interface OnRPCJsonRequestListener {

		/**
		 * 请求成功！
		 * 
		 * @param result 请求成功响应结果.
		 */
		public void onRequestSuccess(String result);

		/**
		 * 请求失败！
		 * 
		 * @param ex
		 */
		public void onRequestFailed(JeJSONRPCException ex);
	}
}
