// Stand-in for the Baidu map SDK's MapController: moves and zooms its MapView.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/** Returns the zoom level now in use (kept within 3..19). */
	public int setZoom(int zoomLevel) {
		return mapView.setZoomLevel(zoomLevel);
	}

	public void setCenter(GeoPoint point) {
		mapView.setCenterPoint(point);
	}

	/** Moves to the point; this stand-in does not animate, it goes there at once. */
	public void animateTo(GeoPoint point) {
		mapView.setCenterPoint(point);
	}

	/** Whether taps on the map reach its overlays. */
	public void enableClick(boolean enabled) {
		mapView.setClickEnabled(enabled);
	}

	/**
	 * Picks the closest zoom at which the span (in micro-degrees) still fits in the view; the centre
	 * stays where it is.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int width = mapView.getWidth();
		int height = mapView.getHeight();
		if (width <= 0 || height <= 0) {
			// Not laid out yet: measure against the screen.
			width = mapView.getResources().getDisplayMetrics().widthPixels;
			height = mapView.getResources().getDisplayMetrics().heightPixels;
		}
		int lat = mapView.getMapCenter().getLatitudeE6();
		double spanX = Math.abs(lonSpanE6) / 1E6 / 360;
		double spanY = Math.abs(MapView.mercatorY(lat + Math.abs(latSpanE6) / 2) - MapView.mercatorY(lat - Math.abs(latSpanE6) / 2));
		int zoom = MapView.MAX_ZOOM;
		while (zoom > MapView.MIN_ZOOM
				&& (spanX * 256 * Math.pow(2, zoom) > width || spanY * 256 * Math.pow(2, zoom) > height)) {
			zoom--;
		}
		mapView.setZoomLevel(zoom);
	}
}
