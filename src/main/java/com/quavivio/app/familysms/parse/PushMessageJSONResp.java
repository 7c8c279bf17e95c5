/*
 * Parses a push message from flat top-level keys: message type, id and text, alarm id, three
 * coordinate pairs, time, uid and success, plus an optional nested user object.
 */
package com.quavivio.app.familysms.parse;

import com.quavivio.app.familysms.bean.User;

import org.json.JSONObject;

public class PushMessageJSONResp extends JSONResponse{
	public int msgtype;
	public String msgId;
	public int alarmId;
	public double latB;
	public double lngB;
	public double lat;
	public double lng;
	public double latG;
	public double lngG;
	public User u;
	public long time;
	public String uid;
	
	/**
	 * The implicit no-argument super call skips base parsing, so errcode stays empty and data
	 * stays null; lat and lng hide the base fields.
	 */
	public PushMessageJSONResp(JSONObject json) {
		msgtype = json.optInt("msgtype");
		msg = json.optString("msg");
		msgId = json.optString("msgId");
		alarmId = json.optInt("alarmId");
		latB = json.optDouble("latB");
		lngB = json.optDouble("lngB");
		latG = json.optDouble("latG");
		lngG = json.optDouble("lngG");
		lat = json.optDouble("lat");
		lng = json.optDouble("lng");
		time = json.optLong("time");
		uid = json.optString("uid");
		success = json.optBoolean("success");

		JSONObject uObj = json.optJSONObject("user");
		if (uObj != null) {
			u = new User(uObj);
		}
	}

	public PushMessageJSONResp() {
	}

}
