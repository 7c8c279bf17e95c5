/*
 * Drives the Baidu map main screen against the test backend. Each test signs in, adds family
 * members through the backend's HTTP API (some with a GPS position), then starts the screen and
 * waits until its first map overlay holds the located members. Tapping a marker shows a popup with
 * the member's address, and clicking the popup opens that member's detail screen. Menu entries
 * start their screens, and an add-member success result reloads the overlay.
 */
package com.quavivio.app.familysms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.quavivio.app.familysms.Backend;
import com.quavivio.app.familysms.R;
import com.quavivio.app.familysms.bean.User;
import com.quavivio.app.familysms.map.bmap.UserLocationItemizedOverlay;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The Baidu screen, as a Chinese device shows it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh")
public class MainActivityTest {
	/**
	 * Id and session token of the signed-in account, which every later backend call passes to act
	 * on that account's family.
	 */
	private String uid, token;
	private MainActivity act;
	private MapView mapView;

	@Before
	public void signIn() throws Exception {
		// Backend.signIn returns the signed-in user's JSON, which carries its id and token.
		JSONObject me = Backend.signIn(RuntimeEnvironment.getApplication(), GoogleMainActivityTest.phone("1395560"), "pw");
		uid = me.getString("id");
		token = me.getString("token");
	}

	/** A member in my family at gps "lng,lat" (null: no position); its user JSON. */
	JSONObject member(String alias, String gps) throws Exception {
		String phone = GoogleMainActivityTest.phone("1395561");
		// Registers the member's phone first, then adds it to the signed-in user's family under
		// the alias; the response's data object is the member's user JSON.
		Backend.register(phone, "pw");
		JSONObject m = Backend.post("api/add_member", "uid", uid, "token", token, "phone_num", phone, "uname", alias)
				.getJSONObject("data");
		if (gps != null) {
			// Reports the position as "lng,lat" for that phone, e.g. 116.3975,39.9087; a member
			// with no report is left off the map.
			Backend.post("api/device_position", "uid", uid, "token", token, "phone_num", phone, "gps", gps);
		}
		return m;
	}

	/** Starts the screen; waits for the family layer with that many located members. */
	void start(int located) throws Exception {
		act = Robolectric.buildActivity(MainActivity.class).setup().get();
		mapView = (MapView) act.findViewById(R.id.bmapView);
		// The overlay list can still be empty while the family loads, so the wait checks it first;
		// otherwise overlay() would fail on get(0).
		Backend.waitFor(() -> !mapView.getOverlays().isEmpty() && overlay().size() == located);
	}

	/**
	 * Takes the family layer to be the map view's first overlay.
	 */
	UserLocationItemizedOverlay overlay() {
		return (UserLocationItemizedOverlay) mapView.getOverlays().get(0);
	}

	@Test
	public void familyOnBaiduMapAndItsPopupOpensDetail() throws Exception {
		member("Mum", "116.3975,39.9087");
		member("Kid", null); // at 0,0: not on the map
		start(1);
		// Both members are in the static family list, even though only one of them has a marker.
		assertEquals(2, MainActivity.familyList.size());
		// A tap at the first marker's own point must be handled by the overlay, which shows the
		// popup.
		assertTrue(overlay().onTap(overlay().getItem(0).getPoint(), mapView));
		View popup = act.findViewById(R.id.user_location_pop_view);
		assertEquals(View.VISIBLE, popup.getVisibility());
		// Address the popup shows for Mum's position under the zh qualifier.
		assertEquals("Tiananmen Square, Dongcheng, Beijing",
				((TextView) popup.findViewById(R.id.userAddressTv)).getText().toString());
		popup.performClick();
		Intent detail = shadowOf(act).getNextStartedActivity();
		assertEquals(UserDetailInfoActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("Mum", ((User) detail.getSerializableExtra("user")).family_alias);
	}

	@Test
	public void entriesAndReloadOnAddResult() throws Exception {
		member("Mum", "116.3975,39.9087");
		start(1);
		act.findViewById(R.id.settingItem).performClick();
		assertEquals(SettingActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		act.findViewById(R.id.feedBackItem).performClick();
		assertEquals(FeedbackActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		act.findViewById(R.id.bottom_add_btn).performClick();
		Intent add = shadowOf(act).getNextStartedActivity();
		assertEquals(AddFmailyMemberActivity.class.getName(), add.getComponent().getClassName());

		member("Dad", "121.4737,31.2304");
		// Delivers the add screen's success result; the wait below expects the reload to bring Dad
		// in as a second marker.
		shadowOf(act).receiveResult(add, GoogleMainActivity.MYRESULT_ADD_SUCCESS, null);
		Backend.waitFor(() -> overlay().size() == 2);
	}
}
