/*
 * Drives the user-location map with real touch events, sending each tap to the pixel where a
 * marker is drawn. A 480 by 800 map holds a hidden popup child and an itemized overlay of user
 * items. Selecting an item shows the popup anchored at that item's point, tags it with the item's
 * index and fills in its address and relative time. Tapping empty map hides the popup again. Two
 * smaller checks cover the map view ignoring drags and the plain overlay's enlarged hit area.
 */
package com.quavivio.app.familysms.map.bmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.quavivio.app.familysms.R;
import com.quavivio.app.familysms.bean.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserLocationItemizedOverlayTest {
	private Activity host;
	private MapView map;
	private View pop;
	private Drawable marker;

	/** The map with its popup child and the marker, as the Baidu main screen sets them up. */
	@Before
	public void setUp() {
		host = Robolectric.buildActivity(Activity.class).setup().get();
		map = new UserLocationBMapView(host);
		pop = LayoutInflater.from(host).inflate(R.layout.user_location_pop_view, null);
		pop.setVisibility(View.GONE);
		map.addView(pop, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, null, MapView.LayoutParams.BOTTOM_CENTER));
		host.setContentView(map);
		map.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		// An explicit measure and layout give the map its 480 by 800 size without waiting for a
		// layout pass.
		map.layout(0, 0, 480, 800);
		marker = host.getResources().getDrawable(R.drawable.follow_user_icon);
		// Bounds taken from the intrinsic size make hit tests and the tap offset in tapOn use the
		// same marker rectangle.
		marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
	}

	private static User user(String name, String address, long time, double lat, double lng) {
		User u = new User();
		u.userName = name;
		u.address = address;
		u.location_time = time;
		u.lat = lat;
		u.lng = lng;
		return u;
	}

	private void touch(int action, float x, float y) {
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/** A tap on the middle of the marker drawn with its bottom centre on the point. */
	private void tapOn(GeoPoint p) {
		Point px = map.getProjection().toPixels(p, null);
		// px.y is the marker's bottom edge, so going up half its height lands inside it; a 40 px
		// high icon, for example, is tapped 20 px above the point.
		tap(px.x, px.y - marker.getIntrinsicHeight() / 2f);
	}

	@Test
	public void tapOnItemShowsPopupWithAddressAndTime() {
		UserLocationItemizedOverlay overlay = new UserLocationItemizedOverlay(marker, map);
		// GeoPoint takes microdegrees, so these are 39.915, 116.404 and 39.925, 116.434, matching
		// the User fields.
		GeoPoint mum = new GeoPoint(39915000, 116404000);
		GeoPoint dad = new GeoPoint(39925000, 116434000);
		overlay.addOverlay(new UserLocationOverlayItem(mum,
				user("Mum", "Beijing Station", System.currentTimeMillis() - 5 * 60 * 1000, 39.915, 116.404)));
		overlay.addOverlay(new UserLocationOverlayItem(dad, user("Dad", null, 0, 39.925, 116.434)));
		map.getOverlays().add(overlay);
		map.getController().setCenter(mum);
		map.getController().setZoom(14);
		map.layout(0, 0, 480, 800);

		tapOn(mum);
		assertEquals(View.VISIBLE, pop.getVisibility());
		// The tag holds the index of the tapped item in insertion order: 0 for the first item
		// added, 1 for the second.
		assertEquals(0, pop.getTag());
		assertEquals("Beijing Station", ((TextView) pop.findViewById(R.id.userAddressTv)).getText().toString());
		assertEquals("5分钟前", ((TextView) pop.findViewById(R.id.userLocationTimeTv)).getText().toString());
		assertEquals(mum, ((MapView.LayoutParams) pop.getLayoutParams()).point);

		// A tap on empty map hides it; a member without address or time shows none of Mum's texts.
		tap(5, 5);
		assertEquals(View.GONE, pop.getVisibility());
		tapOn(dad);
		assertEquals(View.VISIBLE, pop.getVisibility());
		assertEquals(1, pop.getTag());
		assertEquals("", ((TextView) pop.findViewById(R.id.userAddressTv)).getText().toString());
		assertEquals("", ((TextView) pop.findViewById(R.id.userLocationTimeTv)).getText().toString());
	}

	@Test
	public void userLocationMapIgnoresDrags() {
		// A drag of 100 by 150 pixels would pan an ordinary map; here the centre stays exactly the
		// same in microdegrees.
		GeoPoint centre = map.getMapCenter();
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_MOVE, 200, 250);
		touch(MotionEvent.ACTION_UP, 200, 250);
		assertEquals(centre.getLatitudeE6(), map.getMapCenter().getLatitudeE6());
		assertEquals(centre.getLongitudeE6(), map.getMapCenter().getLongitudeE6());
	}

	@Test
	public void userLocationOverlayHitTestPadsTenPixels() {
		UserLocationOverlay overlay = new UserLocationOverlay(marker);
		Rect before = new Rect(marker.getBounds());
		// The marker's bounds start at 0,0, so -9,-9 is within ten pixels of the corner, while -11
		// on x is just outside.
		assertTrue(overlay.hitTest(marker, -9, -9));
		assertFalse(overlay.hitTest(marker, -11, 5));
		// The hit test leaves the drawable's own bounds as they were.
		assertEquals(before, marker.getBounds());
	}
}
