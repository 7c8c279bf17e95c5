/*
 * Holds app-wide constants plus a few mutable static settings that other code reads. The 40-second
 * and 3-minute notes show that interval values are in milliseconds.
 */
package com.quavivio.app.familysms;

import android.os.Environment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class AppConstant {
    public static boolean DEBUG = false;
    
    public static final int SO_LINGER_TIMEOUT = 3000;
    public static final int SO_TIMEOUT = 20000;
    public static final int CONNECTION_TIMEOUT = 30000;
    public static final int BUFFER_SIZE = 1024;
    
    public static final String PREFERENCE = "prefer_quavivio";
    public static final String TEMP_PATH = "/quavivio/family/";
    
    /**
     * Resolved once, when the class is first loaded, by appending a folder to the external storage
     * path.
     */
    public static final String DIR_QUAVIVIO = Environment.getExternalStorageDirectory().getPath()
      + "/quavivio";
    /**
     * Writes dash-separated fields from year down to second, so the text has no spaces or colons.
     */
    public static DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    
    public static final int MAP_NORMAL = 0;
    public static final int MAP_SATELLITE = 1;
    
    public static final int LOCATION_CHECK_DISTANCE = 50;
    
    public static final String DATABASE_NAME = "family.db";
    
    public static final int MAX_TRY_SEND = 3;
    
    public static final int TRY_SEND_INTERVAL = 40000; // 40 seconds
    
    public static final int MAX_UPDATE_LOCATION_INTERVAL = 180000; // 3 minutes
}
