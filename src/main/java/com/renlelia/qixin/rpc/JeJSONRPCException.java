/*
 * Carries a JSON-RPC failure message together with the remote method name and an error code parsed
 * from that message.
 */
package com.renlelia.qixin.rpc;

import android.text.TextUtils;

import com.renlelia.qixin.utils.Utils;

public class JeJSONRPCException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays -1 unless the constructor finds a parsable code.
	 */
	private int errorCode = -1;
	private String method = "";

	public JeJSONRPCException() {
		super();
	}

	public JeJSONRPCException(String method, String msg) {
		super(msg);
		errorCode = -1;
		this.method = method;

		if (!TextUtils.isEmpty(msg)) {
			// The trimmed message is split on commas, and the first segment containing code:
			// decides the result. For code:102, the text after those five characters parses to
			// 102; code:abc leaves -1. Either way, parsing stops there.
			String temp = Utils.trimJSONString(msg);
			String[] tempStr = temp.split(",");
			for (String value : tempStr) {
				int index = value.indexOf("code:");
				if (index >= 0) {
					try {
						errorCode = Integer.parseInt(value.substring(index + 5));
						return;
					} catch (NumberFormatException ex) {
						return;
					}
				}
			}
		}
	}

	public JeJSONRPCException(String msg) {
		this("", msg);
	}

	/**
	 * 从错误信息中解析出的错误代码，未解析到时为-1.
	 * 
	 * @return
	 */
	public int getErrorCode() {
		return errorCode;
	}

	public String getMethod() {
		return method;
	}
}
