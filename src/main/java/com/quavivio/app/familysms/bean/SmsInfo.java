/*
 * Plain holder of one message's date, number, body, name and type.
 */
package com.quavivio.app.familysms.bean;

public class SmsInfo {
	public String date;
	public String phoneNumber;
	public String smsbody;
	public String name;
	public String type;
}
