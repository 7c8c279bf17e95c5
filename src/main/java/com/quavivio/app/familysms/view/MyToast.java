package com.quavivio.app.familysms.view;

import android.content.Context;
import android.widget.Toast;

import com.quavivio.app.familysms.AppConstant;

/**
 * Short and long toasts by string resource or text; debug toasts only show when AppConstant.DEBUG
 * is on.
 */
public class MyToast {

	public static void showShortToast(Context context, int resId) {
		// All of these must be called on a thread with a Looper, normally the main thread.
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void showShortToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void showLongToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
	}

	public static void showLongToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	public static void showDebugToast(Context context, String text) {
		if (AppConstant.DEBUG) {
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		}
	}
}
