package com.quavivio.app.familysms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.quavivio.app.familysms.server.FamilyServer;
import com.quavivio.app.familysms.util.SharedPrefer;
import com.quavivio.app.familysms.util.net.MyHttpClient;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Test support: the backend server stand-in in-process, and waiting for the app's async work. */
public final class Backend {
	private static FamilyServer server;

	private Backend() {
	}

	/** Starts the server stand-in once, on a free port, and points the app at it. */
	public static synchronized FamilyServer server() throws Exception {
		// One server for the whole test JVM. Port 0 lets the system pick a free port.
		if (server == null) {
			server = FamilyServer.start(0);
		}
		// Set on every call, not only when the server starts.
		System.setProperty("familysms.server", server.url());
		return server;
	}

	/** Runs the main looper until the condition holds (HTTP runs on real threads). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 200 rounds with a 50 ms sleep each, so about 10 s before the test fails.
		for (int i = 0; i < 200; i++) {
			// Runs work that HTTP threads posted to the main thread before each check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out");
	}

	/** Posts one task's fields straight to the server; returns its reply. */
	public static JSONObject post(String path, String... keyValues) throws Exception {
		Map<String, String> fields = new HashMap<String, String>();
		// keyValues alternates key and value. An odd count throws on the last key, and a repeated
		// key keeps its later value.
		for (int i = 0; i < keyValues.length; i += 2) {
			fields.put(keyValues[i], keyValues[i + 1]);
		}
		return new JSONObject(MyHttpClient.getInstance().post(server().url() + path, fields));
	}

	/** Registers the phone on the server with the SMS code it printed; returns the user JSON. */
	public static JSONObject register(String phone, String pwd) throws Exception {
		post("api/sms_code", "phone_num", phone);
		JSONObject reply = post("api/register", "phone_num", phone, "pwd", pwd, "captcha",
				server().codeFor(phone));
		assertEquals(reply.toString(), true, reply.getBoolean("success"));
		return reply.getJSONObject("data");
	}

	/** Registers the phone and signs it in on the device, as a login leaves it. */
	public static JSONObject signIn(Context ctx, String phone, String pwd) throws Exception {
		JSONObject user = register(phone, pwd);
		SharedPrefer.setUser(ctx, user);
		SharedPrefer.putSetting(ctx, "login_username", phone);
		SharedPrefer.putSetting(ctx, "login_password", pwd);
		SharedPrefer.putSetting(ctx, "is_login", true);
		return user;
	}

	/** An SMS_RECEIVED broadcast as the radio delivers it: 3GPP SMS-DELIVER pdus (UCS-2, 70 characters each). */
	public static Intent sms(String from, String body) {
		// Rounds up: 140 characters give 2 pdus, 141 give 3, and an empty body gives none.
		int parts = (body.length() + 69) / 70;
		Object[] pdus = new Object[parts];
		for (int p = 0; p < parts; p++) {
			// UCS-2 takes two bytes per character, so 70 characters fill the 140-byte user data of
			// one SMS.
			byte[] text = body.substring(p * 70, Math.min(body.length(), p * 70 + 70)).getBytes(StandardCharsets.UTF_16BE);
			ByteArrayOutputStream pdu = new ByteArrayOutputStream();
			pdu.write(0); // no SMSC
			pdu.write(0x04); // SMS-DELIVER
			String number = from.replace("+", "");
			// The address length counts digits, not bytes. 0x91 marks an international number
			// (leading +) and 0x81 a number of unknown type.
			pdu.write(number.length());
			pdu.write(from.startsWith("+") ? 0x91 : 0x81);
			// Digits are packed two to a byte, low nibble first, and an odd count is padded with
			// F. For example, "8613" gives 0x68, 0x31.
			String digits = number.length() % 2 == 0 ? number : number + "F";
			for (int i = 0; i < digits.length(); i += 2) {
				pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
			}
			pdu.write(0); // PID
			pdu.write(0x08); // UCS-2
			// A fixed service-centre time stamp, the same in every pdu.
			pdu.writeBytes(new byte[] {0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00}); // time stamp
			// For UCS-2 the user data length counts bytes.
			pdu.write(text.length);
			pdu.writeBytes(text);
			pdus[p] = pdu.toByteArray();
		}
		// "format" tells the platform's parser that these are 3GPP pdus.
		return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus).putExtra("format", "3gpp");
	}
}
