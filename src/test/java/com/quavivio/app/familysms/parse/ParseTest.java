package com.quavivio.app.familysms.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quavivio.app.familysms.Backend;
import com.quavivio.app.familysms.bean.User;
import com.quavivio.app.familysms.bean.UserOnly;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParseTest {
	private static JSONObject j(String s) throws JSONException {
		return new JSONObject(s);
	}

	@Test
	public void serverRepliesParse() throws Exception {
		String id = Backend.register("13900090001", "pw1").getString("id");
		WebregistJSONResponse login = new WebregistJSONResponse(
				Backend.post("api/login", "user_name", "13900090001", "pwd", "pw1"));
		assertTrue(login.success);
		assertEquals(id, login.getUser().id);
		String token = login.getUser().token;
		List<?> family = (List<?>) new UserListJSONResponse(
				Backend.post("api/family", "uid", id, "token", token)).data;
		assertEquals(id, ((User) family.get(0)).id);
		VersionUpdatesJSONResponse v = new VersionUpdatesJSONResponse(Backend.post("api/version"));
		assertTrue(v.success);
		assertTrue(v.download_url, v.download_url.endsWith(v.latest_version + ".apk"));
		assertTrue(v.latest_time > 0);
		WebregistJSONResponse refused = new WebregistJSONResponse(
				Backend.post("api/login", "user_name", "13900090001", "pwd", "bad"));
		assertFalse(refused.success);
		assertFalse(refused.errcode.isEmpty() || "0".equals(refused.errcode));
		assertEquals("", refused.getUser().id);
	}

	@Test
	public void repliesWithAndWithoutData() throws Exception {
		JSONObject none = j("{\"success\":true,\"errcode\":\"0\",\"msg\":\"ok\"}");
		JSONObject text = j("{\"success\":true,\"data\":\"plain\"}");
		JSONResponse base = new JSONResponse(none);
		assertTrue(base.success);
		assertEquals("0", base.errcode);
		assertEquals("", base.data);

		UserJSONResponse user = new UserJSONResponse(j("{\"data\":{\"user\":{\"id\":\"7\",\"lat\":1.5}}}"));
		assertEquals("7", ((User) user.data).id);
		assertTrue(Double.isNaN(((User) user.data).lng));
		assertNull(new UserJSONResponse(j("{\"data\":{}}")).data);
		assertEquals("", new UserJSONResponse(none).data);

		UploadHeadJSONResponse head = new UploadHeadJSONResponse(j("{\"data\":{\"id\":\"8\",\"uHead\":\"u\"}}"));
		assertEquals("u", head.getUser().uHead);
		assertNull(new UploadHeadJSONResponse(none).getUser());

		LbsJSONResponse lbs = new LbsJSONResponse(j("{\"data\":{\"lat\":30.5}}"));
		assertEquals(30.5, ((UserOnly) lbs.data).lat, 0);
		assertTrue(Double.isNaN(((UserOnly) lbs.data).lng));
		assertEquals("plain", new LbsJSONResponse(text).data);

		LBSQueryJSONResponse q = new LBSQueryJSONResponse(j("{\"data\":{\"lng\":120.25}}"));
		assertEquals(120.25, q.lng, 0);
		assertTrue(Double.isNaN(q.lat));
		LBSQueryJSONResponse qText = new LBSQueryJSONResponse(text);
		assertEquals(0, qText.lat, 0);
		assertEquals("plain", qText.data);

		List<?> list = (List<?>) new UserListJSONResponse(
				j("{\"data\":[{\"user\":{\"id\":\"1\"}},{\"x\":1},2,{\"user\":{\"id\":\"3\"}}]}")).data;
		assertEquals(2, list.size());
		assertEquals("3", ((User) list.get(1)).id);
		assertTrue(((List<?>) new UserListJSONResponse(none).data).isEmpty());

		VersionUpdatesJSONResponse v = new VersionUpdatesJSONResponse(j("{\"data\":{\"latest_version\":\"2.0\"}}"));
		assertEquals("2.0", v.latest_version);
		assertEquals(0, v.latest_time);
		assertNull(v.download_url);
		assertNull(new VersionUpdatesJSONResponse(none).latest_version);
		assertEquals("", new WebregistJSONResponse(none).data);
		for (int i = 0; i < 2; i++) {
			try {
				if (i == 0) {
					new VersionUpdatesJSONResponse(text);
				} else {
					new WebregistJSONResponse(text);
				}
				fail("data not an object");
			} catch (JSONException expected) {
			}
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
		assertTrue(Double.isNaN(p.lng));
		assertEquals(99, p.time);
		assertEquals("Ann", p.u.userName);
		assertEquals("", p.errcode);
		assertNull(p.data);
		assertNull(new PushMessageJSONResp(j("{\"user\":\"x\"}")).u);
		assertEquals(0, new PushMessageJSONResp(j("{}")).alarmId);
	}
}
