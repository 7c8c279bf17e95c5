package com.quavivio.app.familysms.widget;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavivio.app.familysms.AppConstant;

/**
 * Static access to the app's "prefer_quavivio" preferences (the same file SharedPrefer uses).
 * init must run first; FamilyApp does it at start.
 */
public class PreferenceUtil {
	/**
	 * Null until init runs, so any read or commit before it throws NullPointerException.
	 */
	private static SharedPreferences sPreferences;

	public static void init(Context context) {
		// The application context, so the static field keeps no activity alive.
		sPreferences = context.getApplicationContext().getSharedPreferences(
				AppConstant.PREFERENCE, Context.MODE_PRIVATE);
	}

	public static int getInt(String key, int defValue) {
		return sPreferences.getInt(key, defValue);
	}

	public static void commitInt(String key, int value) {
		// commit writes synchronously and blocks the calling thread; its result is ignored.
		sPreferences.edit().putInt(key, value).commit();
	}

	public static void commitBoolean(String key, boolean value) {
		sPreferences.edit().putBoolean(key, value).commit();
	}
}
