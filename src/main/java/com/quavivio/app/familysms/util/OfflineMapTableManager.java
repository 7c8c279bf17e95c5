/*
 * Keeps per-city offline map download records in the "offline_map" table, where the integer column
 * _status sorts rows into groups 0, 1 and 2. Reads turn matching rows into OfflineMapCity objects
 * through fillDate, and writes build rows through cityToContentValues or inline values.
 * saveUnDownloadedCitys replaces the status 0 rows, saveDownloadingCity replaces the status 2
 * rows, and saveDownloadedCity moves one city id to status 1. Each public method opens and closes
 * its own database handle, so no connection is held between calls.
 */
package com.quavivio.app.familysms.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quavivio.app.familysms.bean.OfflineMapCity;

import java.util.ArrayList;

public class OfflineMapTableManager {
	private DatabaseHelper helper;

	public OfflineMapTableManager(Context context) {
		this.helper = DatabaseHelper.getDatabaseHelper(context);
	}

	/**
	 * Only the first status 2 row is returned, or null when there is none.
	 */
	public OfflineMapCity getDownloadingCity() {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor mCursor = db.query("offline_map", null,
				"_status=2",
				null, null, null, null);
		OfflineMapCity city = null;
		if (mCursor.moveToFirst()) {
			city = new OfflineMapCity();
			fillDate(mCursor, city);
		}
		mCursor.close();
		db.close();
		return city;
	}

	public void saveDownloadingCity(OfflineMapCity city) {
		SQLiteDatabase db = null;
		try {
			db = helper.getWritableDatabase();
			// Deleting first keeps at most one status 2 row. The inserted row takes the city's own
			// status, so getDownloadingCity finds it only if that status is 2. Errors are printed
			// and swallowed.
			db.delete("offline_map",
					"_status=2",
					null);
			ContentValues values = cityToContentValues(city);
			db.insert("offline_map", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	public void saveDownloadedCity(OfflineMapCity city) {
		SQLiteDatabase db = null;
		try {
			db = helper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("_city_id", city.getCityID());
			values.put("_city_name", city.getCityName());
			values.put("_status", 1);
			values.put("_ratio", city.getRatio());
			values.put("_city_size", city.getSize());
			// Rows are matched by _city_id and _status is forced to 1 whatever the city holds; if
			// no row has that id, nothing is written.
			db.update("offline_map",
					values,
					"_city_id=" + city.getCityID(), null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	public ArrayList<OfflineMapCity> getDownloadedCitys() {
		SQLiteDatabase db = null;
		ArrayList<OfflineMapCity> list = null;
		try {
			db = helper.getReadableDatabase();
			// The list is created only after the database opens, so a failure to open returns null
			// rather than an empty list.
			list = new ArrayList<OfflineMapCity>();
			Cursor mCursor = db.query("offline_map",
					null,
					"_status=1", null, null, null,
					null);
			while (mCursor.moveToNext()) {
				OfflineMapCity city = new OfflineMapCity();
				fillDate(mCursor, city);
				list.add(city);
			}
			mCursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return list;
	}

	public ArrayList<OfflineMapCity> getUnDownloadedCitys() {
		SQLiteDatabase db = null;
		ArrayList<OfflineMapCity> list = null;
		try {
			db = helper.getReadableDatabase();
			list = new ArrayList<OfflineMapCity>();
			// Status 2 rows count here too, so the city in progress appears in this list as well
			// as in getDownloadingCity.
			String where = "_status=0 or _status=2";
			Cursor mCursor = db.query("offline_map",
					null, where, null, null, null, null);
			while (mCursor.moveToNext()) {
				OfflineMapCity city = new OfflineMapCity();
				fillDate(mCursor, city);
				list.add(city);
			}
			mCursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return list;
	}

	/**
	 * Columns are looked up by name, so their order in the table does not matter; _city_size is
	 * read as a long.
	 */
	private void fillDate(Cursor mCursor, OfflineMapCity city) {
		city.setCityName(mCursor.getString(mCursor
				.getColumnIndex("_city_name")));
		city.setRatio(mCursor
				.getInt(mCursor.getColumnIndex("_ratio")));
		city.setSize(mCursor.getLong(mCursor
				.getColumnIndex("_city_size")));
		city.setCityID(mCursor.getInt(mCursor
				.getColumnIndex("_city_id")));
		city.setStatus(mCursor.getInt(mCursor
				.getColumnIndex("_status")));
	}

	public void saveUnDownloadedCitys(ArrayList<OfflineMapCity> list) {
		SQLiteDatabase db = null;
		try {
			db = helper.getWritableDatabase();
			// Only status 0 rows are replaced: list entries with other statuses are skipped, so
			// rows with status 1 or 2 survive. Example: a list with statuses 0, 1, 0 inserts two
			// rows.
			db.delete("offline_map",
					"_status=0", null);
			for (OfflineMapCity city : list) {
				ContentValues values = cityToContentValues(city);
				if (city.getStatus() == 0) {
					db.insert("offline_map", null,
							values);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * The city's own status is carried over, so the caller decides which group the row joins.
	 */
	private ContentValues cityToContentValues(OfflineMapCity city) {
		ContentValues values = new ContentValues();
		values.put("_city_id", city.getCityID());
		values.put("_city_name", city.getCityName());
		values.put("_city_size", city.getSize());
		values.put("_status", city.getStatus());
		values.put("_ratio", city.getRatio());
		return values;
	}

}
