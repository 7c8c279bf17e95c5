// Stand-in for the Baidu map SDK's MKOLUpdateElement: the state of one city's offline map download.
package com.baidu.mapapi.map;

public class MKOLUpdateElement {
	static final int DOWNLOADING = 1;
	static final int SUSPENDED = 2;
	public static final int FINISHED = 3;

	int cityID;
	/** Percent done, 0 to 100. */
	public int ratio;
	public int status;
}
