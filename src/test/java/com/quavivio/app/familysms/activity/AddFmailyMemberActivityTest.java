/*
 * Drives AddFmailyMemberActivity and ImeiAddActivity under Robolectric against the in-process
 * backend. Each test signs in a fresh phone number, fills the add screen and then plays the
 * outside world: SMS caught through the shadow SmsManager, incoming SMS broadcast as radio PDUs,
 * an SMS inbox provider, push broadcasts and a camera preview frame. Each test then checks the
 * activity's result code, its latest toast and the family the server now lists. The tests share
 * the static counter behind phone() and MainActivity.familyList, which is emptied before each
 * test.
 */
package com.quavivio.app.familysms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.quavivio.app.familysms.Backend;
import com.quavivio.app.familysms.R;
import com.quavivio.app.familysms.bean.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** Adding a member: by number (task 7), by the SMS reply (task 12), by IMEI typed or scanned (task 19). */
@RunWith(RobolectricTestRunner.class)
public class AddFmailyMemberActivityTest {
	/**
	 * Seeds the shared number counter from the clock. With a seed of 1234, the first phone() is
	 * 13600061234.
	 */
	private static int next = (int) (System.nanoTime() % 5000);
	private Application app;
	private JSONObject me;

	/**
	 * Before each test, the server is running, a new user is signed in on the device (me holds its
	 * id, token and account) and the static family list is empty, so a member from an earlier test
	 * cannot trigger the already-added refusal.
	 */
	@Before
	public void signIn() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Backend.server();
		me = Backend.signIn(app, phone(), "pw1234");
		MainActivity.familyList.clear();
	}

	private static String phone() {
		// Builds an eleven-digit number from the prefix and four digits of the counter. The
		// counter value 10003 wraps to 13600060003, so numbers repeat after 10000 calls.
		return String.format("1360006%04d", next++ % 10000);
	}

	/** The signed-in user's family on the server (task 9). */
	static JSONArray family(JSONObject me) throws Exception {
		// The family endpoint needs both uid and token. Each entry of the returned data array
		// holds the member's JSON under "user".
		return Backend.post("api/family", "uid", me.getString("id"), "token", me.getString("token"))
				.getJSONArray("data");
	}

	/** The member of my family with that phone or my alias for it. */
	static JSONObject member(JSONObject me, String key) throws Exception {
		JSONArray list = family(me);
		for (int i = 0; i < list.length(); i++) {
			JSONObject u = list.getJSONObject(i).getJSONObject("user");
			// Matches either the account or the alias. The IMEI test looks a member up by alias
			// because such a member's account is empty.
			if (u.getString("account").equals(key) || u.getString("family_alias").equals(key)) {
				return u;
			}
		}
		// No match gives null, so a caller that chains getString on the result fails with a
		// NullPointerException.
		return null;
	}

	private AddFmailyMemberActivity addScreen(String number) {
		// Returns right after the tap without waiting, so the server call and any SMS may still be
		// pending.
		AddFmailyMemberActivity a = Robolectric.buildActivity(AddFmailyMemberActivity.class).setup().get();
		((EditText) a.findViewById(R.id.edt_mobile)).setText(number);
		((EditText) a.findViewById(R.id.edt_nickname)).setText("Nick" + number);
		a.findViewById(R.id.ok).performClick();
		return a;
	}

	/** The SMS "APP_DW#" goes to the number once the server says it has no account (errcode 10001). */
	private AddFmailyMemberActivity addScreenUntilSms(String number) throws Exception {
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		// Clearing first lets the wait below see only the SMS this screen sends, not one left by
		// an earlier call.
		sms.clearLastSentTextMessageParams();
		AddFmailyMemberActivity a = addScreen(number);
		// The SMS goes out only after the HTTP reply, which arrives on a real thread; that is why
		// this waits instead of asserting at once.
		Backend.waitFor(() -> sms.getLastSentTextMessageParams() != null);
		assertEquals(number, sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("APP_DW#", sms.getLastSentTextMessageParams().getText());
		return a;
	}

	private static String reply(String imei) {
		// GPS carries longitude first, so 116.3975 is stored as lng and 39.9087 as lat. BATTERY
		// 80% comes back from the server as dl "80".
		return "GPS:116.3975,39.9087\nLBS:460,0;4189,10753,-60\nBATTERY:80%\nIMEI:" + imei + "\nTYPE:X1";
	}

	/** The SMS as the radio hands it on, from the number. */
	private static void receiveSms(String from, String body) {
		// The broadcast is ordered, so receivers run in priority order and one of them can stop
		// it. Idling the main looper makes every receiver run before this returns.
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(Backend.sms(from, body), null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The phone's providers: the SMS inbox (content://sms) kept in SQLite, and the media scanner
	 * Android asks about a camera's output file (kept as it is).
	 */
	public static class PhoneProvider extends ContentProvider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// The database lives only in memory (no file) and is new for each provider instance.
			db = SQLiteDatabase.create(null);
			db.execSQL("create table sms (_id integer primary key, address text, body text, date integer)");
			return true;
		}

		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] p, String sel, String[] args, String order) {
			return db.query("sms", p, sel, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return Uri.withAppendedPath(uri, String.valueOf(db.insert("sms", null, values)));
		}

		@Override
		public int delete(Uri uri, String sel, String[] args) {
			return db.delete("sms", sel, args);
		}

		@Override
		public int update(Uri uri, ContentValues v, String sel, String[] args) {
			// Updates change nothing and report zero rows.
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	static void finished(Activity a, int result) throws Exception {
		// Each round idles 10 ms of looper time so delayed posts such as timers can run, then
		// checks whether the screen is finishing. The result code checked afterwards is the one
		// the activity set.
		Backend.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			return a.isFinishing();
		});
		assertEquals(result, shadowOf(a).getResultCode());
	}

	@Test
	public void scannedNumberWithAccountIsAdded() throws Exception {
		String other = phone();
		Backend.register(other, "pw");
		AddFmailyMemberActivity a = Robolectric.buildActivity(AddFmailyMemberActivity.class).setup().get();
		a.findViewById(R.id.rightBtn).performClick();
		Intent scan = shadowOf(a).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		// Delivers the scan as if CaptureActivity had returned the number under "result"; the next
		// line checks that it filled the mobile field.
		shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", other));
		assertEquals(other, ((EditText) a.findViewById(R.id.edt_mobile)).getText().toString());
		((EditText) a.findViewById(R.id.edt_nickname)).setText("Nick" + other);
		a.findViewById(R.id.ok).performClick();
		finished(a, GoogleMainActivity.MYRESULT_ADD_SUCCESS);
		assertEquals(other, shadowOf(a).getResultIntent().getStringExtra("finalTelphone"));
		assertEquals("Nick" + other, member(me, other).getString("family_alias"));
	}

	@Test
	public void deviceReplyCaughtByReceiverAddsIt() throws Exception {
		String device = phone();
		AddFmailyMemberActivity a = addScreenUntilSms(device);
		// The count sits in an array so the anonymous receiver can change it.
		int[] others = { 0 }; // a lower-priority SMS app
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				others[0]++;
			}
		}, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
		// The sender carries +86 before the number the SMS went to. A text that is not a device
		// reply leaves the screen open and still reaches the other receiver exactly once.
		receiveSms("+86" + device, "hello");
		assertFalse(a.isFinishing());
		assertEquals(1, others[0]);
		receiveSms("+86" + device, reply("861234567890123"));
		// A full reply closes the screen. The member is stored with the GPS position and battery
		// level and with oldType true.
		finished(a, GoogleMainActivity.MYRESULT_ADD_SUCCESS);
		JSONObject m = member(me, device);
		assertEquals(39.9087, m.getDouble("lat"), 1e-6);
		assertEquals(116.3975, m.getDouble("lng"), 1e-6);
		assertEquals("80", m.getString("dl"));
		assertTrue(m.getBoolean("oldType"));
	}

	@Test
	public void deviceReplyFoundInInboxAddsIt() throws Exception {
		Robolectric.setupContentProvider(PhoneProvider.class, "sms");
		String device = phone();
		AddFmailyMemberActivity a = addScreenUntilSms(device);
		ContentValues row = new ContentValues();
		row.put("address", device);
		row.put("body", reply("861234567890124"));
		// The reply already sits in the inbox before the send report, and its date ten seconds
		// ahead makes it count as newer than the sent message.
		row.put("date", System.currentTimeMillis() + 10000); // answered after the send report below
		app.getContentResolver().insert(Uri.parse("content://sms/inbox"), row);
		// Firing the sent PendingIntent with RESULT_OK plays the radio's report that the SMS went
		// out; that report makes the screen look in the inbox.
		shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent()
				.send(app, Activity.RESULT_OK, null);
		finished(a, GoogleMainActivity.MYRESULT_ADD_SUCCESS);
		assertEquals(39.9087, member(me, device).getDouble("lat"), 1e-6);
		Cursor left = app.getContentResolver().query(Uri.parse("content://sms/inbox"), null, null, null, null);
		// An empty inbox afterwards shows that the screen deleted the reply it used.
		assertEquals(0, left.getCount());
	}

	@Test
	public void commandErrorReplyThenTimeout() throws Exception {
		String handset = phone();
		AddFmailyMemberActivity a = addScreenUntilSms(handset);
		// The number is given without the +86 prefix and is still taken as the device's answer.
		receiveSms(handset, app.getString(R.string.command_error));
		finished(a, GoogleMainActivity.MYRESULT_ADD_FAILED);
		assertEquals(app.getString(R.string.toast_not_find), ShadowToast.getTextOfLatestToast());

		a = addScreenUntilSms(phone());
		// At 59 seconds the screen is still waiting; one more second reaches the 60-second limit.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertFalse(a.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		finished(a, GoogleMainActivity.MYRESULT_ADD_FAILED);
		assertEquals(app.getString(R.string.wait_error), ShadowToast.getTextOfLatestToast());

		String device = phone(); // a reply without its BATTERY and TYPE rows
		a = addScreenUntilSms(device);
		receiveSms(device, "GPS:116.3975,39.9087\nLBS:460,0;4189,10753,-60\nIMEI:861234567890125");
		finished(a, GoogleMainActivity.MYRESULT_ADD_FAILED);
		assertEquals(app.getString(R.string.read_ing_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pushMessageIsRelayedToTheScreen() throws Exception {
		// A push message action aimed at the app's own package. The payload "ADD,1,<text>" fails
		// the screen and shows the text as a toast, while "ADD,0,..." succeeds.
		Intent push = new Intent("com.baidu.android.pushservice.action.MESSAGE").setPackage(app.getPackageName());
		AddFmailyMemberActivity a = Robolectric.buildActivity(AddFmailyMemberActivity.class).setup().get();
		app.sendBroadcast(push.putExtra("message", "{\"msg\":\"ADD,1,Refused by the member\"}"));
		finished(a, GoogleMainActivity.MYRESULT_ADD_FAILED);
		assertEquals("Refused by the member", ShadowToast.getTextOfLatestToast());
		a = Robolectric.buildActivity(AddFmailyMemberActivity.class).setup().get();
		app.sendBroadcast(push.putExtra("message", "{\"msg\":\"ADD,0,13600000000,1,Central,1,1\"}"));
		finished(a, GoogleMainActivity.MYRESULT_ADD_SUCCESS);
	}

	@Test
	public void refusedBeforeSending() throws Exception {
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		AddFmailyMemberActivity a = addScreen("1360006");
		assertEquals(app.getString(R.string.mobile_length_error), ShadowToast.getTextOfLatestToast());
		a.finish();
		addScreen(me.getString("account")).finish();
		assertEquals(app.getString(R.string.input_old_machine), ShadowToast.getTextOfLatestToast());
		User in = new User();
		in.account = phone();
		MainActivity.familyList.add(in);
		addScreen(in.account).finish();
		assertEquals(app.getString(R.string.haved_add), ShadowToast.getTextOfLatestToast());

		// The SIM check only shows after the server call, so waitFor is needed here. The null
		// params prove that no SMS went out.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setSimState(TelephonyManager.SIM_STATE_ABSENT);
		sms.clearLastSentTextMessageParams();
		addScreen(phone());
		Backend.waitFor(() -> app.getString(R.string.check_sim).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(sms.getLastSentTextMessageParams());
	}

	@Test
	public void imeiTypedIsCheckedAndShownOnTheMainScreen() throws Exception {
		ActivityController<GoogleMainActivity> main = Robolectric.buildActivity(GoogleMainActivity.class).setup();
		main.get().findViewById(R.id.bottom_add_btn).performClick();
		AddFmailyMemberActivity add = Robolectric.buildActivity(AddFmailyMemberActivity.class,
				shadowOf(main.get()).getNextStartedActivity()).setup().get();
		// The main screen is paused while the other screens are open; resuming it later is what
		// makes it show the new member.
		main.pause();
		add.findViewById(R.id.user_imei_addTV).performClick();
		ImeiAddActivity a = Robolectric.buildActivity(ImeiAddActivity.class, shadowOf(add).getNextStartedActivity())
				.setup().get();
		((EditText) a.findViewById(R.id.edt_nickname)).setText("Watch");
		((EditText) a.findViewById(R.id.edt_imei)).setText("35693803564380");
		a.findViewById(R.id.ok).performClick();
		// Shows the length toast because 35693803564380 has only 14 digits; the 15-digit number
		// below is accepted.
		assertEquals("输入的手机IMEI号必须为15位", ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.edt_imei)).setText("356938035643809");
		a.findViewById(R.id.ok).performClick();
		finished(a, 1212);
		// A member added by IMEI has an empty account and is found here by its alias.
		assertEquals("", member(me, "Watch").getString("account"));
		main.resume();
		Backend.waitFor(() -> !GoogleMainActivity.familyList.isEmpty()
				&& "Watch".equals(GoogleMainActivity.familyList.get(0).family_alias));
	}

	@Test
	public void imeiScannedFromQrCodeIsAdded() throws Exception {
		// Counts the family before the scan, so the end can check for exactly one new entry.
		int before = family(me).length();
		ImeiAddActivity a = Robolectric.buildActivity(ImeiAddActivity.class).setup().get();
		a.findViewById(R.id.ok_scanBtn).performClick();
		Intent scan = shadowOf(a).getNextStartedActivity();
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();

		// Encodes the IMEI as a 240-by-240 QR code, to be drawn into a 320-by-240 preview frame.
		BitMatrix qr = new QRCodeWriter().encode("356938035643810", BarcodeFormat.QR_CODE, 240, 240);
		// An NV21 frame takes 320*240*3/2 = 115200 bytes. Only the first 76800 bytes (the
		// luminance plane) are drawn; the colour half stays zero.
		byte[] frame = new byte[320 * 240 * 3 / 2]; // NV21: the Y plane first
		for (int y = 0; y < 240; y++) {
			for (int x = 0; x < 320; x++) {
				// Places the code at columns 40 to 279 of the frame, with dark modules at 0 and
				// everything else at 255. Pixel (x, y) sits at index y*320+x.
				frame[y * 320 + x] = (byte) (x >= 40 && x < 280 && qr.get(x - 40, y) ? 0 : 255);
			}
		}
		android.hardware.Camera camera = android.hardware.Camera.open();
		android.hardware.Camera.Parameters p = camera.getParameters();
		// Sets the preview size to 320x240 so the capture screen reads the frame with the size it
		// was drawn at.
		p.setPreviewSize(320, 240);
		camera.setParameters(p);
		capture.onPreviewFrame(frame, camera);
		camera.release();
		assertTrue(capture.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());

		// Hands CaptureActivity's own result intent back to the IMEI screen, which then adds the
		// member.
		shadowOf(a).receiveResult(scan, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
		finished(a, 1212);
		assertEquals(before + 1, family(me).length());
	}
}
