// Stand-in for Google Play services' ConnectionResult: why a client could not connect.
package com.google.android.gms.common;

public class ConnectionResult {
	/** The device has no service that can do the work (here: no LocationManager). */
	public static final int SERVICE_MISSING = 1;

	private final int errorCode;

	public ConnectionResult(int errorCode) {
		this.errorCode = errorCode;
	}

	@Override
	public String toString() {
		return "ConnectionResult{errorCode=" + errorCode + "}";
	}
}
