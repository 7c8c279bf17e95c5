// Stand-in for Umeng feedback's DevReply: a message from the app's developers in a conversation.
package com.umeng.fb.model;

import java.util.Date;

public class DevReply extends Reply {
	DevReply(String content, Date datetime, boolean synced) {
		super(content, datetime, synced);
	}
}
