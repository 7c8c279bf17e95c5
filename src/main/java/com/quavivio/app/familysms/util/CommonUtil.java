package com.quavivio.app.familysms.util;

public class CommonUtil {

	/**
	 * True for null, blank text, and "null" (what optString gives for a JSON null), so such a
	 * value is never shown or fetched.
	 */
	public static boolean isEmptyString(String str) {
		if (str == null) {
			return true;
		}
		String s = str.trim();
		// Case-insensitive, so "NULL" and " Null " also count as empty.
		return s.length() == 0 || s.equalsIgnoreCase("null");
	}
}
