/*
 * Loads images into ImageWorkerAttachable targets off the main thread. On a cache hit, loadImage
 * sets the image at once. Otherwise it attaches an AsyncDrawable that holds the loading bitmap and
 * a weak link to a new BitmapWorkerTask. That task runs the subclass's fetchBitmap and
 * processBitmap in the background and passes the result to onAttachBitmap. The attachable's
 * current drawable is the shared state: a task reaches its target only while that drawable still
 * points to it, and cancelPotentialWork uses the same link to drop stale work. setImageCache and
 * setLoadingImage take effect only for later loadImage calls.
 */
package com.quavivio.app.familysms.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;

public abstract class ImageWorker {
	private static final String TAG = "ImageWorker";

	protected Context mContext;

	private ImageCache mImageCache;

	private Bitmap mLoadingBitmap;

	/**
	 * Read by the background step and by the main-thread callback; when true, tasks skip fetching
	 * and never attach a result.
	 */
	private boolean mExitTasksEarly = false;

	protected ImageWorker(Context context) {
		mContext = context;
	}

	public abstract Bitmap fetchBitmap(Object data);

	public void loadImage(Object data, ImageWorkerAttachable attachable) {
		if (data == null) {
			return;
		}
		Log.d(TAG, "loadImage url:" + data);
		Bitmap bitmap = null;

		if (mImageCache != null) {
			bitmap = mImageCache.getBitmapFromCache(String.valueOf(data));
		}

		// processBitmap runs on cache hits too, and its result is checked again because it may
		// return a different bitmap.
		if (bitmap != null && bitmap.isRecycled() == false) {
			bitmap = processBitmap(bitmap);
			if (bitmap != null && bitmap.isRecycled() == false) {
				attachable.setAttachableDrawable(new BitmapDrawable(
						mContext.getResources(), bitmap));
			}
		} else if (cancelPotentialWork(data, attachable)) {
			final BitmapWorkerTask task = new BitmapWorkerTask(attachable);
			task.data = data;
			// The placeholder carries the task, so later calls on the same attachable can find it
			// and compare its data.
			final AsyncDrawable asyncDrawable = new AsyncDrawable(
					mContext.getResources(), mLoadingBitmap, task);
			attachable.setAttachableDrawable(asyncDrawable);

			task.execute(data);
		}
	}

	public abstract Bitmap processBitmap(Bitmap bitmap);

	public void setLoadingImage(Bitmap bitmap) {
		mLoadingBitmap = bitmap;
	}

	/**
	 * If decoding hits OutOfMemoryError, the memory cache is cleared and mLoadingBitmap keeps its
	 * previous value.
	 */
	public void setLoadingImage(int resId) {
		try {
			mLoadingBitmap = BitmapFactory.decodeResource(mContext.getResources(),resId);
		} catch (final OutOfMemoryError e) {
			System.gc();
			if (getImageCache() != null) {
				getImageCache().clearMemCache();
			}
			e.printStackTrace();
		}
	}

	public void setImageCache(ImageCache cacheCallback) {
		mImageCache = cacheCallback;
	}

	public ImageCache getImageCache() {
		return mImageCache;
	}

	public void onAttachBitmap(ImageWorkerAttachable attachable, Bitmap bitmap) {
		if(bitmap != null && attachable != null && bitmap.isRecycled() == false){
			
			attachable.setAttachableDrawable(new BitmapDrawable(
					mContext.getResources(), bitmap));
			// The new drawable is set first, then the target is told to redraw.
			attachable.refresh();
		}
	}

	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
	}

	private class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {
		private Object data;
		private final WeakReference<ImageWorkerAttachable> reference;

		public BitmapWorkerTask(ImageWorkerAttachable set) {
			reference = new WeakReference<ImageWorkerAttachable>(set);
		}

		@Override
		protected Bitmap doInBackground(Object... params) {
			// Data is already set by loadImage, so a queued task is known by it to a new request.
			data = params[0];
			final String dataString = String.valueOf(data);
			Bitmap bitmap = null;

			// Fetching is skipped if the attachable was collected, now shows another task's
			// drawable, or early exit was requested.
			if (!isCancelled() && getAttached() != null && !mExitTasksEarly) {
				bitmap = processBitmap(fetchBitmap(dataString));
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (!isCancelled() && !mExitTasksEarly) {
				onAttachBitmap(getAttached(), bitmap);
			}
		}

		private ImageWorkerAttachable getAttached() {
			if (reference == null) {
				return null;
			}

			// Identity check: if the attachable was reused for a newer request, its AsyncDrawable
			// points to that newer task, so this task gets null and its result is dropped.
			final ImageWorkerAttachable Attachable = reference.get();
			final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(Attachable);

			if (this == bitmapWorkerTask) {
				return Attachable;
			}

			return null;
		}
	}

	private static class AsyncDrawable extends BitmapDrawable {
		/**
		 * Held weakly, so the drawable does not keep a finished or cancelled task alive.
		 */
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap,
				BitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(
					bitmapWorkerTask);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}

	public static void cancelWork(ImageWorkerAttachable attachable) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(attachable);
		if (bitmapWorkerTask != null) {
			bitmapWorkerTask.cancel(true);
		}
	}

	public static boolean cancelPotentialWork(Object data,
			ImageWorkerAttachable attachable) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(attachable);

		if (bitmapWorkerTask != null) {
			final Object bitmapData = bitmapWorkerTask.data;
			// For example, with a pending task for "a.png", a new call for "a.png" returns false
			// and keeps that task, while a call for "b.png" cancels it and returns true.
			if (bitmapData != null && bitmapData.equals(data)) {
				return false;
			} else {
				bitmapWorkerTask.cancel(true);
			}
		}
		return true;
	}

	/**
	 * Returns null when the attachable is null, when its drawable is not an AsyncDrawable (such as
	 * a finished image), or when the task has been collected.
	 */
	private static BitmapWorkerTask getBitmapWorkerTask(
			ImageWorkerAttachable Attachable) {
		if (Attachable != null) {
			final Drawable drawable = Attachable.getAttachableDrawable();
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}

	public static interface ImageWorkerAttachable {
		public void setAttachableDrawable(Drawable drawable);

		public Drawable getAttachableDrawable();

		public void refresh();
	}

	/**
	 * Declares the same two hooks that ImageWorker makes its subclasses implement.
	 */
	public static interface IImageWorker{
		public Bitmap processBitmap(Bitmap bitmap);
		
		public Bitmap fetchBitmap(Object data);
	}
	
}
