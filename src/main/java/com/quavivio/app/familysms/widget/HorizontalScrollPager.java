/*
 * Turns a HorizontalScrollView into a pager that snaps one view width at a time once the finger
 * lifts. The touch handler picks the target page from the drag direction and the stored page
 * index, then starts an overshooting Scroller animation. A self-reposting Runnable applies the
 * Scroller's position to the view each frame until the animation ends.
 */
package com.quavivio.app.familysms.widget;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.Scroller;

public class HorizontalScrollPager implements View.OnTouchListener {

    private final static String TAG = "HorizontalScrollPager";

    private HorizontalScrollView mScrollView = null;
    private Scroller mScroller = null;
    /**
     * Page index shared between touches; the next snap is measured from it.
     */
    private int mCurrentIndex = 0;
    private Runnable task = null;

    public HorizontalScrollPager(final HorizontalScrollView scrollView) {
        mScrollView = scrollView;
        mScroller = new Scroller(mScrollView.getContext(), new OvershootInterpolator());
        // Each run advances the Scroller, scrolls the view to it and queues itself again until the
        // Scroller is finished.
        task = new Runnable() {
            @Override
            public void run() {
                mScroller.computeScrollOffset();
                mScrollView.scrollTo(mScroller.getCurrX(), 0);
                if (!mScroller.isFinished()) {
                    mScrollView.post(this);
                }
            }
        };
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean result = false;
        // Any new touch stops a running snap, so the finger takes over instead of fighting the
        // animation.
        mScroller.forceFinished(true);
        mScrollView.removeCallbacks(task);

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                final int displayWidth = mScrollView.getWidth();
                final int currScrollX = mScrollView.getScrollX();
                // A last page narrower than the view ends at the farthest scroll, not at its index
                final int maxScrollX = Math.max(0, mScrollView.getChildAt(0).getWidth() - displayWidth);
                // Snap to the neighbouring page in the direction the view was dragged
                int delta = (currScrollX - Math.min(mCurrentIndex * displayWidth, maxScrollX));
                // With width 1000, index 1 and scrollX 1300, delta is 300, so the index becomes 2
                // and delta becomes 700, ending at 2000.
                if (delta > 0) {
                    mCurrentIndex++;
                    delta = mCurrentIndex * displayWidth - currScrollX;
                } else if (delta < 0) {
                    mCurrentIndex--;
                    delta = mCurrentIndex * displayWidth - currScrollX;
                }
                Log.d(TAG, "displayWidth：" + displayWidth + " currScrollX：" + currScrollX + " mCurrentIndex：" + mCurrentIndex + " delta：" + delta);
                // A zero delta still starts a 500 ms scroll, holding the view in place.
                mScroller.startScroll(currScrollX, 0, delta, 0, 500);
                mScrollView.post(task);
                // Returning true consumes the lift, so the scroll view's own fling does not start.
                result = true;
                break;
        }
        return result;
    }

}
