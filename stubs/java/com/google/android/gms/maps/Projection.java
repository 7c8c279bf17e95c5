// Stand-in for the Google Maps API's Projection: turns a LatLng into a pixel of the map's view, Mercator
// style: 256 px for the whole world at zoom 0, doubling per zoom level, the camera target at the centre.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
	private final CameraPosition camera;
	private final int width;
	private final int height;

	Projection(CameraPosition camera, int width, int height) {
		this.camera = camera;
		this.width = width;
		this.height = height;
	}

	public Point toScreenLocation(LatLng location) {
		double world = worldSize(camera.zoom);
		double x = width / 2.0 + (location.longitude - camera.target.longitude) / 360 * world;
		double y = height / 2.0 + (mercator(camera.target.latitude) - mercator(location.latitude)) / (2 * Math.PI) * world;
		return new Point((int) Math.round(x), (int) Math.round(y));
	}

	static double worldSize(float zoom) {
		return 256 * Math.pow(2, zoom);
	}

	/** Mercator y of a latitude, in radians of the world's 2*PI height. */
	static double mercator(double latitude) {
		double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, latitude))));
		return 0.5 * Math.log((1 + sin) / (1 - sin));
	}

	static double latitudeOf(double mercator) {
		return Math.toDegrees(Math.atan(Math.sinh(mercator)));
	}
}
