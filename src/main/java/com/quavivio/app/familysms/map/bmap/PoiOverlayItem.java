/*
 * Overlay item that carries its PoiInfo; locate rewrites the existing point's coordinates in
 * place, so a pooled item moves without a new point.
 */
package com.quavivio.app.familysms.map.bmap;

import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;

public class PoiOverlayItem extends OverlayItem {
	
	private PoiInfo poi;
	
	public PoiOverlayItem(PoiInfo poi,GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
		setPoi(poi);
	}

	public PoiInfo getPoi() {
		return poi;
	}

	public void setPoi(PoiInfo poi) {
		this.poi = poi;
	}
	
	public void locate(GeoPoint pt) {
		mPoint.setLatitudeE6(pt.getLatitudeE6());
		mPoint.setLongitudeE6(pt.getLongitudeE6());
	}
}
