/*
 * Checks the asynchronous image path from AsynImageView through ImageFetcher into the shared
 * FamilyApp.imageCache, using real PNGs uploaded to the test backend. The AsyncTask executor is
 * replaced by a list, so each started load is captured and then run on a worker thread by hand.
 * The main looper is drained afterwards to deliver the result to the view. The tests show three
 * rules: repeated requests for the same URL start one task, a cached bitmap is shown at once
 * without a task, and a newer URL on the same view cancels the older load.
 */
package com.quavivio.app.familysms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.quavivio.app.familysms.Backend;
import com.quavivio.app.familysms.FamilyApp;
import com.quavivio.app.familysms.util.net.MyHttpClient;
import com.quavivio.app.familysms.widget.AsynImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImageWorkerTest {

	/** Uploads a 6x4 PNG as the user's head image (task 4) and returns the uHead URL. */
	private static String uploadHead(String phone) throws Exception {
		JSONObject user = Backend.register(phone, "pw");
		File png = File.createTempFile("head", ".png");
		// A blank 6 by 4 RGB image; its odd size lets the decoded bitmap be matched by width and
		// height.
		ImageIO.write(new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB), "png", png);
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("uid", user.getString("id"));
		fields.put("token", user.getString("token"));
		// The user uploads their own head image, so member_id is the same id as uid.
		fields.put("member_id", user.getString("id"));
		JSONObject reply = new JSONObject(MyHttpClient.getInstance().postFile(
				Backend.server().url() + "api/upload_head", fields, "file", png));
		return reply.getJSONObject("data").getString("uHead");
	}

	private static AsynImageView view(Context ctx) {
		AsynImageView view = new AsynImageView(ctx, null);
		ImageFetcher fetcher = new ImageFetcher(ctx);
		// Every view shares the one app-wide cache, which is what lets a second view find the
		// first view's bitmap.
		fetcher.setImageCache(FamilyApp.imageCache);
		view.setFetcher(fetcher);
		return view;
	}

	@Test
	public void headImageLandsOnViewAndInCacheOnce() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		String url = uploadHead("13900090101");
		final List<Runnable> started = new ArrayList<Runnable>();
		// Tasks are recorded instead of executed, so started.size() counts the loads and the test
		// decides when each one runs.
		ShadowPausedAsyncTask.overrideExecutor(started::add);

		AsynImageView view = view(ctx);
		view.loadImage(url);
		view.loadImage(url);
		assertEquals("the same data is loading already", 1, started.size());

		Thread worker = new Thread(started.get(0));
		worker.start();
		worker.join();
		// The background work ran off the main thread; idling the main looper runs the part that
		// sets the drawable.
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertEquals(6, shown.getWidth());
		assertEquals(4, shown.getHeight());
		assertSame(shown, FamilyApp.imageCache.getBitmapFromCache(url));

		// the cache hit: shown at once, no task
		AsynImageView other = view(ctx);
		other.loadImage(url);
		assertEquals(1, started.size());
		assertSame(shown, ((BitmapDrawable) other.getDrawable()).getBitmap());
	}

	@Test
	public void newDataCancelsTheOldLoad() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		String first = uploadHead("13900090102");
		String second = uploadHead("13900090103");
		final List<Runnable> started = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(started::add);
		AsynImageView view = view(ctx);
		view.loadImage(first);
		view.loadImage(second);
		// Different data does start a second task; the first load is cancelled rather than
		// skipped.
		assertEquals(2, started.size());
		for (Runnable r : started) {
			Thread worker = new Thread(r);
			worker.start();
			worker.join();
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Although both tasks were run, the cancelled first load left nothing in the cache.
		assertTrue(FamilyApp.imageCache.getBitmapFromCache(first) == null);
		assertNotNull(FamilyApp.imageCache.getBitmapFromCache(second));
		assertSame(FamilyApp.imageCache.getBitmapFromCache(second),
				((BitmapDrawable) view.getDrawable()).getBitmap());
	}
}
