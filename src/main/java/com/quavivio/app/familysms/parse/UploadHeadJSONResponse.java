/*
 * Turns the reply's data object into a User, which getUser returns.
 */
package com.quavivio.app.familysms.parse;

import com.quavivio.app.familysms.bean.User;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadHeadJSONResponse extends JSONResponse{

	public UploadHeadJSONResponse(JSONObject json) throws JSONException {
		super(json);
		JSONObject jsonObj = json.optJSONObject("data");
        if (jsonObj != null) {
            data = new User(jsonObj);
        }
	}
	public User getUser(){
		User user = null;
		try {
			// If data was not an object, it is still the base string, so the cast throws, the
			// trace is printed and null is returned.
			user = (User)data;
		}catch (Exception e){
			e.printStackTrace();
		}

		return user;
	}

}
