// Stand-in for the Google Maps API's UiSettings: which of the map's own controls and gestures are on.
// The stand-in map draws no controls and has no tilt, so these settings have no effect and are not kept.
package com.google.android.gms.maps;

public final class UiSettings {
	UiSettings() {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		// No effect here: the stand-in map draws no my-location button.
	}

	public void setZoomControlsEnabled(boolean enabled) {
		// No effect here: the stand-in map draws no zoom controls.
	}

	public void setTiltGesturesEnabled(boolean enabled) {
		// No effect here: the stand-in map has no tilt.
	}
}
