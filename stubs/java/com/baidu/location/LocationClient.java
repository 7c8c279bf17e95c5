// Stand-in for the Baidu location SDK's LocationClient: hands on to android.location.LocationManager.
// It always listens to the network provider, and with the option's openGps to the GPS receiver too; the last
// known fix (GPS first) is given at once on start and on requestLocation, later fixes as the providers report them
// (every scanSpan ms, or once when scanSpan is under 1000). Fixes reach the listeners on the main thread.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class LocationClient {
	private final LocationManager locationManager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ArrayList<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final LocationListener providerListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			deliver(location);
			if (option.getScanSpan() < 1000) {
				// A single fix was asked for.
				locationManager.removeUpdates(this);
			}
		}

	};

	public LocationClient(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	/** Takes effect on the next start(). */
	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		if (started) {
			return;
		}
		started = true;
		try {
			for (String provider : providers()) {
				if (locationManager.getAllProviders().contains(provider)) {
					locationManager.requestLocationUpdates(provider, Math.max(0, option.getScanSpan()), 0,
							providerListener, Looper.getMainLooper());
				}
			}
		} catch (SecurityException e) {
			// Without the location permission no fix can come.
			return;
		}
		requestLocation();
	}

	public void stop() {
		started = false;
		locationManager.removeUpdates(providerListener);
	}

	public boolean isStarted() {
		return started;
	}

	/** Gives the providers' last known fix (GPS first); returns 0 when asked, 1 when the client is not started. */
	public int requestLocation() {
		if (!started) {
			return 1;
		}
		Location found = null;
		for (String provider : providers()) {
			try {
				if (found == null) {
					found = locationManager.getLastKnownLocation(provider);
				}
			} catch (SecurityException | IllegalArgumentException e) {
				// No permission or no such provider: no fix from it.
			}
		}
		final Location last = found;
		if (last != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (started) {
						deliver(last);
					}
				}
			});
		}
		return 0;
	}

	/** GPS first when openGps; the network provider always. */
	private String[] providers() {
		return option.isOpenGps() ? new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }
				: new String[] { LocationManager.NETWORK_PROVIDER };
	}

	private void deliver(Location location) {
		BDLocation fix = new BDLocation(location);
		for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
			l.onReceiveLocation(fix);
		}
	}
}
