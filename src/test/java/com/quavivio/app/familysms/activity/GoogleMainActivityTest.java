/*
 * Runs GoogleMainActivity under Robolectric with shadows for the map, SMS, location, popups and
 * dialogs, against the in-process backend. Each test signs in a new number and builds members on
 * the server through its api calls. It then starts the screen with start(n), which waits until the
 * bottom row has one child more than n members. Finally it taps heads, buttons and menu entries
 * and checks markers, info-window texts, sent SMS, toasts and the static familyList. After each
 * test, the private static tracking flag is cleared by reflection.
 */
package com.quavivio.app.familysms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.quavivio.app.familysms.Backend;
import com.quavivio.app.familysms.FamilyApp;
import com.quavivio.app.familysms.R;
import com.quavivio.app.familysms.bean.User;
import com.quavivio.app.familysms.util.SharedPrefer;
import com.quavivio.app.familysms.util.net.MyHttpClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class GoogleMainActivityTest {
	/**
	 * One counter is shared by all prefixes and starts at 0, so every number is unique within the
	 * process. For example, prefix 1395550 with counter 7 gives 13955500007.
	 */
	private static int next;
	private Application app;
	private String myPhone, uid, token;
	private ActivityController<GoogleMainActivity> controller;
	private GoogleMainActivity act;
	private GoogleMap map;

	static String phone(String prefix) {
		return prefix + String.format("%04d", next++);
	}

	@Before
	public void signIn() throws Exception {
		app = RuntimeEnvironment.getApplication();
		myPhone = phone("1395550");
		JSONObject me = Backend.signIn(app, myPhone, "pw1234");
		uid = me.getString("id");
		token = me.getString("token");
		// A ready SIM lets the SMS lookups in these tests be sent.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setSimState(TelephonyManager.SIM_STATE_READY);
	}

	@After
	public void stopTracking() throws Exception {
		// Pollers of this test end after their sleep instead of calling into later tests.
		tracking().setBoolean(null, false);
	}

	/** The static flag the tracking pollers loop on. */
	static java.lang.reflect.Field tracking() throws Exception {
		// getDeclaredField only finds fields declared in GoogleMainActivity itself; setAccessible
		// is needed because the field is private.
		java.lang.reflect.Field f = GoogleMainActivity.class.getDeclaredField("tracking");
		f.setAccessible(true);
		return f;
	}

	/** A member with an account in my family at gps "lng,lat" (null: no position yet); its user JSON. */
	JSONObject member(String alias, String gps) throws Exception {
		String phone = phone("1395551");
		Backend.register(phone, "pw");
		// Returns the data of add_member, which carries the member's id and account used by later
		// calls.
		JSONObject m = Backend.post("api/add_member", "uid", uid, "token", token, "phone_num", phone, "uname", alias)
				.getJSONObject("data");
		if (gps != null) locate(phone, gps);
		return m;
	}

	/** The member's device answers with its position (the server's task 13). */
	void locate(String phone, String gps) throws Exception {
		// The gps value is longitude first; the battery value 80 is what appears as 80% in the
		// info text.
		assertTrue(Backend.post("api/device_position", "uid", uid, "token", token, "phone_num", phone, "gps", gps,
				"battery", "80").getBoolean("success"));
	}

	void start(int members) throws Exception {
		controller = Robolectric.buildActivity(GoogleMainActivity.class).setup();
		act = controller.get();
		// getMap is called after setup, which has already created the fragment.
		map = ((SupportMapFragment) act.getSupportFragmentManager().findFragmentById(R.id.gmap_view)).getMap();
		// Members load over HTTP on a real thread, so this waits for the row to fill.
		Backend.waitFor(() -> row().getChildCount() == members + 1);
	}

	LinearLayout row() {
		return (LinearLayout) act.findViewById(R.id.familyList);
	}

	/** Taps the member's head in the bottom row; returns the marker whose window opened. */
	Marker tapRow(String alias) {
		for (int i = 0; i < row().getChildCount(); i++) {
			TextView name = (TextView) row().getChildAt(i).findViewById(R.id.nameTv);
			// Skips row children that have no nameTv. The click goes to the head image, and the
			// marker whose info window opened is returned.
			if (name != null && alias.contentEquals(name.getText())) {
				row().getChildAt(i).findViewById(R.id.userIv).performClick();
				return map.getInfoWindowMarker();
			}
		}
		// Fails with the alias when no head in the row carries it.
		throw new AssertionError(alias);
	}

	String text(int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	@Test
	public void familyOnMarkersRowAndMenuWithInfoWindowAndCall() throws Exception {
		JSONObject mum = member("Mum", "116.3975,39.9087");
		File photo = File.createTempFile("head", ".png");
		// Writes a black 40x40 PNG and uploads it as Mum's head through a multipart postFile keyed
		// by member_id.
		ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", photo);
		MyHttpClient.getInstance().postFile(Backend.server().url() + "api/upload_head",
				Map.of("uid", uid, "token", token, "member_id", mum.getString("id")), "file", photo);
		member("Dad", "121.4737,31.2304"); // no head image
		member("Kid", null); // at 0,0
		start(3);
		assertEquals(3, ((ListView) act.findViewById(R.id.list)).getAdapter().getCount());

		// My fix comes through LocationClient from LocationManager.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(39.9990);
		here.setLongitude(116.3264);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		// Idling lets the app's location listener take the fix before the first tap.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(39.9087, tapRow("Mum").getPosition().latitude, 1e-9);
		assertEquals("Tiananmen Square, Dongcheng, Beijing", text(R.id.userAddressTv));
		// The distance is measured from the fix (39.9990, 116.3264) to Mum (39.9087, 116.3975),
		// which gives 11.7 km, followed by her battery level. The text is passed as the message so
		// a failure shows it.
		assertTrue(text(R.id.userLocationTimeTv), text(R.id.userLocationTimeTv).startsWith("距离11.7公里 电量：80%"));
		// A member without a head image still gets its marker.
		assertEquals(121.4737, tapRow("Dad").getPosition().longitude, 1e-9);
		act.findViewById(R.id.tx_phone_call).performClick();
		Intent call = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The call goes to Dad, the member whose window is open; his number starts with the
		// 1395551 prefix.
		assertTrue(call.getDataString().startsWith("tel:1395551"));

		// A member at 0,0 has no known position.
		tapRow("Kid");
		assertEquals(act.getString(R.string.no_location), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void locatingAnOldHandsetBySmsMovesItOnItsReply() throws Exception {
		String device = phone("1395552");
		Backend.post("api/add_device_by_sms", "uid", uid, "token", token, "phone_num", device, "uname", "Grandpa",
				"gps", "121.4998,31.2397", "battery", "60", "imei", "860000000000001", "utype", "1");
		start(1);
		tapRow("Grandpa");
		act.findViewById(R.id.tx_look_posi).performClick();
		Dialog tip = ShadowDialog.getLatestDialog();
		tip.findViewById(R.id.ok_i_know).performClick();
		assertEquals(device, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("APP_DW#", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());

		// The reply comes from the bare number and places the handset at longitude 114.0579,
		// latitude 22.5431.
		app.sendOrderedBroadcast(Backend.sms(device, "GPS:114.0579,22.5431\nLBS:460,0;9520,3721,-70\nBATTERY:85%\n"
				+ "IMEI:860000000000001\nTYPE:1"), null);
		// Exact equality holds because parsing "22.5431" gives the same double as the literal.
		Backend.waitFor(() -> map.getInfoWindowMarker().getPosition().latitude == 22.5431);
		User grandpa = GoogleMainActivity.familyList.get(0);
		assertEquals(114.0579, grandpa.lng, 1e-9);
		assertEquals("85", grandpa.dl);

		// A second lookup that gets no reply times out too.
		act.findViewById(R.id.tx_look_posi).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_i_know).performClick();
		// 61 seconds passes the 60-second limit for a lookup that gets no reply.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(act.getString(R.string.read_ing_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newHandsetLookupTimesOutAfter60Seconds() throws Exception {
		JSONObject dad = member("Dad", "121.4737,31.2304");
		// This setting hides the tip dialog, so the lookup SMS goes out at the first tap.
		SharedPrefer.putSetting(app, "update_posi_tip_next_no_show", true);
		start(1);
		tapRow("Dad");
		act.findViewById(R.id.tx_look_posi).performClick();
		assertEquals(dad.getString("account"),
				shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("APP_PS," + uid + ",10690000000#",
				shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertFalse(ShadowToast.showedToast(act.getString(R.string.time_over)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(ShadowToast.showedToast(act.getString(R.string.time_over)));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void trackingByUpdateButtonAndIntervalPopupMovesMembers() throws Exception {
		JSONObject mum = member("Mum", "116.3975,39.9087");
		start(1);
		act.findViewById(R.id.pop_expanse).performClick();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		ListView choices = (ListView) popup.getContentView().findViewById(R.id.pop_list);
		assertEquals(6, choices.getAdapter().getCount());
		choices.performItemClick(null, 0, 0); // tracking off
		assertFalse(popup.isShowing());

		locate(mum.getString("account"), "113.2644,23.1291");
		act.findViewById(R.id.update).performClick();
		// Waits on the data in familyList first; the marker check follows, because the marker
		// moves only after that data arrives.
		Backend.waitFor(() -> GoogleMainActivity.familyList.get(0).lat == 23.1291);
		assertEquals(23.1291, tapRow("Mum").getPosition().latitude, 1e-9);
		assertEquals("Tianhe, Guangzhou", text(R.id.userAddressTv));

		// Choosing an interval turns tracking on again: the poller asks at once.
		locate(mum.getString("account"), "114.0579,22.5431");
		act.findViewById(R.id.pop_expanse).performClick();
		((ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.pop_list))
				.performItemClick(null, 1, 1);
		Backend.waitFor(() -> map.getInfoWindowMarker().getPosition().latitude == 22.5431);
	}

	@Test
	public void menuEntriesAndReloadOnResults() throws Exception {
		member("Mum", "116.3975,39.9087");
		start(1);
		assertStarts(R.id.settingItem, SettingActivity.class);
		assertStarts(R.id.feedBackItem, FeedbackActivity.class);
		assertStarts(R.id.menuBtn, NothingActivity.class);
		assertStarts(R.id.bottom_add_btn, AddFmailyMemberActivity.class);
		act.findViewById(R.id.add_fmaily_item).performClick();
		Intent add = shadowOf(act).getNextStartedActivity();
		assertEquals(AddFmailyMemberActivity.class.getName(), add.getComponent().getClassName());

		JSONObject dad = member("Dad", "121.4737,31.2304");
		// The result reloads the family, so Dad, just added on the server, appears and the row
		// grows to three children.
		shadowOf(act).receiveResult(add, GoogleMainActivity.MYRESULT_ADD_SUCCESS, null);
		Backend.waitFor(() -> row().getChildCount() == 3);
		LatLng dadAt = tapRow("Dad").getPosition();
		Backend.post("api/delete_member", "uid", uid, "token", token, "member_id", dad.getString("id"));
		shadowOf(act).receiveResult(add, GoogleMainActivity.MYRESULT_DELETE_SUCCESS, null);
		Backend.waitFor(() -> row().getChildCount() == 2);
		assertEquals(1, ((ListView) act.findViewById(R.id.list)).getAdapter().getCount());
		// No marker is left where the deleted member was: a tap there opens no window.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		map.moveCamera(CameraUpdateFactory.newLatLng(dadAt));
		View mapView = act.getSupportFragmentManager().findFragmentById(R.id.gmap_view).getView();
		float x = mapView.getWidth() / 2f, y = mapView.getHeight() / 2f;
		mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		assertNull(map.getInfoWindowMarker());
	}

	void assertStarts(int id, Class<?> screen) {
		act.findViewById(id).performClick();
		// Each call uses up the next started intent, so the checks do not see each other's
		// screens.
		assertEquals(screen.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void addressCacheFromTask16FallsBackToTask17() throws Exception {
		start(0);
		act.doGeoReverse(39.9087, 116.3975);
		Backend.waitFor(() -> FamilyApp.addressCache.containsValue("Tiananmen Square, Dongcheng, Beijing"));
		assertEquals("Tiananmen Square, Dongcheng, Beijing", FamilyApp.addressCache.get("3990871163975"));

		// Signed in elsewhere: the server refuses task 16, Google's geocoder (task 17) answers.
		Backend.post("api/login", "user_name", myPhone, "pwd", "pw1234");
		act.doGeoReverse(31.2397, 121.4998);
		// The second address can only arrive through the fallback, because the fresh login voids
		// this device's token.
		Backend.waitFor(() -> FamilyApp.addressCache.containsValue("Lujiazui, Pudong, Shanghai"));
	}

	@Test
	public void secondBackPressExitsAndTrackingEnds() throws Exception {
		member("Mum", null);
		start(1);
		act.onBackPressed();
		assertEquals(act.getString(R.string.press_exit_again), ShadowToast.getTextOfLatestToast());
		assertFalse(act.isFinishing());
		act.onBackPressed();
		assertTrue(act.isFinishing());
		// The family load started the tracking poller; it ends with the screen.
		assertTrue(tracking().getBoolean(null));
		controller.destroy();
		assertFalse(tracking().getBoolean(null));
	}
}
