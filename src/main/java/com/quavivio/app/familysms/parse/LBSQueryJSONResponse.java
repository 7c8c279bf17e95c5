/*
 * Reads lng and lat from the reply's data object into fields that hide the base class's same-named
 * lat and lng.
 */
package com.quavivio.app.familysms.parse;

import org.json.JSONException;
import org.json.JSONObject;

public class LBSQueryJSONResponse extends JSONResponse{
	
	public double lng;
	public double lat;
	
	public LBSQueryJSONResponse(JSONObject json) throws JSONException {
		super(json);
		JSONObject obj = json.optJSONObject("data");
		if (obj != null) {
			lng = obj.optDouble("lng");
			lat = obj.optDouble("lat");
		}
	}
}
