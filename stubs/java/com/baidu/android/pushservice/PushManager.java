// Stand-in for Baidu push's PushManager: startWork binds the device. The ids are made on the device the
// first time and kept; the answer is a broadcast to the app's receiver (action RECEIVE, extra "call" =
// "method_bind"), which PushMessageReceiver turns into onBind.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class PushManager {
	static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
	static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
	static final String METHOD_BIND = "method_bind";
	/** The error code when the api key is missing. */
	private static final int ERROR_NO_API_KEY = 1;

	static final String EXTRA_METHOD = "call";
	static final String EXTRA_ERROR = "error";
	static final String EXTRA_APP_ID = "app";
	static final String EXTRA_USER_ID = "user";
	static final String EXTRA_CHANNEL_ID = "channel";
	static final String EXTRA_REQUEST_ID = "request";
	static final String EXTRA_MESSAGE = "message";
	static final String EXTRA_CUSTOM_CONTENT = "custom";

	private static final String PREFS = "baidu_pushservice";
	private static final SecureRandom RANDOM = new SecureRandom();

	public static void startWork(Context context, int loginType, String apiKey) {
		Intent answer = new Intent(ACTION_RECEIVE);
		answer.setPackage(context.getPackageName());
		answer.putExtra(EXTRA_METHOD, METHOD_BIND);
		answer.putExtra(EXTRA_REQUEST_ID, randomDigits(10));
		if (apiKey == null || apiKey.length() == 0) {
			answer.putExtra(EXTRA_ERROR, ERROR_NO_API_KEY);
		} else {
			SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			if (!prefs.contains(EXTRA_USER_ID)) {
				prefs.edit().putString(EXTRA_APP_ID, randomDigits(7))
						.putString(EXTRA_USER_ID, randomDigits(18))
						.putString(EXTRA_CHANNEL_ID, randomDigits(19)).commit();
			}
			answer.putExtra(EXTRA_ERROR, 0);
			answer.putExtra(EXTRA_APP_ID, prefs.getString(EXTRA_APP_ID, ""));
			answer.putExtra(EXTRA_USER_ID, prefs.getString(EXTRA_USER_ID, ""));
			answer.putExtra(EXTRA_CHANNEL_ID, prefs.getString(EXTRA_CHANNEL_ID, ""));
		}
		context.sendBroadcast(answer);
	}

	private static String randomDigits(int count) {
		StringBuilder sb = new StringBuilder();
		sb.append((char) ('1' + RANDOM.nextInt(9)));
		while (sb.length() < count) {
			sb.append((char) ('0' + RANDOM.nextInt(10)));
		}
		return sb.toString();
	}
}
