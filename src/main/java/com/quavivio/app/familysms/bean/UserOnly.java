/*
 * Holds a latitude and longitude read from the JSON lat and lng keys; optDouble gives NaN for a
 * missing key, and the no-argument constructor leaves both at zero.
 */
package com.quavivio.app.familysms.bean;

import java.io.Serializable;

import org.json.JSONObject;

public class UserOnly implements Serializable{
	public double lat;
	public double lng;
	
	public UserOnly(JSONObject userJsonObj) {
		lat = userJsonObj.optDouble("lat");
		lng = userJsonObj.optDouble("lng");
	}

	public UserOnly() {
		
	}
}
