/*
 * Base activity for location-tracking screens. It lazily builds a single Google Play services
 * LocationClient with itself as the connection, failure and location listener, and shares one
 * high-accuracy LocationRequest. Being abstract, it leaves those callbacks to subclasses, which
 * must call setUpLocationClientIfNeeded before touching mLocationClient. It also provides a
 * connectivity check, toast helpers and a screen wake-up helper; the JSON response and coordinate
 * fields are protected state for subclasses.
 */
package com.renrirex.limataxi.taxista;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;
import android.widget.Toast;

import com.renrirex.limataxi.util.ConnectionUtil;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import org.json.JSONObject;

public abstract class BaseActivityServicios extends FragmentActivity 
	implements GooglePlayServicesClient.ConnectionCallbacks,
	GooglePlayServicesClient.OnConnectionFailedListener,
	LocationListener {

	// Constantes -------------------------------------------------------------
	protected static final LocationRequest REQUEST = LocationRequest.create()
			.setInterval(10000) // 10 segundos
			.setFastestInterval(6000) // 6 segundos
			.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

	// Variables --------------------------------------------------------------
	protected LocationClient mLocationClient;
	protected JSONObject jsonObjectResponseAlerta = null;
	protected double latitudVaria = 0.0;
	protected double longitudVaria = 0.0;	

	// Metodos ----------------------------------------------------------------
	protected void setUpLocationClientIfNeeded() {
		// The null check makes repeated calls reuse the first client rather than replacing it.
		if (mLocationClient == null) {
			// Built on the application context, with this activity passed as both the connection
			// callback and the failure listener.
			mLocationClient = new LocationClient(getApplicationContext(), this, this);
		}
	}

	protected boolean hasInternetConnection() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		return ConnectionUtil.isOnline(cm);
	}

	protected void unLockScreenCPU() {
		// The window flag keeps the screen on for as long as this window is visible, independently
		// of the wake lock below.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP makes acquiring the lock switch the screen on.
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "My_App");
		wl.acquire();  // Device ON
		wl.release();  // Device OFF
	}

	protected void showToast(int textId) {
		Toast.makeText(this, textId, Toast.LENGTH_SHORT).show();
	}
	
	protected void showToastString(String text){
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
}
