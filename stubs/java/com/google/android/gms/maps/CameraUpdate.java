// Stand-in for the Google Maps API's CameraUpdate: a camera move that GoogleMap.moveCamera applies.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
	private static final float MIN_ZOOM = 2;
	private static final float MAX_ZOOM = 21;

	private final LatLng target;
	private final float zoom; // NaN keeps the current zoom
	private final LatLngBounds bounds;
	private final int padding;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
	}

	/** The camera after this move, on a map view of width x height pixels. */
	CameraPosition apply(CameraPosition current, int width, int height) {
		// A view not yet laid out makes a bounds move show the whole box at the smallest zoom
		// here; the Google Maps API throws IllegalStateException instead.
		if (bounds == null) {
			return new CameraPosition(target, Float.isNaN(zoom) ? current.zoom : clamp(zoom));
		}
		// Centre on the box and take the largest zoom at which it fits inside the padding (a view that
		// is not laid out yet counts as one pixel, so the whole box then shows at the smallest zoom).
		double south = Projection.mercator(bounds.southwest.latitude);
		double north = Projection.mercator(bounds.northeast.latitude);
		double lngFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
		double latFraction = (north - south) / (2 * Math.PI);
		double z = MAX_ZOOM;
		if (lngFraction > 0) {
			z = Math.min(z, log2(Math.max(1, width - 2 * padding) / (256 * lngFraction)));
		}
		if (latFraction > 0) {
			z = Math.min(z, log2(Math.max(1, height - 2 * padding) / (256 * latFraction)));
		}
		LatLng centre = new LatLng(Projection.latitudeOf((south + north) / 2),
				(bounds.southwest.longitude + bounds.northeast.longitude) / 2);
		return new CameraPosition(centre, clamp((float) z));
	}

	private static double log2(double value) {
		return Math.log(value) / Math.log(2);
	}

	private static float clamp(float zoom) {
		return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
	}
}
