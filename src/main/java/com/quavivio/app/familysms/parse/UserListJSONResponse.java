/*
 * Builds a list of User objects from the user field of each entry in the data array.
 */
package com.quavivio.app.familysms.parse;

import com.quavivio.app.familysms.bean.User;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserListJSONResponse extends JSONResponse{
    public UserListJSONResponse(JSONObject json) {
        super(json);
		ArrayList<User> userList = new ArrayList<User>();
        JSONArray jsonArray = json.optJSONArray("data");
        if(jsonArray != null){
        	int size = jsonArray.length();
        	for(int i = 0;i < size;i ++){
        		JSONObject jobt = jsonArray.optJSONObject(i);
        		// Entries that are not objects, or have no user object, are skipped without error.
        		if (jobt != null) {
					JSONObject jUserObt = jobt.optJSONObject("user");
					if (jUserObt != null) {
						userList.add(new User(jUserObt));
					}
				}
        	}
        }
        // Data is always overwritten, so a missing or non-array data key yields an empty list
        // instead of the base string.
        data = userList;
    }
}
