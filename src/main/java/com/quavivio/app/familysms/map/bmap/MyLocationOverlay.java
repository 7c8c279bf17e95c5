/*
 * Map overlay that holds a marker drawable, the current user and a tap listener; the constructor
 * loads the online-user marker from resources and does not keep the map view it is given.
 */
package com.quavivio.app.familysms.map.bmap;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.baidu.platform.comapi.map.Projection;
import com.quavivio.app.familysms.R;
import com.quavivio.app.familysms.bean.User;

public class MyLocationOverlay extends Overlay{

	private GeoPoint mGeoPoint;
	private Projection mProjection;
	private Drawable mMarker;
	private Point point;
	
	private User me;
	private OnTapListenner listenner;
	
	public MyLocationOverlay(Context ctx,MapView view) {
		setMarker(ctx.getResources().getDrawable(R.drawable.user_online));
		
	}

	/**
	 * Widens the marker's bounds by 10 pixels on each side for a larger tap target, then restores
	 * them, because getBounds may return the drawable's own rectangle; a tap at x = right + 5
	 * counts as a hit.
	 */
	private boolean hitTest(Drawable marker, int x, int y) {
		Rect tap = marker.getBounds();
		final int pad = 10;
		tap.left -= pad;
		tap.right += pad;
		tap.bottom += pad;
		tap.top -= pad;
		boolean b = tap.contains(x, y);
		tap.left += pad;
		tap.right -= pad;
		tap.bottom -= pad;
		tap.top += pad;
		return b;
	}
	public GeoPoint getMyLocation(){
		
		return mGeoPoint;
	}
	public interface OnTapListenner {
		void onTap(GeoPoint geoPoint);
	}
	public OnTapListenner getOnTapListenner() {
		return listenner;
	}

	public void setOnTapListenner(OnTapListenner l) {
		this.listenner = l;
	}

	public User getMe() {
		return me;
	}

	public void setMe(User me) {
		this.me = me;
	}

	public Drawable getMarker() {
		return mMarker;
	}

	public void setMarker(Drawable mMarker) {
		this.mMarker = mMarker;
	}
}
