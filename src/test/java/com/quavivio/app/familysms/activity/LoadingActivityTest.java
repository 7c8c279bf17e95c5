/*
 * Checks under Robolectric that the launch screen, with no account signed in, goes on to the index
 * screen, polling for up to about six seconds because that start is not immediate.
 */
package com.quavivio.app.familysms.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.quavivio.app.familysms.FamilyApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

	@Test
	public void startWithNobodySignedInOpensIndex() throws Exception {
		// Confirms that Robolectric built the app's own Application class, so the app's own
		// startup code has run.
		assertEquals(FamilyApp.class, RuntimeEnvironment.getApplication().getClass());
		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		Intent next = null;
		// Polls up to 60 times, 100 ms apart, and idles the main looper each round so posted work
		// runs; if no start is ever recorded, next stays null and the assertion below throws.
		for (int i = 0; i < 60 && next == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(loading).getNextStartedActivity();
		}
		assertEquals(IndexActivity.class.getName(), next.getComponent().getClassName());
	}
}
