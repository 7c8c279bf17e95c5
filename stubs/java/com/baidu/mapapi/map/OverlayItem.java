// Stand-in for the Baidu map SDK's OverlayItem: one marker of an ItemizedOverlay, at its point.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class OverlayItem {
	private final GeoPoint mPoint;

	/** Title and snippet are the marker's texts; this stand-in shows no texts, so it keeps only the point. */
	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}
}
