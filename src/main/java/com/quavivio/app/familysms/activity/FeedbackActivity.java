/*
 * Shows the feedback thread between the user and the developer side, backed by the default
 * Conversation of the feedback library's FeedbackAgent. onCreate wires everything. One
 * SyncListener is shared by the initial sync, pull-to-refresh and the send button, and it redraws
 * the list when the library reports sent or received replies. ReplyListAdapter keeps no copy of
 * the data: it reads defaultConversation.getReplyList() on every call, so after any change to the
 * conversation, notifyDataSetChanged is all that is needed. Any exception during setup closes the
 * screen.
 */
package com.quavivio.app.familysms.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.app.familysms.R;
import com.quavivio.app.familysms.util.NetWorkManager;
import com.quavivio.app.familysms.view.PullToRefreshListView;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.DevReply;
import com.umeng.fb.model.Reply;

import java.text.SimpleDateFormat;
import java.util.List;

public class FeedbackActivity extends BaseActivity {

	private static final String TAG = "FeedbackActivity";

	private Conversation defaultConversation;
	private ReplyListAdapter adapter;
	private FeedbackAgent agent;
	EditText userReplyContentEdit;
	private PullToRefreshListView replyListView;
	private Conversation.SyncListener mSyncListener;
	private NetWorkManager mNetWorkManager;

	int listviewpaddingOriginal;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because a window feature can't be requested once the
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_feedback);
		try {
			mNetWorkManager = new NetWorkManager(this);
			agent = new FeedbackAgent(this);
			defaultConversation = agent.getDefaultConversation();
			adapter = new ReplyListAdapter(this);
			replyListView = (PullToRefreshListView) findViewById(R.id.umeng_fb_reply_list);
			replyListView.setEmptyView(findViewById(R.id.empty));
			// Shared by all three sync call sites, so the list and the refresh header react the
			// same way whichever of them started the sync.
			mSyncListener = new Conversation.SyncListener() {

				@Override
				public void onSendUserReply(List<Reply> replyList) {
					if (replyList != null && replyList.size() > 0) {
						adapter.notifyDataSetChanged();
					}
				}

				@Override
				public void onReceiveDevReply(List<DevReply> replyList) {
					if (replyList != null && replyList.size() > 0) {
						Toast.makeText(FeedbackActivity.this, getString(R.string.customer_feedback_new), Toast.LENGTH_SHORT).show();
						adapter.notifyDataSetChanged();
					}
					// Runs whether or not new developer replies arrived, so a pull-to-refresh
					// collapses once the library reports back. onSendUserReply does not end the
					// refresh.
					replyListView.onRefreshComplete();
				}
			};
			replyListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

				@Override
				public void onRefresh() {
					defaultConversation.sync(mSyncListener);
				}
			});
			// First sync on opening. getCount copes with a null reply list by returning 0, so the
			// empty view shows until replies exist.
			defaultConversation.sync(mSyncListener);
			replyListView.setAdapter(adapter);

			Button leftBtn = (Button) findViewById(R.id.left_button);
			leftBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			leftBtn.setVisibility(View.VISIBLE);
			
			TextView titleTv = (TextView) findViewById(R.id.titleTv);
			titleTv.setText(getString(R.string.customer_feedback));
			userReplyContentEdit = (EditText) findViewById(R.id.umeng_fb_reply_content);

			findViewById(R.id.umeng_fb_send).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Text that is only whitespace trims to empty and is dropped without a
							// toast.
							String content = userReplyContentEdit.getEditableText().toString().trim();
							if (!TextUtils.isEmpty(content)) {
								if (!mNetWorkManager.isNetWorkConnected()) {
									Toast.makeText(FeedbackActivity.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
								} else {
									
									// The content was already captured above, so clearing the box
									// first loses nothing. The reply is added locally and the list
									// redrawn before sync, so the message shows at once while the
									// upload is pending.
									userReplyContentEdit.getEditableText().clear();
									defaultConversation.addUserReply(content);
									adapter.notifyDataSetChanged();
									defaultConversation.sync(mSyncListener);
									
									InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
									if (imm != null) {
										imm.hideSoftInputFromWindow(userReplyContentEdit.getWindowToken(), 0);
									}	
								}
							}
						}

					});
			
		} catch (Exception e) {
            // Any exception while wiring the screen is printed, and the activity closes instead of
            // staying up partly set up.
            e.printStackTrace();
            finish();
        }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	/**
	 * Draws rows straight from defaultConversation's live reply list. Positions index into that
	 * list, so getCount and getView see the same list between notifications.
	 */
	class ReplyListAdapter extends BaseAdapter {

		LayoutInflater mInflater;
		Context mContext;

		public ReplyListAdapter(Context context) {
			super();
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			List<Reply> replyList = defaultConversation.getReplyList();
			return replyList == null ? 0 : replyList.size();
		}

		@Override
		public Object getItem(int position) {
			return defaultConversation.getReplyList().get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the row id, so ids are not stable across list changes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			
			// View-holder reuse: a new row is inflated and its three TextViews looked up once, and
			// a recycled row takes them back from its tag.
			if (convertView == null) {				
				convertView = mInflater.inflate(
							R.layout.feedback_item, null);
				holder = new ViewHolder();
				holder.replyName = (TextView) convertView
							.findViewById(R.id.name);				
				holder.replyDate = (TextView) convertView
							.findViewById(R.id.time);
				holder.replyContent = (TextView) convertView
							.findViewById(R.id.content);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Reply reply = defaultConversation.getReplyList().get(position);
			// DevReply entries are the developer side and get the helper name with the reply
			// bubble. Every other Reply is the user's own and gets the talk bubble.
			if (reply instanceof DevReply) {
				holder.replyName.setText(getString(R.string.little_helper));
				holder.replyContent.setBackgroundResource(R.drawable.reply);
			} else {
				holder.replyName.setText(getString(R.string.little_helper_me));
				holder.replyContent.setBackgroundResource(R.drawable.talk);
			}

			// Uses the default date-time style of the default locale.
			holder.replyDate.setText(SimpleDateFormat.getDateTimeInstance()
					.format(reply.getDatetime()));

			holder.replyContent.setText(reply.getContent());

			return convertView;
		}

		class ViewHolder {			
			TextView replyName;			
			TextView replyDate;
			TextView replyContent;
		}
	}
	
	

}
