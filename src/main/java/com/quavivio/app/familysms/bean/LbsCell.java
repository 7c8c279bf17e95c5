/*
 * Holds one cell tower reading parsed from a "lac,ci,rssi" string, so "4301,20123,-70" gives lac
 * 4301, ci 20123 and rssi -70.
 */
package com.quavivio.app.familysms.bean;

public class LbsCell {
	public int lac=0;
	public int ci=0;
	public int rssi=0;
	public LbsCell(String cellLbs){
		String []data=cellLbs.split(",");
		this.lac=Integer.valueOf(data[0]);
		this.ci=Integer.valueOf(data[1]);
		this.rssi=Integer.valueOf(data[2]);
	}
	@Override
	public String toString() {
		return "LbsCell [lac=" + lac + ", ci=" + ci + ", rssi=" + rssi + "]";
	}

}
