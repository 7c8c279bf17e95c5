// Stand-in for the Baidu map SDK's MKGeneralListener: hears the map engine's network and key (permission) state.
package com.baidu.mapapi;

public interface MKGeneralListener {
	/** 2: network connect error, 3: network data error. */
	void onGetNetworkState(int iError);

	/** 0: key accepted, any other value: key refused. */
	void onGetPermissionState(int iError);
}
