/*
 * When data is a JSON object, replaces the base data string with a UserOnly location built from
 * it.
 */
package com.quavivio.app.familysms.parse;

import com.quavivio.app.familysms.bean.UserOnly;

import org.json.JSONObject;

public class LbsJSONResponse extends JSONResponse{

	public LbsJSONResponse(JSONObject json) {
		super(json);
		
		JSONObject jObject = json.optJSONObject("data");
		if (jObject != null) {
			data = new UserOnly(jObject);
		}
	
	}
}
