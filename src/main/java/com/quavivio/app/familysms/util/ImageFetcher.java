/*
 * Turns a URL string into a Bitmap for ImageWorker. fetchBitmap looks in the shared image cache
 * first; otherwise it decodes the stream from the MyHttpClient singleton and stores the result
 * under the same URL key. processBitmap hands bitmaps back unchanged, so the worker's
 * processBitmap(fetchBitmap(...)) chain yields the decoded image as it is. Any caught failure ends
 * in a null result.
 */
package com.quavivio.app.familysms.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.quavivio.app.familysms.util.net.MyHttpClient;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

public class ImageFetcher extends ImageWorker {
	private static final String TAG = "ImageFetcher";

	public ImageFetcher(Context context) {
		super(context);
	}

	@Override
	public Bitmap processBitmap(Bitmap bitmap) {
		return bitmap;
	}

	@Override
	public Bitmap fetchBitmap(Object data) {
		Bitmap bitmap = null;

		String url = String.valueOf(data);

		if(CommonUtil.isEmptyString(url)){
			return null;
		}
		
		MyUtil.disableConnectionReuseIfNecessary();

		HttpURLConnection urlConnection = null;
		BufferedOutputStream out = null;
		try {

			if (getImageCache() != null) {
				bitmap = getImageCache().getBitmapFromCache(url);
				// A recycled bitmap can no longer be drawn, so it counts as a miss and the image
				// is downloaded again.
				if (bitmap != null && bitmap.isRecycled() == false) {
					return bitmap;
				}
			}

			Log.d(TAG, "url:" + url);

			MyHttpClient httpclient = MyHttpClient.getInstance();
			bitmap = BitmapFactory.decodeStream(httpclient.getInputStream(url));

			// The cache key is the same URL string used for the lookup above, so the next call for
			// this URL is served from the cache.
			if (getImageCache() != null) {
				getImageCache().addBitmapToCache(url, bitmap);
			}

		} catch (final OutOfMemoryError e) {
			// On OutOfMemoryError the memory cache is emptied to free room for later loads, and
			// null is returned.
			System.gc();
			if (getImageCache() != null) {
				getImageCache().clearMemCache();
			}
			bitmap = null;
			Log.e(TAG, "OutOfMemoryError in downloadBitmap - " + e);
		} catch (final Exception e) {
			bitmap = null;
			Log.e(TAG, "Error in downloadBitmap - " + e);
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			if (out != null) {
				try {
					out.close();
				} catch (final IOException e) {
					Log.e(TAG, "Error in downloadBitmap - " + e);
				}
			}
		}

		return bitmap;
	}
}
