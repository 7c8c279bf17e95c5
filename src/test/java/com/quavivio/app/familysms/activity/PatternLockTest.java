/*
 * Exercises the pattern-lock screens by simulating finger drags over the 3x3 pattern view. Setting
 * a pattern takes two matching drawings of at least four points. Turning the lock off takes the
 * saved pattern, and four wrong tries send the user to the index screen. The forget link asks for
 * confirmation before signing out. The last test goes from the launch screen, with the lock on, to
 * the unlock screen, which opens the Baidu or Google main screen depending on the default locale.
 */
package com.quavivio.app.familysms.activity;

import static com.quavivio.app.familysms.activity.SettingActivityTest.started;
import static com.quavivio.app.familysms.activity.SettingActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.quavivio.app.familysms.Backend;
import com.quavivio.app.familysms.R;
import com.quavivio.app.familysms.patternlock.LocusPassWordView;
import com.quavivio.app.familysms.util.SharedPrefer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PatternLockTest {
	/**
	 * Application whose shared preferences the screens read and write.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** Drags a finger over the given points (0..8, row by row) of the activity's pattern view. */
	private static void draw(Activity a, int... points) {
		LocusPassWordView v = (LocusPassWordView) a.findViewById(R.id.mLocusPassWordView);
		// The grid is a square as wide as the view's shorter side, centred in the view and cut
		// into three cells per side.
		float side = Math.min(v.getWidth(), v.getHeight()), cell = side / 3;
		float left = (v.getWidth() - side) / 2, top = (v.getHeight() - side) / 2;
		for (int i = 0; i < points.length; i++) {
			// Point p is in column p % 3 and row p / 3 and is touched at its cell centre; e.g. in
			// a 300x300 view, point 5 is at (250, 150).
			float x = left + cell * (points[i] % 3) + cell / 2, y = top + cell * (points[i] / 3) + cell / 2;
			// The first point opens the gesture with ACTION_DOWN, the others are reached by
			// ACTION_MOVE, and each event time is its index.
			v.dispatchTouchEvent(MotionEvent.obtain(0, i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
			// An ACTION_UP on the last point completes the gesture.
			if (i == points.length - 1) {
				v.dispatchTouchEvent(MotionEvent.obtain(0, i, MotionEvent.ACTION_UP, x, y, 0));
			}
		}
	}

	private static Activity open(Class<? extends Activity> c, String extra, java.io.Serializable value) {
		// Explicit intent with one serializable extra, such as isChecked or come_from, and the
		// activity is taken through its full startup.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), c).putExtra(extra, value);
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/**
	 * Stores a pattern straight into the view, without drawing it, so that later drawings are
	 * checked against a known pattern.
	 */
	private void savePattern(Activity a, String pattern) {
		((LocusPassWordView) a.findViewById(R.id.mLocusPassWordView)).resetPassWord(pattern);
	}

	@Test
	public void setPatternIsDrawnTwiceWithAtLeastFourPoints() {
		// isChecked true is the turn-on path, and there the forget link is hidden.
		Activity set = open(SetPatternPasswordActivity.class, "isChecked", true);
		assertEquals(View.GONE, set.findViewById(R.id.forget_password_tx).getVisibility());
		// Three points are too few, so the screen keeps asking for a drawing.
		draw(set, 0, 1, 2);
		assertEquals(set.getString(R.string.draw_picture), text(set, R.id.tiptx));
		// Passing over a point takes it too: 0 -> 2 -> 8 -> 6 is 0125876.
		draw(set, 0, 2, 8, 6);
		assertEquals(set.getString(R.string.rock_set_again), text(set, R.id.tiptx));
		// A second drawing that differs from the first is rejected.
		draw(set, 0, 3, 6, 7);
		assertEquals(set.getString(R.string.rock_two_diff), text(set, R.id.tiptx));
		// Repeating the first pattern, spelled out point by point, saves it, turns the toggle on
		// and finishes with RESULT_OK.
		draw(set, 0, 1, 2, 5, 8, 7, 6);
		assertEquals(set.getString(R.string.rock_set_ok), ShadowToast.getTextOfLatestToast());
		assertTrue(SharedPrefer.getSetting(app, "pattern_lock_toggle", false));
		assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
		assertTrue(set.isFinishing());
		assertTrue(((LocusPassWordView) set.findViewById(R.id.mLocusPassWordView)).verifyPassword("0125876"));
	}

	@Test
	public void closePatternVerifiesAndFourWrongTriesLogOut() {
		SharedPrefer.putSetting(app, "pattern_lock_toggle", true);
		// isChecked false is the turn-off path, which asks for the saved pattern.
		Activity close = open(SetPatternPasswordActivity.class, "isChecked", false);
		savePattern(close, "0125");
		assertEquals(close.getString(R.string.close_picture), text(close, R.id.title));
		// A wrong pattern leaves three tries.
		draw(close, 3, 4, 5, 8);
		assertEquals(String.format(close.getString(R.string.input_times_try), 3), text(close, R.id.tiptx));
		// The right pattern turns the toggle off and returns RESULT_OK.
		draw(close, 0, 1, 2, 5);
		assertEquals(close.getString(R.string.rock_close), ShadowToast.getTextOfLatestToast());
		assertFalse(SharedPrefer.getSetting(app, "pattern_lock_toggle", true));
		assertEquals(Activity.RESULT_OK, shadowOf(close).getResultCode());

		Activity again = open(SetPatternPasswordActivity.class, "isChecked", false);
		// On a fresh screen, three wrong tries keep it open, and the fourth ends in the index
		// screen.
		for (int i = 0; i < 3; i++) {
			draw(again, 3, 4, 5, 8);
		}
		assertFalse(again.isFinishing());
		draw(again, 3, 4, 5, 8);
		assertEquals(again.getString(R.string.rock_times_over), ShadowToast.getTextOfLatestToast());
		assertEquals(IndexActivity.class.getName(), started(again));
		assertTrue(again.isFinishing());
	}

	@Test
	public void forgetDialogsLogOutOnYes() {
		// Runs the same checks on the turn-off screen and on the unlock screen reached from
		// loading.
		for (Activity a : new Activity[] { open(SetPatternPasswordActivity.class, "isChecked", false),
				open(ShowPatternPswdActivity.class, "come_from", "loading") }) {
			// Set again each round, because the previous round's Yes cleared it.
			SharedPrefer.putSetting(app, "pattern_lock_toggle", true);
			a.findViewById(R.id.forget_password_tx).performClick();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(a.getString(R.string.no), d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
			// No only closes the dialog and starts nothing.
			d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(null, started(a));
			a.findViewById(R.id.forget_password_tx).performClick();
			d = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(a.getString(R.string.yes), d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
			// Yes signs out: it opens the index screen, clears the toggle and finishes the
			// activity.
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(IndexActivity.class.getName(), started(a));
			assertFalse(SharedPrefer.getSetting(app, "pattern_lock_toggle", true));
			assertTrue(a.isFinishing());
		}
	}

	@Test
	public void unlockAfterAutoLoginOpensTheMainScreenByLocale() throws Exception {
		// Starts the shared test backend and signs in, so that the launch screen logs in by
		// itself.
		Backend.server();
		Backend.signIn(app, "13800008101", "pw8101");
		SharedPrefer.putSetting(app, "pattern_lock_toggle", true);
		Activity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		Intent[] next = new Intent[1];
		// The one-element array lets the lambda keep the intent it finds.
		Backend.waitFor(() -> (next[0] = shadowOf(loading).getNextStartedActivity()) != null);
		assertEquals(ShowPatternPswdActivity.class.getName(), next[0].getComponent().getClassName());
		// Saves the default locale so that the finally block can restore it for other tests.
		Locale locale = Locale.getDefault();
		try {
			// A China locale makes unlocking open the Baidu main screen; the US locale below opens
			// the Google one.
			Locale.setDefault(Locale.CHINA);
			Activity show = Robolectric.buildActivity(ShowPatternPswdActivity.class, next[0]).setup().get();
			savePattern(show, "0125");
			draw(show, 3, 4, 5, 8);
			assertEquals(String.format(show.getString(R.string.input_times_try), 3), text(show, R.id.tiptx));
			draw(show, 0, 1, 2, 5);
			assertEquals(MainActivity.class.getName(), started(show));
			assertTrue(show.isFinishing());

			Locale.setDefault(Locale.US);
			// The same intent is reused, and the pattern saved above still unlocks without being
			// saved again.
			show = Robolectric.buildActivity(ShowPatternPswdActivity.class, next[0]).setup().get();
			draw(show, 0, 1, 2, 5);
			assertEquals(GoogleMainActivity.class.getName(), started(show));

			show = Robolectric.buildActivity(ShowPatternPswdActivity.class, next[0]).setup().get();
			// Four wrong drawings use up all tries.
			for (int i = 0; i < 4; i++) {
				draw(show, 3, 4, 5, 8);
			}
			assertEquals(show.getString(R.string.rock_times_over), ShadowToast.getTextOfLatestToast());
			assertEquals(IndexActivity.class.getName(), started(show));
			assertTrue(show.isFinishing());
		} finally {
			Locale.setDefault(locale);
		}
	}
}
