/*
 * Checks how the JSON reply classes fill their fields. Shared fields are success, errcode, msg and
 * data; version fields are read from a nested data object; push message fields are read from the
 * top level. Missing keys fall back to defaults such as "", 0, null or NaN, while a data value of
 * the wrong type throws.
 */
package com.quavivio.app.familysms.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quavivio.app.familysms.Backend;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParseTest {
	private static JSONObject j(String s) throws JSONException {
		return new JSONObject(s);
	}

	@Test
	public void serverVersionReplyParses() throws Exception {
		// This is a live round trip through the test backend, so the parser runs on a reply shape
		// the server really sends.
		VersionUpdatesJSONResponse v = new VersionUpdatesJSONResponse(Backend.post("api/version"));
		assertTrue(v.success);
		assertNotNull(v.latest_version);
	}

	@Test
	public void repliesWithAndWithoutData() throws Exception {
		JSONObject none = j("{\"success\":true,\"errcode\":\"0\",\"msg\":\"ok\"}");
		JSONResponse base = new JSONResponse(none);
		assertTrue(base.success);
		assertEquals("0", base.errcode);
		// With no data key, data becomes an empty string, not null.
		assertEquals("", base.data);

		VersionUpdatesJSONResponse v = new VersionUpdatesJSONResponse(j("{\"data\":{\"latest_version\":\"2.0\"}}"));
		assertEquals("2.0", v.latest_version);
		// Inside data, a missing number reads as 0 and a missing string as null.
		assertEquals(0, v.latest_time);
		assertNull(v.download_url);
		assertNull(new VersionUpdatesJSONResponse(none).latest_version);
		try {
			new VersionUpdatesJSONResponse(j("{\"success\":true,\"data\":\"plain\"}"));
			fail("data not an object");
		} catch (JSONException expected) {
		}
	}

	@Test
	public void pushMessage() throws Exception {
		PushMessageJSONResp p = new PushMessageJSONResp(j("{\"msgtype\":2,\"msg\":\"hi\",\"success\":true,"
				+ "\"lat\":30.1,\"time\":99,\"uid\":\"5\",\"user\":{\"id\":\"5\",\"userName\":\"Ann\"}}"));
		assertEquals(2, p.msgtype);
		assertEquals("hi", p.msg);
		assertTrue(p.success);
		assertEquals(30.1, p.lat, 0);
		// lng is absent from the message, so it reads as NaN rather than 0.
		assertTrue(Double.isNaN(p.lng));
		assertEquals(99, p.time);
		assertEquals("Ann", p.u.userName);
		assertEquals("", p.errcode);
		assertNull(p.data);
		// A user value that is not an object leaves u null instead of throwing.
		assertNull(new PushMessageJSONResp(j("{\"user\":\"x\"}")).u);
		assertEquals(0, new PushMessageJSONResp(j("{}")).alarmId);
	}
}
