package com.quavivio.app.familysms.util.net;

import android.os.AsyncTask;

import com.quavivio.app.familysms.bean.User;
import com.quavivio.app.familysms.util.MyLog;
import com.quavivio.app.familysms.util.SharedPrefer;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One request to the backend: execute(Integer taskId, JSONObject data[, Object extra]). The data's
 * keys go as form fields, with the signed-in user's uid and token and the map type, to the task's
 * path under the server URL (system property familysms.server). The callback gets the reply body,
 * or HTTP_EXCEPTION when the request failed, with the extra given to execute.
 */
public class HttpAsyncTask extends AsyncTask<Object, Void, String> {
	/**
	 * Callers compare the result with this text to tell a failed request from a reply.
	 */
	public static final String HTTP_EXCEPTION = "http_exception";
	/**
	 * Used when the familysms.server property is unset.
	 */
	private static final String DEFAULT_SERVER = "http://localhost:8090/";

	/** "BAIDU" or "GOOGLE": which map the app shows, sent as map_type; FamilyApp sets it by locale. */
	public static String MAP_TYPE = "BAIDU";

	/** Task 17: Google's reverse geocoder, answered by the server stand-in unless set. */
	private static final int TASK_GOOGLE_GEOCODE = 17;
	/** Task 4: the file at data's "filepath" is uploaded as multipart. */
	private static final int TASK_UPLOAD_HEAD = 4;

	public interface ResultCallback {
		void resultCallback(int taskId, String result, Object extra);
	}

	private final ResultCallback mCallback;
	/**
	 * Set in doInBackground and read in onPostExecute. AsyncTask orders these two, so no locking
	 * is needed.
	 */
	private int mTaskId;
	private Object mExtra;

	public HttpAsyncTask(ResultCallback callback) {
		mCallback = callback;
	}

	/** The server's base URL, ending in "/". */
	private static String serverUrl() {
		String url = System.getProperty("familysms.server", DEFAULT_SERVER);
		return url.endsWith("/") ? url : url + "/";
	}

	/** The reverse geocoder's URL; the server stand-in answers Google's path. */
	private static String geocodeUrl() {
		return System.getProperty("familysms.geocode", serverUrl() + "maps/api/geocode/json");
	}

	/** The path of each task under the server URL; null for an unknown task. */
	private static String pathOf(int taskId) {
		switch (taskId) {
		case 0: return "api/sms_code";
		case 2: return "api/register";
		case 3: return "api/login";
		case 4: return "api/upload_head";
		case 6: return "api/modify_password";
		case 7: return "api/add_member";
		case 9: return "api/family";
		case 10: return "api/delete_member";
		case 11: return "api/modify_alias";
		case 12: return "api/add_device_by_sms";
		case 13: return "api/device_position";
		case 14: return "api/check_phone";
		case 15: return "api/reset_password";
		case 16: return "api/geocode";
		case 18: return "api/tracking";
		case 19: return "api/add_device_by_imei";
		case 20: return "api/version";
		default: return null;
		}
	}

	@Override
	protected String doInBackground(Object... params) {
		// params[0] must be an Integer. This cast is outside the try, so a bad value is not turned
		// into HTTP_EXCEPTION.
		mTaskId = (Integer) params[0];
		// A missing or null data argument is sent as no fields.
		JSONObject data = params.length > 1 && params[1] != null ? (JSONObject) params[1] : new JSONObject();
		mExtra = params.length > 2 ? params[2] : null;
		try {
			MyHttpClient client = MyHttpClient.getInstance();
			if (mTaskId == TASK_GOOGLE_GEOCODE) {
				// A GET with no form fields, so uid and token are not sent. A missing lat or lng
				// is sent as NaN.
				return client.get(geocodeUrl() + "?latlng=" + data.optDouble("lat") + ","
						+ data.optDouble("lng"));
			}
			String path = pathOf(mTaskId);
			if (path == null) {
				// Caught below, so an unknown task reaches the callback as HTTP_EXCEPTION.
				throw new IllegalArgumentException("unknown task " + mTaskId);
			}
			Map<String, String> fields = formFields(data);
			if (mTaskId == TASK_UPLOAD_HEAD) {
				// The path is sent as the file part, not as a text field. If "filepath" is
				// missing, getString throws, which also ends in HTTP_EXCEPTION.
				fields.remove("filepath");
				return client.postFile(serverUrl() + path, fields, "file",
						new File(data.getString("filepath")));
			}
			return client.post(serverUrl() + path, fields);
		} catch (Exception e) {
			MyLog.logDebug("HttpAsyncTask " + mTaskId + ": " + e);
			return HTTP_EXCEPTION;
		}
	}

	/**
	 * The data's keys, then uid, token and map_type unless the data already has them.
	 */
	private Map<String, String> formFields(JSONObject data) {
		// LinkedHashMap keeps the data's key order in the request body.
		Map<String, String> fields = new LinkedHashMap<String, String>();
		Iterator<String> keys = data.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// String.valueOf sends a JSON null as "null" and a nested object as its JSON text.
			fields.put(key, String.valueOf(data.opt(key)));
		}
		// Needs MyHttpClient.init to have run. The user is read on each request, so a new sign-in
		// applies to the next one.
		User user = SharedPrefer.getUser(MyHttpClient.getInstance().getContext());
		// A caller's own uid, token or map_type wins over these defaults.
		if (!fields.containsKey("uid")) {
			fields.put("uid", user.id);
		}
		if (!fields.containsKey("token")) {
			fields.put("token", user.token);
		}
		if (!fields.containsKey("map_type")) {
			fields.put("map_type", MAP_TYPE);
		}
		return fields;
	}

	@Override
	protected void onPostExecute(String result) {
		// Runs on the main thread; with no callback the reply is dropped.
		if (mCallback != null) {
			mCallback.resultCallback(mTaskId, result, mExtra);
		}
	}
}
