/*
 * Exercises four on-device stores and probes through Robolectric's application context.
 * SharedPrefer keeps settings and the signed-in user, and TrackCache persists unsent SendData
 * packets along with a highest message id. OfflineMapTableManager keeps cities in sets by download
 * status, and NetWorkManager reads the active network from the ConnectivityManager. Where it
 * matters, data is written through one instance and read back through a new one, which shows it
 * was persisted rather than held in memory.
 */
package com.quavivio.app.familysms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quavivio.app.familysms.bean.OfflineMapCity;
import com.quavivio.app.familysms.bean.User;
import com.quavivio.app.familysms.util.net.SendData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Preferences, the track cache, the offline map table and the network state. */
@RunWith(RobolectricTestRunner.class)
public class UtilStoreTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void preferences() throws Exception {
		// Every setting comes back as a string, whatever its JSON type: the number 5 as "5" and
		// the boolean as "true".
		SharedPrefer.putSetting(ctx, new JSONObject("{\"n\":5,\"b\":true,\"s\":\"x\"}"));
		assertEquals("5", SharedPrefer.getSetting(ctx, "n", ""));
		assertEquals("true", SharedPrefer.getSetting(ctx, "b", ""));
		assertEquals("x", SharedPrefer.getSetting(ctx, "s", ""));
		// With no user saved yet, the token is "" rather than null.
		assertEquals("", SharedPrefer.getUser(ctx).token);
		SharedPrefer.setUser(ctx, new JSONObject("{\"id\":\"12\",\"account\":\"139\",\"token\":\"t\"}"));
		User u = SharedPrefer.getUser(ctx);
		assertEquals("12", u.id);
		assertEquals("139", u.account);
		assertEquals("t", u.token);
		SharedPrefer.setUser(ctx, new JSONObject("{\"id\":\"13\"}"));
		// Saving a user without a token clears the earlier token instead of keeping it.
		assertEquals("", SharedPrefer.getUser(ctx).token);
	}

	@Test
	public void trackCacheRoundTrip() {
		TrackCache cache = new TrackCache(ctx);
		assertTrue(cache.getCacheTracks().isEmpty());
		assertEquals(0, cache.getMaxMessageId());
		assertFalse(cache.hasCache());
		SendData a = new SendData();
		a.messageId = 7;
		a.protocolNo = 3;
		a.data = new byte[] {1, 2};
		a.tryTimes = 4;
		SendData b = new SendData();
		b.messageId = 8;
		// 42 is stored as given; it is not derived from the packets' own ids, 7 and 8.
		cache.cacheCurrentTracks(Arrays.asList(a, b), 42);
		// A second instance reads what the first one wrote, so the packets were persisted, and in
		// their original order.
		TrackCache read = new TrackCache(ctx);
		List<SendData> back = read.getCacheTracks();
		assertEquals(2, back.size());
		assertEquals(7, back.get(0).messageId);
		assertEquals(3, back.get(0).protocolNo);
		assertEquals(2, back.get(0).data[1]);
		// tryTimes is not persisted: it was 4 when saved and comes back as 0.
		assertEquals(0, back.get(0).tryTimes);
		assertEquals(8, back.get(1).messageId);
		assertEquals(42, read.getMaxMessageId());
		cache.clearCache();
		// After clearCache, both the writing instance and a fresh one see nothing stored.
		assertFalse(cache.hasCache());
		assertTrue(new TrackCache(ctx).getCacheTracks().isEmpty());
	}

	private static OfflineMapCity city(int id, int status) {
		OfflineMapCity c = new OfflineMapCity();
		c.setCityID(id);
		c.setCityName("c" + id);
		// The size grows with the id, so city 1 has size 1000 and each city can be told apart by
		// its fields.
		c.setSize(1000L * id);
		c.setStatus(status);
		return c;
	}

	@Test
	public void offlineMapStatusSets() {
		OfflineMapTableManager t = new OfflineMapTableManager(ctx);
		OfflineMapCity a = city(1, 0);
		t.saveUnDownloadedCitys(new ArrayList<OfflineMapCity>(Arrays.asList(a, city(2, 0), city(3, 1))));
		// Only the two status-0 cities come back as not downloaded; the status-1 city appears in
		// neither list here.
		assertEquals(2, t.getUnDownloadedCitys().size());
		assertTrue(t.getDownloadedCitys().isEmpty());
		assertNull(t.getDownloadingCity());
		// as OfflineMapActivity starts a download: the city goes to status 2, the rest stay 0
		a.setStatus(2);
		t.saveDownloadingCity(a);
		// Saving the same downloading city twice still leaves a single downloading city.
		t.saveDownloadingCity(a);
		t.saveUnDownloadedCitys(new ArrayList<OfflineMapCity>(Arrays.asList(city(2, 0))));
		OfflineMapCity d = t.getDownloadingCity();
		assertEquals(1, d.getCityID());
		assertEquals("c1", d.getCityName());
		// The downloading city comes back with its id, name and size intact.
		assertEquals(1000L, d.getSize());
		assertEquals(2, t.getUnDownloadedCitys().size());
		a.setRatio(100);
		// saveDownloadedCity moves the city out of the downloading slot and into the downloaded
		// list with status 1, keeping its ratio.
		t.saveDownloadedCity(a);
		ArrayList<OfflineMapCity> done = t.getDownloadedCitys();
		assertEquals(1, done.size());
		assertEquals(1, done.get(0).getStatus());
		assertEquals(100, done.get(0).getRatio());
		assertNull(t.getDownloadingCity());
		assertEquals(2, t.getUnDownloadedCitys().get(0).getCityID());
	}

	@Test
	public void networkTypeAndStatus() {
		// The shadow lets the test set the active NetworkInfo that NetWorkManager reads on each
		// call.
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE));
		NetWorkManager net = new NetWorkManager(ctx);
		cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(NetWorkManager.TYPE_WIFI, net.getCurNetWorkType());
		assertEquals(NetWorkManager.CONNECTED, net.getNetWorkStatus());
		assertTrue(net.isNetWorkConnected());
		NetworkInfo.State[] states = {NetworkInfo.State.CONNECTING, NetworkInfo.State.DISCONNECTING,
				NetworkInfo.State.SUSPENDED, NetworkInfo.State.UNKNOWN, NetworkInfo.State.DISCONNECTED};
		int[] codes = {NetWorkManager.CONNECTING, NetWorkManager.DISCONNECTING, NetWorkManager.SUSPENDED,
				NetWorkManager.UNKNOWN, NetWorkManager.DISCONNECTED};
		for (int i = 0; i < states.length; i++) {
			cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.IDLE,
					ConnectivityManager.TYPE_MOBILE, 0, true, states[i]));
			assertEquals(states[i].name(), codes[i], net.getNetWorkStatus());
		}
		// The last network set was mobile and disconnected, so the type still reads as mobile
		// while isNetWorkConnected is false.
		assertEquals(NetWorkManager.TYPE_MOBILE, net.getCurNetWorkType());
		assertFalse(net.isNetWorkConnected());
		cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
				ConnectivityManager.TYPE_MOBILE, 0, false, NetworkInfo.State.CONNECTING));
		// An unavailable network reports NO_NETWORK as its type, yet still counts as
		// connected-or-connecting because its state is CONNECTING.
		assertEquals(NetWorkManager.NO_NETWORK, net.getCurNetWorkType());
		assertTrue(net.isNetWorkisConnectedOrConnecting());
		// With no active network at all, every query falls back to its no-network answer.
		cm.setActiveNetworkInfo(null);
		assertEquals(NetWorkManager.NO_NETWORK, net.getCurNetWorkType());
		assertEquals(NetWorkManager.DISCONNECTED, net.getNetWorkStatus());
		assertFalse(net.isNetWorkAvailable());
		assertFalse(net.isNetWorkisConnectedOrConnecting());
		assertFalse(net.isNetWorkConnected());
	}
}
