/*
 * Tests UserLocationActivity on the Baidu map and GoogleUserLocationActivity on the Google map,
 * with native graphics so map views can be drawn and pixels compared. Location fixes come from
 * ShadowLocationManager: fix() simulates a location and idles the main looper. The activity then
 * sets FamilyApp.myCurrentLocation and asks MainActivity.mSearch, replaced by SearchLog, for a
 * driving route from the device to the member at 39.95, 116.45. Setup grants location permissions,
 * turns GPS on and clears the static location and DEBUG before each test. Clock advances with
 * idleMinutes exercise the five-minute GPS fallback.
 */
package com.quavivio.app.familysms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.RouteOverlay;
import com.baidu.mapapi.search.MKPlanNode;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.quavivio.app.familysms.AppConstant;
import com.quavivio.app.familysms.FamilyApp;
import com.quavivio.app.familysms.R;
import com.quavivio.app.familysms.bean.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserLocationActivityTest {
	/** MainActivity.mSearch as the app has it, noting each driving search's start and end. */
	static class SearchLog extends MKSearch {
		/**
		 * Each entry holds the start point, then the end point, of one driving search.
		 */
		final List<GeoPoint[]> searches = new ArrayList<GeoPoint[]>();

		@Override
		public int drivingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end) {
			searches.add(new GeoPoint[] { start.pt, end.pt });
			// Calls on to MKSearch's own search after recording it, so the route search still runs
			// as it would without the log.
			return super.drivingSearch(startCity, start, endCity, end);
		}
	}

	private SearchLog search;
	private ShadowLocationManager locations;

	@Before
	public void setUp() {
		search = new SearchLog();
		// The static field must be replaced before an activity opens so its searches are recorded
		// here.
		MainActivity.mSearch = search;
		FamilyApp.myCurrentLocation = null;
		AppConstant.DEBUG = false;
		// Both location permissions are granted so the location requests are not refused.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		// GPS starts enabled; the GPS-off test turns it off before opening the screen.
		locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@After
	public void tearDown() {
		AppConstant.DEBUG = false;
	}

	private static User member(String alias, String name) {
		User u = new User();
		u.id = "7001";
		u.family_alias = alias;
		u.userName = name;
		u.lat = 39.95;
		u.lng = 116.45;
		return u;
	}

	private static ActivityController<UserLocationActivity> open(User user) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserLocationActivity.class);
		if (user != null) {
			intent.putExtra("user", user);
		}
		return Robolectric.buildActivity(UserLocationActivity.class, intent);
	}

	private void fix(String provider, double lat, double lng) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(20);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		locations.simulateLocation(l);
		// Idling delivers the simulated fix to the registered listeners before the test checks
		// their effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void idleMinutes(int minutes) {
		// idleFor moves Robolectric's clock forward and runs tasks due in that span, which is how
		// the five-minute timers fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
	}

	private static int pixel(View v) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		// Samples one pixel near the corner, enough to tell map types apart between two draws.
		return b.getPixel(2, 2);
	}

	@Test
	public void titleIsAliasElseName() {
		// As the member detail screen opens it.
		Intent detail = new Intent(RuntimeEnvironment.getApplication(), UserDetailInfoActivity.class)
				.putExtra("user", member("Mum", "Li Na"));
		UserDetailInfoActivity info = Robolectric.buildActivity(UserDetailInfoActivity.class, detail).setup().get();
		info.findViewById(R.id.track_button).performClick();
		Intent track = shadowOf(info).getNextStartedActivity();
		UserLocationActivity a = Robolectric.buildActivity(UserLocationActivity.class, track).setup().get();
		assertEquals("Mum", ((TextView) a.findViewById(R.id.titleTv)).getText().toString());
		// With an empty alias the title falls back to the user name.
		UserLocationActivity b = open(member("", "Li Na")).setup().get();
		assertEquals("Li Na", ((TextView) b.findViewById(R.id.titleTv)).getText().toString());
	}

	@Test
	public void eachFixSetsMyLocationAndSearchesFromMeToMember() {
		open(member("Mum", "")).setup();
		fix(LocationManager.GPS_PROVIDER, 39.90, 116.40);
		assertEquals(39.90, FamilyApp.myCurrentLocation.getLatitude(), 1e-9);
		// A fix from the GPS provider is stored with BDLocation's GPS type.
		assertEquals(BDLocation.TypeGpsLocation, FamilyApp.myCurrentLocation.getLocType());
		assertEquals(1, search.searches.size());
		// GeoPoint holds degrees times one million: 39.90 becomes 39900000 and the member's 39.95
		// becomes 39950000.
		assertEquals(39900000, search.searches.get(0)[0].getLatitudeE6());
		assertEquals(116400000, search.searches.get(0)[0].getLongitudeE6());
		assertEquals(39950000, search.searches.get(0)[1].getLatitudeE6());
		assertEquals(116450000, search.searches.get(0)[1].getLongitudeE6());
		// Each later fix starts a fresh search from the new position, so two fixes a minute apart
		// give two searches.
		idleMinutes(1);
		fix(LocationManager.GPS_PROVIDER, 39.91, 116.41);
		assertEquals(2, search.searches.size());
		assertEquals(39910000, search.searches.get(1)[0].getLatitudeE6());
		assertEquals(39.91, FamilyApp.myCurrentLocation.getLatitude(), 1e-9);
	}

	@Test
	public void routeReplacesOverlaysAndViewSpansIt() {
		UserLocationActivity a = open(member("Mum", "")).setup().get();
		MapView map = (MapView) a.findViewById(R.id.bmapView);
		// Before any fix the map has two overlays; the first fix replaces them with a single route
		// overlay.
		assertEquals(2, map.getOverlays().size());
		fix(LocationManager.GPS_PROVIDER, 39.90, 116.40);
		assertEquals(1, map.getOverlays().size());
		RouteOverlay route = (RouteOverlay) map.getOverlays().get(0);
		// The route spans 39.90 to 39.95 and 116.40 to 116.45, i.e. 0.05 degree or 50000 in E6
		// units each way.
		assertEquals(50000, route.getLatSpanE6());
		assertEquals(50000, route.getLonSpanE6());
		// Both ends must project inside the view, so the map has been zoomed to fit the route.
		for (GeoPoint end : new GeoPoint[] { new GeoPoint(39900000, 116400000), new GeoPoint(39950000, 116450000) }) {
			Point p = map.getProjection().toPixels(end, null);
			assertTrue(p.toString(), p.x >= 0 && p.x <= map.getWidth() && p.y >= 0 && p.y <= map.getHeight());
		}
	}

	@Test
	public void locateButtonTogglesMemberAndMe() {
		UserLocationActivity a = open(member("Mum", "")).setup().get();
		MapView map = (MapView) a.findViewById(R.id.bmapView);
		fix(LocationManager.GPS_PROVIDER, 39.90, 116.40);
		View locate = a.findViewById(R.id.my_loc_iv);
		// Clicks alternate the centre: the member first, then the device's own fix, then the
		// member again.
		locate.performClick();
		assertEquals(39950000, map.getMapCenter().getLatitudeE6());
		locate.performClick();
		assertEquals(39900000, map.getMapCenter().getLatitudeE6());
		assertEquals(116400000, map.getMapCenter().getLongitudeE6());
		locate.performClick();
		assertEquals(116450000, map.getMapCenter().getLongitudeE6());
	}

	@Test
	public void satelliteToggles() {
		ActivityController<UserLocationActivity> c = open(member("Mum", "")).setup();
		View map = c.get().findViewById(R.id.bmapView);
		int plain = pixel(map);
		c.get().findViewById(R.id.change_map_button).performClick();
		// Satellite mode must change the sampled pixel, and a second click must restore it
		// exactly.
		assertFalse(plain == pixel(map));
		c.get().findViewById(R.id.change_map_button).performClick();
		assertEquals(plain, pixel(map));
	}

	@Test
	public void gpsOffPromptsForSettingsThenDropsGpsAfterFiveMinutes() {
		// With GPS off at open, a prompt appears and its positive button opens the location source
		// settings.
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		UserLocationActivity a = open(member("Mum", "")).setup().get();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS,
				shadowOf(a).getNextStartedActivity().getAction());
		fix(LocationManager.NETWORK_PROVIDER, 39.90, 116.40);
		// In the meantime a network fix is taken and stored with the network type.
		assertEquals(BDLocation.TypeNetWorkLocation, FamilyApp.myCurrentLocation.getLocType());
		// GPS turned on in the settings, but no GPS fix came within five minutes.
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Five minutes pass with GPS enabled but no GPS fix, so GPS is dropped and the later GPS
		// fix leaves the 39.90 position unchanged.
		idleMinutes(5);
		fix(LocationManager.GPS_PROVIDER, 39.91, 116.41);
		assertEquals(39.90, FamilyApp.myCurrentLocation.getLatitude(), 1e-9);
	}

	@Test
	public void gpsOnWithAGpsFixInFiveMinutesKeepsGps() {
		open(member("Mum", "")).setup();
		// GPS on at open means no prompt; a GPS fix inside five minutes keeps GPS, so the later
		// fix is taken.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		fix(LocationManager.GPS_PROVIDER, 39.92, 116.42);
		idleMinutes(5);
		fix(LocationManager.GPS_PROVIDER, 39.93, 116.43);
		assertEquals(39.93, FamilyApp.myCurrentLocation.getLatitude(), 1e-9);
	}

	@Test
	public void leavingBeforeTheGpsFallbackKeepsLocationStoppedAndClosingDropsTheMap() {
		ActivityController<UserLocationActivity> c = open(member("Mum", "")).setup();
		MapView map = (MapView) c.get().findViewById(R.id.bmapView);
		// Stopping before the five minutes are up leaves no network request after the wait, and
		// destroy removes the map's overlays.
		c.pause().stop();
		idleMinutes(5);
		assertTrue(locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
		c.destroy();
		assertTrue(map.getOverlays().isEmpty());
	}

	@Test
	public void noFixYetNoSearchNoRoute() {
		UserLocationActivity a = open(member("Mum", "")).setup().get();
		MapView map = (MapView) a.findViewById(R.id.bmapView);
		assertNull(FamilyApp.myCurrentLocation);
		assertTrue(search.searches.isEmpty());
		// Without a fix there is no search, and the second of the two starting overlays is the
		// my-location overlay.
		assertEquals(2, map.getOverlays().size());
		assertTrue(map.getOverlays().get(1) instanceof MyLocationOverlay);
	}

	@Test
	public void routeErrorFourIsSilentOtherErrorsShown() {
		// With DEBUG on, the listener is called directly with a null result: error 4 shows no
		// toast, error 2 shows the not-found message and leaves the overlays as they were.
		AppConstant.DEBUG = true;
		UserLocationActivity a = open(member("Mum", "")).setup().get();
		MapView map = (MapView) a.findViewById(R.id.bmapView);
		ShadowToast.reset();
		a.onGetDrivingRouteResult(null, 4);
		assertEquals(0, ShadowToast.shownToastCount());
		a.onGetDrivingRouteResult(null, 2);
		assertEquals("抱歉，未找到结果", ShadowToast.getTextOfLatestToast());
		assertEquals(2, map.getOverlays().size());
	}

	@Test
	public void withoutUserBothScreensClose() {
		// Opened without a "user" extra, both screens finish during create.
		assertTrue(open(null).create().get().isFinishing());
		assertTrue(Robolectric.buildActivity(GoogleUserLocationActivity.class).create().get().isFinishing());
	}

	private static GoogleUserLocationActivity openGoogle() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GoogleUserLocationActivity.class)
				.putExtra("user", member("Mum", "Li Na"));
		return Robolectric.buildActivity(GoogleUserLocationActivity.class, intent).setup().get();
	}

	private static GoogleMap googleMap(GoogleUserLocationActivity a) {
		// The map comes from the SupportMapFragment in the layout.
		return ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.gmap_view)).getMap();
	}

	@Test
	public void googleShowsMemberMarkerAtZoom14() {
		GoogleUserLocationActivity a = openGoogle();
		assertEquals("Mum", ((TextView) a.findViewById(R.id.titleTv)).getText().toString());
		GoogleMap map = googleMap(a);
		// The camera opens at zoom 14, centred on the member's position.
		assertEquals(14f, map.getCameraPosition().zoom, 0);
		assertEquals(39.95, map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(116.45, map.getCameraPosition().target.longitude, 1e-9);
		View mapView = a.getSupportFragmentManager().findFragmentById(R.id.gmap_view).getView();
		float x = mapView.getWidth() / 2f, y = mapView.getHeight() / 2f;
		// A tap at the view centre, where the member's marker sits, shows the marker's text as a
		// toast.
		mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		assertEquals("我", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void googleMapTypeToggleShowsZoom() {
		GoogleUserLocationActivity a = openGoogle();
		View mapView = a.getSupportFragmentManager().findFragmentById(R.id.gmap_view).getView();
		int normal = pixel(mapView);
		a.findViewById(R.id.change_map_button).performClick();
		// The type toggle toasts a text ending in the current zoom, "14.0", and changes the drawn
		// map; a second click restores it.
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("14.0"));
		assertFalse(normal == pixel(mapView));
		a.findViewById(R.id.change_map_button).performClick();
		assertEquals(normal, pixel(mapView));
	}
}
