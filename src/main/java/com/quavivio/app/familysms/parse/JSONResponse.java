/*
 * Base type for server replies: reads errcode, success, msg and data from the top-level JSON, with
 * optString storing data as a string (empty if absent) that subclasses may replace with a parsed
 * object.
 */
package com.quavivio.app.familysms.parse;

import java.io.Serializable;

import org.json.JSONObject;

public class JSONResponse implements Serializable {
	public double lat;
	public double lng;
    public String errcode = "";
    public String msg = "";
    public boolean success = false;
    public Object data;
    public JSONResponse(JSONObject json){
        errcode = json.optString("errcode");
        success = json.optBoolean("success");
        msg = json.optString("msg");
        data = json.optString("data");
    }

    public JSONResponse() {

    }
}
