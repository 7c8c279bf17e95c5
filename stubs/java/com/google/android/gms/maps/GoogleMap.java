// Stand-in for the Google Maps Android API v2 GoogleMap: keeps the markers, the camera, the map type, the
// listeners and the info window adapter. SupportMapFragment's view draws it and hands its taps to it:
// a tap on a marker goes to the OnMarkerClickListener (when that does not consume it, the camera centres
// on the marker and its info window opens), a tap on the open info window to the
// OnInfoWindowClickListener, a tap elsewhere closes the info window.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	/**
	 * The Google Maps API gives hybrid the value 4 and uses 2 for satellite.
	 */
	public static final int MAP_TYPE_HYBRID = 2;

	/** Edge in pixels of the pin drawn for a marker without an icon. */
	static final int DEFAULT_PIN_SIZE = 24;

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		/** Returns true when it handled the tap, false for the default (centre and open the window). */
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	final List<Marker> markers = new ArrayList<Marker>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);
	int mapType = MAP_TYPE_NORMAL;
	private OnMarkerClickListener onMarkerClickListener;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private InfoWindowAdapter infoWindowAdapter;
	private Marker infoWindowMarker;
	private View infoWindow;
	/** The view that shows this map; set by SupportMapFragment. */
	View view;

	GoogleMap() {
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		redraw();
		return marker;
	}

	/** Removes every marker, with its open info window. */
	public void clear() {
		markers.clear();
		infoWindowMarker = null;
		infoWindow = null;
		redraw();
	}

	public void moveCamera(CameraUpdate update) {
		cameraPosition = update.apply(cameraPosition, width(), height());
		redraw();
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public Projection getProjection() {
		return new Projection(cameraPosition, width(), height());
	}

	public void setMapType(int type) {
		mapType = type;
		redraw();
	}

	public void setMyLocationEnabled(boolean enabled) {
		// No effect here: the stand-in map draws no location layer of its own.
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	/** Marker.showInfoWindow: one window at a time; the adapter's getInfoWindow, else getInfoContents. */
	public void openInfoWindow(Marker marker) {
		infoWindowMarker = marker;
		View window = null;
		if (infoWindowAdapter != null) {
			window = infoWindowAdapter.getInfoWindow(marker);
			if (window == null) {
				window = infoWindowAdapter.getInfoContents(marker);
			}
		}
		// With no adapter, or with both adapter methods returning null, no window view exists
		// here, so nothing is drawn and window taps are never seen. The Google Maps API instead
		// shows its default window with the marker's title and snippet.
		infoWindow = window;
		redraw();
	}

	/** Marker.hideInfoWindow. */
	public void closeInfoWindow(Marker marker) {
		if (infoWindowMarker == marker) {
			infoWindowMarker = null;
			infoWindow = null;
			redraw();
		}
	}

	/** The marker whose info window is open, or null (Marker.isInfoWindowShown). */
	public Marker getInfoWindowMarker() {
		return infoWindowMarker;
	}

	/** Where the marker's icon is drawn, in the view's pixels. */
	Rect iconBounds(Marker marker, Projection projection, Resources res) {
		Point p = projection.toScreenLocation(marker.getPosition());
		Bitmap icon = marker.getIcon() != null ? marker.getIcon().getBitmap(res) : null;
		int w = icon != null ? icon.getWidth() : DEFAULT_PIN_SIZE;
		int h = icon != null ? icon.getHeight() : DEFAULT_PIN_SIZE;
		int left = Math.round(p.x - marker.getAnchorU() * w);
		int top = Math.round(p.y - marker.getAnchorV() * h);
		return new Rect(left, top, left + w, top + h);
	}

	/** A tap at (x, y) of the map's view. */
	void onTap(float x, float y, Resources res) {
		Projection projection = getProjection();
		if (infoWindowMarker != null && infoWindow != null) {
			// The window stands centred on top of its marker's icon.
			Rect icon = iconBounds(infoWindowMarker, projection, res);
			int half = infoWindow.getWidth() / 2;
			if (x >= icon.centerX() - half && x < icon.centerX() + half
					&& y >= icon.top - infoWindow.getHeight() && y < icon.top) {
				if (onInfoWindowClickListener != null) {
					onInfoWindowClickListener.onInfoWindowClick(infoWindowMarker);
				}
				return;
			}
		}
		for (int i = markers.size() - 1; i >= 0; i--) {
			Marker marker = markers.get(i);
			if (iconBounds(marker, projection, res).contains((int) x, (int) y)) {
				if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
					moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
					marker.showInfoWindow();
				}
				return;
			}
		}
		if (infoWindowMarker != null) {
			closeInfoWindow(infoWindowMarker);
		}
	}

	private int width() {
		return view != null ? view.getWidth() : 0;
	}

	private int height() {
		return view != null ? view.getHeight() : 0;
	}

	/** Draws the map again (stand-in internals, for Marker.setPosition). */
	public void redraw() {
		if (view != null) {
			view.invalidate();
		}
	}
}
