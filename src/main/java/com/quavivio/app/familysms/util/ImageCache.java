package com.quavivio.app.familysms.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * An in-memory bitmap cache keyed by the image's URL, bounded by the bitmaps' size in bytes.
 */
public class ImageCache {
	/**
	 * Used when the params give no size: 5 MB.
	 */
	private static final int DEFAULT_MEM_CACHE_SIZE = 1024 * 1024 * 5;

	private LruCache<String, Bitmap> mMemoryCache;

	public ImageCache(Context context, ImageCacheParams cacheParams) {
		// The limit is in bytes because sizeOf counts bytes. For example, 5 MB holds five 1024x256
		// ARGB_8888 bitmaps of 1 MB each.
		mMemoryCache = new LruCache<String, Bitmap>(cacheParams.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// A bitmap's size must not change while it is cached, or the cache's running total
				// no longer matches.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	/**
	 * A null key or bitmap (a failed download) is not stored.
	 */
	public void addBitmapToCache(String data, Bitmap bitmap) {
		if (data == null || bitmap == null) {
			return;
		}
		mMemoryCache.put(data, bitmap);
	}

	/**
	 * Returns null on a miss. A bitmap recycled while cached is dropped and reported as a miss.
	 */
	public Bitmap getBitmapFromCache(String data) {
		if (data == null) {
			return null;
		}
		Bitmap bitmap = mMemoryCache.get(data);
		if (bitmap != null && bitmap.isRecycled()) {
			// Removing it frees its counted bytes for live bitmaps.
			mMemoryCache.remove(data);
			return null;
		}
		return bitmap;
	}

	public void clearMemCache() {
		mMemoryCache.evictAll();
	}

	public static class ImageCacheParams {
		public String uniqueName;
		/**
		 * Upper bound of the memory cache in bytes.
		 */
		public int memCacheSize = DEFAULT_MEM_CACHE_SIZE;

		public ImageCacheParams(String uniqueName) {
			this.uniqueName = uniqueName;
		}
	}
}
