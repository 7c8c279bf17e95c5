// Stand-in for Google Play services' LocationRequest: how often and how precisely LocationClient should
// deliver fixes (LocationClient turns it into a LocationManager request).
package com.google.android.gms.location;

public final class LocationRequest {
	/** Fixes from the GPS receiver; any other priority (or none) uses the network provider. */
	public static final int PRIORITY_HIGH_ACCURACY = 1;

	/** The least time in ms between fixes, as LocationManager takes it; one minute until set. */
	long fastestInterval = 60000;
	float smallestDisplacement;
	int priority;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	/** The wanted time between fixes: LocationManager is asked at the fastest interval, so that is lowered to this. */
	public LocationRequest setInterval(long millis) {
		if (fastestInterval > millis) {
			fastestInterval = millis;
		}
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		fastestInterval = millis;
		return this;
	}

	public LocationRequest setSmallestDisplacement(float meters) {
		smallestDisplacement = meters;
		return this;
	}

	/**
	 * Here high accuracy is 1; in Google Play services PRIORITY_HIGH_ACCURACY is 100.
	 */
	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}
}
