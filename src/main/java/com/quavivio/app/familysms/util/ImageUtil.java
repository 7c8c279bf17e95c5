package com.quavivio.app.familysms.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class ImageUtil {

	/**
	 * Returns a new bitmap of the same size with corners rounded by the given radius in pixels;
	 * the source bitmap is left as it is (the caller recycles it when done).
	 */
	public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// ARGB_8888 keeps an alpha channel, so the cut corners stay transparent.
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, width, height);
		final RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		// Clears the bitmap to fully transparent.
		canvas.drawARGB(0, 0, 0, 0);
		// Any opaque colour works; with SRC_IN only this shape's alpha masks the picture.
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF, pixels, pixels, paint);

		// Only the part of the picture inside the rounded rectangle is kept.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// The same rect is used for source and target, so the picture is not scaled.
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
