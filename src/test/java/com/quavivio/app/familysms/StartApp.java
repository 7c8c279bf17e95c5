package com.quavivio.app.familysms;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command (not part of the normal test run): starts the backend server
 * stand-in, starts the app from its launcher as Android does (the Application from the manifest,
 * then the launcher activity), follows it to the screen it opens and prints that screen's texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		System.out.println("Server stand-in: " + Backend.server().url());
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("Application: " + app.getClass().getName());
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertNotNull("no launcher activity in the manifest", launch);
		Activity launcher = startActivity(launch);
		final Intent[] next = new Intent[1];
		// The launcher may open its next screen only after async work, so the test waits for the
		// started intent.
		Backend.waitFor(() -> (next[0] = shadowOf(launcher).getNextStartedActivity()) != null);
		Activity screen = startActivity(next[0]);
		System.out.println("Screen: " + screen.getClass().getName());
		printTexts(screen.getWindow().getDecorView(), "  ");
	}

	private static Activity startActivity(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		System.out.println("Starting " + type.getSimpleName());
		// setup runs the lifecycle through resume and makes the window visible, so the view tree
		// exists for printing.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Visible texts of the tree: text views by their text, buttons in (), edit fields in []
	 * by their text or else their hint. */
	private static void printTexts(View view, String indent) {
		// isShown is false when the view or any ancestor is hidden, so whole hidden subtrees are
		// skipped.
		if (!view.isShown()) {
			return;
		}
		// EditText and Button are both TextViews, so they must be tested before the TextView
		// branch.
		if (view instanceof EditText) {
			EditText edit = (EditText) view;
			// An empty field shows its hint; a missing hint prints as [].
			CharSequence text = edit.getText().length() > 0 ? edit.getText() : edit.getHint();
			System.out.println(indent + "[" + (text == null ? "" : text) + "]");
		} else if (view instanceof Button) {
			System.out.println(indent + "(" + ((Button) view).getText() + ")");
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				// Children keep the same indent, so the listing is flat.
				printTexts(group.getChildAt(i), indent);
			}
		}
	}
}
