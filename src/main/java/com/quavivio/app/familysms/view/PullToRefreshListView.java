package com.quavivio.app.familysms.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavivio.app.familysms.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * ListView with a pull header (layout pulltorefreshlist_header): pulled down from the top of the
 * list the header appears, released far enough it shows "refreshing" and calls the
 * OnRefreshListener; onRefreshComplete hides it again and stamps the update time.
 */
public class PullToRefreshListView extends ListView {
	/**
	 * DONE means hidden. PULL_TO_REFRESH means pulled less than the header's height,
	 * RELEASE_TO_REFRESH at least that height. REFRESHING waits for onRefreshComplete.
	 */
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
	/** The header moves a third of the finger's way, so a pull feels heavy. */
	private static final int RATIO = 3;

	private LinearLayout headView;
	private TextView tipsTextView;
	private TextView lastUpdatedTextView;
	private ProgressBar progressBar;
	private int headContentHeight;

	private int state = DONE;
	/**
	 * True once a pull's start point has been taken at the top of the list; cleared when the
	 * finger lifts.
	 */
	private boolean isRecored;
	private int startY;

	private OnRefreshListener refreshListener;

	public interface OnRefreshListener {
		public void onRefresh();
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		headView = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.pulltorefreshlist_header, null);
		tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);

		measureView(headView);
		headContentHeight = headView.getMeasuredHeight();
		// A top padding of minus the header's height hides it above the first item.
		headView.setPadding(0, -headContentHeight, 0, 0);
		// Added as not selectable, so a tap on the header is not an item click.
		addHeaderView(headView, null, false);
		changeHeaderViewByState();
	}

	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	/**
	 * Ends a refresh: hides the header and shows when the list was last brought up to date.
	 */
	public void onRefreshComplete() {
		state = DONE;
		lastUpdatedTextView.setText(getContext().getString(R.string.last_reflesh)
				+ new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		lastUpdatedTextView.setVisibility(View.VISIBLE);
		changeHeaderViewByState();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A pull starts only when the first item is showing; a touch lower in the list just
			// scrolls.
			if (getFirstVisiblePosition() == 0 && !isRecored) {
				isRecored = true;
				startY = (int) event.getY();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int tempY = (int) event.getY();
			// A drag that began further down becomes a pull once the list reaches the top.
			if (!isRecored && getFirstVisiblePosition() == 0) {
				isRecored = true;
				startY = tempY;
			}
			if (isRecored && state != REFRESHING) {
				// With a 60 px header, a 150 px drag gives 50 (PULL_TO_REFRESH) and a 180 px drag
				// gives 60 (RELEASE_TO_REFRESH).
				int pulled = (tempY - startY) / RATIO;
				if (pulled <= 0) {
					// Back at (or above) the start: the header hides and the list scrolls normally.
					if (state != DONE) {
						state = DONE;
						changeHeaderViewByState();
					}
					break;
				}
				int newState = pulled >= headContentHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
				if (newState != state) {
					state = newState;
					changeHeaderViewByState();
				}
				// The padding runs from -headContentHeight (hidden) to 0 (fully shown), and past 0
				// it stretches the header.
				headView.setPadding(0, pulled - headContentHeight, 0, 0);
				// The list stays put while the header is being pulled.
				setSelection(0);
				// Consumed, so the ListView does not also scroll for this move.
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A cancel never starts a refresh, even past the threshold.
			if (state == RELEASE_TO_REFRESH && event.getAction() == MotionEvent.ACTION_UP) {
				// Stays REFRESHING until onRefreshComplete, and pulls are ignored meanwhile.
				state = REFRESHING;
				changeHeaderViewByState();
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
			} else if (state == PULL_TO_REFRESH || state == RELEASE_TO_REFRESH) {
				state = DONE;
				changeHeaderViewByState();
			}
			// The next gesture records a new start point.
			isRecored = false;
			break;
		}
		return super.onTouchEvent(event);
	}

	private void changeHeaderViewByState() {
		switch (state) {
		case PULL_TO_REFRESH:
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText(R.string.down_reflesh);
			break;
		case RELEASE_TO_REFRESH:
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText(R.string.head_relax);
			break;
		case REFRESHING:
			// Zero padding shows the header at full height while refreshing.
			headView.setPadding(0, 0, 0, 0);
			progressBar.setVisibility(View.VISIBLE);
			tipsTextView.setText(R.string.refresh_ing);
			break;
		default:
			headView.setPadding(0, -headContentHeight, 0, 0);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText(R.string.down_reflesh);
			break;
		}
	}

	/** Measures the header before it is laid out, so its height is known for hiding it. */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			child.setLayoutParams(p);
		}
		// A spec of 0 is UNSPECIFIED, so the width is left unbounded; only the measured height is
		// used.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int childHeightSpec;
		if (p.height > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(p.height, MeasureSpec.EXACTLY);
		} else {
			// A wrap or match height is measured at the header's natural height.
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}
}
