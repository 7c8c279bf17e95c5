package com.quavivio.app.familysms.bpush;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.quavivio.app.familysms.util.SharedPrefer;

/**
 * Keeps the push bind flag in preferences and reads values from the manifest's meta-data.
 */
public class BPushUtils {
	private static final String TAG = "BPushUtils";

	/**
	 * Preference set by BPushMessageReceiver once the push service has bound this device.
	 */
	static final String KEY_BIND_FLAG = "baidu_bind_flag";

	public static boolean hasBind(Context context) {
		// This is false until a bind has succeeded, and false again after a failed one.
		return SharedPrefer.getSetting(context, KEY_BIND_FLAG, false);
	}

	static void setBind(Context context, boolean bound) {
		SharedPrefer.putSetting(context, KEY_BIND_FLAG, bound);
	}

	/**
	 * The application's meta-data value for the key (e.g. "api_key" from the manifest), or null
	 * when it is not there.
	 */
	public static String getMetaValue(Context context, String metaKey) {
		if (context == null || metaKey == null) {
			return null;
		}
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = ai.metaData;
			if (metaData != null) {
				Object value = metaData.get(metaKey);
				// A value of any type comes back in its String form. For example, a numeric meta
				// value 123 returns "123".
				return value == null ? null : String.valueOf(value);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "no application info: " + e);
		}
		return null;
	}
}
