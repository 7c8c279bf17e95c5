// Stand-in for Google Play services' LocationClient (fused location): hands the work on to Android's
// LocationManager. connect() answers on the main thread with onConnected (or onConnectionFailed when the
// device has no location service); requestLocationUpdates asks LocationManager for fixes from GPS for
// PRIORITY_HIGH_ACCURACY, else from the network provider.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient {
	private final LocationManager locationManager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks;
	private final GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener;
	private final Map<LocationListener, android.location.LocationListener> requests =
			new HashMap<LocationListener, android.location.LocationListener>();
	private boolean connecting;
	private boolean connected;

	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
			GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.connectionCallbacks = connectionCallbacks;
		this.connectionFailedListener = connectionFailedListener;
	}

	public void connect() {
		if (connected || connecting) {
			return;
		}
		connecting = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!connecting) {
					return; // disconnected before the answer
				}
				connecting = false;
				if (locationManager == null) {
					if (connectionFailedListener != null) {
						connectionFailedListener.onConnectionFailed(
								new ConnectionResult());
					}
					return;
				}
				connected = true;
				if (connectionCallbacks != null) {
					connectionCallbacks.onConnected(null);
				}
			}
		});
	}

	public boolean isConnected() {
		return connected;
	}

	/** Ends every location request of this client. */
	public void disconnect() {
		connecting = false;
		if (!connected) {
			return;
		}
		connected = false;
		for (android.location.LocationListener forward : requests.values()) {
			locationManager.removeUpdates(forward);
		}
		requests.clear();
	}

	public void unregisterConnectionCallbacks(GooglePlayServicesClient.ConnectionCallbacks callbacks) {
		if (connectionCallbacks == callbacks) {
			connectionCallbacks = null;
		}
	}

	/** Asks for fixes for the listener (a second request for the same listener replaces the first). */
	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		if (!connected) {
			throw new IllegalStateException("Not connected. Call connect() and wait for onConnected().");
		}
		String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
				? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		if (!locationManager.getAllProviders().contains(provider)) {
			provider = LocationManager.GPS_PROVIDER.equals(provider)
					? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
		}
		android.location.LocationListener old = requests.remove(listener);
		if (old != null) {
			locationManager.removeUpdates(old);
		}
		android.location.LocationListener forward = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		requests.put(listener, forward);
		locationManager.requestLocationUpdates(provider, request.fastestInterval, request.smallestDisplacement,
				forward, Looper.getMainLooper());
		// Like the fused provider, a fix the device already has is handed on at once.
		final Location last = locationManager.getLastKnownLocation(provider);
		if (last != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (connected && requests.containsKey(listener)) {
						listener.onLocationChanged(last);
					}
				}
			});
		}
	}
}
