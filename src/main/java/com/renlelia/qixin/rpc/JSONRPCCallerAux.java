/*
 * Builds JSONRPCCaller instances for a fixed jsonrpc path over https and attaches or detaches
 * their listeners.
 */
package com.renlelia.qixin.rpc;

import android.content.Context;

import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.service.JeLog;

/**
 * JSONRPCCaller辅助类，负责管理JSONRPCCaller的调用
 * 
 */
public class JSONRPCCallerAux {

	private static final String TAG = JSONRPCCallerAux.class.getSimpleName();
	
	/**
	 * 获取RPCCaller的静态方法，注册监听器
	 * @param context
	 * @param rpcJsonRequestListener
	 */
	public static JSONRPCCaller getRPCCaller(Context context, JSONRPCCaller.OnRPCJsonRequestListener rpcJsonRequestListener){
		// This overload reads host and port from JeApplication.mServerAddr; the other takes them
		// as arguments and otherwise does the same.
		String ip = JeApplication.mServerAddr.getEimHttpsIP(context);
		int port = JeApplication.mServerAddr.getEimHttpsPort(context);
		
		JeLog.i(TAG, "ip: " + ip  + ", port: " + port);
		
		String url = "https://%s:%s/plugins/eimplugin/jsonrpc";
		JSONRPCCaller aRPCCaller = new JSONRPCCaller(String.format(
				url, ip, port), ip);
		aRPCCaller.setHttpsPort(port);
		aRPCCaller
				.setOnRPCJsonRequestListener(rpcJsonRequestListener);
		return aRPCCaller;
	}
	
	/**
	 * 获取RPCCaller的静态方法，注册监听器.
	 * @param context
	 * @param host
	 * @param port
	 * @param rpcJsonRequestListener
	 */
	public static JSONRPCCaller getRPCCaller(Context context, String host, int port, JSONRPCCaller.OnRPCJsonRequestListener rpcJsonRequestListener){
		
		String url = "https://%s:%s/plugins/eimplugin/jsonrpc";
		JSONRPCCaller aRPCCaller = new JSONRPCCaller(String.format(
				url, host, port), host);
		aRPCCaller.setHttpsPort(port);
		aRPCCaller.setOnRPCJsonRequestListener(rpcJsonRequestListener);
		return aRPCCaller;
	}
	
	/**
	 * 移除rpc调用监听器
	 * @param aRPCCaller
	 */
	public static void removeListener(JSONRPCCaller aRPCCaller) {
		if (aRPCCaller != null) {
			// Clears both of the caller's listener references, so threads started later skip the
			// call. A thread already past its listener read still calls back the old listener.
			aRPCCaller.setOnRPCJsonRequestListener(null);
		}
	}
}
