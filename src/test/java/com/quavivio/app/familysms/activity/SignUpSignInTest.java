/*
 * Drives the sign-up and sign-in screens end to end under Robolectric, with the FamilyServer from
 * Backend answering the app's requests. Each test builds an activity, fills its fields or clicks
 * its buttons, then polls with Backend.waitFor until the next started activity or the expected
 * toast appears, since those only show up after the server has answered. State outside the class
 * carries over between tests: SharedPrefer settings, the static AppConstant.DEBUG and the version
 * the server publishes. tearDown therefore puts the version back to "1.0" and turns DEBUG off.
 * Small helpers hold the repeated steps: opening a screen with a phone number, taking the next
 * started screen, filling a field and checking a refused click.
 */
package com.quavivio.app.familysms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.widget.EditText;
import android.widget.TextView;

import com.quavivio.app.familysms.AppConstant;
import com.quavivio.app.familysms.Backend;
import com.quavivio.app.familysms.R;
import com.quavivio.app.familysms.server.FamilyServer;
import com.quavivio.app.familysms.service.UpdateVersionService;
import com.quavivio.app.familysms.util.SharedPrefer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Start, phone check, register, login and reset, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignUpSignInTest {
	/**
	 * Robolectric's application, used for string resources and for reading the SharedPrefer
	 * settings the screens write.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private FamilyServer server;

	@Before
	public void setUp() throws Exception {
		// The same server the app talks to, so tests can read sent SMS codes with codeFor and
		// publish versions.
		server = Backend.server();
	}

	@After
	public void tearDown() {
		// Publishing "1.0" with empty notes undoes the "9.9" that the start test publishes, so
		// later LoadingActivity runs find no update; DEBUG is static and the logo-tap test leaves
		// it on.
		server.publishVersion("1.0", "");
		AppConstant.DEBUG = false;
	}

	/**
	 * setup() runs create, start and resume; the register, login and reset screens read the phone
	 * number from the "mobile" extra.
	 */
	private static <T extends Activity> T start(Class<T> cls, String mobile) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		return Robolectric.buildActivity(cls, intent.putExtra("mobile", mobile)).setup().get();
	}

	/** The next activity the app starts, waited for. */
	private static Intent next(Activity a) throws InterruptedException {
		// A one-element array lets the lambda pass the intent out; each getNextStartedActivity
		// call takes one intent off the shadow's queue, so two calls to next return two different
		// started screens.
		Intent[] next = new Intent[1];
		Backend.waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		return next[0];
	}

	private static void assertNext(Class<?> expected, Activity a) throws InterruptedException {
		// The intent only carries a ComponentName, so the test compares class names rather than
		// classes.
		assertEquals(expected.getName(), next(a).getComponent().getClassName());
	}

	private static void fill(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Server messages arrive after the reply, so the toast is polled for instead of checked once.
	 */
	private void waitForToast(String text) throws InterruptedException {
		Backend.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Clicks and expects the check's toast, with nothing started. */
	private void assertRefused(Activity a, int button, int message) throws InterruptedException {
		a.findViewById(button).performClick();
		// Idling the main looper runs whatever the click posted, so a toast is shown before it is
		// read; a refused click must also leave no started activity.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void startBindsPushChecksUpdateAndSignsInAgain() throws Exception {
		// A stored signed-in account makes the splash continue to MainActivity, as asserted below,
		// rather than to the phone-check screen.
		Backend.signIn(app, "13900000001", "pw1");
		// "9.9" is newer than the "1.0" the splash shows, so the update check reports hasUpdate.
		server.publishVersion("9.9", "newer");
		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		assertEquals("1.0", ((TextView) loading.findViewById(R.id.version)).getText().toString());
		// Idling lets the push binding run; afterwards both push ids must be stored as non-empty
		// strings.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(SharedPrefer.getSetting(app, "baidu_userid", "").isEmpty());
		assertFalse(SharedPrefer.getSetting(app, "baidu_channelid", "").isEmpty());
		// Robolectric only records started services, so the test takes the recorded intent and
		// runs UpdateVersionService itself.
		Intent service = shadowOf(app).getNextStartedService();
		Robolectric.buildService(UpdateVersionService.class, service).create().startCommand(0, 1);
		// the update screen (service) and the main screen (after the splash wait), in either order
		Set<String> opened = new HashSet<String>();
		// Two consecutive calls collect both started screens; a set is used because the update
		// screen and the main screen may start in either order.
		opened.add(next(loading).getComponent().getClassName());
		opened.add(next(loading).getComponent().getClassName());
		assertEquals(Set.of(VersonUpdateActivity.class.getName(), MainActivity.class.getName()), opened);
		assertTrue(UpdateVersionService.sUpdateInfo.hasUpdate);

		// With the pattern lock on, a new splash opens the lock screen first and tags it with
		// come_from "loading".
		SharedPrefer.putSetting(app, "pattern_lock_toggle", true);
		loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		Intent lock = next(loading);
		assertEquals(ShowPatternPswdActivity.class.getName(), lock.getComponent().getClassName());
		assertEquals("loading", lock.getStringExtra("come_from"));
	}

	@Test
	public void eightTapsOnTheLogoTurnDebugOn() {
		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		// Seven clicks must leave DEBUG off and the eighth turn it on, which pins the threshold to
		// exactly eight taps.
		for (int i = 0; i < 7; i++) {
			loading.findViewById(R.id.open_debug).performClick();
		}
		assertFalse(AppConstant.DEBUG);
		loading.findViewById(R.id.open_debug).performClick();
		assertTrue(AppConstant.DEBUG);
	}

	@Test
	public void phoneCheckSendsFreeNumberToRegisterAndKnownOneToLogin() throws Exception {
		// 13900000002 is registered and 13900000003 is not, so each leads to a different screen.
		Backend.register("13900000002", "pw2");
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
		EditText phone = (EditText) index.findViewById(R.id.edt_mobile);
		for (char c : "13900000003".toCharArray()) { // typed at the cursor, as a keyboard does
			Editable text = phone.getText();
			text.insert(phone.getSelectionEnd(), String.valueOf(c));
		}
		// The watcher groups the eleven digits as 3, 4 and 4 with spaces, while the extra passed
		// on holds the bare digits.
		assertEquals("139 0000 0003", phone.getText().toString());
		index.findViewById(R.id.next).performClick();
		Intent register = next(index);
		assertEquals(RegisterFillPswd.class.getName(), register.getComponent().getClassName());
		assertEquals("13900000003", register.getStringExtra("mobile"));

		// Text already in the grouped form is accepted too; a registered number leads to
		// LoginActivity.
		phone.setText("139 0000 0002");
		index.findViewById(R.id.next).performClick();
		Intent login = next(index);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("13900000002", login.getStringExtra("mobile"));
	}

	@Test
	public void registerAsksForCodeCountsDownAndOpensMainScreenByLocale() throws Exception {
		RegisterFillPswd reg = start(RegisterFillPswd.class, "13900000004");
		TextView tip = (TextView) reg.findViewById(R.id.sendtip);
		// Once the code request is answered, the tip reads validate_has_send followed by the
		// number.
		String sent = app.getString(R.string.validate_has_send) + "13900000004";
		Backend.waitFor(() -> sent.equals(tip.getText().toString()));
		TextView getCode = (TextView) reg.findViewById(R.id.btn_getsmscode);
		// During the countdown the button cannot be clicked and shows a number of seconds followed
		// by input_seconds.
		assertFalse(getCode.isClickable());
		assertTrue(getCode.getText().toString().matches("\\d+" + app.getString(R.string.input_seconds)));
		// The correct code is read back from the server for this number.
		fill(reg, R.id.edt_smscode, server.codeFor("13900000004"));
		fill(reg, R.id.edt_pswd, "pw4");
		reg.findViewById(R.id.next).performClick();
		// Under the test's default locale registration ends on GoogleMainActivity; under
		// SIMPLIFIED_CHINESE below it ends on MainActivity.
		assertNext(GoogleMainActivity.class, reg);
		assertEquals("13900000004", SharedPrefer.getSetting(app, "login_username", ""));
		assertTrue(SharedPrefer.getSetting(app, "is_login", false));
		// Logging in directly against the API confirms that the server kept the new account and
		// password.
		assertEquals(true, Backend.post("api/login", "user_name", "13900000004", "pwd", "pw4").get("success"));

		Locale locale = Locale.getDefault();
		// Only the JVM default locale is changed, and the finally block restores it so other tests
		// keep their locale.
		Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
		try {
			reg = start(RegisterFillPswd.class, "13900000005");
			// No tip is checked here, so the test waits for the server to have issued the code
			// before reading it.
			Backend.waitFor(() -> server.codeFor("13900000005") != null);
			fill(reg, R.id.edt_smscode, server.codeFor("13900000005"));
			fill(reg, R.id.edt_pswd, "pw5");
			reg.findViewById(R.id.next).performClick();
			assertNext(MainActivity.class, reg);
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void loginOpensMainScreenAndForgotPasswordOpensReset() throws Exception {
		Backend.register("13900000006", "pw6");
		LoginActivity login = start(LoginActivity.class, "13900000006");
		assertEquals("13900000006", ((TextView) login.findViewById(R.id.username_edit)).getText().toString());
		// Forgot password passes the number shown in the username field on to ResetPswdActivity.
		login.findViewById(R.id.forget_password_tx).performClick();
		Intent reset = next(login);
		assertEquals(ResetPswdActivity.class.getName(), reset.getComponent().getClassName());
		assertEquals("13900000006", reset.getStringExtra("mobile"));

		fill(login, R.id.password_edit, "pw6");
		login.findViewById(R.id.sign_in_button).performClick();
		Intent main = next(login);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(SharedPrefer.getSetting(app, "is_login", false));
		assertEquals("13900000006", SharedPrefer.getUser(app).account);
		// On an English device the main screen hands on to Google's.
		MainActivity baidu = Robolectric.buildActivity(MainActivity.class, main).create().get();
		// With create() alone the screen has already finished and queued GoogleMainActivity.
		assertTrue(baidu.isFinishing());
		assertNext(GoogleMainActivity.class, baidu);
	}

	/**
	 * The zh resource qualifier changes the device configuration rather than Locale.setDefault;
	 * with it MainActivity stays open and starts nothing.
	 */
	@Test
	@Config(qualifiers = "zh")
	public void signInOnAChineseDeviceStaysOnTheBaiduScreen() throws Exception {
		Backend.register("13900000011", "pw11");
		LoginActivity login = start(LoginActivity.class, "13900000011");
		fill(login, R.id.password_edit, "pw11");
		login.findViewById(R.id.sign_in_button).performClick();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next(login)).setup().get();
		assertFalse(main.isFinishing());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void resetSetsNewPasswordAndSignsIn() throws Exception {
		// Registered with "old7" and reset to "new7"; afterwards the stored password is the new
		// one and the server refuses the old one.
		Backend.register("13900000007", "old7");
		ResetPswdActivity reset = start(ResetPswdActivity.class, "13900000007");
		Backend.waitFor(() -> server.codeFor("13900000007") != null);
		fill(reset, R.id.edt_smscode, server.codeFor("13900000007"));
		fill(reset, R.id.edt_pswd, "new7");
		reset.findViewById(R.id.next).performClick();
		assertNext(GoogleMainActivity.class, reset);
		assertEquals("new7", SharedPrefer.getSetting(app, "login_password", ""));
		assertEquals("Wrong password",
				Backend.post("api/login", "user_name", "13900000007", "pwd", "old7").getString("msg"));
	}

	@Test
	public void inputChecksShowTheirMessage() throws Exception {
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
		// "139 0000 000" holds ten digits, one short of a phone number, so mobile_length_error is
		// shown.
		fill(index, R.id.edt_mobile, "139 0000 000");
		assertRefused(index, R.id.next, R.string.mobile_length_error);

		LoginActivity login = start(LoginActivity.class, "13900000008");
		// A login with an empty password is refused before any request.
		assertRefused(login, R.id.sign_in_button, R.string.please_input_pwd);

		RegisterFillPswd reg = start(RegisterFillPswd.class, "13900000008");
		assertRefused(reg, R.id.next, R.string.please_input_pwd);
		// A three-character password gets past the empty check but is refused with input_six_pwd.
		fill(reg, R.id.edt_pswd, "pw8");
		assertRefused(reg, R.id.next, R.string.input_six_pwd);

		ResetPswdActivity reset = start(ResetPswdActivity.class, "13900000008");
		fill(reset, R.id.edt_pswd, "pw8");
		// With a password but no SMS code, the reset screen asks for the code.
		assertRefused(reset, R.id.next, R.string.hint_edit_smscode);
	}

	@Test
	public void serverRefusalsShowItsMessage() throws Exception {
		RegisterFillPswd reg = start(RegisterFillPswd.class, "13900000009");
		Backend.waitFor(() -> server.codeFor("13900000009") != null);
		String code = server.codeFor("13900000009");
		// Picks a six-digit code that cannot match the real one: "111111" if the server sent
		// "000000", otherwise "000000".
		fill(reg, R.id.edt_smscode, code.equals("000000") ? "111111" : "000000");
		fill(reg, R.id.edt_pswd, "pw9");
		reg.findViewById(R.id.next).performClick();
		waitForToast("Wrong verification code");
		assertNull(shadowOf(reg).getNextStartedActivity());

		Backend.register("13900000010", "pw10");
		LoginActivity login = start(LoginActivity.class, "13900000010");
		// A registered number with the wrong password shows the server's own message and opens
		// nothing.
		fill(login, R.id.password_edit, "bad");
		login.findViewById(R.id.sign_in_button).performClick();
		waitForToast("Wrong password");
		assertNull(shadowOf(login).getNextStartedActivity());
	}
}
