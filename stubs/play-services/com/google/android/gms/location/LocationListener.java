/*
 * Stand-in for Google Play services' LocationListener: only the members that this app uses.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
