package com.quavivio.app.familysms;

import android.content.Context;
import android.util.Log;

import com.quavivio.app.familysms.util.MyLog;
import com.quavivio.app.familysms.util.MyUtil;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Saves the stack trace of an uncaught exception to the log file, then hands the exception on to
 * the handler that was installed before (which normally ends the process).
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "CrashHandler";

	private static CrashHandler sInstance;

	private final Context mContext;
	private final Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler(Context context, Thread.UncaughtExceptionHandler defaultHandler) {
		mContext = context;
		mDefaultHandler = defaultHandler;
	}

	/**
	 * Installs the handler once; later calls keep the first one, so it never hands on to itself.
	 */
	public static synchronized void init(Context context) {
		if (sInstance != null) {
			return;
		}
		// The application context is kept because this handler stays installed for the life of the
		// process and must not hold on to an activity.
		sInstance = new CrashHandler(context.getApplicationContext(),
				Thread.getDefaultUncaughtExceptionHandler());
		Thread.setDefaultUncaughtExceptionHandler(sInstance);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Everything that writes the trace is caught, so a failure here still lets the previous
		// handler run.
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			// "?" is written when the package info cannot be read.
			String version = "?";
			try {
				version = MyUtil.getPackageInfo(mContext).versionName;
			} catch (Exception e) {
				Log.e(TAG, "no package info: " + e);
			}
			pw.println("crash in thread " + thread.getName() + ", version " + version);
			ex.printStackTrace(pw);
			pw.flush();
			String trace = sw.toString();
			MyLog.logDebug(trace);
			MyLog.saveLog2File(trace);
		} catch (Throwable t) {
			Log.e(TAG, "cannot save the crash", t);
		}
		// The previous handler runs only after the trace is saved. With none installed before, the
		// exception stops here.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
