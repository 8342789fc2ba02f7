/*
 * Screen for a driver during a running service that sends the current coordinates to the server
 * every 15 seconds and lets the driver end the service. The shared latitudVaria and longitudVaria
 * fields are seeded from the last known fix in localizar and then kept current by
 * onLocationChanged. A self-reposting Runnable starts an AsyncTask that makes the blocking HTTP
 * call, and the answer is only logged. The button sends a Volley POST that changes the request
 * state with the driver's position; when the server accepts it, the screen hands over to
 * Mapa_TipoPago and closes.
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
import android.widget.Button;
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

public class Mapa_Finalizar extends BaseActivityServicios {
	private String idConductor;
	private JSONObject jsonObjectResponse = null;
	private JSONObject jsonObjectResponsePosicion = null;
	private ProgressDialog pDialog;
	private RequestQueue queue;
	private Button btnFinalizar;
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_MENSAJE = "mensaje";
	
	private Handler mHandler = new Handler();
	/**
	 * 15000 ms between position reports; the first report also waits this long after onCreate.
	 */
	private final static int INTERVAL = 1000 * 15; // Posicion cada 15 segundos
	
	private final String TAG = this.getClass().getSimpleName();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.servicio_finalizar);
		queue = Volley.newRequestQueue(this);
		
		Log.d(TAG, "onCreate");
		
		pDialog = new ProgressDialog(this);
		pDialog.setMessage("...");
		pDialog.setCancelable(false);
		
		btnFinalizar = (Button) findViewById(R.id.btnFinalizar);

		/*
		 * Habilitamos unLockScreenCPU()
		 */
		unLockScreenCPU();
		
		cargarDatos();
		
		// The first report is delayed, giving onResume time to connect the location client and
		// seed coordinates.
		mHandler.postDelayed(actualizacionposicion, INTERVAL);
		
		btnFinalizar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passes state 6 and the current position to the server through
				// cambiarEstadoSolicitud.
				cambiarEstadoSolicitud(6);
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		
		setUpLocationClientIfNeeded();
		mLocationClient.connect();

		// Fills the coordinates from a cached fix so a report can go out before the first live
		// update.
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
		// Without this, the Runnable would keep rescheduling itself and sending positions after
		// the screen closed.
		mHandler.removeCallbacks(actualizacionposicion);
		if (mLocationClient != null) {
			mLocationClient.disconnect();
		}
		queue.stop();
		super.onDestroy();
	}

	private void cargarDatos() {
		idConductor = SPTaxista.getIdConductor(Mapa_Finalizar.this);
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// A null location leaves the previous coordinates unchanged.
		if (location != null) {
			latitudVaria = location.getLatitude();
			longitudVaria = location.getLongitude();
			
			Log.d(TAG, String.valueOf(latitudVaria) + " " + String.valueOf(longitudVaria));
		}
	}
	
	@Override
	public void onConnected(Bundle connectionHint) {
		// Live updates requested with REQUEST flow into onLocationChanged.
		mLocationClient.requestLocationUpdates(REQUEST, this);
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	private void showProgressDialog() {
		pDialog.show();
	}

	private void hideProgressDialog() {
		// Both Volley callbacks hide the dialog, so the check avoids dismissing one that is not
		// showing.
		if (pDialog.isShowing())
			pDialog.dismiss();
	}
	
	private Runnable actualizacionposicion = new Runnable() {
		@Override
		public void run() {
			// 0.0 in either coordinate counts as no fix, so no position is sent and the toast is
			// shown instead.
			if(latitudVaria != 0.0 && longitudVaria != 0.0){
				new actualizarPosicion().execute("");
			}else{
				Toast.makeText(getApplicationContext(), R.string.msj_buscando_ubicacion, Toast.LENGTH_LONG).show();
			}
			// Keeps a single pending instance, and reposting unconditionally keeps reports going
			// until onDestroy.
			mHandler.removeCallbacks(actualizacionposicion);
			mHandler.postDelayed(this, INTERVAL);
		}

	};

	/**
	 * The HTTP call runs off the UI thread, and the result returns through the response field for
	 * onPostExecute.
	 */
	private class actualizarPosicion extends AsyncTask<String, Void, String> {
		private String response;

		@Override
		protected String doInBackground(String... params) {
			response = enviarPosicion();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			String success;
			try {
				// A failed call yields null and is skipped, and the next tick sends a fresh
				// position.
				if (response != null) {
					jsonObjectResponsePosicion = new JSONObject(response);
					Log.d(TAG, response);
					success = jsonObjectResponsePosicion.getString(TAG_SUCCESS);
					// Either answer only logs; this screen stays open.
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
	
	/**
	 * Called on the worker thread; it sends three form fields and returns null if the call throws.
	 */
	private String enviarPosicion() {
		String response = null;
		String url = Constantes.ACTUALIZAR_POSICION;
		List<NameValuePair> parametros = new ArrayList<NameValuePair>(3);

		parametros.add(new BasicNameValuePair("idConductor", idConductor));
		parametros.add(new BasicNameValuePair("latitud", String.valueOf(latitudVaria)));
		parametros.add(new BasicNameValuePair("longitud", String.valueOf(longitudVaria)));

		try {
			response = WebServices.Servicio_http(url, parametros, null);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return response;
	}
	
	
	public void cambiarEstadoSolicitud(final int estadoSolicitud) {
		// With no connection, the dialog from Dialogs.dialogoSalir appears and nothing is sent.
		if (hasInternetConnection()) {
			pDialog.setMessage(getResources().getString(R.string.msj_finalizando_servicio));
			showProgressDialog();
			StringRequest stringRequest = new StringRequest(Request.Method.POST, Constantes.CAMBIAR_ESTADO_SOLICITUD, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					try {
						jsonObjectResponse = new JSONObject(response);

						// Only "true" moves on to Mapa_TipoPago and finishes, which also stops the
						// position reports; otherwise the server's mensaje is shown.
						if (jsonObjectResponse.getString(TAG_SUCCESS).equals("true")) {
							Intent i = new Intent(getApplicationContext(), Mapa_TipoPago.class);
							startActivity(i);
							finish();
							
							Log.d(TAG, "Servicio finalizado");
						} else {
							String mensaje = jsonObjectResponse.getString(TAG_MENSAJE);
							showToastString(mensaje);
							
							Log.d(TAG, "Servicio no finalizado");
						}
						Log.d(TAG, response);
					} catch (JSONException e) {
						// A body that is not JSON, or lacks success or mensaje, shows the generic
						// connection-error toast.
						showToast(R.string.msj_error_conexion);
					}
					// Reached after all parse outcomes, so the non-cancelable dialog is always
					// removed.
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
					params.put("estadoSolicitud", String.valueOf(estadoSolicitud));
					params.put("latitud", String.valueOf(latitudVaria));
					params.put("longitud", String.valueOf(longitudVaria));
					return params;
				}
			};
			// One retry with multiplier 1, so the retry waits twice the first timeout of TIMEOUT ×
			// 1000 ms.
			stringRequest.setRetryPolicy(new DefaultRetryPolicy(Constantes.TIMEOUT * 1000, 1, 1f));
			stringRequest.setShouldCache(false);
			queue.add(stringRequest);
		} else {
			AlertDialog.Builder alerta = new Dialogs().dialogoSalir(this);
			alerta.show();
		}
	}

	private void localizar() {
		// Skipped once both coordinates are non-zero, so a cached fix never replaces a live one.
		if (latitudVaria == 0.0 || longitudVaria == 0.0) {
			
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setAltitudeRequired(true);
			// A null provider means no enabled provider meets the criteria, and the location stays
			// at 0.0.
			String provider = locationManager.getBestProvider(criteria, true);
			Location location = provider != null ? locationManager.getLastKnownLocation(provider) : null;

			if (location != null) {

				latitudVaria = location.getLatitude();
				longitudVaria = location.getLongitude();
				Log.d(TAG, "Posicion encontrada");
			} else {
				Log.d(TAG, "Posicion no encontrada");
			}
		}
	}
	
	/*
	 * Bloquear el boton back
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Returning true swallows a single back press, so the driver must finish the service from
	    // the button.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
	        return true;
	    } else {
	        return super.onKeyDown(keyCode, event);
	    }
	}
}
