/*
 * Map view whose onTouchEvent never calls the base map handler, so gestures handled there do
 * nothing; otherwise it behaves as a plain map view.
 */
package com.quavivio.app.familysms.map.bmap;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.baidu.mapapi.map.MapView;

public class UserLocationBMapView extends MapView {

	public UserLocationBMapView(Context context) {
		super(context);
	}
	
	public UserLocationBMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UserLocationBMapView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	// Consumes every touch so the map cannot be moved.
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

}
