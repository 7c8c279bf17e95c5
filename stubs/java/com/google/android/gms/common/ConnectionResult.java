// Stand-in for Google Play services' ConnectionResult: a client could not connect. The one failure here is
// a device without a location service (LocationClient says so), so the result carries no code.
package com.google.android.gms.common;

public class ConnectionResult {
}
