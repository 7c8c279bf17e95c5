/*
 * Checks HorizontalScrollPager, a touch listener that snaps a HorizontalScrollView to whole pages
 * when the finger is lifted. A 400 pixel wide view holds pages of the given widths. Each release
 * scrolls to a position, sends ACTION_UP and then runs the snap animation to its end by hand. The
 * cases show that the snap moves one page forward or back from the current page, depending on the
 * release offset. It stops at the end of the content when the last page is narrower than the view.
 */
package com.quavivio.app.familysms.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HorizontalScrollPagerTest {

	private static void release(HorizontalScrollPager pager, HorizontalScrollView view, int scrollX) {
		view.scrollTo(scrollX, 0);
		// The release is consumed: onTouch returns true for ACTION_UP.
		assertTrue(pager.onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, scrollX, 10, 0)));
		// the snap reposts itself at once until its 500 ms end: step the clock a frame per run
		for (int i = 0; i < 100 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** A 400 wide view over pages of the given widths. */
	private static HorizontalScrollView view(int... widths) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		HorizontalScrollView view = new HorizontalScrollView(activity);
		LinearLayout pages = new LinearLayout(activity);
		for (int width : widths) {
			pages.addView(new View(activity), new LinearLayout.LayoutParams(width, 100));
		}
		view.addView(pages);
		activity.setContentView(view, new FrameLayout.LayoutParams(400, 100));
		// Idling the looper lets the layout pass run, so the view has its 400 pixel width before
		// paging starts.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(400, view.getWidth());
		return view;
	}

	@Test
	public void snapsToNextAndPreviousPage() {
		HorizontalScrollView view = view(400, 400, 400);
		HorizontalScrollPager pager = new HorizontalScrollPager(view);
		view.setOnTouchListener(pager);

		// From page 0, a release 50 pixels forward moves to page 1 at 400; from page 1, a release
		// at 450 moves to page 2 at 800.
		release(pager, view, 50);
		assertEquals(400, view.getScrollX());
		release(pager, view, 450);
		assertEquals(800, view.getScrollX());
		// From page 2, 750 is behind that page's start, so the view goes back to 400; from page 1,
		// 350 goes back to 0.
		release(pager, view, 750);
		assertEquals(400, view.getScrollX());
		release(pager, view, 350);
		assertEquals(0, view.getScrollX());
		// a touch other than the release is left to the view's own dragging
		assertFalse(pager.onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, 10, 0)));
	}

	@Test
	public void forwardOnANarrowLastPageStaysThere() {
		HorizontalScrollView view = view(400, 400, 200);
		HorizontalScrollPager pager = new HorizontalScrollPager(view);
		release(pager, view, 50);
		release(pager, view, 450);
		// The pages total 1000 pixels, so the furthest possible scroll is 1000 minus 400, which is
		// 600; moving towards the third page at 800 stops there.
		assertEquals(600, view.getScrollX());
		// At 600, a further release keeps the view at 600.
		release(pager, view, 600);
		assertEquals(600, view.getScrollX());
	}
}
