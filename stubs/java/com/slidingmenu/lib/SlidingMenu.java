// Stand-in for the SlidingMenu library's SlidingMenu: a side menu lying behind the activity's content.
// attachToActivity moves the content into the menu's upper layer, setMenu inflates the menu's layout,
// toggle slides the content aside to show the menu (behind width: a fraction of the screen) and back.
// The content jumps between the two states (no drag, no animation, so no fading either); while the menu
// shows, a tap on the visible part of the content closes it.
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The constants' numbers differ from the library's, where LEFT is 0 and SLIDING_CONTENT is 1.
 */
public class SlidingMenu extends FrameLayout {
	/** The menu lies at the left; the only side here. */
	public static final int LEFT = 1;
	/** The content cannot be swiped to open the menu; the only touch mode here. */
	public static final int TOUCHMODE_NONE = 3;
	/** attachToActivity slides the activity's content view (not its whole window); the only style here. */
	public static final int SLIDING_CONTENT = 2;

	private final FrameLayout behind;
	private final FrameLayout above;
	private View menu;
	private float behindWidthFraction = 1f;
	private boolean menuShowing;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		behind.setVisibility(View.INVISIBLE);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));
		above = new FrameLayout(context);
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMode(int mode) {
		// No effect here: LEFT is the only mode.
	}

	public void setTouchModeAbove(int touchMode) {
		// No effect here: TOUCHMODE_NONE is the only touch mode.
	}

	public void setFadeDegree(float degree) {
		// No effect here: the content jumps between its states, so nothing fades.
	}

	/** The menu's width as a fraction (0..1) of this view's width. */
	public void setBehindWidth(float fraction) {
		// Takes a fraction of this view's width here; the library's setBehindWidth takes pixels.
		behindWidthFraction = fraction;
		requestLayout();
	}

	/**
	 * Puts this menu in place of the activity's content view, which becomes the upper layer (slideStyle:
	 * SLIDING_CONTENT, the only style).
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		while (content.getChildCount() > 0) {
			View child = content.getChildAt(0);
			content.removeViewAt(0);
			above.addView(child);
		}
		content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutResId) {
		menu = LayoutInflater.from(getContext()).inflate(layoutResId, behind, false);
		behind.removeAllViews();
		behind.addView(menu);
	}

	public View getMenu() {
		return menu;
	}

	/** Shows the menu when the content shows, else the content. */
	public void toggle() {
		setMenuShowing(!menuShowing);
	}

	private void setMenuShowing(boolean showing) {
		menuShowing = showing;
		behind.setVisibility(showing ? View.VISIBLE : View.INVISIBLE);
		above.setTranslationX(showing ? behindWidth(getWidth()) : 0);
	}

	private int behindWidth(int width) {
		return (int) (width * behindWidthFraction);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		behind.getLayoutParams().width = behindWidth(MeasureSpec.getSize(widthMeasureSpec));
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		above.setTranslationX(menuShowing ? behindWidth(right - left) : 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return menuShowing && ev.getX() >= above.getTranslationX();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!menuShowing) {
			return false;
		}
		if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			setMenuShowing(false);
		}
		return true;
	}
}
