// Stand-in for the Baidu map SDK's Projection: converts between map points and the map view's pixels.
package com.baidu.platform.comapi.map;

import android.graphics.Point;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public interface Projection {
	/** Pixel position of the point in the map view; fills and returns out (a new Point when out is null). */
	Point toPixels(GeoPoint point, Point out);

	/** Map point shown at the given pixel of the map view. */
	GeoPoint fromPixels(int x, int y);

	/** Length in pixels of the given number of metres at the equator, at the current zoom. */
	float metersToEquatorPixels(float meters);
}
