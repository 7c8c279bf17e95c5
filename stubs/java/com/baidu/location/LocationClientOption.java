// Stand-in for the Baidu location SDK's LocationClientOption: what LocationClient asks for. This stand-in
// acts on openGps (GPS receiver, else the network provider) and scanSpan (ms between fixes; under 1000
// means a single fix); the other settings are kept as given.
package com.baidu.location;

public class LocationClientOption {
	public static final int GpsFirst = 1;
	public static final int NetWorkFirst = 2;

	private boolean openGps;
	private int scanSpan;
	private String addrType = "";
	private String coorType = "gcj02";
	private int priority = NetWorkFirst;
	private boolean disableCache = true;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public boolean isOpenGps() {
		return openGps;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public int getScanSpan() {
		return scanSpan;
	}

	public void setAddrType(String addrType) {
		this.addrType = addrType;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void disableCache(boolean disable) {
		disableCache = disable;
	}
}
