// Stand-in for the Baidu map SDK's ItemizedOverlay: a layer of markers. It keeps its items (addItem,
// removeAll); subclasses that keep their own list override createItem and size instead.
// Each item's marker is drawn with its bottom centre on the item's point; a map tap calls onTap(index)
// for the item whose marker is under the tap (the nearest one when markers overlap).
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;

public class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	/** Extra pixels around a marker that still count as a tap on it. */
	private static final int TAP_PAD = 10;

	private final Drawable defaultMarker;
	private final MapView mMapView;
	private final ArrayList<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		this.defaultMarker = defaultMarker;
		this.mMapView = mapView;
	}

	public void addItem(Item item) {
		items.add(item);
		mMapView.refresh();
	}

	public void removeAll() {
		items.clear();
		mMapView.refresh();
	}

	protected Item createItem(int i) {
		return items.get(i);
	}

	public int size() {
		return items.size();
	}

	public Item getItem(int index) {
		return createItem(index);
	}

	/** The middle of the box around all items, or null when there are none. */
	public GeoPoint getCenter() {
		if (size() == 0) {
			return null;
		}
		int[] box = bounds();
		return new GeoPoint((box[0] + box[1]) / 2, (box[2] + box[3]) / 2);
	}

	public int getLatSpanE6() {
		int[] box = bounds();
		return box[1] - box[0];
	}

	public int getLonSpanE6() {
		int[] box = bounds();
		return box[3] - box[2];
	}

	/** {minLat, maxLat, minLng, maxLng} of the items; all 0 when there are none. */
	private int[] bounds() {
		int[] box = new int[4];
		for (int i = 0; i < size(); i++) {
			GeoPoint p = getItem(i).getPoint();
			if (i == 0 || p.getLatitudeE6() < box[0]) box[0] = p.getLatitudeE6();
			if (i == 0 || p.getLatitudeE6() > box[1]) box[1] = p.getLatitudeE6();
			if (i == 0 || p.getLongitudeE6() < box[2]) box[2] = p.getLongitudeE6();
			if (i == 0 || p.getLongitudeE6() > box[3]) box[3] = p.getLongitudeE6();
		}
		return box;
	}

	/** Where the item's marker sits in the map view's pixels. */
	private Rect markerRect(Item item, MapView mapView) {
		Drawable marker = defaultMarker;
		Point p = mapView.getProjection().toPixels(item.getPoint(), null);
		int w = marker != null ? Math.max(0, marker.getIntrinsicWidth()) : 0;
		int h = marker != null ? Math.max(0, marker.getIntrinsicHeight()) : 0;
		return new Rect(p.x - w / 2, p.y - h, p.x + w - w / 2, p.y);
	}

	@Override
	protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
		for (int i = 0; i < size(); i++) {
			Item item = getItem(i);
			Drawable marker = defaultMarker;
			if (marker == null || item.getPoint() == null) {
				continue;
			}
			Rect keep = new Rect(marker.getBounds());
			marker.setBounds(markerRect(item, mapView));
			marker.draw(canvas);
			marker.setBounds(keep);
		}
	}

	/** Called with the index of the tapped item; return true when the tap was handled. */
	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		Point tap = mapView.getProjection().toPixels(point, null);
		int hit = -1;
		long best = Long.MAX_VALUE;
		for (int i = 0; i < size(); i++) {
			Item item = getItem(i);
			if (item.getPoint() == null) {
				continue;
			}
			Rect r = markerRect(item, mapView);
			r.inset(-TAP_PAD, -TAP_PAD);
			if (!r.contains(tap.x, tap.y)) {
				continue;
			}
			Point p = mapView.getProjection().toPixels(item.getPoint(), null);
			long dx = p.x - tap.x;
			long dy = p.y - tap.y;
			if (dx * dx + dy * dy < best) {
				best = dx * dx + dy * dy;
				hit = i;
			}
		}
		return hit >= 0 && onTap(hit);
	}
}
