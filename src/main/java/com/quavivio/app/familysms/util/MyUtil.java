package com.quavivio.app.familysms.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.quavivio.app.familysms.R;
import com.quavivio.app.familysms.view.MyToast;

public class MyUtil {

	/**
	 * The per-app heap limit of this device in megabytes.
	 */
	public static int getMemoryClass(Context context) {
		// Multiply by 1024 * 1024 for bytes: 32 gives 33554432.
		return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
				.getMemoryClass();
	}

	/**
	 * Before Froyo HttpURLConnection could hand back a broken pooled connection, so keep-alive is
	 * turned off there.
	 */
	public static void disableConnectionReuseIfNecessary() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			// A process-wide setting, so it applies to every HttpURLConnection opened afterwards.
			System.setProperty("http.keepAlive", "false");
		}
	}

	/**
	 * This app's own package info (versionName, versionCode).
	 */
	public static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// The running app's own package is always installed.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * True when a network is connected or connecting.
	 */
	public static boolean isNetAvailable(Context context) {
		return new NetWorkManager(context).isNetWorkisConnectedOrConnecting();
	}

	/**
	 * Like isNetAvailable, and tells the user with a toast when there is no network.
	 */
	public static boolean isNetAvailableWithToast(Context context) {
		boolean available = isNetAvailable(context);
		if (!available) {
			// A toast must be made on a thread with a Looper, normally the main thread.
			MyToast.showShortToast(context, R.string.net_error);
		}
		return available;
	}
}
