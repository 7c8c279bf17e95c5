package com.quavivio.app.familysms.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.quavivio.app.familysms.util.CommonUtil;
import com.quavivio.app.familysms.util.ImageWorker;

/**
 * ImageView whose picture is loaded from a URL by an ImageWorker on a background task; the loaded
 * bitmap becomes the view's image.
 */
public class AsynImageView extends ImageView implements ImageWorker.ImageWorkerAttachable {
	private ImageWorker mFetcher;
	private int mLoadingResId;

	public AsynImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setFetcher(ImageWorker fetcher) {
		mFetcher = fetcher;
	}

	/**
	 * Shows this picture until a load puts its bitmap here, and whenever there is no URL to load.
	 */
	public void setLoadingBitmap(int resId) {
		// Kept so loadImage can put it back when there is no URL.
		mLoadingResId = resId;
		setImageResource(resId);
	}

	/**
	 * Starts loading the picture at url; without a URL or fetcher any pending load is cancelled
	 * and the loading picture stays, so a reused view does not keep an earlier member's picture.
	 */
	public void loadImage(String url) {
		if (mFetcher == null || CommonUtil.isEmptyString(url)) {
			ImageWorker.cancelWork(this);
			// 0 means no loading picture was set; the current image is then kept.
			if (mLoadingResId != 0) {
				setImageResource(mLoadingResId);
			}
			return;
		}
		mFetcher.loadImage(url, this);
	}

	@Override
	public void setAttachableDrawable(Drawable drawable) {
		setImageDrawable(drawable);
	}

	@Override
	public Drawable getAttachableDrawable() {
		return getDrawable();
	}

	@Override
	public void refresh() {
		invalidate();
	}
}
