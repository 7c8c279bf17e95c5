// Stand-in for the Baidu map SDK's BMapManager: the map engine. It starts, but no Baidu key server is
// reachable from here, so its key check reports the key refused (onGetPermissionState non-zero).
package com.baidu.mapapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BMapManager {
	/** Reported to onGetPermissionState: the key could not be verified, so it counts as refused. */
	private static final int PERMISSION_KEY_REFUSED = 1;

	private final Context context;
	private MKGeneralListener listener;

	public BMapManager(Context context) {
		this.context = context;
	}

	/**
	 * Starts the engine and runs the key check; the check's answer comes later on the main thread,
	 * as with the real engine. Returns false only without a context to run in.
	 */
	public boolean init(MKGeneralListener listener) {
		if (context == null) {
			return false;
		}
		this.listener = listener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (BMapManager.this.listener != null) {
					BMapManager.this.listener.onGetPermissionState(PERMISSION_KEY_REFUSED);
				}
			}
		});
		return true;
	}

	/** Stops the engine; a key check still pending no longer answers. */
	public void destroy() {
		listener = null;
	}
}
