// Stand-in for the Baidu map SDK's MKOLSearchRecord: a city whose offline map can be downloaded.
package com.baidu.mapapi.map;

public class MKOLSearchRecord {
	public int cityID;
	public String cityName;
	/** Size of the city's map data in bytes. */
	public int size;
}
