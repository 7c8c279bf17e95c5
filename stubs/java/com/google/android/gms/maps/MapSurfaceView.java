// Part of the Google Maps stand-in: the view SupportMapFragment shows for its GoogleMap. Draws a plain
// ground (its colour tells the map type) and the markers' icons, and hands taps to the map.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.Marker;

class MapSurfaceView extends View {
	private final GoogleMap map;
	private final Paint pinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int touchSlop;
	private float downX;
	private float downY;

	MapSurfaceView(Context context, GoogleMap map) {
		super(context);
		this.map = map;
		map.view = this;
		pinPaint.setColor(Color.rgb(0xD0, 0x30, 0x30));
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(map.mapType == GoogleMap.MAP_TYPE_HYBRID ? Color.rgb(0x3A, 0x5A, 0x40) : Color.rgb(0xEE, 0xEA, 0xE0));
		Projection projection = map.getProjection();
		for (Marker marker : map.markers) {
			Rect bounds = map.iconBounds(marker, projection, getResources());
			Bitmap icon = marker.getIcon() != null ? marker.getIcon().getBitmap(getResources()) : null;
			if (icon != null && !icon.isRecycled()) {
				canvas.drawBitmap(icon, null, bounds, null);
			} else {
				canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), bounds.width() / 2f, pinPaint);
			}
		}
	}

	/**
	 * Only taps reach the map here: drags and pinches are taken without moving the camera, unlike
	 * the Google Maps view, which by default pans and zooms on such gestures.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			return true;
		case MotionEvent.ACTION_UP:
			if (Math.abs(event.getX() - downX) <= touchSlop && Math.abs(event.getY() - downY) <= touchSlop) {
				map.onTap(event.getX(), event.getY(), getResources());
				performClick();
			}
			return true;
		default:
			return true;
		}
	}
}
