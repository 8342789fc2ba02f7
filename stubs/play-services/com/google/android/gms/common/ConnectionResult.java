/*
 * Stand-in for Google Play services' ConnectionResult: the app only receives it in
 * onConnectionFailed, which this stand-in's LocationClient never has cause to call.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
}
