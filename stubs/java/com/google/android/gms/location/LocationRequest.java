// Stand-in for Google Play services' LocationRequest: how often and how precisely LocationClient should
// deliver fixes (LocationClient turns it into a LocationManager request).
package com.google.android.gms.location;

public final class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;
	static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	long interval = 3600000;
	long fastestInterval = 600000;
	float smallestDisplacement;
	int priority = PRIORITY_BALANCED_POWER_ACCURACY;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setInterval(long millis) {
		interval = millis;
		// As with the service, the fastest rate is never slower than the wanted one.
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

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}
}
