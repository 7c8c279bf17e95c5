// Stand-in for the Baidu location SDK's BDLocation: one fix (latitude, longitude, accuracy radius, heading,
// kind of fix), made from an android.location.Location.
package com.baidu.location;

import android.location.Location;
import android.location.LocationManager;

public class BDLocation {
	/** A fix from the GPS receiver. */
	public static final int TypeGpsLocation = 1;
	/** A fix from the network (cells, Wi-Fi). */
	public static final int TypeNetWorkLocation = 2;

	private final double latitude;
	private final double longitude;
	private final float radius;
	private final float direction;
	private final int locType;

	BDLocation(Location location) {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		radius = location.hasAccuracy() ? location.getAccuracy() : 0;
		direction = location.hasBearing() ? location.getBearing() : 0;
		// This stub's type codes are 1 and 2; the real SDK uses 61 and 161.
		locType = LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? TypeGpsLocation : TypeNetWorkLocation;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** Accuracy radius in metres. */
	public float getRadius() {
		return radius;
	}

	/** Heading in degrees. */
	public float getDerect() {
		return direction;
	}

	public int getLocType() {
		return locType;
	}
}
