// Stand-in for Baidu push's PushMessageReceiver: the app's push receiver extends it. A bind answer
// (action RECEIVE, extra "call" = "method_bind") becomes onBind; a message (action MESSAGE, extra
// "message", optional extra "custom") becomes onMessage.
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (PushManager.ACTION_RECEIVE.equals(action)
				&& PushManager.METHOD_BIND.equals(intent.getStringExtra(PushManager.EXTRA_METHOD))) {
			onBind(context, intent.getIntExtra(PushManager.EXTRA_ERROR, 0),
					intent.getStringExtra(PushManager.EXTRA_APP_ID),
					intent.getStringExtra(PushManager.EXTRA_USER_ID),
					intent.getStringExtra(PushManager.EXTRA_CHANNEL_ID),
					intent.getStringExtra(PushManager.EXTRA_REQUEST_ID));
		} else if (PushManager.ACTION_MESSAGE.equals(action)) {
			onMessage(context, intent.getStringExtra(PushManager.EXTRA_MESSAGE),
					intent.getStringExtra(PushManager.EXTRA_CUSTOM_CONTENT));
		}
	}

	protected abstract void onBind(Context context, int errorCode, String appid, String userId, String channelId,
			String requestId);

	protected abstract void onMessage(Context context, String message, String customContentString);
}
