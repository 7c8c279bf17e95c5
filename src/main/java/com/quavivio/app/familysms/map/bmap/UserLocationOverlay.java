package com.quavivio.app.familysms.map.bmap;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.baidu.mapapi.map.Overlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Overlay holding a user's marker drawable and point, with a hit test that counts taps up to 10
 * pixels outside the marker's bounds and then restores them, since getBounds may return the
 * drawable's own rectangle.
 */
public class UserLocationOverlay extends Overlay {
	
	private GeoPoint geoPoint;
	private Drawable userMarker;
	
	public UserLocationOverlay(Drawable marker){
		userMarker = marker;
	}
	
	public GeoPoint getGeoPoint() {
		return geoPoint;
	}

	public void setGeoPoint(GeoPoint geoPoint) {
		this.geoPoint = geoPoint;
	}
	
	public boolean hitTest(Drawable marker, int x, int y) {
		Rect tap = marker.getBounds();
		final int pad = 10;
		tap.left -= pad;
		tap.right += pad;
		tap.bottom += pad;
		tap.top -= pad;
		boolean b = tap.contains(x, y);
		tap.left += pad;
		tap.right -= pad;
		tap.bottom -= pad;
		tap.top += pad;
		return b;
	}

	public Drawable getUserMarker() {
		return userMarker;
	}

	public void setUserMarker(Drawable userMarker) {
		this.userMarker = userMarker;
	}
	

}
