/*
 * Lets the taxi driver record how the passenger pays for the current service: cash, or a voucher
 * with a code. When the client type is "1", the voucher option is hidden and cash is registered as
 * soon as the screen is created. If payment registration succeeds, a second POST sets the request
 * state to 0. If that also succeeds, the stored client data is cleared and the waiting screen
 * opens. Meanwhile a Handler reposts a Runnable every INTERVAL milliseconds until onDestroy; it
 * sends the driver's coordinates, which the location callbacks and a last-known-location fallback
 * keep current.
 */
package com.renrirex.limataxi.taxista;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.renrirex.limataxi.util.SPCliente;
import com.renrirex.limataxi.util.SPTaxista;
import com.renrirex.limataxi.webservices.WebServices;
import com.google.android.gms.common.ConnectionResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Mapa_TipoPago extends BaseActivityServicios {

	private RadioGroup radioGroup;
	private RadioButton rdVale;
	/**
	 * Id of the radio button checked at the last press of the accept button; elegirTipoPago maps
	 * it to a payment type.
	 */
	private int checkRadioButton;
	private EditText edtVale;
	private Button btnAceptarPago;

	/**
	 * Shared by both Volley listeners, and overwritten by whichever response arrives last.
	 */
	private JSONObject jsonObjectResponse = null;
	/**
	 * Kept apart from jsonObjectResponse so the background position task never overwrites a
	 * payment or state response.
	 */
	private JSONObject jsonObjectResponsePosicion = null;

	private String idConductor;
	private String idServicio;

	private ProgressDialog pDialog;
	private RequestQueue queue;

	/****** PARA ACTUALIZAR UBICACIÓN ******/
	private Handler mHandler = new Handler();

	// Number of milliseconds
	private static final int INTERVAL = 1000 * 15;

	/******* MÉTODOS DE RESPUESTA JSON ********/
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_MENSAJE = "mensaje";

	private final String TAG = getClass().getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.servicio_tipo_de_pago);
		// One queue carries both POST requests and is stopped in onDestroy.
		queue = Volley.newRequestQueue(this);
		Log.d(TAG, "onCreate");

		/******** PROGRESS DIALOG ********/
		pDialog = new ProgressDialog(Mapa_TipoPago.this);
		// Placeholder text only; each request sets its own message before showing the dialog.
		pDialog.setMessage("...");
		// The driver cannot dismiss it while a request runs; it closes only through
		// hideProgressDialog.
		pDialog.setCancelable(false);

		/******* INICIALIZAR VIEWS *******/
		btnAceptarPago = (Button) findViewById(R.id.btnAceptarPago);
		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		edtVale = (EditText) findViewById(R.id.edtVale);
		rdVale = (RadioButton) findViewById(R.id.rdVale);

		/****** MÉTODOS *******/
		unLockScreenCPU();
		// Must run before detectarTipoCliente, which may call registrarTipoPago at once, and its
		// request parameters read idConductor and idServicio.
		cargarDatos();
		// The first position post runs one INTERVAL after creation, not immediately.
		detectarTipoCliente();

		// Schedule the periodic position update
		mHandler.postDelayed(actualizacionposicion, INTERVAL);

		/********* ONCLICKS *********/
		btnAceptarPago.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				elegirTipoPago();
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		// Connecting on every resume makes onConnected request updates again; localizar then fills
		// in a last known fix if none has arrived yet.
		setUpLocationClientIfNeeded();
		mLocationClient.connect();
		localizar();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.d(TAG, "onRestart");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		// quita la llamada Runnable del Handler
		mHandler.removeCallbacks(actualizacionposicion);
		// Guarded because the client is only built in onResume through
		// setUpLocationClientIfNeeded.
		if (mLocationClient != null) {
			mLocationClient.disconnect();
		}
		// Stopped after the handler callbacks are removed, so no new position posts start on a
		// destroyed activity.
		queue.stop();
		super.onDestroy();
	}

	/*********** MÉTODOS ************/

	private void cargarDatos() {
		idConductor = SPTaxista.getIdConductor(this);
		idServicio = SPCliente.getIdServicio(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		// A null fix leaves the previous coordinates in place.
		if (location != null) {
			latitudVaria = location.getLatitude();
			longitudVaria = location.getLongitude();
			Log.d(TAG, "" + latitudVaria + " " + longitudVaria);
		}
	}

	/* MÉTODOS DE LOCALIZACIÓN */
	@Override
	public void onConnected(Bundle connectionHint) {
		// Updates from here arrive in onLocationChanged, which feeds latitudVaria and
		// longitudVaria.
		mLocationClient.requestLocationUpdates(REQUEST, this);
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	/************* PROGRESS DIALOG *************/
	private void showProgressDialog() {
		pDialog.show();
	}

	private void hideProgressDialog() {
		// The check lets several success and error paths call this without caring whether the
		// dialog is still up.
		if (pDialog.isShowing()) {
			pDialog.dismiss();
		}
	}

	/****** BLOQUEAR MARCAR CÓDIGO *******/
	private void detectarTipoCliente() {
		String tipoCliente = SPCliente.getTipoCliente(getApplicationContext());
		// Clients of type "1" can only pay cash: the voucher views are hidden and type 0 with code
		// "0" is sent without waiting for the button.
		if (tipoCliente.equals("1")) {
			rdVale.setVisibility(View.GONE);
			edtVale.setVisibility(View.GONE);
			registrarTipoPago(0, "0");
		} else {
			// Any other client type starts with the voucher option selected.
			rdVale.setChecked(true);
		}
	}

	/**
	 * Blocking HTTP call, used only from the AsyncTask's background thread. It returns null when a
	 * ClientProtocolException or IOException occurs.
	 */
	private String enviarPosicion() {
		List<NameValuePair> parametros = new ArrayList<NameValuePair>(3);

		parametros.add(new BasicNameValuePair("idConductor", idConductor));
		parametros.add(new BasicNameValuePair("latitud", ""
				+ latitudVaria));
		parametros.add(new BasicNameValuePair("longitud", ""
				+ longitudVaria));

		String response = null;
		try {
			response = WebServices
					.Servicio_http(
							Constantes.ACTUALIZAR_POSICION,
							parametros, null);

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return response;
	}

	private void elegirTipoPago() {
		// get selected radio button from radioGroup
		int error = -1;
		// Stays -1 when no known button is checked; then neither branch below runs and the click
		// does nothing.
		int identificadorPago = error;
		checkRadioButton = radioGroup.getCheckedRadioButtonId();

		switch (checkRadioButton) {

		case R.id.rdEfectivo:
			identificadorPago = 0;
			break;
		case R.id.rdVale:
			identificadorPago = 1;
			break;
		}

		if (identificadorPago == 0) {
			registrarTipoPago(identificadorPago, "0");
		} else if (identificadorPago == 1) {
			// An empty or whitespace-only code shows a toast and sends nothing.
			if (edtVale.getText().toString().trim().equals("")) {
				showToast(R.string.msj_codigo_vale);
			} else {
				// The trimmed code is sent, so " AB12 " goes out as "AB12".
				String codigoVale = edtVale.getText().toString().trim();
				registrarTipoPago(identificadorPago, codigoVale);
			}
		}

	}

	/**
	 * With no connection, only the exit dialog is shown and nothing is sent.
	 */
	private void registrarTipoPago(final int tipoPago, final String codVale) {
		hideSoftKeyboard();
		if (hasInternetConnection()) {
			pDialog.setMessage(getResources().getString(R.string.msj_tipo_pago));
			showProgressDialog();
			StringRequest solicitud = new StringRequest(Request.Method.POST,
					Constantes.REGISTRAR_TIPO_PAGO,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							try {
								jsonObjectResponse = new JSONObject(response);
								String success = jsonObjectResponse
										.getString(TAG_SUCCESS);

								// On success the progress dialog is left open, because
								// cambiarEstadoSolicitud reuses it with a new message.
								if (success.equals("true")) {
									// State 0 is sent. The screen only leaves after that second
									// request succeeds.
									cambiarEstadoSolicitud(0);
									Log.d(TAG, "Tipo de pago enviado");
								} else {
									hideProgressDialog();
									String mensaje = jsonObjectResponse
											.getString(TAG_MENSAJE);
									showToastString(mensaje);
									Log.d(TAG, "Tipo de pago no enviado");
								}
								Log.d(TAG, response);
							} catch (JSONException e) {
								hideProgressDialog();
								showToast(R.string.msj_error_conexion);
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							hideProgressDialog();
							showToast(R.string.msj_error_conexion);
						}
					}) {

				@Override
				protected Map<String, String> getParams() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("idConductor", idConductor);
					params.put("idServicio", idServicio);
					// The int becomes its decimal text, so 1 is sent as "1".
					params.put("tipo", tipoPago + "");
					// "0" is sent as the code for cash payments.
					params.put("codVale", codVale);
					return params;
				}
			};
			// Constantes.TIMEOUT is in seconds, so it is multiplied by 1000 to give milliseconds.
			solicitud.setRetryPolicy(new DefaultRetryPolicy(Constantes.TIMEOUT * 1000,
					DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
					DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			// With caching off, each POST reaches the server instead of replaying a stored reply.
			solicitud.setShouldCache(false);
			queue.add(solicitud);
		} else {
			Dialogs dialogo = new Dialogs();
			AlertDialog.Builder alertDialogo = dialogo.dialogoSalir(Mapa_TipoPago.this);
			alertDialogo.show();
		}
	}

	/**
	 * Posts the driver id, the current coordinates and the given state. On success it clears the
	 * client data, opens Mapa_Espera and finishes this screen.
	 */
	public void cambiarEstadoSolicitud(final int estadoSolicitud) {

		if (hasInternetConnection()) {
			pDialog.setMessage(getResources().getString(
					R.string.msj_cambiando_estado));
			showProgressDialog();
			StringRequest solicitud = new StringRequest(
					Request.Method.POST,
					Constantes.CAMBIAR_ESTADO_SOLICITUD,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							try {
								jsonObjectResponse = new JSONObject(response);
								String success = jsonObjectResponse
										.getString(TAG_SUCCESS);

								if (success.equals("true")) {
									// Clearing here removes the stored service data that
									// idServicio was read from. Finishing then leads to onDestroy,
									// which stops the position updates.
									SPCliente
											.deleteSharedPreferences(getApplicationContext());
									startActivity(new Intent(
											getApplicationContext(),
											Mapa_Espera.class));
									finish();
									Log.d(TAG, "Estado servicio cambiado");
								} else {
									String mensaje = jsonObjectResponse
											.getString(TAG_MENSAJE);
									showToastString(mensaje);
									Log.d(TAG, "Estado servicio no cambiado");
								}
								Log.d(TAG, response);
							} catch (JSONException e) {
								showToast(R.string.msj_error_conexion);
							}
							// Runs after both the success and failure branches, and after a parse
							// error, so the dialog never stays open once a reply has arrived.
							hideProgressDialog();
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							hideProgressDialog();
							showToast(R.string.msj_error_conexion);
						}
					}) {

				@Override
				protected Map<String, String> getParams() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("idConductor", idConductor);
					// These can still be 0.0 if no fix has been obtained yet.
					params.put("latitud", "" +latitudVaria);
					params.put("longitud",
							"" +longitudVaria);
					params.put("estadoSolicitud", estadoSolicitud + "");
					return params;
				}
			};
			solicitud.setRetryPolicy(new DefaultRetryPolicy(Constantes.TIMEOUT * 1000,
					DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
					DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			solicitud.setShouldCache(false);
			queue.add(solicitud);
		} else {
			Dialogs dialogo = new Dialogs();
			AlertDialog.Builder alertDialogo = dialogo.dialogoSalir(Mapa_TipoPago.this);
			alertDialogo.show();
		}
	}

	/************* CLASE ASYNCTASK PARA ENVIAR POSICIÒN ***********/
	private class actualizarPosicion extends AsyncTask<String, Void, String> {

		/**
		 * Written on the background thread and read in onPostExecute. The value does not travel
		 * through the task's return value.
		 */
		private String response;

		@Override
		protected String doInBackground(String... params) {
			response = enviarPosicion();
			// Always null; onPostExecute reads the response field instead.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// A null response, from a failed request, is silently skipped.
				if (response != null) {
					jsonObjectResponsePosicion = new JSONObject(response);
					Log.d(TAG, response);
					String success = jsonObjectResponsePosicion
							.getString(TAG_SUCCESS);

					if (success.equals("true")) {
						Log.d(TAG, "Posicion actualizada");
					} else if (success.equals("false")) {
						Log.d(TAG, "Posicion no actualizada");
					}
				}
			} catch (JSONException e) {

			}
		}
	}

	private Runnable actualizacionposicion = new Runnable() {
		@Override
		public void run() {
			// Posts only when both coordinates are non-zero. A coordinate exactly 0 counts as no
			// fix.
			if (latitudVaria != 0 && longitudVaria != 0) {
				new actualizarPosicion().execute("");
			} else {
				Toast.makeText(getApplicationContext(), R.string.msj_buscando_ubicacion,
						Toast.LENGTH_LONG).show();
			}
			// Clearing before reposting keeps at most one pending instance in the handler queue.
			mHandler.removeCallbacks(actualizacionposicion);
			// executa este Runnable cada X segundos
			mHandler.postDelayed(this, INTERVAL);
		}
	};

	private void localizar() {
		// Only used as a fallback while either coordinate is still zero; once a fix exists it does
		// nothing.
		if (latitudVaria == 0 || longitudVaria == 0) {

			LocationManager lma = (LocationManager) this
					.getSystemService(Context.LOCATION_SERVICE);
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			// Requiring altitude narrows the providers getBestProvider may pick.
			criteria.setAltitudeRequired(true);
			// Passing true limits the choice to enabled providers, and null comes back when none
			// match.
			String mejorProvider = lma.getBestProvider(criteria, true);
			Location location = mejorProvider != null ? lma.getLastKnownLocation(mejorProvider) : null;
			if (location != null) {
				latitudVaria = location.getLatitude();
				longitudVaria = location.getLongitude();

				Log.d(TAG, "Posicion encontrada");
			} else {
				Log.d(TAG, "Posicion no encontrada");
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// La tecla atrás se ignora en esta pantalla
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			return true;
		}

		// Para las demás teclas, utilice la forma por defecto
		return super.onKeyDown(keyCode, event);
	}

	/************* OCULTAR TECLADO SOFTWARE **************/
	private void hideSoftKeyboard() {
		// When no view has focus there is no window token, so nothing is hidden.
		if (getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}
}
