/*
 * Reports the device's active network type from ConnectivityManager, either as an int or as a
 * display label.
 */
package com.peldevo.mobile.activity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkMonitor {
	public static final int INVALID_NETWORK = -1;

	private static int networkType = INVALID_NETWORK;

	/**
	 * Returns the active network's type, or INVALID_NETWORK when there is none; the local of the
	 * same name shadows the static field, so this leaves it unchanged.
	 */
	public static int updateNetworkType(Context context) {
		int networkType = INVALID_NETWORK;

		final ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo != null) {
			networkType = networkInfo.getType();
		}

		return networkType;
	}

	/**
	 * Only mobile and wifi get their own labels; every other type, INVALID_NETWORK included, gets
	 * the no-network label.
	 */
	private static String obtainNetworkTypeStr(int networkType) {
		String strType = "";
		if (networkType == ConnectivityManager.TYPE_MOBILE) {
			strType = "移动网络";
		} else if (networkType == ConnectivityManager.TYPE_WIFI) {
			strType = "WIFI网络";
		} else {
			strType = "无网络";
		}
		return strType;
	}

	/**
	 * The only method that stores the type in the static field.
	 */
	public static String initNetworkTypeStr(Context context) {
		networkType = updateNetworkType(context);
		return obtainNetworkTypeStr(networkType);
	}

	public static int getNetworkType(Context context) {
		return updateNetworkType(context);
	}
}
