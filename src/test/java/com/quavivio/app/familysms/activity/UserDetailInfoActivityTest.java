/*
 * Exercises the member detail screen against the Backend server. Before each test a fresh account
 * signs in and adds a device member by SMS with a fixed GPS position, nickname and battery level;
 * the member is then read back from the family list and passed to UserDetailInfoActivity. The
 * tests check the shown fields, distance and address worked out from FamilyApp's static locations
 * and address cache, deleting, and the nickname round trip through ModifyNicknameActivity. They
 * also cover the head photo through the camera, crop and album intents, with the test writing each
 * image file itself. Lookup, result checks and the media provider come from
 * AddFmailyMemberActivityTest.
 */
package com.quavivio.app.familysms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.quavivio.app.familysms.Backend;
import com.quavivio.app.familysms.FamilyApp;
import com.quavivio.app.familysms.R;
import com.quavivio.app.familysms.bean.User;
import com.quavivio.app.familysms.util.ImageFetcher;
import com.quavivio.app.familysms.util.LatLonUtil;
import com.quavivio.app.familysms.widget.AsynImageView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.lang.reflect.Constructor;

/** Member detail: info, distance, address, delete (task 10), nickname (task 11), head photo (task 4). */
@RunWith(RobolectricTestRunner.class)
public class UserDetailInfoActivityTest {
	/**
	 * Seeds the phone-number counter from the clock so runs pick different numbers; "% 10000"
	 * keeps the suffix at four digits, e.g. 4999 gives "13600074999".
	 */
	private static int next = (int) (System.nanoTime() % 5000);
	private Application app;
	private JSONObject me;
	private String device;

	/** I am signed in; a device that answered the SMS sits in Tiananmen Square as "Grandpa". */
	@Before
	public void signIn() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Backend.server();
		// The returned JSON supplies the id and token that the add-device call needs.
		me = Backend.signIn(app, String.format("1360007%04d", next++ % 10000), "pw1234");
		device = String.format("1360007%04d", next++ % 10000);
		// The gps value is longitude then latitude: the member sits at latitude 39.9087, longitude
		// 116.3975.
		JSONObject r = Backend.post("api/add_device_by_sms", "uid", me.getString("id"), "token",
				me.getString("token"), "phone_num", device, "uname", "Grandpa", "imei", "86" + device + "11",
				"gps", "116.3975,39.9087", "lbs", "", "utype", "X1", "battery", "80");
		assertTrue(r.toString(), r.getBoolean("success"));
		// Tests set these static locations, so they are cleared to keep one test's location from
		// leaking into the next.
		FamilyApp.myCurrentLocation = null;
		FamilyApp.myGoogleCurrentLocation = null;
	}

	/** The member with that phone, as the family list (task 9) gives it; null when not in it. */
	private User member(String phone) throws Exception {
		// Returns null once the phone is gone from the family list, which is how the delete test
		// checks removal.
		JSONObject u = AddFmailyMemberActivityTest.member(me, phone);
		return u == null ? null : new User(u);
	}

	private UserDetailInfoActivity detail(User u, String google) {
		// A null "google" extra makes the screen measure from the Baidu location and a non-null
		// one from the Google location, as the distance test shows.
		Intent i = new Intent(app, UserDetailInfoActivity.class).putExtra("user", u).putExtra("google", google);
		return Robolectric.buildActivity(UserDetailInfoActivity.class, i).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static Location at(double lat, double lng) {
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(lng);
		return l;
	}

	@Test
	public void showsInfoDistanceAndAddress() throws Exception {
		// The BDLocation constructor taking a Location is reached by reflection and made
		// accessible.
		Constructor<BDLocation> bd = BDLocation.class.getDeclaredConstructor(Location.class);
		bd.setAccessible(true);
		FamilyApp.myCurrentLocation = bd.newInstance(at(39.9187, 116.3975)); // 0.01 degree north
		// 0.003 degree north of the member, for the metre case below.
		FamilyApp.myGoogleCurrentLocation = at(39.9117, 116.3975);
		User u = member(device);
		UserDetailInfoActivity a = detail(u, null);
		assertEquals("Grandpa", text(a, R.id.titleTv));
		assertEquals("Grandpa", text(a, R.id.nickname));
		assertEquals(device, text(a, R.id.phone));
		assertEquals(u.id, text(a, R.id.uid));
		// The member reported just now, so the last-seen time ends in the seconds suffix.
		assertTrue(text(a, R.id.lastTime), text(a, R.id.lastTime).endsWith("秒前"));
		// 0.01 degree of latitude is about 1.11 km, shown with one decimal in kilometres, plus the
		// battery 80 sent when adding.
		assertEquals("距离我1.1公里 - 电量：80%", text(a, R.id.distance));
		assertEquals("Tiananmen Square, Dongcheng, Beijing", text(a, R.id.address));

		float[] d = new float[1];
		// 0.003 degree apart is roughly 330 metres, shown as whole metres with no decimals.
		Location.distanceBetween(39.9117, 116.3975, u.lat, u.lng, d);
		GeoPoint p = LatLonUtil.fromLatLngToGeoPoint(u.lat, u.lng);
		String lat = p.getLatitudeE6() + "", lng = p.getLongitudeE6() + "";
		// The cache key is the E6 latitude and longitude as strings, each with its last two digits
		// dropped and then joined, e.g. 39908700 becomes "399087"; a hit replaces the looked-up
		// address.
		FamilyApp.addressCache.put(lat.substring(0, lat.length() - 2) + lng.substring(0, lng.length() - 2),
				"Cached place");
		a = detail(u, "google");
		assertEquals(String.format("距离我%.0f米", d[0]) + " - 电量：80%", text(a, R.id.distance));
		assertEquals("Cached place", text(a, R.id.address));

		// The track button passes the same member on to UserLocationActivity.
		a.findViewById(R.id.track_button).performClick();
		Intent track = shadowOf(a).getNextStartedActivity();
		assertEquals(UserLocationActivity.class.getName(), track.getComponent().getClassName());
		assertEquals(u.id, ((User) track.getSerializableExtra("user")).id);

		// For the signed-in account itself the distance line is hidden and no last-seen time is
		// shown.
		a = detail(member(me.getString("account")), null);
		assertEquals(View.GONE, a.findViewById(R.id.distance).getVisibility());
		assertEquals("", text(a, R.id.lastTime));
	}

	@Test
	public void deleteRemovesTheMember() throws Exception {
		UserDetailInfoActivity a = detail(member(device), null);
		a.findViewById(R.id.delete_fmaily_member).performClick();
		// Deleting finishes the screen with MYRESULT_DELETE_SUCCESS and removes the member on the
		// server.
		AddFmailyMemberActivityTest.finished(a, GoogleMainActivity.MYRESULT_DELETE_SUCCESS);
		assertNull(member(device));
	}

	@Test
	public void nicknameChangeComesBack() throws Exception {
		UserDetailInfoActivity a = detail(member(device), null);
		a.findViewById(R.id.edit_button).performClick();
		Intent edit = shadowOf(a).getNextStartedActivity();
		// The intent recorded from the edit button opens the nickname screen with the current
		// nickname filled in.
		ModifyNicknameActivity m = Robolectric.buildActivity(ModifyNicknameActivity.class, edit).setup().get();
		EditText name = (EditText) m.findViewById(R.id.content);
		assertEquals("Grandpa", name.getText().toString());
		// An empty nickname is refused with input_your_nickName and the screen stays open.
		name.setText("");
		m.findViewById(R.id.ok).performClick();
		assertEquals(app.getString(R.string.input_your_nickName), ShadowToast.getTextOfLatestToast());
		name.setText("Granny");
		m.findViewById(R.id.ok).performClick();
		// A valid nickname is saved on the server before the screen finishes with RESULT_OK.
		AddFmailyMemberActivityTest.finished(m, Activity.RESULT_OK);
		assertEquals("Granny", member(device).family_alias);

		// Handing the nickname screen's result back to the detail screen updates its title and
		// nickname.
		shadowOf(a).receiveResult(edit, Activity.RESULT_OK, shadowOf(m).getResultIntent());
		assertEquals("Granny", text(a, R.id.titleTv));
		assertEquals("Granny", text(a, R.id.nickname));
		a.onBackPressed(); // the system back key
		// Leaving after a change returns result code 5, the same code the back button gives after
		// the photo upload.
		assertEquals(5, shadowOf(a).getResultCode());
	}

	/** Writes a JPEG where the camera or the cropper would. */
	private static void picture(Uri to, int w, int h) throws Exception {
		// The URI is a file path, so the JPEG is written straight to it at the chosen size; the
		// final check relies on that width.
		try (FileOutputStream out = new FileOutputStream(to.getPath())) {
			Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			b.eraseColor(0xff3366cc);
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/**
	 * Turns checked exceptions into unchecked ones so this can run inside a waitFor lambda.
	 */
	private String headOnServer() {
		try {
			return member(device).uHead;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void headPhotoIsCroppedUploadedAndShown() throws Exception {
		// Registers the provider under MediaStore's authority so the screen's media queries have
		// something to answer them.
		Robolectric.setupContentProvider(AddFmailyMemberActivityTest.PhoneProvider.class, MediaStore.AUTHORITY);
		UserDetailInfoActivity a = detail(member(device), null);
		// With storage removed, choosing the camera only shows sd_not_find.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		a.findViewById(R.id.photo).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(app.getString(R.string.sd_not_find), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		a.findViewById(R.id.photo).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(a).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The screen names the output file in EXTRA_OUTPUT; the test writes an 800×600 photo there
		// as the camera would.
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		picture(photo, 800, 600);
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		// A RESULT_OK from the camera leads to a crop request on that same file, which the test
		// then overwrites with a 480×480 image.
		Intent crop = shadowOf(a).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(photo, crop.getData());
		picture(photo, 480, 480);
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, null);
		// The cropped bitmap becomes the photo background at once, while the upload finishes later
		// with upload_ok.
		assertTrue(a.findViewById(R.id.photo).getBackground() instanceof BitmapDrawable);
		Backend.waitFor(() -> app.getString(R.string.upload_ok).equals(ShadowToast.getTextOfLatestToast()));
		a.findViewById(R.id.back).performClick();
		assertEquals(5, shadowOf(a).getResultCode());
		String head = member(device).uHead;
		assertFalse(head.isEmpty());

		a.findViewById(R.id.photo).performClick(); // the album: picked and cropped in one step
		// Item 1 is the album; its result is used without a further crop step.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent album = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, album.getAction());
		picture(photo, 480, 480);
		shadowOf(a).receiveResult(album, Activity.RESULT_OK, null);
		// Passes once the server holds a head different from the one the camera upload left.
		Backend.waitFor(() -> !head.equals(headOnServer()));

		// The member's detail then shows the new photo.
		User u = member(device);
		UserDetailInfoActivity shown = detail(u, null);
		View photoView = shown.findViewById(R.id.photo);
		// A new detail screen loads the head image asynchronously; a width of 480 shows it is the
		// album picture.
		Backend.waitFor(() -> ((BitmapDrawable) photoView.getBackground()).getBitmap().getWidth() == 480);
	}
}
