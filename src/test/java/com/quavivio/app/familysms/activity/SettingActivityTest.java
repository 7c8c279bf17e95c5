/*
 * Tests the settings screen and the screens reached from it, mostly started against the shared
 * test backend with an account signed in. It covers the account details and entries, the clipboard
 * copy, clearing data and switching account, changing the map provider with a restart, and the
 * pattern-lock toggle. It also covers the version check service and its dialog, changing the
 * password, the offline map download list and the feedback conversation. The static helpers text
 * and started are shared with PatternLockTest. Process-wide statics such as
 * UpdateVersionService.sUpdateInfo and FamilyApp.sMapType are set before the tests that depend on
 * them.
 */
package com.quavivio.app.familysms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.quavivio.app.familysms.Backend;
import com.quavivio.app.familysms.FamilyApp;
import com.quavivio.app.familysms.R;
import com.quavivio.app.familysms.service.UpdateVersionService;
import com.quavivio.app.familysms.util.DatabaseHelper;
import com.quavivio.app.familysms.util.SharedPrefer;
import com.quavivio.app.familysms.util.net.HttpAsyncTask;
import com.quavivio.app.familysms.view.PullToRefreshListView;
import com.quavivio.app.familysms.widget.PreferenceUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Casts to TextView, so the id must name one.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Class name of the next activity this one started, or null if there is none; each call takes
	 * that start off the shadow's queue, so a second call sees the next one.
	 */
	static String started(Activity a) {
		Intent next = shadowOf(a).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	/**
	 * Signs in with the phone and a password built from it, e.g. pw13800008001; each test uses its
	 * own number.
	 */
	private SettingActivity settings(String phone) throws Exception {
		Backend.server();
		Backend.signIn(app, phone, "pw" + phone);
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	@Test
	public void settingsShowAccountCopyQqAndSignOut() throws Exception {
		// Drops update info left by another test, so that the screen reports the installed version
		// as the latest.
		UpdateVersionService.sUpdateInfo = null;
		SettingActivity s = settings("13800008001");
		assertEquals("13800008001", text(s, R.id.phone));
		assertEquals(SharedPrefer.getUser(app).id, text(s, R.id.uid));
		assertEquals("1.0", text(s, R.id.version));
		assertEquals(s.getString(R.string.is_latest_version), text(s, R.id.new_update));
		s.findViewById(R.id.setting_item_password).performClick();
		assertEquals(ModifyPasswordActivity.class.getName(), started(s));
		s.findViewById(R.id.setting_item_offline_map).performClick();
		assertEquals(OfflineMapActivity.class.getName(), started(s));

		// Clicking qq_qun_number copies the text it shows to the clipboard.
		s.findViewById(R.id.qq_qun_number).performClick();
		ClipboardManager cbm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(text(s, R.id.qq_qun_number), cbm.getText().toString());

		// Clearing data signs out and erases the saved password but keeps the user name, then
		// returns to the index screen.
		s.findViewById(R.id.setting_item_clean_data).performClick();
		assertEquals("已清除应用程序数据", ShadowToast.getTextOfLatestToast());
		assertFalse(SharedPrefer.getSetting(app, "is_login", true));
		assertEquals("", SharedPrefer.getSetting(app, "login_password", ""));
		assertEquals("13800008001", SharedPrefer.getSetting(app, "login_username", ""));
		assertEquals(IndexActivity.class.getName(), started(s));
		assertTrue(s.isFinishing());

		// A new settings screen opened after clearing still offers switching account, which also
		// goes to the index screen.
		SettingActivity s2 = Robolectric.buildActivity(SettingActivity.class).setup().get();
		s2.findViewById(R.id.switch_account).performClick();
		assertEquals(IndexActivity.class.getName(), started(s2));
		assertTrue(s2.isFinishing());
	}

	@Test
	public void switchMapSavesTheTypeAndRestarts() throws Exception {
		SettingActivity s = settings("13800008002");
		// A Google main screen is kept open to check that the restart also finishes it.
		GoogleMainActivity main = Robolectric.buildActivity(GoogleMainActivity.class).setup().get();
		// Sets the current type, so the choice dialog has item 1 checked.
		FamilyApp.sMapType = 1; // Google
		s.findViewById(R.id.switch_map).performClick();
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("谷歌地图", shadowOf(choose).getItems()[1].toString());
		assertEquals(1, choose.getListView().getCheckedItemPosition());
		// Choosing item 0 saves type 0 and sets the request map type to BAIDU before it asks to
		// restart.
		shadowOf(choose).clickOnItem(0);
		assertEquals(0, PreferenceUtil.getInt("type", 1));
		assertEquals("BAIDU", HttpAsyncTask.MAP_TYPE);
		AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(s.getString(R.string.dialog_msg), shadowOf(restart).getMessage().toString());
		// Confirming restarts through the loading screen and finishes both the settings screen and
		// the main screen.
		restart.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LoadingActivity.class.getName(), started(s));
		assertTrue(s.isFinishing());
		assertTrue(main.isFinishing());
	}

	@Test
	public void patternToggleOpensThePatternScreenAndCancelFlipsItBack() throws Exception {
		SettingActivity s = settings("13800008003");
		ToggleButton toggle = (ToggleButton) s.findViewById(R.id.toggle);
		assertFalse(toggle.isChecked());
		// Tapping the unchecked toggle opens pattern setup with isChecked true; a cancelled result
		// turns the toggle back off.
		toggle.performClick();
		Intent i = shadowOf(s).getNextStartedActivity();
		assertEquals(SetPatternPasswordActivity.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getBooleanExtra("isChecked", false));
		shadowOf(s).receiveResult(i, Activity.RESULT_CANCELED, null);
		assertFalse(toggle.isChecked());
	}

	@Test
	public void versionCheckOpensTheUpdateDialogAndMarksTheUpdateItem() throws Exception {
		// A newer published version makes the service report an update; the finally block restores
		// 1.0, so later checks find the installed version is the latest.
		Backend.server().publishVersion("1.10", "Faster maps");
		try {
			UpdateVersionService.sUpdateInfo = null;
			// Runs the service once and waits until it stores what it fetched.
			Robolectric.buildService(UpdateVersionService.class).create().startCommand(0, 1);
			Backend.waitFor(() -> UpdateVersionService.sUpdateInfo != null);
			assertTrue(FamilyApp.sHasUpdate);
			// The service starts the update screen from the application, and that screen's dialog
			// shows the notes and has the version in its title.
			Intent i = shadowOf(app).getNextStartedActivity();
			assertEquals(VersonUpdateActivity.class.getName(), i.getComponent().getClassName());
			Robolectric.buildActivity(VersonUpdateActivity.class, i).setup();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Faster maps", shadowOf(d).getMessage().toString());
			assertTrue(shadowOf(d).getTitle().toString().contains("1.10"));

			// With an update known, settings labels the update item with load_latest_version.
			SettingActivity s = settings("13800008004");
			assertEquals(s.getString(R.string.load_latest_version), text(s, R.id.new_update));
			// Reset so that the dialog read below is the one this click opened.
			ShadowAlertDialog.reset();
			s.findViewById(R.id.new_update).performClick();
			assertEquals("Faster maps", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			// After the click the update item is disabled.
			assertFalse(s.findViewById(R.id.new_update).isEnabled());
		} finally {
			Backend.server().publishVersion("1.0", "First release.");
		}
		// The installed version is the latest: no dialog.
		UpdateVersionService.sUpdateInfo = null;
		// With 1.0 published again, a new check finds no update and starts nothing.
		Robolectric.buildService(UpdateVersionService.class).create().startCommand(0, 1);
		Backend.waitFor(() -> UpdateVersionService.sUpdateInfo != null);
		assertFalse(FamilyApp.sHasUpdate);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void modifyPasswordChecksTheFieldsAndSavesTheNewOne() throws Exception {
		Backend.server();
		Backend.signIn(app, "13800008005", "old8005");
		ModifyPasswordActivity m = Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get();
		// Each row holds the old, new and confirm values and the expected toast; an empty field,
		// checked in that order, or two different new passwords is rejected at once.
		String[][] cases = { { "", "n1", "n1", m.getString(R.string.input_old_pwd) },
				{ "old8005", "", "n1", m.getString(R.string.input_new_pwd) },
				{ "old8005", "n1", "", m.getString(R.string.confirm_new_pwd) },
				{ "old8005", "n1", "n2", m.getString(R.string.twice_diff) } };
		for (String[] c : cases) {
			fill(m, c[0], c[1], c[2]);
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		// A wrong old password reaches the server, whose error text is shown, and the saved
		// password stays as it was.
		fill(m, "wrong", "new8005", "new8005");
		Backend.waitFor(() -> "The old password is wrong".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("old8005", SharedPrefer.getSetting(app, "login_password", ""));

		// The right one finishes the screen and saves the new password, and the server then
		// accepts it for login.
		fill(m, "old8005", "new8005", "new8005");
		Backend.waitFor(m::isFinishing);
		assertEquals(m.getString(R.string.modify_success), ShadowToast.getTextOfLatestToast());
		assertEquals("new8005", SharedPrefer.getSetting(app, "login_password", ""));
		JSONObject login = Backend.post("api/login", "user_name", "13800008005", "pwd", "new8005");
		assertTrue(login.getBoolean("success"));
	}

	/**
	 * Fills the three password fields and presses OK.
	 */
	private static void fill(Activity m, String old, String new1, String new2) {
		((EditText) m.findViewById(R.id.oldPwd)).setText(old);
		((EditText) m.findViewById(R.id.newPwd1)).setText(new1);
		((EditText) m.findViewById(R.id.newPwd2)).setText(new2);
		m.findViewById(R.id.ok).performClick();
	}

	/**
	 * Builds a fresh row view for the position from the adapter and returns its status text.
	 */
	private static String state(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.cityState)).getText().toString();
	}

	@Test
	public void offlineMapDownloadIsFollowedAndKeptOverRestarts() {
		// The database helper is one per process: rows another test left for the same city ids go first.
		DatabaseHelper.getDatabaseHelper(app).getWritableDatabase().delete("offline_map", null, null);
		// The list shows five cities; tapping the first starts its download, which is under way
		// after 3.5 s of looper time.
		ActivityController<OfflineMapActivity> c = Robolectric.buildActivity(OfflineMapActivity.class).setup();
		ListView list = (ListView) c.get().findViewById(R.id.list);
		String name = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.cityName)).getText().toString();
		assertEquals(5, list.getAdapter().getCount());
		assertEquals(app.getString(R.string.status_undownloaded), state(list, 0));
		list.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertTrue(state(list, 0).startsWith(app.getString(R.string.status_downloading)));
		// Tapping a second city while one is downloading only tells the user to wait.
		list.performItemClick(null, 1, 0);
		assertEquals(app.getString(R.string.status_wait_for_download), ShadowToast.getTextOfLatestToast());
		// Destroys the screen in the middle of the download; the next screen picks up the state
		// kept in the offline_map table.
		c.pause().stop().destroy();

		// Left mid-download: shown as downloading and resumed to the end.
		c = Robolectric.buildActivity(OfflineMapActivity.class).setup();
		list = (ListView) c.get().findViewById(R.id.list);
		assertTrue(state(list, 0).startsWith(app.getString(R.string.status_downloading)));
		// Eight more seconds of looper time take the resumed download to the end, announced by a
		// toast that starts with the city name.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		assertEquals(name + app.getString(R.string.offline_map_download_finished), ShadowToast.getTextOfLatestToast());
		assertEquals(app.getString(R.string.status_downloaded), state(list, 0));
		c.pause().stop().destroy();

		// A third screen reads back the finished state, and the second city is still undownloaded.
		c = Robolectric.buildActivity(OfflineMapActivity.class).setup();
		list = (ListView) c.get().findViewById(R.id.list);
		assertEquals(app.getString(R.string.status_downloaded), state(list, 0));
		assertEquals(app.getString(R.string.status_undownloaded), state(list, 1));
	}

	@Test
	public void feedbackSendsRepliesShowsTheConversationAndRefreshes() {
		// Seeds the stored default conversation with one message marked dev and not synced;
		// opening the screen then shows the customer_feedback_new toast and hides the empty view.
		app.getSharedPreferences("umeng_feedback", Context.MODE_PRIVATE).edit().putString("default_conversation",
				"[{\"dev\":true,\"content\":\"Welcome\",\"time\":1,\"synced\":false}]").commit();
		FeedbackActivity f = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		assertEquals(f.getString(R.string.customer_feedback_new), ShadowToast.getTextOfLatestToast());
		PullToRefreshListView list = (PullToRefreshListView) f.findViewById(R.id.umeng_fb_reply_list);
		assertEquals(View.GONE, f.findViewById(R.id.empty).getVisibility());
		EditText box = (EditText) f.findViewById(R.id.umeng_fb_reply_content);
		View send = f.findViewById(R.id.umeng_fb_send);
		int rows = list.getAdapter().getCount();

		// Keeps the live network info so that it can be restored after simulating no connection.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network, sending is refused: the text stays in the box and no row is
		// added.
		shadowOf(cm).setActiveNetworkInfo(null);
		box.setText("Map is slow");
		send.performClick();
		assertEquals(f.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
		assertEquals("Map is slow", box.getText().toString());
		assertEquals(rows, list.getAdapter().getCount());

		// Back online, sending clears the box and appends the message as the user's own row at the
		// end.
		shadowOf(cm).setActiveNetworkInfo(online);
		send.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", box.getText().toString());
		assertEquals(rows + 1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(rows, null, list);
		assertEquals("Map is slow", ((TextView) row.findViewById(R.id.content)).getText().toString());
		assertEquals(f.getString(R.string.little_helper_me), ((TextView) row.findViewById(R.id.name)).getText().toString());

		// Pulled down far enough and let go: a sync runs and the header stamps the time.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 5, 0));
		// A drag from y 5 to y 900 counts as pulled far enough.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 900, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 900, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, list.findViewById(R.id.head_lastUpdatedTextView).getVisibility());

		// An empty conversation shows the empty view.
		app.getSharedPreferences("umeng_feedback", Context.MODE_PRIVATE).edit().clear().commit();
		// Clearing the whole preference file removes the seeded conversation, so a new screen has
		// nothing to list.
		FeedbackActivity empty = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		assertEquals(View.VISIBLE, empty.findViewById(R.id.empty).getVisibility());
	}
}
