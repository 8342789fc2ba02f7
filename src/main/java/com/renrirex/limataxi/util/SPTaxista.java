/*
 * Stores the logged-in driver's session id, driver id, token and names as strings in its own
 * private preferences file, conductor. Like SPCliente, its getters return null for absent keys and
 * its setters write synchronously through setString.
 */
package com.renrirex.limataxi.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class SPTaxista {

	private final static String PREF_ID_SESION = "idSesion";
	private final static String PREF_ID_CONDUCTOR = "idConductor";
	private final static String PREF_TOKEN = "token";
	private final static String PREF_NOMBRES = "nombres";
	private final static String PREF_APELLIDOS = "apellidos";

	/**
	 * Separate from the cliente file, so deleteSharedPreferences here leaves client data in place.
	 */
	private static final String SHARED_PREF_NAME = "conductor";

	private static SharedPreferences getPrefs(final Context context) {
		return context.getSharedPreferences(SHARED_PREF_NAME,
				Activity.MODE_PRIVATE);
	}

	public static String getIdSesion(final Context context) {
		return getPrefs(context).getString(PREF_ID_SESION, null);
	}

	public static void setIdSesion(final Context context, final String value) {
		SPTaxista.setString(context, PREF_ID_SESION, value);
	}

	public static String getIdConductor(final Context context) {
		return getPrefs(context).getString(PREF_ID_CONDUCTOR, null);
	}

	public static void setIdConductor(final Context context, final String value) {
		SPTaxista.setString(context, PREF_ID_CONDUCTOR, value);
	}

	/**
	 * Returns null until setToken has run, or after the file is cleared.
	 */
	public static String getToken(final Context context) {
		return getPrefs(context).getString(PREF_TOKEN, null);
	}

	public static void setToken(final Context context, final String value) {
		SPTaxista.setString(context, PREF_TOKEN, value);
	}

	public static String getNombres(final Context context) {
		return getPrefs(context).getString(PREF_NOMBRES, null);
	}

	public static void setNombres(final Context context, final String value) {
		SPTaxista.setString(context, PREF_NOMBRES, value);
	}

	public static String getApellidos(final Context context) {
		return getPrefs(context).getString(PREF_APELLIDOS, null);
	}

	public static void setApellidos(final Context context, final String value) {
		SPTaxista.setString(context, PREF_APELLIDOS, value);
	}

	/**
	 * Same join as the client version: nombres "X" and apellidos "Y" give "X Y", while unset names
	 * give "null null".
	 */
	public static String getConductorFullname(final Context context) {
		StringBuilder sb = new StringBuilder();
		sb.append(SPTaxista.getNombres(context));
		sb.append(" ");
		sb.append(SPTaxista.getApellidos(context));
		return sb.toString();
	}

	/**
	 * commit() writes before returning; its boolean result is dropped, so a failed write is not
	 * reported.
	 */
	private static void setString(final Context context, final String key,
			final String value) {
		SPTaxista.getPrefs(context).edit().putString(key, value).commit();
	}

	/**
	 * Clears all five keys at once, leaving every getter returning null.
	 */
	public static void deleteSharedPreferences(final Context context) {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREF_NAME,
				Activity.MODE_PRIVATE);
		sp.edit().clear().commit();
	}

}
