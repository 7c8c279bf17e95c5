// Stand-in for the Baidu map SDK's MKRoute: one route of a plan, as the points it passes.
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;

public class MKRoute {
	private final ArrayList<GeoPoint> points;

	MKRoute(ArrayList<GeoPoint> points) {
		this.points = points;
	}

	/** The points the route passes, start first. */
	public ArrayList<GeoPoint> getPoints() {
		return points;
	}
}
