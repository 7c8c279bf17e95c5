package com.quavivio.app.familysms.map.bmap;

import com.baidu.mapapi.search.MKPoiInfo;

import java.io.Serializable;

/**
 * Copy of a search result's text fields and position, keeping the point as integer microdegrees,
 * so 39.9 degrees becomes 39900000; init refills a pooled instance.
 */
public class PoiInfo extends MKPoiInfo implements Serializable{

	public int lat;
	public int lng;
	public PoiInfo(MKPoiInfo info){
		init(info);
	}
	
	public PoiInfo(){
		
	}
	
	public void init(MKPoiInfo info){
		address = info.address;
		city = info.city;
		name = info.name;
		phoneNum = info.phoneNum;
		postCode = info.postCode;
		uid = info.uid;
		lat = info.pt.getLatitudeE6();
		lng = info.pt.getLongitudeE6();
	}
}
