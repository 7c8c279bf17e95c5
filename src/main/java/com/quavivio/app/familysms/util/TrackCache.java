/*
 * Saves a list of SendData records and a message id to one private app file, and reads them back.
 * The file holds an int count, that many serialized objects, then the int id. getCacheTracks reads
 * in the same order and stores the id in a field, so getMaxMessageId is meaningful only after a
 * read. hasCache and clearCache check and delete the same file.
 */
package com.quavivio.app.familysms.util;

import android.content.Context;
import android.util.Log;

import com.quavivio.app.familysms.util.net.SendData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedList;
import java.util.List;

public class TrackCache {
	private static final String TAG = "TrackCache";

	private static final String cacheName = "cache_track.dat";
	private Context mContext;

	public int getMaxMessageId() {
		return maxMessageId;
	}

	/**
	 * Stays zero until getCacheTracks reads the whole file; a failed or partial read leaves the
	 * previous value.
	 */
	private int maxMessageId;

	public TrackCache(Context context) {
		mContext = context;
	}

	/**
	 * SendData objects must be serializable for writeObject. An I/O failure is only logged, and it
	 * can leave a file whose stored count exceeds the records actually written.
	 */
	public void cacheCurrentTracks(List<SendData> datas, int maxMessageId) {
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			File file = mContext.getFileStreamPath(cacheName);
			if (file.exists()) {
				file.delete();
			}
			fos = mContext.openFileOutput(cacheName, Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			int len = datas.size();
			oos.writeInt(len);
			for (SendData d : datas) {
				oos.writeObject(d);
			}
			oos.writeInt(maxMessageId);

			Log.d(TAG, "save " + len + " track record");
		} catch (FileNotFoundException e) {
			Log.e(TAG, e.getMessage(), e);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Never returns null. A missing file is logged and yields an empty list, a short file yields
	 * the records read before the stream ends, and a record whose class cannot be loaded is
	 * dropped while reading goes on.
	 */
	public List<SendData> getCacheTracks() {
		LinkedList<SendData> datas = new LinkedList<SendData>();
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			fis = mContext.openFileInput(cacheName);
			ois = new ObjectInputStream(fis);
			int len = ois.readInt();
			SendData data;
			for (int i = 0; i < len; i++) {
				try {
					data = (SendData) ois.readObject();
					datas.add(data);
				} catch (ClassNotFoundException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
			// Read only after all len records, matching the write order.
			maxMessageId = ois.readInt();
			Log.d(TAG, "load " + len + " track record");
		} catch (FileNotFoundException e) {
			Log.e(TAG, e.getMessage(), e);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		}
		return datas;
	}

	public void clearCache() {
		try {
			File file = mContext.getFileStreamPath(cacheName);
			if (file.exists()) {
				file.delete();
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * True whenever the file exists, even if it is empty or its contents cannot be read.
	 */
	public boolean hasCache() {
		try {
			File file = mContext.getFileStreamPath(cacheName);
			return file.exists();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return false;
	}

}
