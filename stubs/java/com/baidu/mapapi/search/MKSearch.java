// Stand-in for the Baidu map SDK's MKSearch (the search server): a driving search answers on the main
// thread with one plan holding a one-step route straight from start to end (error 0).
package com.baidu.mapapi.search;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;

public class MKSearch {
	private MKSearchListener listener;

	/** Answers go to the listener given last. */
	public boolean init(BMapManager manager, MKSearchListener listener) {
		this.listener = listener;
		return manager != null && listener != null;
	}

	/**
	 * Returns 0 when the search was sent (its answer follows on the main thread), -1 when it could
	 * not be: no listener, or a node without a point (this stand-in does not look up place names).
	 */
	public int drivingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end) {
		final MKSearchListener target = listener;
		if (target == null || start == null || end == null || start.pt == null || end.pt == null) {
			return -1;
		}
		ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
		points.add(new GeoPoint(start.pt.getLatitudeE6(), start.pt.getLongitudeE6()));
		points.add(new GeoPoint(end.pt.getLatitudeE6(), end.pt.getLongitudeE6()));
		final MKDrivingRouteResult result = new MKDrivingRouteResult(new MKRoutePlan(new MKRoute(points)));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				target.onGetDrivingRouteResult(result, 0);
			}
		});
		return 0;
	}
}
