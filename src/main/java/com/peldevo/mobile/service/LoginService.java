/*
 * Sends URL-encoded credentials in a GET query. Any non-null response without the fixed failure
 * text counts as a successful login. An XGException from the request propagates to the caller.
 */
package com.peldevo.mobile.service;

import android.content.Context;

import com.peldevo.mobile.XGException;
import com.peldevo.mobile.util.HttpClient;
import com.peldevo.mobile.util.StringUtils;

public class LoginService {

	public static boolean login(String userName, String password, Context context) throws XGException {
		String url = "http://api.feedreader.example/i/section/login.json"
		        + "?key=YOUR_API_KEY&devicetype=4"
				+ "&username=" + StringUtils.encodeURL(userName) + "&password=" + StringUtils.encodeURL(password);
		
		String responseStr = HttpClient.doRequestResponseStr(url, null, context);
		if (responseStr == null || responseStr.contains("用户名密码错误")) {
			return false;
		} else {
			return true;
		}
	}
}
