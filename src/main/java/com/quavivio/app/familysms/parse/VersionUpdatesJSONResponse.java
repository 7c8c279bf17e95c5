/*
 * Reads version update details from the data object: latest version, release time, description and
 * download URL. Null or 0 is left for each absent key.
 */
package com.quavivio.app.familysms.parse;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionUpdatesJSONResponse extends JSONResponse {


	private static final long serialVersionUID = 7393186590851342531L;
    public String latest_version;
	public long latest_time;
	public String description;
	public String download_url;


	public VersionUpdatesJSONResponse(JSONObject json) throws JSONException {
        super(json);
		JSONObject jsonObj = null;
		if (json.has("data")) {
			// If data is present but not an object, getJSONObject throws JSONException and
			// construction fails.
			jsonObj = json.getJSONObject("data");
		}

	   if(jsonObj != null){
		   latest_version = jsonObj.has("latest_version")?jsonObj.getString("latest_version"):null;
		   // getLong throws JSONException when latest_time cannot be read as a number.
		   latest_time = jsonObj.has("latest_time")?jsonObj.getLong("latest_time"):0;
		   description = jsonObj.has("description")?jsonObj.getString("description"):null;
		   download_url = jsonObj.has("download_url")?jsonObj.getString("download_url"):null;
	    }
   }
}
