package com.quavivio.app.familysms.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * A member's head photo. The picture loaded from a URL by an ImageWorker is the view's background,
 * the same place a newly taken or picked photo is put (setBackgroundDrawable), so either one fills
 * the view; without a URL the current background (the layout's default head) stays.
 */
public class HeadImageView extends AsynImageView {

	public HeadImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void setAttachableDrawable(Drawable drawable) {
		// As a background, the picture is drawn to the view's full bounds.
		setBackgroundDrawable(drawable);
	}

	@Override
	public Drawable getAttachableDrawable() {
		// When no URL picture has been set, this is the layout's default head.
		return getBackground();
	}
}
