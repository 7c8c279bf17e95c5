/*
 * Runs HttpAsyncTask end to end against the test backend and checks what reaches its callback: the
 * task id, the server's reply text and the extra object passed to execute. One test signs in, adds
 * a family member and lists the family. The other points the server address at a closed port to
 * get the error result, and shows that the geocode task uses its own address setting.
 */
package com.quavivio.app.familysms.util.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quavivio.app.familysms.Backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

/** HttpAsyncTask against the in-process server stand-in, with the signed-in user's fields, and its failures. */
@RunWith(RobolectricTestRunner.class)
public class HttpAsyncTaskTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	/** Runs one task through the app's HttpAsyncTask; returns {taskId, result, extra} of its callback. */
	private static Object[] call(int task, JSONObject data, Object extra) throws Exception {
		// Called first so the backend is running before the task connects.
		Backend.server();
		final Object[] got = new Object[3];
		new HttpAsyncTask((taskId, result, ext) -> {
			got[0] = taskId;
			got[2] = ext;
			// The result is written last because waitFor polls it; once it is non-null, the id and
			// the extra are already set.
			got[1] = result;
		}).execute(task, data, extra);
		Backend.waitFor(() -> got[1] != null);
		return got;
	}

	@Test
	public void fieldsAndSignedInTokenArrive() throws Exception {
		Backend.register("13300030002", "pw2");
		// Signing in stores this user's token for the task to send; the earlier registration only
		// creates the member to be added.
		JSONObject me = Backend.signIn(ctx, "13300030001", "pw1");
		JSONObject data = new JSONObject().put("phone_num", "13300030002").put("uname", "Mum");
		Object[] got = call(7, data, "extra");
		assertEquals(7, got[0]);
		assertEquals("extra", got[2]);
		JSONObject added = new JSONObject((String) got[1]);
		assertTrue(added.toString(), added.getBoolean("success"));

		JSONArray family = new JSONObject((String) call(9, new JSONObject(), null)[1]).getJSONArray("data");
		assertEquals(2, family.length());
		// The list has the signed-in user first and the added member second, with the alias given
		// as uname.
		assertEquals(me.getString("id"), family.getJSONObject(0).getJSONObject("user").getString("id"));
		assertEquals("Mum", family.getJSONObject(1).getJSONObject("user").getString("family_alias"));
	}

	@Test
	public void refusedConnectionGivesHttpExceptionAndTask17GoesToTheGeocodeSetting() throws Exception {
		String geocoder = Backend.server().url() + "maps/api/geocode/json";
		int closedPort;
		// Binding to port 0 picks a free port; closing it at once leaves a port that refuses
		// connections.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		try {
			System.setProperty("familysms.geocode", geocoder);
			final String[] results = new String[2];
			System.setProperty("familysms.server", "http://localhost:" + closedPort + "/");
			// Task 9 uses the familysms.server address, which is now the closed port, so its
			// callback gets HTTP_EXCEPTION.
			new HttpAsyncTask((taskId, result, extra) -> results[0] = result).execute(9, new JSONObject());
			// Task 17 goes to the familysms.geocode address instead, which still points at the
			// running backend, so it returns a normal reply.
			new HttpAsyncTask((taskId, result, extra) -> results[1] = result)
					.execute(17, new JSONObject().put("lat", 31.2398).put("lng", 121.4990));
			Backend.waitFor(() -> results[0] != null && results[1] != null);
			assertEquals(HttpAsyncTask.HTTP_EXCEPTION, results[0]);
			assertEquals("Lujiazui, Pudong, Shanghai", new JSONObject(results[1]).getJSONArray("results")
					.getJSONObject(0).getString("formatted_address"));
		} finally {
			// Clears the geocode override and calls Backend.server() again, as call does before
			// each task.
			System.clearProperty("familysms.geocode");
			Backend.server();
		}
	}
}
