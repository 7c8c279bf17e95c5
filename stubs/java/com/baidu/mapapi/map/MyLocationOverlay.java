// Stand-in for the Baidu map SDK's MyLocationOverlay: draws the device's position (a dot inside its
// accuracy circle) from the LocationData it was given; a tap on the dot calls dispatchTap().
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MyLocationOverlay extends Overlay {
	private static final float DOT_RADIUS = 8;

	private final MapView mapView;
	private LocationData data;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MyLocationOverlay(MapView mapView) {
		this.mapView = mapView;
	}

	public void setData(LocationData data) {
		this.data = data;
	}

	/** The position last given, or null before any. */
	private GeoPoint getMyLocation() {
		if (data == null) {
			return null;
		}
		return new GeoPoint((int) (data.latitude * 1E6), (int) (data.longitude * 1E6));
	}

	/** Called when the position dot is tapped; return true when handled. */
	protected boolean dispatchTap() {
		return false;
	}

	@Override
	protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
		GeoPoint location = getMyLocation();
		if (location == null) {
			return;
		}
		Point p = mapView.getProjection().toPixels(location, null);
		float radius = mapView.getProjection().metersToEquatorPixels(data.accuracy);
		if (radius > DOT_RADIUS) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0x332F7FE0);
			canvas.drawCircle(p.x, p.y, radius, paint);
		}
		paint.setColor(0xFF2F7FE0);
		canvas.drawCircle(p.x, p.y, DOT_RADIUS, paint);
	}

	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		GeoPoint location = getMyLocation();
		if (location == null) {
			return false;
		}
		Point me = mapView.getProjection().toPixels(location, null);
		Point tap = mapView.getProjection().toPixels(point, null);
		float reach = DOT_RADIUS * 3;
		if (Math.abs(me.x - tap.x) <= reach && Math.abs(me.y - tap.y) <= reach) {
			return dispatchTap();
		}
		return false;
	}
}
