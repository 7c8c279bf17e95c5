// Stand-in for the Baidu location SDK's LocationClientOption: what LocationClient asks for. This stand-in
// acts on openGps (GPS receiver, else the network provider) and scanSpan (ms between fixes; under 1000
// means a single fix); the other settings have no effect here and are not kept.
package com.baidu.location;

public class LocationClientOption {
	private boolean openGps;
	private int scanSpan;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	boolean isOpenGps() {
		return openGps;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	int getScanSpan() {
		return scanSpan;
	}

	public void setAddrType(String addrType) {
		// No effect here: the fixes carry no address, whatever type is asked for.
	}

	public void setCoorType(String coorType) {
		// No effect here: the fixes keep the coordinates Android's LocationManager gives.
	}

	public void setPriority(int priority) {
		// No effect here: openGps alone picks the providers.
	}

	public void disableCache(boolean disable) {
		// No effect here: the stand-in keeps no fixes of its own (start hands on LocationManager's last known one).
	}
}
