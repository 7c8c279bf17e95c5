/*
 * Adds private user ID and head fields to the base response, and sets no values from JSON.
 */
package com.quavivio.app.familysms.parse;

public class GetUserHeadJSONResponse extends JSONResponse {

	private String userID;
	private String userHead;

}
