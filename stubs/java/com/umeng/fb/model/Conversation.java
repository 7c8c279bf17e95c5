// Stand-in for Umeng feedback's Conversation: the messages between the user and the developers, kept on
// the device (preferences "umeng_feedback", a JSON list). There is no feedback server, and nothing leaves
// the device: sync only marks the user's unsent replies as sent in the device's copy, hands over the
// developers' replies kept on the device that were not reported yet, saves, and tells the SyncListener on
// the main thread.
package com.umeng.fb.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Conversation {
	private static final String PREFS = "umeng_feedback";
	private static final String KEY = "default_conversation";

	public interface SyncListener {
		void onReceiveDevReply(List<DevReply> replyList);

		void onSendUserReply(List<Reply> replyList);
	}

	private final SharedPreferences prefs;
	private final List<Reply> replies = new ArrayList<Reply>();

	private Conversation(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	/** The conversation as kept on the device (FeedbackAgent.getDefaultConversation). */
	public static Conversation load(Context context) {
		Conversation conversation = new Conversation(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE));
		try {
			JSONArray list = new JSONArray(conversation.prefs.getString(KEY, "[]"));
			for (int i = 0; i < list.length(); i++) {
				JSONObject o = list.getJSONObject(i);
				Date time = new Date(o.getLong("time"));
				boolean synced = o.optBoolean("synced");
				conversation.replies.add(o.optBoolean("dev") ? new DevReply(o.getString("content"), time, synced)
						: new Reply(o.getString("content"), time, synced));
			}
		} catch (JSONException e) {
			conversation.replies.clear(); // a damaged store starts the conversation afresh
		}
		return conversation;
	}

	/** The messages, oldest first. */
	public List<Reply> getReplyList() {
		return replies;
	}

	public void addUserReply(String content) {
		replies.add(new Reply(content, new Date(), false));
		save();
	}

	public void sync(final SyncListener listener) {
		final List<Reply> sent = new ArrayList<Reply>();
		final List<DevReply> received = new ArrayList<DevReply>();
		for (Reply reply : replies) {
			if (!reply.synced) {
				reply.synced = true;
				if (reply instanceof DevReply) {
					received.add((DevReply) reply);
				} else {
					sent.add(reply);
				}
			}
		}
		save();
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onSendUserReply(sent);
					listener.onReceiveDevReply(received);
				}
			});
		}
	}

	private void save() {
		JSONArray list = new JSONArray();
		try {
			for (Reply reply : replies) {
				list.put(new JSONObject().put("dev", reply instanceof DevReply).put("content", reply.getContent())
						.put("time", reply.getDatetime().getTime()).put("synced", reply.synced));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		prefs.edit().putString(KEY, list.toString()).commit();
	}
}
