// Stand-in for Umeng's MobclickAgent (analytics and online parameters). There is no Umeng server here:
// the online parameters are the values kept on the device in the "online_config" preferences, so
// updateOnlineConfig has nothing to fetch and only logs (in debug mode) how many there are.
package com.umeng.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";
	private static final String PREFS = "online_config";

	private static boolean debugMode;

	/** In debug mode the agent logs what it does. */
	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public static void updateOnlineConfig(Context context) {
		if (debugMode) {
			Log.d(TAG, "online config: " + prefs(context).getAll().size() + " entries kept on the device");
		}
	}

	/** The online value of key, or "" when there is none. */
	public static String getConfigParams(Context context, String key) {
		String value = prefs(context).getString(key, "");
		if (debugMode) {
			Log.d(TAG, "online config " + key + " = " + value);
		}
		return value;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
