// Stand-in for the Google Maps API's UiSettings: which of the map's own controls and gestures are on.
// The stand-in map draws no controls and has no tilt, so these are kept only as settings.
package com.google.android.gms.maps;

public final class UiSettings {
	boolean myLocationButtonEnabled = true;
	boolean zoomControlsEnabled = true;
	boolean tiltGesturesEnabled = true;

	UiSettings() {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	public void setTiltGesturesEnabled(boolean enabled) {
		tiltGesturesEnabled = enabled;
	}
}
