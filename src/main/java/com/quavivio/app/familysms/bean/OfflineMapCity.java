package com.quavivio.app.familysms.bean;

/**
 * One city of the offline map, as kept in the "offline_map" table. status: 0 not downloaded,
 * 1 downloaded, 2 downloading; ratio is the download progress in percent; size is in bytes.
 */
public class OfflineMapCity {
	private int cityID;
	private String cityName;
	/**
	 * This is a percentage from 0 to 100, taken from the service's update info.
	 */
	private int ratio;
	/**
	 * This is in bytes, and long, so large maps do not overflow.
	 */
	private long size;
	/**
	 * The codes are 0, 1 and 2. Any int is stored unchecked.
	 */
	private int status;

	public int getCityID() {
		return cityID;
	}

	public void setCityID(int cityID) {
		this.cityID = cityID;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public int getRatio() {
		return ratio;
	}

	public void setRatio(int ratio) {
		this.ratio = ratio;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
