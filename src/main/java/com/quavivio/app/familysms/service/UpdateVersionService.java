package com.quavivio.app.familysms.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.quavivio.app.familysms.FamilyApp;
import com.quavivio.app.familysms.activity.VersonUpdateActivity;
import com.quavivio.app.familysms.parse.VersionUpdatesJSONResponse;
import com.quavivio.app.familysms.util.MyLog;
import com.quavivio.app.familysms.util.MyUtil;
import com.quavivio.app.familysms.util.net.HttpAsyncTask;
import com.umeng.update.UpdateResponse;

import org.json.JSONObject;

/**
 * Asks the backend for the latest version (task 20), compares it with the installed versionName
 * and keeps the answer in sUpdateInfo and FamilyApp.sHasUpdate; when there is a newer version it
 * opens VersonUpdateActivity. Stops itself once the answer (or a failure) is in.
 */
public class UpdateVersionService extends Service implements HttpAsyncTask.ResultCallback {
	/**
	 * The backend's task id for the version check; HttpAsyncTask maps 20 to api/version.
	 */
	public static final int TASK_VERSION = 20;

	/** The last answer; null until a check has succeeded. */
	public static UpdateResponse sUpdateInfo;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (MyUtil.isNetAvailable(this)) {
			// No fields of its own are sent; HttpAsyncTask adds uid, token and map_type. The
			// service stays running until resultCallback calls stopSelf.
			new HttpAsyncTask(this).execute(Integer.valueOf(TASK_VERSION), new JSONObject());
		} else {
			stopSelf();
		}
		// The service is not restarted after being killed; the next start asks again.
		return START_NOT_STICKY;
	}

	@Override
	public void resultCallback(int taskId, String result, Object extra) {
		try {
			// A null reply or HTTP_EXCEPTION leaves sUpdateInfo and FamilyApp.sHasUpdate as they
			// were.
			if (result != null && !result.equals(HttpAsyncTask.HTTP_EXCEPTION)) {
				VersionUpdatesJSONResponse resp = new VersionUpdatesJSONResponse(
						new JSONObject(result));
				if (resp.success && resp.latest_version != null) {
					String installed = MyUtil.getPackageInfo(getApplicationContext()).versionName;
					UpdateResponse info = new UpdateResponse();
					info.version = resp.latest_version;
					info.updateLog = resp.description;
					info.path = resp.download_url;
					info.hasUpdate = isNewer(resp.latest_version, installed);
					// Set before VersonUpdateActivity is started.
					sUpdateInfo = info;
					FamilyApp.sHasUpdate = info.hasUpdate;
					if (info.hasUpdate) {
						Intent intent = new Intent(this, VersonUpdateActivity.class);
						// A Service has no task of its own, so starting an activity from it needs
						// this flag.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				}
			}
		} catch (Exception e) {
			MyLog.logDebug("UpdateVersionService: " + e);
		}
		// Reached on every path, including a parse failure, so the service never lingers.
		stopSelf();
	}

	/**
	 * Compares dotted versions part by part as numbers ("1.10" is newer than "1.9"); a part that
	 * is not a number is compared as text, and a missing installed version counts as older.
	 */
	static boolean isNewer(String latest, String installed) {
		if (installed == null) {
			return true;
		}
		String[] a = latest.trim().split("\\.");
		String[] b = installed.trim().split("\\.");
		// The shorter version is padded with "0" parts, so "1.2" equals "1.2.0" and "1.2.1" is
		// newer than "1.2".
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			String pa = i < a.length ? a[i] : "0";
			String pb = i < b.length ? b[i] : "0";
			int cmp;
			try {
				cmp = Long.valueOf(pa).compareTo(Long.valueOf(pb));
			} catch (NumberFormatException e) {
				// Text is compared char by char, so "1.2b" is newer than "1.2a" but "10a" is older
				// than "9a".
				cmp = pa.compareTo(pb);
			}
			if (cmp != 0) {
				return cmp > 0;
			}
		}
		// Equal versions are not newer.
		return false;
	}
}
