// Stand-in for the Baidu map SDK's MKOfflineMapListener: hears offline map downloads on the main thread.
package com.baidu.mapapi.map;

public interface MKOfflineMapListener {
	/** type MKOfflineMap.TYPE_DOWNLOAD_UPDATE: state is the id of the city whose download moved on. */
	void onGetOfflineMapState(int type, int state);
}
