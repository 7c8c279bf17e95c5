// Stand-in for the Baidu map SDK's MKOLUpdateElement: the state of one city's offline map download.
package com.baidu.mapapi.map;

public class MKOLUpdateElement {
	public static final int DOWNLOADING = 1;
	public static final int SUSPENDED = 3;
	public static final int FINISHED = 4;

	public int cityID;
	public String cityName;
	/** Bytes downloaded so far. */
	public int size;
	/** Bytes of the whole city map. */
	public int serversize;
	/** Percent done, 0 to 100. */
	public int ratio;
	public int status;
}
