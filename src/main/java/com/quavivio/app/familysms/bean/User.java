/*
 * Serializable user record with location fields, filled either field by field or from a JSON
 * object whose keys match the field names.
 */
package com.quavivio.app.familysms.bean;

import java.io.Serializable;

import org.json.JSONObject;

public class User implements Serializable {
	private static final long serialVersionUID = 2078434667947691362L;
	public String city = "";
	public String id = "";
	public double lat;
	public double lng;
	public String address = "";
	public String uHead = "";
	public String userName = "";
	public String account = "";
	public String family_alias = "";
	public String dl = "";
	public long location_time;
	public boolean oldType;
	public String token = "";

	public User() {

	}

	/**
	 * Missing keys don't throw: strings become empty, lat and lng become NaN, location_time 0 and
	 * oldType false, so a partial JSON object still builds a user.
	 */
	public User(JSONObject userJsonObj) {
		id = userJsonObj.optString("id");
		uHead = userJsonObj.optString("uHead");
		account = userJsonObj.optString("account");
		userName = userJsonObj.optString("userName");
		city = userJsonObj.optString("city");

		lat = userJsonObj.optDouble("lat");
		lng = userJsonObj.optDouble("lng");

		address = userJsonObj.optString("address");
		location_time = userJsonObj.optLong("location_time");
		oldType = userJsonObj.optBoolean("oldType");
		family_alias = userJsonObj.optString("family_alias");

		dl = userJsonObj.optString("dl");
		token = userJsonObj.optString("token");
	}

}
