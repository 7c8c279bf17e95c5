// Stand-in for Umeng feedback's Reply: one message of a conversation, written by the user unless it is a
// DevReply.
package com.umeng.fb.model;

import java.util.Date;

public class Reply {
	private final String content;
	private final Date datetime;
	/** A user's reply: sent by a sync. A developer's reply: reported by a sync. */
	boolean synced;

	Reply(String content, Date datetime, boolean synced) {
		this.content = content;
		this.datetime = datetime;
		this.synced = synced;
	}

	public String getContent() {
		return content;
	}

	public Date getDatetime() {
		return datetime;
	}
}
