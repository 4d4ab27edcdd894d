/*
 * Error kinds, each holding a fixed Chinese message that XGException uses as its text and log
 * entry.
 */
package com.peldevo.mobile;

public enum XGExceptionType {
	NETWORK_EXCEPTION("获取内容失败，请检查您的网络"),
	SYNC_EXCEPTION("同步出错！"),
	OAUTH_EXCEPTION("OAuth认证失败，请重试！");
	
	private final String msg;
	public String getMsg() {
		return msg;
	}
	XGExceptionType(String msg) {
		this.msg = msg;
	}
}
