// Stand-in for the Baidu map SDK's MKOfflineMap (the offline map-data service): it lists a few cities and
// "downloads" one on start(cityID): every second the download moves on by a tenth and the listener hears
// onGetOfflineMapState(TYPE_DOWNLOAD_UPDATE, cityID) on the main thread, until the city is FINISHED.
// Download states are kept for the whole process, like the data on the device.
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class MKOfflineMap {
	public static final int TYPE_DOWNLOAD_UPDATE = 1;
	static final long TICK_MS = 1000;
	static final int STEP_PERCENT = 10;

	/** {cityID, size in bytes}, with the names below. */
	private static final int[][] CITIES = { { 1, 9650000 }, { 2, 8420000 }, { 3, 7310000 },
			{ 4, 6180000 }, { 5, 5540000 } };
	private static final String[] NAMES = { "北京市", "上海市", "广州市", "深圳市", "杭州市" };

	private static final LinkedHashMap<Integer, MKOLUpdateElement> states = new LinkedHashMap<Integer, MKOLUpdateElement>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private MKOfflineMapListener listener;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			boolean more = false;
			for (MKOLUpdateElement e : new ArrayList<MKOLUpdateElement>(states.values())) {
				if (e.status != MKOLUpdateElement.DOWNLOADING) {
					continue;
				}
				e.ratio = Math.min(100, e.ratio + STEP_PERCENT);
				if (e.ratio == 100) {
					e.status = MKOLUpdateElement.FINISHED;
				} else {
					more = true;
				}
				if (listener != null) {
					listener.onGetOfflineMapState(TYPE_DOWNLOAD_UPDATE, e.cityID);
				}
			}
			if (more) {
				handler.postDelayed(this, TICK_MS);
			}
		}
	};

	/** The controller is the map the data is for; this stand-in draws no map data with it. */
	public boolean init(MapController controller, MKOfflineMapListener listener) {
		this.listener = listener;
		return true;
	}

	public ArrayList<MKOLSearchRecord> getOfflineCityList() {
		ArrayList<MKOLSearchRecord> list = new ArrayList<MKOLSearchRecord>();
		for (int i = 0; i < CITIES.length; i++) {
			MKOLSearchRecord r = new MKOLSearchRecord();
			r.cityID = CITIES[i][0];
			r.cityName = NAMES[i];
			r.size = CITIES[i][1];
			list.add(r);
		}
		return list;
	}

	/** The city's download state, or null when it was never started. */
	public MKOLUpdateElement getUpdateInfo(int cityID) {
		return states.get(cityID);
	}

	/** Starts or resumes the city's download; false for an unknown or finished city. */
	public boolean start(int cityID) {
		MKOLUpdateElement e = states.get(cityID);
		if (e == null) {
			if (indexOf(cityID) < 0) {
				return false;
			}
			e = new MKOLUpdateElement();
			e.cityID = cityID;
			states.put(cityID, e);
		} else if (e.status == MKOLUpdateElement.FINISHED) {
			return false;
		}
		e.status = MKOLUpdateElement.DOWNLOADING;
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, TICK_MS);
		return true;
	}

	/** Stops reporting to the listener; downloads under way wait until a start(). */
	public void destroy() {
		handler.removeCallbacks(tick);
		for (MKOLUpdateElement e : states.values()) {
			if (e.status == MKOLUpdateElement.DOWNLOADING) {
				e.status = MKOLUpdateElement.SUSPENDED;
			}
		}
		listener = null;
	}

	private static int indexOf(int cityID) {
		for (int i = 0; i < CITIES.length; i++) {
			if (CITIES[i][0] == cityID) {
				return i;
			}
		}
		return -1;
	}
}
