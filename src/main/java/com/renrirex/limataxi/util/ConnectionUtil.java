package com.renrirex.limataxi.util;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class ConnectionUtil {

	private ConnectionUtil() {}

	/** true solo si hay una red activa y conectada. */
	public static boolean isOnline(final ConnectivityManager cm) {
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected();
	}

}
