// Stand-in for the Baidu map SDK's MapView: a plain view group with no map tiles. It keeps the overlays
// (drawn in order), the centre, the zoom level and child views placed at map points by MapView.LayoutParams.
// A tap on the map (not on a child view) goes to the overlays, top one first; a drag moves the centre.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.baidu.platform.comapi.map.Projection;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
	static final int MIN_ZOOM = 3;
	static final int MAX_ZOOM = 19;
	/** Map width in pixels at zoom 0 (web Mercator); it doubles with each zoom level. */
	private static final double WORLD_TILE = 256;
	private static final double EQUATOR_METERS = 40075016.686;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new MercatorProjection();
	private GeoPoint center = new GeoPoint(39915000, 116404000);
	private int zoom = 12;
	private boolean satellite;
	private boolean paused;
	private boolean clickEnabled = true;
	private float downX, downY, lastX, lastY;
	private boolean tapCandidate;

	public MapView(Context context) {
		super(context);
		setWillNotDraw(false);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	public GeoPoint getMapCenter() {
		return new GeoPoint(center.getLatitudeE6(), center.getLongitudeE6());
	}

	public void setSatellite(boolean satellite) {
		this.satellite = satellite;
		invalidate();
	}

	/** Redraws the overlays and places the child views again after overlay data changed. */
	public void refresh() {
		requestLayout();
		invalidate();
	}

	/** Stops taking touches and drawing until onResume. */
	public void onPause() {
		paused = true;
	}

	public void onResume() {
		paused = false;
		refresh();
	}

	/** Keeps the centre, zoom and satellite mode in the activity's saved state. */
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("mapview_center_lat", center.getLatitudeE6());
		outState.putInt("mapview_center_lng", center.getLongitudeE6());
		outState.putInt("mapview_zoom", zoom);
		outState.putBoolean("mapview_satellite", satellite);
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState == null || !savedInstanceState.containsKey("mapview_zoom")) {
			return;
		}
		center = new GeoPoint(savedInstanceState.getInt("mapview_center_lat"),
				savedInstanceState.getInt("mapview_center_lng"));
		setSatellite(savedInstanceState.getBoolean("mapview_satellite"));
		setZoomLevel(savedInstanceState.getInt("mapview_zoom"));
	}

	/** Drops the overlays and child views; the map is not used after this. */
	public void destroy() {
		overlays.clear();
		removeAllViews();
	}

	void setCenterPoint(GeoPoint point) {
		center = new GeoPoint(point.getLatitudeE6(), point.getLongitudeE6());
		refresh();
	}

	int setZoomLevel(int level) {
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
		refresh();
		return zoom;
	}

	void setClickEnabled(boolean enabled) {
		clickEnabled = enabled;
	}

	/** Map width in pixels at the current zoom. */
	double worldSize() {
		return WORLD_TILE * Math.pow(2, zoom);
	}

	/** Web Mercator x of a longitude, from 0 to 1. */
	static double mercatorX(int lngE6) {
		return (lngE6 / 1E6 + 180) / 360;
	}

	/** Web Mercator y of a latitude, from 0 (north) to 1 (south). */
	static double mercatorY(int latE6) {
		double lat = Math.max(-85.05112878, Math.min(85.05112878, latE6 / 1E6));
		double s = Math.sin(Math.toRadians(lat));
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}

	private class MercatorProjection implements Projection {
		@Override
		public Point toPixels(GeoPoint point, Point out) {
			if (out == null) {
				out = new Point();
			}
			double world = worldSize();
			out.x = (int) Math.round((mercatorX(point.getLongitudeE6()) - mercatorX(center.getLongitudeE6())) * world + getWidth() / 2.0);
			out.y = (int) Math.round((mercatorY(point.getLatitudeE6()) - mercatorY(center.getLatitudeE6())) * world + getHeight() / 2.0);
			return out;
		}

		@Override
		public GeoPoint fromPixels(int x, int y) {
			double world = worldSize();
			double mx = mercatorX(center.getLongitudeE6()) + (x - getWidth() / 2.0) / world;
			double my = mercatorY(center.getLatitudeE6()) + (y - getHeight() / 2.0) / world;
			double lng = mx * 360 - 180;
			double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
			return new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
		}

		@Override
		public float metersToEquatorPixels(float meters) {
			return (float) (meters * worldSize() / EQUATOR_METERS);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		Point p = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE || !(child.getLayoutParams() instanceof LayoutParams)) {
				continue;
			}
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			if (lp.point == null) {
				continue;
			}
			projection.toPixels(lp.point, p);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			// BOTTOM_CENTER: the view's bottom centre sits at the point.
			int x = p.x - w / 2;
			int y = p.y - h;
			child.layout(x, y, x + w, y + h);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (paused) {
			return;
		}
		canvas.drawColor(satellite ? 0xFF4A5D3A : 0xFFEDE8DF);
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, false);
		}
	}

	/**
	 * Taps are found here, ahead of onTouchEvent, so a subclass that takes over onTouchEvent (to stop
	 * dragging) still passes taps to the overlays.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (paused) {
			return false;
		}
		int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			tapCandidate = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - downX) > slop || Math.abs(ev.getY() - downY) > slop) {
				tapCandidate = false;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (tapCandidate && clickEnabled && !onChildView((int) ev.getX(), (int) ev.getY())) {
				boolean handled = super.dispatchTouchEvent(ev);
				return dispatchTap(projection.fromPixels((int) ev.getX(), (int) ev.getY())) || handled;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			tapCandidate = false;
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	private boolean onChildView(int x, int y) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == VISIBLE && x >= child.getLeft() && x < child.getRight()
					&& y >= child.getTop() && y < child.getBottom()) {
				return true;
			}
		}
		return false;
	}

	/** Offers the tap to the overlays from the top one down; the first that takes it ends the search. */
	private boolean dispatchTap(GeoPoint point) {
		List<Overlay> copy = new ArrayList<Overlay>(overlays);
		for (int i = copy.size() - 1; i >= 0; i--) {
			if (copy.get(i).onTap(point, this)) {
				return true;
			}
		}
		return false;
	}

	/** Drags move the map's centre. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!tapCandidate) {
				Point c = projection.toPixels(center, null);
				setCenterPoint(projection.fromPixels(Math.round(c.x - (event.getX() - lastX)),
						Math.round(c.y - (event.getY() - lastY))));
			}
			lastX = event.getX();
			lastY = event.getY();
			return true;
		default:
			return true;
		}
	}

	/** Places a child view at a map point, the view's bottom centre on the point. */
	public static class LayoutParams extends FrameLayout.LayoutParams {
		/** The one alignment here: the view's bottom centre at the point. */
		public static final int BOTTOM_CENTER = 1;

		public GeoPoint point;

		/** alignment: BOTTOM_CENTER, the only one there is. A null point leaves the view where FrameLayout puts it. */
		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
		}
	}
}
