package com.quavivio.app.familysms.widget;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Holds the Google map (which fills it) and the live info window view of a marker. The map only paints
 * an info window, so the view is kept here as a child and, while its marker's window is shown, is placed
 * centred just above the marker (raised by bottomOffset pixels), where its buttons take taps. Before every
 * draw it follows the marker (the camera or the view's size may have changed); while no window is shown it
 * is parked far off to the right.
 */
public class MapWrapperLayout extends RelativeLayout {
	/**
	 * Puts the parked view far beyond any screen width, so it neither shows nor takes taps.
	 */
	private static final int PARKED_LEFT_MARGIN = 100000;

	private GoogleMap map;
	private int bottomOffsetPixels;
	private Marker marker;
	private View infoWindow;

	/**
	 * Registered only while attached, so a detached layout does no placing.
	 */
	private final ViewTreeObserver.OnPreDrawListener follower = new ViewTreeObserver.OnPreDrawListener() {
		@Override
		public boolean onPreDraw() {
			// A draw with stale margins is skipped; the layout they ask for comes first.
			return !placeInfoWindow();
		}
	};

	public MapWrapperLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(GoogleMap map, int bottomOffsetPixels) {
		this.map = map;
		this.bottomOffsetPixels = bottomOffsetPixels;
	}

	/** The marker whose info window is shown, and the view that shows it (a child of this layout). */
	public void setMarkerWithInfoWindow(Marker marker, View infoWindow) {
		this.marker = marker;
		this.infoWindow = infoWindow;
		// Placed at once so the first draw after the change already shows it in position;
		// invalidate asks for that draw.
		placeInfoWindow();
		invalidate();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		getViewTreeObserver().addOnPreDrawListener(follower);
	}

	@Override
	protected void onDetachedFromWindow() {
		getViewTreeObserver().removeOnPreDrawListener(follower);
		super.onDetachedFromWindow();
	}

	/**
	 * Lays the info window out at the layout's top left and moves it over the marker by translation
	 * (so its size does not depend on where it stands), or parks it. Returns true when the margins
	 * changed and a new layout is needed.
	 */
	private boolean placeInfoWindow() {
		// A view that is not this layout's child is left alone; its params would not be this
		// layout's LayoutParams (see the cast below).
		if (infoWindow == null || infoWindow.getParent() != this) {
			return false;
		}
		// Checked on every call, so a window the map has closed is parked on the next draw.
		boolean shown = map != null && marker != null && marker.isInfoWindowShown();
		int leftMargin = shown ? 0 : PARKED_LEFT_MARGIN;
		if (shown) {
			Point p = map.getProjection().toScreenLocation(marker.getPosition());
			// For example, a marker at (500, 800) with a 200 x 100 window and an offset of 20
			// gives a translation of (400, 680).
			infoWindow.setTranslationX(p.x - infoWindow.getMeasuredWidth() / 2);
			infoWindow.setTranslationY(p.y - infoWindow.getMeasuredHeight() - bottomOffsetPixels);
		} else {
			infoWindow.setTranslationX(0);
			infoWindow.setTranslationY(0);
		}
		LayoutParams params = (LayoutParams) infoWindow.getLayoutParams();
		// Unchanged margins let the pending draw go ahead; returning true every time would cancel
		// every frame.
		if (params.leftMargin == leftMargin && params.topMargin == 0) {
			return false;
		}
		params.leftMargin = leftMargin;
		params.topMargin = 0;
		infoWindow.setLayoutParams(params);
		return true;
	}
}
