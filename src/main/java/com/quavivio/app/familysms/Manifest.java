/*
 * Holds, as a constant, the Android permission string for the Baidu location service.
 */
package com.quavivio.app.familysms;

public final class Manifest {

    public static final class permission {

        public static final String BAIDU_LOCATION_SERVICE = "android.permission.BAIDU_LOCATION_SERVICE";

    }
}
