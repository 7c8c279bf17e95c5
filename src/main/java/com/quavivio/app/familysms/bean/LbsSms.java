package com.quavivio.app.familysms.bean;

import android.util.Log;

import java.util.ArrayList;

/*
 * Parses a location SMS made of rows "key:value":
 * gps:lng,lat
 * lbs:mcc,mnc;lac,ci,rssi(main cell);lac,ci,rssi(near cells)...
 * battery:...
 * imei:...
 * type:...
 */
public class LbsSms {
	public double lat;
	public double lng;
	public String battery;
	public String imei;
	public String type;
	public int mcc=0;
	public int mnc=0;
	public LbsCell mainLbsCel;
	public ArrayList<LbsCell> arrayListNearCell=new ArrayList<LbsCell>();
	public String phoneNum;
	private String strGPS;
	private String strLBS;
	public LbsSms(String sms){		
		// Rows are fixed by position, not by key, so an SMS with fewer than five lines throws
		// ArrayIndexOutOfBoundsException.
		String []rows=sms.split("\n");
		setGps(getContent(rows[0]));
		setLbs(getContent(rows[1]));
		battery=getContent(rows[2]);
		imei=getContent(rows[3]);
		type=getContent(rows[4]);
	}
	
	/**
	 * Reads only the gps and lbs rows; battery, imei and type stay null, and smsbody is not used.
	 */
	public LbsSms(String sms,String smsbody){
		
		String []rows=sms.split("\n");
		setGps(getContent(rows[0]));
		
		Log.v("","lbs rows[1])-->"+rows[1]);
		setLbs(getContent(rows[1]));
		
		
	}
	
	private void setGps(String gps){
		// The gps value is "lng,lat", so longitude comes first: "34.2,-2.3" gives lng 34.2 and lat
		// -2.3. An empty gps row (no fix) leaves lat and lng at 0.
		String []data=gps.split(",");
		if(!gps.equals("")){
			this.lat=Double.valueOf(data[1]);
			this.lng=Double.valueOf(data[0]);
		}
		this.strGPS=gps;
	}
	
	/**
	 * Get resolve gps string ,example :(-2.323223323,34.232312)
	 * @return gps string
	 */
	public String getGps(){
		return strGPS;
	}
	
	/**
	 * Get resolve lbs string, example:(mcc,mnc;[main_lac,main_ci..,....])
	 * @return lbs string
	 */
	public String getLbs(){
		return strLBS;
	}
	
	private void setLbs(String lbs) {
		
		strLBS=lbs;
		Log.v("","lbs-->"+lbs);
		// An empty lbs row leaves mcc and mnc at 0, mainLbsCel null and the neighbour list empty.
		if(lbs.equals(""))
			return;
		String [] lbsdata=lbs.split(";");
		for(int i=0;i<lbsdata.length;++i){
			// Segment 0 is "mcc,mnc", segment 1 the main cell, and every later segment a neighbour
			// cell.
			if(i==0){
				String []data=lbsdata[i].split(",");
				this.mcc=Integer.valueOf(data[0]);
				this.mnc=Integer.valueOf(data[1]);
			}else if(i==1){
				
				mainLbsCel=new LbsCell(lbsdata[i]);
			}else{
				LbsCell lbsCell=new LbsCell(lbsdata[i]);
				// Neighbours with lac or ci of zero or below are dropped; the main cell is kept
				// whatever its values.
				if(lbsCell.ci>0 && lbsCell.lac>0)
				arrayListNearCell.add(lbsCell);
			}
		}
	}

	private String getContent(String str){
		// Only the text between the first and second colon is returned, so a value holding a colon
		// is cut short.
		String [] strList=str.split(":");
		if(strList.length<2)
			return "";
		return strList[1];
	}

	@Override
	public String toString() {
		String str="";
		// The main cell is printed only when neighbours exist, which also keeps a null mainLbsCel
		// from being read when there are none.
		if(arrayListNearCell.size()==0)
			str= "LbsSms [lat=" + lat + ", lng=" + lng + ", battery=" + battery
					+ ", imei=" + imei + ", type=" + type + ", mcc=" + mcc
					+ ", mnc=" + mnc ;
		else
			str  = "LbsSms [lat=" + lat + ", lng=" + lng + ", battery=" + battery
				+ ", imei=" + imei + ", type=" + type + ", mcc=" + mcc
				+ ", mnc=" + mnc + ", lac=" + mainLbsCel.lac + ", ci=" + mainLbsCel.ci + ", rssi="+mainLbsCel.rssi +"]";
		for(LbsCell lbsCell:this.arrayListNearCell){
			str+=lbsCell.toString()+"\n";
		}
		return str;
	}	
	
}
