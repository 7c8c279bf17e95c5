/*
 * Parses a User from the reply's data object and returns it through getUser.
 */
package com.quavivio.app.familysms.parse;

import com.quavivio.app.familysms.bean.User;

import org.json.JSONException;
import org.json.JSONObject;

public class WebregistJSONResponse extends JSONResponse{
	
	private static final long serialVersionUID = 3507311956216318715L;

	public WebregistJSONResponse(JSONObject json) throws JSONException {
		super(json);
		JSONObject jsonObject = null;
		if (json.has("data")) {
			// A data value that is not an object makes getJSONObject throw JSONException.
			jsonObject = json.getJSONObject("data");
		}
		if (jsonObject != null) {
			data = new User(jsonObject);
		}
	}
	public User getUser(){
		User user = null;
		try {
			// Without a data key, data is still the base string, so the cast fails, the trace is
			// printed and null is returned.
			user = (User)data;
		}catch (Exception e){
			e.printStackTrace();
		}

		return user;
	}

}
