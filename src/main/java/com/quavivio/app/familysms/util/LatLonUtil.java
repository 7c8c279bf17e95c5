package com.quavivio.app.familysms.util;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Converts degrees to the map's E6 points and measures distances between points.
 */
public class LatLonUtil {
	/**
	 * Mean earth radius in metres.
	 */
	private static final double EARTH_RADIUS = 6371008.8;

	/**
	 * Digits past the sixth decimal are cut off, e.g. 39.9151239 becomes 39915123.
	 */
	public static GeoPoint fromLatLngToGeoPoint(double lat, double lng) {
		return new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
	}

	/**
	 * Great-circle (haversine) distance between two points, in metres.
	 */
	public static double getDistance(GeoPoint p1, GeoPoint p2) {
		double lat1 = Math.toRadians(p1.getLatitudeE6() / 1E6);
		double lat2 = Math.toRadians(p2.getLatitudeE6() / 1E6);
		double dLat = lat2 - lat1;
		double dLng = Math.toRadians((p2.getLongitudeE6() - p1.getLongitudeE6()) / 1E6);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		return EARTH_RADIUS * c;
	}
}
