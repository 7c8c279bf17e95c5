// Stand-in for the Baidu map SDK's RouteOverlay: draws a searched route as a line with its start and end
// marked, and tells the span the route covers.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.baidu.mapapi.search.MKRoute;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class RouteOverlay extends Overlay {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private List<GeoPoint> points = new ArrayList<GeoPoint>();

	public RouteOverlay(Context context, MapView mapView) {
		float density = context.getResources().getDisplayMetrics().density;
		paint.setStrokeWidth(4 * density);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
	}

	public void setData(MKRoute route) {
		points = route != null ? route.getPoints() : new ArrayList<GeoPoint>();
	}

	public int getLatSpanE6() {
		int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
		for (GeoPoint p : points) {
			min = Math.min(min, p.getLatitudeE6());
			max = Math.max(max, p.getLatitudeE6());
		}
		return points.isEmpty() ? 0 : max - min;
	}

	public int getLonSpanE6() {
		int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
		for (GeoPoint p : points) {
			min = Math.min(min, p.getLongitudeE6());
			max = Math.max(max, p.getLongitudeE6());
		}
		return points.isEmpty() ? 0 : max - min;
	}

	@Override
	protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (points.isEmpty()) {
			return;
		}
		Path path = new Path();
		Point p = new Point();
		for (int i = 0; i < points.size(); i++) {
			mapView.getProjection().toPixels(points.get(i), p);
			if (i == 0) {
				path.moveTo(p.x, p.y);
			} else {
				path.lineTo(p.x, p.y);
			}
		}
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xCC3A6FD8);
		canvas.drawPath(path, paint);
		paint.setStyle(Paint.Style.FILL);
		mapView.getProjection().toPixels(points.get(0), p);
		paint.setColor(0xFF2E9E4F);
		canvas.drawCircle(p.x, p.y, paint.getStrokeWidth() * 2, paint);
		mapView.getProjection().toPixels(points.get(points.size() - 1), p);
		paint.setColor(0xFFD8433A);
		canvas.drawCircle(p.x, p.y, paint.getStrokeWidth() * 2, paint);
	}
}
