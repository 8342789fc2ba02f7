/*
 * Routes log messages to android.util.Log under a fixed or caller-given tag, but every method
 * checks IS_ENABLED first, so with it false all calls do nothing.
 */
package com.renrirex.limataxi.util;

/**
 * 
 *         Clase utilitaria que permite loggear.
 *         <p>
 *         Poner IS_ENABLED en true para que se imprima en el log.
 */
public final class AppLogger {

	private static final boolean IS_ENABLED = false;
	private static final String LOG_TAG = "tutaxi-taxista";

	private AppLogger() {}

	/**
	 * Logs the exception with its stack trace at warning level under LOG_TAG, while the other
	 * methods use error level.
	 */
	public static void logException(final Exception exception) {
		if (IS_ENABLED) {
			android.util.Log.w(LOG_TAG, exception);
		}
	}

	public static void logError(final String msg) {
		if (IS_ENABLED) {
			android.util.Log.e(LOG_TAG, msg);
		}
	}

	public static void logWithTag(final String tag, final String msg) {
		if (IS_ENABLED) {
			android.util.Log.e(tag, msg);
		}
	}

	public static void logWebService(final String msg) {
		if (IS_ENABLED) {
			android.util.Log.e("webservice", msg);
		}
	}

}
