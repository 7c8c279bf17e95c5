// Stand-in for the Google Maps API's BitmapDescriptor: a marker icon, either a bitmap of its own or a
// drawable resource drawn into a bitmap the first time the map needs it.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public final class BitmapDescriptor {
	private Bitmap bitmap;
	private final int resourceId;

	BitmapDescriptor(Bitmap bitmap, int resourceId) {
		this.bitmap = bitmap;
		this.resourceId = resourceId;
	}

	/** The icon's pixels (stand-in internals, used by the map's view to draw the marker). */
	public Bitmap getBitmap(Resources res) {
		if (bitmap == null && resourceId != 0) {
			Drawable d = res.getDrawable(resourceId, null);
			int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : 32;
			int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : 32;
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			d.setBounds(0, 0, w, h);
			d.draw(new Canvas(bitmap));
		}
		return bitmap;
	}
}
