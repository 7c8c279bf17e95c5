package com.quavivio.app.familysms.bpush;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.quavivio.app.familysms.parse.PushMessageJSONResp;
import com.quavivio.app.familysms.util.MyLog;
import com.quavivio.app.familysms.util.SharedPrefer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the push service's bind answer and messages. The bind keeps the user and channel id
 * that login and register send to the server; a message's "msg" text (e.g. "ADD,0,...") is
 * passed on to the open screens as the broadcast ACTION_PUSH_MSG.
 */
public class BPushMessageReceiver extends PushMessageReceiver {
	private static final String TAG = "BPushMessageReceiver";

	/**
	 * AddFmailyMemberActivity listens for this, reading the extra "msg".
	 */
	public static final String ACTION_PUSH_MSG = "myaction_baidu_push_msg_send";

	@Override
	public void onBind(Context context, int errorCode, String appid, String userId,
			String channelId, String requestId) {
		MyLog.logDebug(TAG + " onBind errorCode=" + errorCode + " appid=" + appid + " userId="
				+ userId + " channelId=" + channelId + " requestId=" + requestId);
		// Only errorCode 0 counts as bound, and only then are the ids replaced.
		if (errorCode == 0) {
			SharedPrefer.putSetting(context, "baidu_userid", userId);
			SharedPrefer.putSetting(context, "baidu_channelid", channelId);
			BPushUtils.setBind(context, true);
		} else {
			// Not bound: LoadingActivity asks the push service again on the next start.
			BPushUtils.setBind(context, false);
		}
	}

	@Override
	public void onMessage(Context context, String message, String customContentString) {
		MyLog.logDebug(TAG + " onMessage " + message + " custom=" + customContentString);
		// A message without text is dropped before parsing.
		if (message == null) {
			return;
		}
		PushMessageJSONResp resp;
		try {
			// A message that is not JSON is logged and dropped.
			resp = new PushMessageJSONResp(new JSONObject(message));
		} catch (JSONException e) {
			Log.w(TAG, "push message is not JSON: " + message);
			return;
		}
		// A message with an empty "msg" is not broadcast.
		if (resp.msg.length() == 0) {
			return;
		}
		Intent intent = new Intent(ACTION_PUSH_MSG);
		// setPackage limits the broadcast to this app's receivers.
		intent.setPackage(context.getPackageName());
		intent.putExtra("msg", resp.msg);
		context.sendBroadcast(intent);
	}
}
