// Stand-in for the Baidu map SDK's Overlay: a layer kept in MapView.getOverlays(), drawn in list order
// and offered the map's taps from the top layer down.
package com.baidu.mapapi.map;

import android.graphics.Canvas;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class Overlay {
	/** Layers with content draw it here, in the map view's pixels (see MapView.getProjection()). */
	protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The plain layer has no content of its own, so there is nothing to draw.
	}

	/** Returns true when this layer took the tap; the plain layer takes none. */
	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}
}
