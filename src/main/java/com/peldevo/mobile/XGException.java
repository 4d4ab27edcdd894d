/*
 * Checked exception taking its message from an XGExceptionType; each construction also logs that
 * message and the cause at error level.
 */
package com.peldevo.mobile;

import android.util.Log;

public class XGException extends Exception {
	private final static String TAG = null;

	private static final long serialVersionUID = 1L;
	
	public XGException(XGExceptionType msgEnum, Throwable throwable) {
		super(msgEnum.getMsg(), throwable);
		Log.e(TAG, msgEnum.getMsg(), throwable);
	}
	
}
