package com.quavivio.app.familysms.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.quavivio.app.familysms.util.CommonUtil;
import com.quavivio.app.familysms.util.ImageWorker;

/**
 * A member's head photo. The picture loaded from a URL by an ImageWorker is the view's background,
 * the same place a newly taken or picked photo is put (setBackgroundDrawable), so either one fills
 * the view.
 */
public class HeadImageView extends ImageView implements ImageWorker.ImageWorkerAttachable {
	private ImageWorker mFetcher;

	public HeadImageView(Context context) {
		super(context);
	}

	public HeadImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HeadImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setFetcher(ImageWorker fetcher) {
		mFetcher = fetcher;
	}

	/**
	 * Starts loading the head photo at url; without a URL or fetcher the current background
	 * (the layout's default head) stays.
	 */
	public void loadImage(String url) {
		if (mFetcher == null || CommonUtil.isEmptyString(url)) {
			ImageWorker.cancelWork(this);
			return;
		}
		mFetcher.loadImage(url, this);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void setAttachableDrawable(Drawable drawable) {
		setBackgroundDrawable(drawable);
	}

	@Override
	public Drawable getAttachableDrawable() {
		return getBackground();
	}

	@Override
	public void refresh() {
		invalidate();
	}
}
