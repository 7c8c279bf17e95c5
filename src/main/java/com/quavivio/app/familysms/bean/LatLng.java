package com.quavivio.app.familysms.bean;

/**
 * A latitude/longitude pair in degrees, used where no map SDK's own type is at hand.
 */
public class LatLng {
	public double lat;
	public double lng;

	/**
	 * The values are stored as given, with no range check.
	 */
	public LatLng(double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
	}
}
