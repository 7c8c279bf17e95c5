/*
 * Builds a User from the object at data.user.
 */
package com.quavivio.app.familysms.parse;

import com.quavivio.app.familysms.bean.User;

import org.json.JSONException;
import org.json.JSONObject;

public class UserJSONResponse extends JSONResponse{

    public UserJSONResponse(JSONObject json) throws JSONException {
        super(json);
        JSONObject jsonObj = json.optJSONObject("data");
        // If data is an object without a user, data becomes null; if data is not an object, the
        // base string remains.
        if (jsonObj != null) {
            JSONObject userObj = jsonObj.optJSONObject("user");
            if (userObj != null) {
                data = new User(userObj);
            } else {
                data = null;
            }
        }
    }
}
