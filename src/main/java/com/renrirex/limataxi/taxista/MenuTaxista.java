/*
 * Shows a taxi driver's menu screen with a greeting, the driver's rating and buttons to go
 * available or log out, backed by session data read from SPTaxista. On creation and on every
 * restart it posts a session check to the server; a valid session chains a rating request, and an
 * invalid one wipes stored data and returns to Login. Going available sends the driver id and
 * current coordinates and then switches to Mapa_Espera. Coordinates come from location updates
 * delivered through the base class's location client, with a last-known or fixed fallback. All
 * requests share one Volley queue and one progress dialog.
 */
package com.renrirex.limataxi.taxista;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.renrirex.limataxi.util.Constantes;
import com.renrirex.limataxi.util.Dialogs;
import com.renrirex.limataxi.util.SPTaxista;
import com.google.android.gms.common.ConnectionResult;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuTaxista extends BaseActivityServicios {
/**
 * Session credentials loaded once in cargarNombresYDatos and sent as POST fields by the session,
 * logout and availability requests.
 */
private String token, idSesion, idConductor;
private RatingBar rtgBar;
private TextView lblNombresApellidos;
private Button btnCambiarDisponibilidad,btnCerrarSesion;
/**
 * Shared by every response callback; each parsed response overwrites the previous one, so it holds
 * only the latest reply.
 */
private JSONObject jsonObjectResponse = null;
private ProgressDialog pDialog;
private RequestQueue queue;
//variable del log
private final String TAG = getClass().getSimpleName();
//Tags de los 3 Objetos del JSON
private static final String TAG_SUCCESS = "success";
private static final String TAG_CALIFICACION = "calificacion";
private static final String TAG_MENSAJE = "mensaje";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Credentials must be loaded before validarSesion runs, because its request body reads
		// idSesion, idConductor and token.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_taxista_activity);
		queue = Volley.newRequestQueue(this);

		// --------------------------------
		pDialog = new ProgressDialog(this);
		pDialog.setMessage("...");
		pDialog.setCancelable(false);
		// --------------------------------

		lblNombresApellidos = (TextView) findViewById(R.id.lblNombresApellidos);
		btnCambiarDisponibilidad = (Button) findViewById(R.id.btnCambiarDisponibilidad);
		btnCerrarSesion = (Button) findViewById(R.id.btnCerrarSesion);
		rtgBar = (RatingBar) findViewById(R.id.rtgBarConductor);

		cargarNombresYDatos();
		
		// Validation is asynchronous; the screen stays usable while the request is in flight, and
		// the rating is filled in only after it succeeds.
		validarSesion();

		btnCambiarDisponibilidad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cambiarDisponibilidad();
			}
		});

		btnCerrarSesion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cerrarSesion();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		// Connects the location client each time the screen returns to the foreground; once
		// connected, onConnected subscribes to updates that feed onLocationChanged.
		setUpLocationClientIfNeeded();
		mLocationClient.connect();
		// Called right after connect, before any update can arrive, so on a first start the
		// coordinates usually come from the last known fix or the fallback.
		localizar();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Rechecks the session whenever the activity comes back from being stopped, so a session
		// ended elsewhere sends the driver back to Login.
		validarSesion();
	}
	
	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		if(mLocationClient != null){
			mLocationClient.disconnect();
		}
		// Stops the queue's dispatchers so queued requests are not sent after the activity is
		// gone.
		queue.stop();
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(Location location) {
		// Null fixes are ignored, keeping the previous coordinates.
		if(location != null){
			latitudVaria = location.getLatitude();
			longitudVaria = location.getLongitude();
			Log.d(TAG, latitudVaria + " " + longitudVaria);
		} 
	}
	
	@Override
	public void onConnected(Bundle connectionHint) {
		mLocationClient.requestLocationUpdates(REQUEST,this);
	}
	
	@Override
	public void onDisconnected() {
		// Nothing to do
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	private void cargarNombresYDatos() {
		String bienvenido = getResources().getString(R.string.lbl_bienvenido);
		lblNombresApellidos.setText(bienvenido + " "
				+ SPTaxista.getConductorFullname(this));

		idSesion = SPTaxista.getIdSesion(this);
		idConductor = SPTaxista.getIdConductor(this);
		token =  SPTaxista.getToken(this);
	}

	private void localizar(){
		// A zero latitude or longitude means no fix yet; once onLocationChanged has stored real
		// coordinates, this lookup is skipped.
		if(latitudVaria == 0 || longitudVaria == 0){
			// Obtenemos una referencia al LocationManager
			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setAltitudeRequired(true);
			// Passing true limits the choice to enabled providers; if none is enabled, provider is
			// null and the fallback below is used.
			String provider = lm.getBestProvider(criteria,true);
			// Obtenemos la última posición conocida
			Location location = provider != null ? lm.getLastKnownLocation(provider) : null;
			// Usamos la última posición conocida o una posición por defecto
			if(location!=null){
				latitudVaria = location.getLatitude();
				longitudVaria = location.getLongitude();
				Log.d(TAG,"Posicion encontrada");
			}else{
				// Fixed fallback coordinates, sent as the driver's position if no fix exists when
				// availability is requested.
				latitudVaria = -12.0123456789;
				longitudVaria = -77.0987654321;
				Log.d(TAG, "Posicion no encontrada");
			}
		}
	}

	/**
	 * Asks the server to mark this driver available; only on a "true" reply does the screen give
	 * way to Mapa_Espera, otherwise the server's message is shown and the menu stays.
	 */
	private void cambiarDisponibilidad() {
		if (hasInternetConnection()) {

			pDialog.setMessage(getResources().getString(
					R.string.msj_cambiando_disponibilidad));
			showProgressDialog();

			StringRequest str = new StringRequest(Request.Method.POST,
					Constantes.CONSULTA_ACTIVAR_TAXISTA,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							try {
								jsonObjectResponse = new JSONObject(response);

								// Obtenemos los valores
								Log.d(TAG, response);
								if (jsonObjectResponse
										.getString(TAG_SUCCESS).equals("true")) {

									startActivity(new Intent(
											MenuTaxista.this, Mapa_Espera.class));
									Log.d(TAG, "Disponibilidad activada");
									// Finishing removes the menu from the back stack, so leaving
									// Mapa_Espera does not return here.
									finish();

								} else {

									String mensaje = jsonObjectResponse
											.getString(TAG_MENSAJE);
									showToastString(mensaje);
									Log.d(TAG, "Disponibilidad no activada");
								}
							} catch (JSONException e) {
								showToast(R.string.msj_error_conexion);
							}
							hideProgressDialog();
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// Network errors and timeouts only close the dialog; no message is
							// shown to the driver.
							hideProgressDialog();
						}
					}) {
				// Volley calls this when it builds the body, so the coordinates sent are the
				// latest ones at send time, not at the click; with the fallback the body carries
				// latitud=-12.0123456789.
				protected Map<String, String> getParams() {

					Map<String, String> params = new HashMap<String, String>();

					params.put("idConductor",
							idConductor);
					params.put("latitud",
							latitudVaria + "");
					params.put("longitud",
							longitudVaria + "");

					return params;
				}
			};

			// Timeout comes from Constantes.TIMEOUT in seconds, converted to milliseconds; a value
			// of 15 gives 15000 ms per attempt before Volley's default retries.
			str.setRetryPolicy(new DefaultRetryPolicy(
					(int) TimeUnit.SECONDS.toMillis(Constantes.TIMEOUT),
					DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
					DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			// Caching is disabled so every call reaches the server.
			str.setShouldCache(false);
			queue.add(str);

		} else {
			// Without a connection no request is made; a dialog from Dialogs is shown instead.
			AlertDialog.Builder builder = new Dialogs().dialogoSalir(this);
			builder.show();
		}
	}

	// Este metodo obtiene la puntuacion y lo llena en el RatinBar.
	private void jsonObtenerPuntuacion() {

		// Runs only after a successful session check. It does not show the dialog itself; it
		// reuses the one validarSesion left open and only changes its message.
		if (hasInternetConnection()) {

			pDialog.setMessage(getResources().getString(
					R.string.msj_obteniendo_puntuacion));

			StringRequest str = new StringRequest(Request.Method.POST,
					Constantes.CONSULTAR_PUNTUACION,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							try {
								jsonObjectResponse = new JSONObject(response);

								// Obtenemos los valores
								Log.d(TAG, response);
								if (jsonObjectResponse
										.getString(TAG_SUCCESS).equals("true")) {

									double punt = jsonObjectResponse
											.getDouble(TAG_CALIFICACION);
									llenarRatingBar((float) punt);

									Log.d(TAG, "Puntuacion obtenida");

								} else {

									String mensaje = jsonObjectResponse
											.getString(TAG_MENSAJE);
									showToastString(mensaje);
									Log.d(TAG, "Puntuacion no obtenida");
									// A "false" reply shows the server message and closes the
									// menu.
									finish();
								}
							} catch (JSONException e) {
								// A malformed reply shows a connection error but leaves the screen
								// open with an empty rating.
								showToast(R.string.msj_error_conexion);
							}
							hideProgressDialog();
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							hideProgressDialog();
						}
					}) {
				protected Map<String, String> getParams() {

					Map<String, String> params = new HashMap<String, String>();

					params.put("idConductor",
							idConductor);

					return params;
				}
			};

			str.setRetryPolicy(new DefaultRetryPolicy(
					(int) TimeUnit.SECONDS.toMillis(Constantes.TIMEOUT),
					DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
					DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			str.setShouldCache(false);
			queue.add(str);

		} else {
			AlertDialog.Builder builder = new Dialogs().dialogoSalir(this);
			builder.show();
		}
	}

	private void llenarRatingBar(float puntuacion) {
		rtgBar.setRating(puntuacion);
	}

	/**
	 * Ends the session on the server with the same three credentials used for validation; local
	 * data is cleared only after the server answers "true".
	 */
	private void cerrarSesion() {
		if (hasInternetConnection()) {

			pDialog.setMessage(getResources().getString(
					R.string.msj_cerrando_sesion));
			showProgressDialog();

			StringRequest str = new StringRequest(Request.Method.POST,
					Constantes.CERRAR_SESION_TAXISTA,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							try {
								jsonObjectResponse = new JSONObject(response);

								// Obtenemos los valores
								Log.d(TAG, response);
								if (jsonObjectResponse
										.getString(TAG_SUCCESS).equals("true")) {

									eliminarSharedPreferences(R.string.msj_sesion_eliminada);
									Log.d(TAG, "Cierre de sesion correcto");

								} else {

									// On a "false" reply the driver stays logged in on this
									// screen, with no message shown.
									Log.d(TAG, "Cierre de sesion fallido");
								}
							} catch (JSONException e) {
								showToast(R.string.msj_error_conexion);
							}
							hideProgressDialog();
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							hideProgressDialog();
						}
					}) {
				protected Map<String, String> getParams() {

					Map<String, String> params = new HashMap<String, String>();

					params.put("idSesion",
							idSesion);
					params.put("idConductor",
							idConductor);
					params.put("token",
							token);

					return params;
				}
			};

			str.setRetryPolicy(new DefaultRetryPolicy(
					(int) TimeUnit.SECONDS.toMillis(Constantes.TIMEOUT),
					DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
					DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			str.setShouldCache(false);
			queue.add(str);

		} else {
			AlertDialog.Builder builder = new Dialogs().dialogoSalir(this);
			builder.show();
		}
	}

	/**
	 * Clears the stored driver data before opening Login, so Login starts without credentials; the
	 * toast uses the given string resource id.
	 */
	private void eliminarSharedPreferences(int mensaje) {
		SPTaxista.deleteSharedPreferences(this);
		Log.d(TAG, "SP eliminado");
		startActivity(new Intent(this, Login.class));
		Toast.makeText(this, mensaje, Toast.LENGTH_SHORT).show();
		finish();
	}

	/**
	 * Sends the stored credentials to the server. On "true" it chains jsonObtenerPuntuacion
	 * without closing the dialog. On "false" it clears stored data and returns to Login.
	 */
	private void validarSesion() {

		if (hasInternetConnection()) {

			pDialog.setMessage(getResources().getString(
					R.string.msj_validando_sesion));
			showProgressDialog();

			StringRequest str = new StringRequest(Request.Method.POST,
					Constantes.VALIDAR_SESION_TAXISTA, new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							try {
								jsonObjectResponse = new JSONObject(response);

								// Obtenemos los valores
								Log.d(TAG, response);
								if (jsonObjectResponse
										.getString(TAG_SUCCESS).equals("true")) {
									
									Log.d(TAG, "Sesion encontrada");
									jsonObtenerPuntuacion();

								} else {
									
									Log.d(TAG, "Sesion no encontrada");

									// Closed before leaving, because eliminarSharedPreferences
									// finishes the activity.
									hideProgressDialog();
									eliminarSharedPreferences(R.string.msj_sesion_no_encontrada);
								}
							} catch (JSONException e) {
								// A parse error closes the dialog here, since the success path's
								// rating request is never made.
								hideProgressDialog();
								showToast(R.string.msj_error_conexion);
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							hideProgressDialog();
						}
					}) {
				protected Map<String, String> getParams() {

					Map<String, String> params = new HashMap<String, String>();

					params.put("idSesion",
							idSesion);
					params.put("idConductor",
							idConductor);
					params.put("token",
							token);

					return params;
				}
			};

			str.setRetryPolicy(new DefaultRetryPolicy(
					(int) TimeUnit.SECONDS.toMillis(Constantes.TIMEOUT),
					DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
					DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			str.setShouldCache(false);
			queue.add(str);

		} else {
			AlertDialog.Builder builder = new Dialogs().dialogoSalir(this);
			builder.show();
		}
	}

	/* ---------------------------------------------------------------METODOS DEL PDIALOG */
	private void showProgressDialog() {
		pDialog.show();
	}

	private void hideProgressDialog() {
		// Checked because several callbacks hide the dialog; a call when it is already closed, or
		// was never shown, does nothing.
		if (pDialog.isShowing()) {
			pDialog.dismiss();
		}

	}
}
