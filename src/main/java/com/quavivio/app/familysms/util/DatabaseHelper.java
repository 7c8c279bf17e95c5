package com.quavivio.app.familysms.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavivio.app.familysms.util.db.DBConstant;

/**
 * The app's database (DBConstant.DB_NAME). One helper for the whole process.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Raising this runs onUpgrade, which drops all offline map rows.
	 */
	private static final int DB_VERSION = 1;

	private static DatabaseHelper sInstance;

	/**
	 * Offline map cities; _status 0 not downloaded, 1 downloaded, 2 downloading (see
	 * OfflineMapTableManager).
	 */
	private static final String CREATE_OFFLINE_MAP = "CREATE TABLE IF NOT EXISTS offline_map ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "_city_id INTEGER, "
			+ "_city_name TEXT, "
			+ "_city_size INTEGER, "
			+ "_status INTEGER DEFAULT 0, "
			+ "_ratio INTEGER DEFAULT 0)";

	private DatabaseHelper(Context context) {
		super(context, DBConstant.DB_NAME, null, DB_VERSION);
	}

	/**
	 * Synchronized so two threads cannot build two helpers. The application context is kept so the
	 * static never holds an activity.
	 */
	public static synchronized DatabaseHelper getDatabaseHelper(Context context) {
		if (sInstance == null) {
			sInstance = new DatabaseHelper(context.getApplicationContext());
		}
		return sInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_OFFLINE_MAP);
	}

	/**
	 * The table only mirrors the map service's city list, so it is rebuilt on an upgrade.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every city's download status and ratio is lost here.
		db.execSQL("DROP TABLE IF EXISTS offline_map");
		onCreate(db);
	}
}
