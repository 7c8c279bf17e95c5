/*
 * Wraps the system ConnectivityManager to answer questions about the device's network: the active
 * network's type, its state mapped to this class's int codes, and whether it is available,
 * connected or connecting. Each query calls getActiveNetworkInfo again and stores the answer in
 * the networkInfo field, so a result reflects only the moment of that call. When there is no
 * active network, the queries return false, DISCONNECTED or NO_NETWORK.
 */
package com.quavivio.app.familysms.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;


public class NetWorkManager {

	/**
	 * Status codes are negative when there is no usable link, and 0 or 1 for connected or
	 * connecting.
	 */
	public static final int DISCONNECTED = -1;
	public static final int DISCONNECTING = -2;
	public static final int SUSPENDED = -3;
	public static final int UNKNOWN = -4;

	public static final int NO_NETWORK = -5;

	public static final int CONNECTED = 0;
	public static final int CONNECTING = 1;
	/**
	 * These match the platform's ConnectivityManager type numbers, which getCurNetWorkType returns
	 * unchanged; they overlap the status codes (TYPE_MOBILE and CONNECTED are both 0), so an int
	 * only means something alongside the method that produced it.
	 */
	public static final int TYPE_MOBILE = 0;
	public static final int TYPE_WIFI = 1;
	public static final int TYPE_MOBILE_MMS = 2;
	public static final int TYPE_MOBILE_SUPL = 3;
	public static final int TYPE_MOBILE_DUN = 4;
	public static final int TYPE_MOBILE_HIPRI = 5;

	public static final int TYPE_WIMAX = 6;



	private ConnectivityManager connectivityManager = null;
	private NetworkInfo networkInfo;

	public NetWorkManager(Context contex) {
		connectivityManager = (ConnectivityManager) contex.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public int getCurNetWorkType() {


		networkInfo = connectivityManager.getActiveNetworkInfo();

		// A network that is present but not available also yields NO_NETWORK.
		if (networkInfo != null && networkInfo.isAvailable()) {
			return networkInfo.getType();
		}

		return NO_NETWORK;
	}




	public int getNetWorkStatus() {

		networkInfo = connectivityManager.getActiveNetworkInfo();

		if (networkInfo == null) {
			return DISCONNECTED;
		}

		NetworkInfo.State state = networkInfo.getState();

		// The platform's DISCONNECTED state, and any state not listed here, falls through to the
		// final DISCONNECTED.
		switch (state) {
			case CONNECTED:
				return CONNECTED;
			case CONNECTING:
				return CONNECTING;
			case DISCONNECTING:
				return DISCONNECTING;
			case SUSPENDED:
				return SUSPENDED;
			case UNKNOWN:
				return UNKNOWN;
		}

		return DISCONNECTED;
	}

	public boolean isNetWorkAvailable() {
		networkInfo = connectivityManager.getActiveNetworkInfo();

		if (networkInfo != null) {
			return networkInfo.isAvailable();
		}

		return false;
	}

	public boolean isNetWorkisConnectedOrConnecting() {
		networkInfo = connectivityManager.getActiveNetworkInfo();

		if (networkInfo != null) {
			return networkInfo.isConnectedOrConnecting();
		}

		return false;
	}

	public boolean isNetWorkConnected() {

		networkInfo = connectivityManager.getActiveNetworkInfo();

		if (networkInfo != null) {
			return networkInfo.isConnected();
		}

		return false;
	}

	public boolean isNetWorkTypeAvailable(int networkType) {

		// Asks about one given type, e.g. TYPE_WIFI (1), rather than the active network; the local
		// variable leaves the field untouched.
		NetworkInfo networkInfo = connectivityManager.getNetworkInfo(networkType);

		if (networkInfo != null) {
			return networkInfo.isAvailable();
		}

		return false;
	}



}
