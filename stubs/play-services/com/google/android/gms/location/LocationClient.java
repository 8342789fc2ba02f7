/*
 * Stand-in for Google Play services' LocationClient, which no registry here serves. It hands
 * on to the platform's LocationManager: connect() reports onConnected, requestLocationUpdates
 * delivers the device's fixes to the listener at the request's interval, disconnect() stops them.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks;
import com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener;

import java.util.HashMap;
import java.util.Map;

public class LocationClient {

	private final LocationManager locationManager;
	private final ConnectionCallbacks connectionCallbacks;
	private final Map<LocationListener, android.location.LocationListener> listeners =
			new HashMap<LocationListener, android.location.LocationListener>();
	private boolean connected;

	public LocationClient(Context context, ConnectionCallbacks connectionCallbacks,
			OnConnectionFailedListener connectionFailedListener) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.connectionCallbacks = connectionCallbacks;
	}

	public void connect() {
		if (!connected) {
			connected = true;
			connectionCallbacks.onConnected(null);
		}
	}

	public void disconnect() {
		for (android.location.LocationListener platformListener : listeners.values()) {
			locationManager.removeUpdates(platformListener);
		}
		listeners.clear();
		if (connected) {
			connected = false;
			connectionCallbacks.onDisconnected();
		}
	}

	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		android.location.LocationListener platformListener = listeners.get(listener);
		if (platformListener == null) {
			platformListener = listener::onLocationChanged;
			listeners.put(listener, platformListener);
		}
		String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
				? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		locationManager.requestLocationUpdates(provider, request.interval, 0,
				platformListener, Looper.getMainLooper());
	}
}
