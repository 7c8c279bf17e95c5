// Stand-in for the Google Maps API's Marker: an icon on a GoogleMap at a position, with a snippet and an
// info window that the map's InfoWindowAdapter fills.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
	private final GoogleMap map;
	private LatLng position;
	private final BitmapDescriptor icon;
	private final float anchorU;
	private final float anchorV;
	private String snippet;

	/** Made by GoogleMap.addMarker. */
	public Marker(GoogleMap map, MarkerOptions options) {
		this.map = map;
		this.position = options.position;
		this.icon = options.icon;
		this.anchorU = options.anchorU;
		this.anchorV = options.anchorV;
	}

	public LatLng getPosition() {
		return position;
	}

	/** Moves the marker; the map redraws it (and an open info window follows it). */
	public void setPosition(LatLng position) {
		this.position = position;
		map.redraw();
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	/** Opens this marker's window (closing any other); the map asks its InfoWindowAdapter for the view. */
	public void showInfoWindow() {
		map.openInfoWindow(this);
	}

	public void hideInfoWindow() {
		map.closeInfoWindow(this);
	}

	public boolean isInfoWindowShown() {
		return map.getInfoWindowMarker() == this;
	}

	/** The icon, or null for the map's default pin (stand-in internals, for the map's view). */
	public BitmapDescriptor getIcon() {
		return icon;
	}

	public float getAnchorU() {
		return anchorU;
	}

	public float getAnchorV() {
		return anchorV;
	}
}
