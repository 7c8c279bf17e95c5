/*
 * Offline map downloads: merges the service's city list with the states saved by
 * OfflineMapTableManager into cities, which the adapter shows row by row, and starts a download on
 * a tap only when no city is downloading. Progress arrives in onGetOfflineMapState, which updates
 * the city's ratio and status, saves it, and marks it downloaded on FINISHED. Starting a download
 * rewrites the not yet downloaded rows from cities, so that city leaves them and is stored once,
 * as downloading.
 */
package com.quavivio.app.familysms.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mapapi.map.MKOLSearchRecord;
import com.baidu.mapapi.map.MKOLUpdateElement;
import com.baidu.mapapi.map.MKOfflineMap;
import com.baidu.mapapi.map.MKOfflineMapListener;
import com.baidu.mapapi.map.MapView;
import com.quavivio.app.familysms.R;
import com.quavivio.app.familysms.bean.OfflineMapCity;
import com.quavivio.app.familysms.util.OfflineMapTableManager;
import com.quavivio.app.familysms.view.MyToast;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 离线地图：列出可下载的城市，点击开始下载并显示进度；状态存在数据库里（0 未下载，1 已下载，2 下载中），
 * 重新打开时照样显示，未下完的接着下载
 */
public class OfflineMapActivity extends BaseActivity implements OnClickListener, OnItemClickListener, MKOfflineMapListener {
	/**
	 * Same numbers as the status column of the table, so they must not change while saved rows
	 * exist.
	 */
	private static final int STATUS_UNDOWNLOADED = 0;
	private static final int STATUS_DOWNLOADED = 1;
	private static final int STATUS_DOWNLOADING = 2;

	private MKOfflineMap mOffline;
	private OfflineMapTableManager tableManager;
	/**
	 * Rows follow the service's city order, and list positions index into it directly.
	 */
	private ArrayList<OfflineMapCity> cities = new ArrayList<OfflineMapCity>();
	private CityAdapter adapter = new CityAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offline_map);
		findViewById(R.id.back).setOnClickListener(this);
		ListView listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		tableManager = new OfflineMapTableManager(this);
		mOffline = new MKOfflineMap();
		// The offline service is bound to a map controller; this screen shows no map, so it gets one
		// of a map view that is never displayed.
		mOffline.init(new MapView(this).getController(), this);
		loadCities();
	}

	/**
	 * Lists the service's cities with the states kept in the table, writes the not yet downloaded
	 * ones back, and resumes a download that was under way when the screen was left.
	 */
	private void loadCities() {
		HashMap<Integer, OfflineMapCity> saved = new HashMap<Integer, OfflineMapCity>();
		// Downloaded rows go in last so they win over any other row of the same city.
		for (OfflineMapCity c : tableManager.getUnDownloadedCitys()) {
			OfflineMapCity old = saved.get(c.getCityID());
			// A status 0 row only replaces a missing or status 0 entry, so another row of the same
			// city survives whichever comes first; for example rows (131, 2) then (131, 0) keep
			// status 2.
			if (old == null || old.getStatus() == STATUS_UNDOWNLOADED) {
				saved.put(c.getCityID(), c);
			}
		}
		for (OfflineMapCity c : tableManager.getDownloadedCitys()) {
			saved.put(c.getCityID(), c);
		}

		cities.clear();
		ArrayList<OfflineMapCity> undownloaded = new ArrayList<OfflineMapCity>();
		OfflineMapCity downloading = null;
		// Only cities the service lists are shown.
		for (MKOLSearchRecord r : mOffline.getOfflineCityList()) {
			OfflineMapCity city = saved.get(r.cityID);
			if (city == null) {
				city = new OfflineMapCity();
				city.setCityID(r.cityID);
				city.setStatus(STATUS_UNDOWNLOADED);
			}
			// Name and size always come from the service, not from the saved row.
			city.setCityName(r.cityName);
			city.setSize(r.size);
			if (city.getStatus() == STATUS_UNDOWNLOADED) {
				undownloaded.add(city);
			} else if (city.getStatus() == STATUS_DOWNLOADING) {
				// If several saved rows say downloading, the last one in the service's order is
				// resumed.
				downloading = city;
			}
			cities.add(city);
		}
		// Writes back the status 0 rows, so cities new in the service's list get stored too.
		tableManager.saveUnDownloadedCitys(undownloaded);
		if (downloading != null) {
			startDownload(downloading);
		}
		adapter.notifyDataSetChanged();
	}

	private void startDownload(OfflineMapCity city) {
		// When the service refuses to start, the city keeps its status and nothing is saved.
		if (!mOffline.start(city.getCityID())) {
			return;
		}
		city.setStatus(STATUS_DOWNLOADING);
		tableManager.saveDownloadingCity(city);
		// Rewriting the status 0 rows drops this city's old row, so it is kept once, as downloading.
		ArrayList<OfflineMapCity> undownloaded = new ArrayList<OfflineMapCity>();
		for (OfflineMapCity c : cities) {
			if (c.getStatus() == STATUS_UNDOWNLOADED) {
				undownloaded.add(c);
			}
		}
		tableManager.saveUnDownloadedCitys(undownloaded);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Linear search over cities; null for an id that is not listed.
	 */
	private OfflineMapCity findCity(int cityID) {
		for (OfflineMapCity c : cities) {
			if (c.getCityID() == cityID) {
				return c;
			}
		}
		return null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		OfflineMapCity city = cities.get(position);
		switch (city.getStatus()) {
		case STATUS_UNDOWNLOADED:
			// The table keeps a single downloading city, so one download runs at a time.
			for (OfflineMapCity c : cities) {
				if (c.getStatus() == STATUS_DOWNLOADING) {
					MyToast.showShortToast(this, getString(R.string.status_wait_for_download));
					return;
				}
			}
			startDownload(city);
			break;
		case STATUS_DOWNLOADED:
			MyToast.showShortToast(this, getString(R.string.offline_map_download_finished));
			break;
		// Downloading cities fall here, so tapping one does nothing.
		default:
			break;
		}
	}

	@Override
	public void onGetOfflineMapState(int type, int state) {
		// Only download progress events are handled; for them state is used as the city id in both
		// lookups below.
		if (type != MKOfflineMap.TYPE_DOWNLOAD_UPDATE) {
			return;
		}
		MKOLUpdateElement element = mOffline.getUpdateInfo(state);
		OfflineMapCity city = findCity(state);
		if (element == null || city == null) {
			return;
		}
		city.setRatio(element.ratio);
		// FINISHED moves the city to downloaded; any other update keeps it downloading with the
		// new ratio, saved each time so a later visit shows the last progress.
		if (element.status == MKOLUpdateElement.FINISHED) {
			city.setStatus(STATUS_DOWNLOADED);
			tableManager.saveDownloadedCity(city);
			MyToast.showShortToast(this, city.getCityName() + getString(R.string.offline_map_download_finished));
		} else {
			city.setStatus(STATUS_DOWNLOADING);
			tableManager.saveDownloadingCity(city);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Suspends a download under way; the table still says downloading, so the next visit resumes it.
		mOffline.destroy();
		super.onDestroy();
	}

	/**
	 * Holds a row's views so a recycled row skips the findViewById calls.
	 */
	static class ViewHolder {
		TextView cityName;
		TextView size;
		TextView cityState;
		ProgressBar progress;
	}

	private class CityAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return cities.size();
		}

		@Override
		public Object getItem(int position) {
			return cities.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The city id serves as the row id.
			return cities.get(position).getCityID();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView != null) {
				// A recycled row already carries its holder in the tag set below.
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(OfflineMapActivity.this).inflate(R.layout.offline_map_item, parent, false);
				holder = new ViewHolder();
				holder.cityName = (TextView) convertView.findViewById(R.id.cityName);
				holder.size = (TextView) convertView.findViewById(R.id.size);
				holder.cityState = (TextView) convertView.findViewById(R.id.cityState);
				holder.progress = (ProgressBar) convertView.findViewById(R.id.progress_horizontal);
				convertView.setTag(holder);
			}
			OfflineMapCity city = cities.get(position);
			holder.cityName.setText(city.getCityName());
			// Size in megabytes, for example 9650000 bytes shows as 9.2M.
			holder.size.setText(String.format("%.1fM", city.getSize() / 1024f / 1024f));
			switch (city.getStatus()) {
			case STATUS_DOWNLOADED:
				holder.cityState.setText(R.string.status_downloaded);
				// Hidden explicitly, since a recycled row may have shown a progress bar before.
				holder.progress.setVisibility(View.GONE);
				break;
			case STATUS_DOWNLOADING:
				// ratio is a percentage; for example 37 puts the bar at 37 of its default maximum
				// of 100.
				holder.cityState.setText(getString(R.string.status_downloading) + " " + city.getRatio() + "%");
				holder.progress.setProgress(city.getRatio());
				holder.progress.setVisibility(View.VISIBLE);
				break;
			default:
				holder.cityState.setText(R.string.status_undownloaded);
				holder.progress.setVisibility(View.GONE);
				break;
			}
			return convertView;
		}
	}
}
