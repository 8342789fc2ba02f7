/*
 * Keeps the current client and trip data, all as strings, in the private preferences file named
 * cliente, with one getter and setter pair per key. Every getter opens the file through getPrefs
 * and returns null when the key was never written or after deleteSharedPreferences. Every setter
 * goes through setString, which writes synchronously. Coordinates and the fare are stored as text,
 * so callers must parse them. The file is separate from the one SPTaxista uses, so clearing one
 * never touches the other.
 */
package com.renrirex.limataxi.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class SPCliente {

	/**
	 * Key names inside the cliente file; changing one orphans values already saved under the old
	 * name.
	 */
	private final static String PREF_EMPRESA = "empresa";
	private final static String PREF_PASAJERO = "pasajero";
	private final static String PREF_ORIGEN_NOMBRE = "origen";
	private final static String PREF_ORIGEN_LAT = "latOrigen";
	private final static String PREF_ORIGEN_LON = "lonOrigen";
	private final static String PREF_ORIGEN_REFERENCIA = "refOrigen";
	private final static String PREF_DESTINO_NOMBRE = "destino";
	private final static String PREF_DESTINO_REFERENCIA = "refDestino";
	private final static String PREF_TIPO_SERVICIO = "tipoServicio";
	private final static String PREF_TARIFA = "tarifa";
	private final static String PREF_CORREO = "clienteCorreo";
	private final static String PREF_NOMBRES = "clienteNombres";
	private final static String PREF_APELLIDOS = "clienteApellidos";
	private final static String PREF_CELULAR = "clienteCelular";
	private final static String PREF_TIPO_CLIENTE = "tipoCliente";

	private final static String PREF_ID_SERVICIO = "idServicio";

	private static final String SHARED_PREF_NAME = "cliente";

	/**
	 * Looks the file up on every call instead of caching it, so each method needs a live Context;
	 * MODE_PRIVATE keeps the file to this app.
	 */
	private static SharedPreferences getPrefs(final Context context) {
		return context.getSharedPreferences(SHARED_PREF_NAME,
				Activity.MODE_PRIVATE);
	}

	public static String getEmpresa(final Context context) {
		return getPrefs(context).getString(PREF_EMPRESA, null);
	}

	/**
	 * Each setter overwrites any earlier value for its key, with no merge or history.
	 */
	public static void setEmpresa(final Context context, final String value) {
		SPCliente.setString(context, PREF_EMPRESA, value);
	}	

	public static String getPasajero(final Context context) {
		return getPrefs(context).getString(PREF_PASAJERO, null);
	}

	public static void setPasajero(final Context context, final String value) {
		SPCliente.setString(context, PREF_PASAJERO, value);
	}
	
	public static String getOrigen(final Context context) {
		return getPrefs(context).getString(PREF_ORIGEN_NOMBRE, null);
	}

	public static void setOrigen(final Context context, final String value) {
		SPCliente.setString(context, PREF_ORIGEN_NOMBRE, value);
	}
	
	/**
	 * Latitude is saved as the caller's text, for example "-12.05", and returned unchanged; a
	 * malformed value is only noticed by whoever parses it.
	 */
	public static String getOrigenLat(final Context context) {
		return getPrefs(context).getString(PREF_ORIGEN_LAT, null);
	}

	public static void setOrigenLat(final Context context, final String value) {
		SPCliente.setString(context, PREF_ORIGEN_LAT, value);
	}
	
	public static String getOrigenLon(final Context context) {
		return getPrefs(context).getString(PREF_ORIGEN_LON, null);
	}

	public static void setOrigenLon(final Context context, final String value) {
		SPCliente.setString(context, PREF_ORIGEN_LON, value);
	}
	
	public static String getOrigenRef(final Context context) {
		return getPrefs(context).getString(PREF_ORIGEN_REFERENCIA, null);
	}

	public static void setOrigenRef(final Context context, final String value) {
		SPCliente.setString(context, PREF_ORIGEN_REFERENCIA, value);
	}
	
	public static String getDestino(final Context context) {
		return getPrefs(context).getString(PREF_DESTINO_NOMBRE, null);
	}

	public static void setDestino(final Context context, final String value) {
		SPCliente.setString(context, PREF_DESTINO_NOMBRE, value);
	}
	
	public static String getDestinoRef(final Context context) {
		return getPrefs(context).getString(PREF_DESTINO_REFERENCIA, null);
	}

	public static void setDestinoRef(final Context context, final String value) {
		SPCliente.setString(context, PREF_DESTINO_REFERENCIA, value);
	}
	
	public static String getTipoServicio(final Context context) {
		return getPrefs(context).getString(PREF_TIPO_SERVICIO, null);
	}

	public static void setTipoServicio(final Context context, final String value) {
		SPCliente.setString(context, PREF_TIPO_SERVICIO, value);
	}
	
	/**
	 * The fare is likewise kept as text with no numeric check.
	 */
	public static String getTarifa(final Context context) {
		return getPrefs(context).getString(PREF_TARIFA, null);
	}

	public static void setTarifa(final Context context, final String value) {
		SPCliente.setString(context, PREF_TARIFA, value);
	}	

	public static String getCorreo(final Context context) {
		return getPrefs(context).getString(PREF_CORREO, null);
	}

	public static void setCorreo(final Context context, final String value) {
		SPCliente.setString(context, PREF_CORREO, value);
	}
	
	public static String getNombres(final Context context) {
		return getPrefs(context).getString(PREF_NOMBRES, null);
	}

	public static void setNombres(final Context context, final String value) {
		SPCliente.setString(context, PREF_NOMBRES, value);
	}
	
	public static String getApellidos(final Context context) {
		return getPrefs(context).getString(PREF_APELLIDOS, null);
	}

	public static void setApellidos(final Context context, final String value) {
		SPCliente.setString(context, PREF_APELLIDOS, value);
	}
	
	public static String getCelular(final Context context) {
		return getPrefs(context).getString(PREF_CELULAR, null);
	}

	public static void setCelular(final Context context, final String value) {
		SPCliente.setString(context, PREF_CELULAR, value);
	}
	
	public static String getTipoCliente(final Context context) {
		return getPrefs(context).getString(PREF_TIPO_CLIENTE, null);
	}

	public static void setTipoCliente(final Context context, final String value) {
		SPCliente.setString(context, PREF_TIPO_CLIENTE, value);
	}
	
	/**
	 * Returns null when no service id has been saved, so callers must handle a missing id.
	 */
	public static String getIdServicio(final Context context) {
		return getPrefs(context).getString(PREF_ID_SERVICIO, null);
	}

	public static void setIdServicio(final Context context, final String value) {
		SPCliente.setString(context, PREF_ID_SERVICIO, value);
	}
	
	/**
	 * Joins first and last names with one space, so "Ana" and "Ruiz" give "Ana Ruiz";
	 * StringBuilder appends a missing value as the text "null", so an empty file yields "null
	 * null".
	 */
	public static String getClienteFullname(final Context context) {
		StringBuilder sb = new StringBuilder();
		sb.append(SPCliente.getNombres(context));
		sb.append(" ");
		sb.append(SPCliente.getApellidos(context));
		return sb.toString();
	}

	/**
	 * commit() blocks until the value is written and returns a success flag that is ignored here,
	 * so a failed write goes unnoticed.
	 */
	private static void setString(final Context context, final String key,
			final String value) {
		SPCliente.getPrefs(context).edit().putString(key, value).commit();
	}

	/**
	 * Removes every key in the cliente file at once, leaving all getters to return null; it
	 * repeats the getPrefs lookup rather than calling it.
	 */
	public static void deleteSharedPreferences(final Context context) {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREF_NAME,
				Activity.MODE_PRIVATE);
		sp.edit().clear().commit();
	}

}
