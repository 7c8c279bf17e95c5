package com.quavivio.app.familysms.util;

import android.content.Context;
import android.util.Log;

import com.quavivio.app.familysms.AppConstant;
import com.quavivio.app.familysms.FamilyApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;

public class MyLog {
	private static final String TAG = "quavivio";

	private static final String LOG_FILE = "log.txt";

	/**
	 * Logs only while AppConstant.DEBUG is on (LoadingActivity's hidden switch turns it on).
	 */
	public static void logDebug(String msg) {
		if (AppConstant.DEBUG) {
			// String.valueOf logs a null message as "null".
			Log.d(TAG, String.valueOf(msg));
		}
	}

	/**
	 * Appends the message with a time stamp to log.txt under AppConstant.DIR_QUAVIVIO, or under the
	 * app's files dir when that folder cannot be written. Synchronized: AppConstant.formatter is
	 * not thread-safe and the crash handler calls this from any thread.
	 */
	public static synchronized void saveLog2File(String msg) {
		String line = AppConstant.formatter.format(new Date()) + " " + msg + "\n";
		File dir = new File(AppConstant.DIR_QUAVIVIO);
		if (!dir.isDirectory()) {
			// mkdirs can fail, for example when storage is not mounted; the check below then falls
			// back to the files dir.
			dir.mkdirs();
		}
		if (dir.isDirectory() && dir.canWrite() && append(new File(dir, LOG_FILE), line)) {
			return;
		}
		// Null before the app object exists; the message then goes only to logcat.
		Context context = FamilyApp.getInstance();
		if (context == null || !append(new File(context.getFilesDir(), LOG_FILE), line)) {
			Log.e(TAG, "log not saved: " + msg);
		}
	}

	private static boolean append(File file, String text) {
		Writer writer = null;
		try {
			// Opened in append mode so earlier lines are kept. UTF-8 keeps non-ASCII messages
			// readable.
			writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
			writer.write(text);
			// Counts as written even if close fails below, since a close failure is only logged.
			return true;
		} catch (IOException e) {
			Log.e(TAG, "cannot write " + file + ": " + e);
			return false;
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					Log.e(TAG, "cannot close " + file + ": " + e);
				}
			}
		}
	}
}
