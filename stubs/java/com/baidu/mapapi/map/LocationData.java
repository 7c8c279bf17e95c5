// Stand-in for the Baidu map SDK's LocationData: the device's position as MyLocationOverlay shows it.
package com.baidu.mapapi.map;

public class LocationData {
	public double latitude;
	public double longitude;
	/** Accuracy radius in metres; 0 draws no accuracy circle. */
	public float accuracy;
	/** Heading in degrees. */
	public float direction;
}
