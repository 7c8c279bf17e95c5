package com.quavivio.app.familysms.util.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quavivio.app.familysms.Backend;
import com.quavivio.app.familysms.server.FamilyServer;
import com.quavivio.app.familysms.util.SharedPrefer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;

/** HttpAsyncTask against the in-process server stand-in, and the server's rules the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class HttpAsyncTaskTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	/** Runs one task through the app's HttpAsyncTask; returns {taskId, result, extra} of its callback. */
	private static Object[] call(int task, JSONObject data, Object extra) throws Exception {
		Backend.server();
		final Object[] got = new Object[3];
		new HttpAsyncTask((taskId, result, ext) -> {
			got[0] = taskId;
			got[2] = ext;
			got[1] = result;
		}).execute(task, data, extra);
		Backend.waitFor(() -> got[1] != null);
		return got;
	}

	private static JSONObject call(int task, String... keyValues) throws Exception {
		JSONObject data = new JSONObject();
		for (int i = 0; i < keyValues.length; i += 2) {
			data.put(keyValues[i], keyValues[i + 1]);
		}
		return new JSONObject((String) call(task, data, null)[1]);
	}

	private static void assertRefused(int errcode, JSONObject reply) throws Exception {
		assertEquals(reply.toString(), false, reply.getBoolean("success"));
		assertEquals(reply.toString(), errcode, reply.getInt("errcode"));
	}

	@Test
	public void fieldsAndSignedInTokenArriveAndAWrongTokenIsRefused() throws Exception {
		Backend.register("13300030002", "pw2");
		JSONObject me = Backend.signIn(ctx, "13300030001", "pw1");
		JSONObject data = new JSONObject().put("phone_num", "13300030002").put("uname", "Mum");
		Object[] got = call(7, data, "extra");
		assertEquals(7, got[0]);
		assertEquals("extra", got[2]);
		JSONObject added = new JSONObject((String) got[1]);
		assertTrue(added.toString(), added.getBoolean("success"));

		JSONArray family = call(9).getJSONArray("data");
		assertEquals(2, family.length());
		assertEquals(me.getString("id"), family.getJSONObject(0).getJSONObject("user").getString("id"));
		assertEquals("Mum", family.getJSONObject(1).getJSONObject("user").getString("family_alias"));

		SharedPrefer.putSetting(ctx, "login_token", "wrong" + me.getString("token"));
		assertRefused(FamilyServer.ERR_TOKEN, call(9));
		// a new sign-in elsewhere makes the old token void
		SharedPrefer.setUser(ctx, me);
		call(3, "user_name", "13300030001", "pwd", "pw1");
		assertRefused(FamilyServer.ERR_TOKEN, call(9));
	}

	@Test
	public void refusedConnectionGivesHttpExceptionAndTask17GoesToTheGeocodeSetting() throws Exception {
		String geocoder = Backend.server().url() + "maps/api/geocode/json";
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		try {
			System.setProperty("familysms.geocode", geocoder);
			final String[] results = new String[2];
			System.setProperty("familysms.server", "http://localhost:" + closedPort + "/");
			new HttpAsyncTask((taskId, result, extra) -> results[0] = result).execute(9, new JSONObject());
			new HttpAsyncTask((taskId, result, extra) -> results[1] = result)
					.execute(17, new JSONObject().put("lat", 31.2398).put("lng", 121.4990));
			Backend.waitFor(() -> results[0] != null && results[1] != null);
			assertEquals(HttpAsyncTask.HTTP_EXCEPTION, results[0]);
			assertEquals("Lujiazui, Pudong, Shanghai", new JSONObject(results[1]).getJSONArray("results")
					.getJSONObject(0).getString("formatted_address"));
		} finally {
			System.clearProperty("familysms.geocode");
			Backend.server();
		}
	}

	@Test
	public void signUpNeedsTheRightCodeAndAFreeNumber() throws Exception {
		String phone = "13300030003";
		assertTrue(call(14, "phone_num", phone).getBoolean("success"));
		assertTrue(call(0, "phone_num", phone).getBoolean("success"));
		String code = Backend.server().codeFor(phone);
		String wrong = code.equals("000000") ? "000001" : "000000";
		assertRefused(FamilyServer.ERR_CODE, call(2, "phone_num", phone, "pwd", "pw3", "captcha", wrong));
		JSONObject user = call(2, "phone_num", phone, "pwd", "pw3", "captcha", code).getJSONObject("data");
		assertEquals(phone, user.getString("account"));
		assertTrue(user.getString("token").length() > 0);
		assertRefused(FamilyServer.ERR_REGISTERED, call(14, "phone_num", phone));
		assertRefused(FamilyServer.ERR_REGISTERED, call(2, "phone_num", phone, "pwd", "x", "captcha", code));
		// the code is used up by the sign-up
		assertRefused(FamilyServer.ERR_CODE, call(15, "phone_num", phone, "pwd", "new", "captcha", code));
	}

	@Test
	public void signInNeedsTheRightPasswordAndAddingNeedsAnAccount() throws Exception {
		Backend.register("13300030004", "pw4");
		assertRefused(FamilyServer.ERR_PASSWORD, call(3, "user_name", "13300030004", "pwd", "pw"));
		assertRefused(FamilyServer.ERR_UNKNOWN_ACCOUNT, call(3, "user_name", "13300030009", "pwd", "pw4"));
		JSONObject user = call(3, "user_name", "13300030004", "pwd", "pw4").getJSONObject("data");
		SharedPrefer.setUser(ctx, user);
		assertRefused(FamilyServer.ERR_NO_ACCOUNT, call(7, "phone_num", "13300030008", "uname", "Gran"));
		assertEquals(1, call(9).getJSONArray("data").length());
	}

	@Test
	public void task4UploadsTheFileWhichIsServedBack() throws Exception {
		JSONObject me = Backend.signIn(ctx, "13300030005", "pw5");
		byte[] image = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0, 1, 2, 3};
		File file = File.createTempFile("head", ".png");
		Files.write(file.toPath(), image);
		JSONObject reply = call(4, "member_id", me.getString("id"), "filepath", file.getPath());
		String head = reply.getJSONObject("data").getString("uHead");
		try (InputStream in = MyHttpClient.getInstance().getInputStream(head)) {
			assertArrayEquals(image, in.readAllBytes());
		}
	}
}
