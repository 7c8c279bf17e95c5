package com.quavivio.app.familysms.util;

import android.location.Location;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Converts degrees to the map's E6 points and measures distances between points.
 */
public class LatLonUtil {
	/**
	 * Digits past the sixth decimal are cut off, e.g. 39.9151239 becomes 39915123.
	 */
	public static GeoPoint fromLatLngToGeoPoint(double lat, double lng) {
		// The cast truncates toward zero, so -39.9151239 becomes -39915123.
		return new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
	}

	/**
	 * Distance between two points in metres, measured as the Google path measures it.
	 */
	public static double getDistance(GeoPoint p1, GeoPoint p2) {
		float[] result = new float[1];
		Location.distanceBetween(p1.getLatitudeE6() / 1E6, p1.getLongitudeE6() / 1E6,
				p2.getLatitudeE6() / 1E6, p2.getLongitudeE6() / 1E6, result);
		// distanceBetween writes the distance in metres to result[0] as a float.
		return result[0];
	}
}
