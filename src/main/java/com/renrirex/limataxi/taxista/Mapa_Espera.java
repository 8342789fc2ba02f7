/*
 * Waiting screen for a driver that polls the server every 12 seconds with the driver's id and
 * current coordinates until the server reports a request. The coordinates are the shared
 * latitudVaria and longitudVaria fields, filled first from the last known fix in localizar and
 * then by live updates in onLocationChanged. The polling Runnable starts an AsyncTask that makes a
 * blocking HTTP call off the UI thread. When the server answers "true", the AsyncTask opens
 * Mapa_Entrante with the reservation data and closes this screen. The button sends a Volley POST
 * that switches availability off; on success it returns to MenuTaxista.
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

public class Mapa_Espera extends BaseActivityServicios {
	private String idConductor;
	private JSONObject jsonObjectResponse = null;
	private JSONObject jsonObjectResponseSolicitud = null;
	private ProgressDialog pDialog;
	private RequestQueue queue;
	private Button btnDesactivar;
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_MENSAJE = "mensaje";
	private static final String TAG_RESERVA = "reserva";
	private static final String TAG_IDSERVICIO = "idServicio";

	private Handler mHandler = new Handler();
	/**
	 * 12000 ms between polls; the first poll also waits this long after onCreate.
	 */
	private final static int INTERVAL = 1000 * 12; // Consulta cada 12 segundos

	private final String TAG = this.getClass().getSimpleName();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.servicio_espera);
		// Each instance owns its request queue, and onDestroy stops it.
		queue = Volley.newRequestQueue(this);
		
		Log.d(TAG, "onCreate");
		
		pDialog = new ProgressDialog(this);
		pDialog.setMessage("...");
		// A non-cancelable dialog blocks input while a request is pending; only hideProgressDialog
		// removes it, from the response or error path.
		pDialog.setCancelable(false);

		btnDesactivar = (Button) findViewById(R.id.btnDesactivar);
		
		/*
		 * Habilitamos unLockScreenCPU()
		 */
		unLockScreenCPU();

		// idConductor has to be loaded before the first poll or button press, since both send it.
		cargarDatos();

		// The first poll is delayed, so onResume has time to connect the location client and seed
		// the coordinates.
		mHandler.postDelayed(consultaSolicitudes, INTERVAL);

		btnDesactivar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				desactivarDisponibilidad();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		
		setUpLocationClientIfNeeded();
		mLocationClient.connect();

		// Seeds the coordinates from the last known fix so a poll can run before the first live
		// update arrives.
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
		// Drops the pending poll; otherwise the self-reposting Runnable would keep querying after
		// the activity is gone.
		mHandler.removeCallbacks(consultaSolicitudes);
		if (mLocationClient != null) {
			mLocationClient.disconnect();
		}
		queue.stop();
		super.onDestroy();
	}

	private void cargarDatos() {
		idConductor = SPTaxista.getIdConductor(Mapa_Espera.this);
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// Only non-null fixes overwrite the coordinates, so a null keeps the previous position.
		if (location != null) {
			latitudVaria = location.getLatitude();
			longitudVaria = location.getLongitude();
			
			Log.d(TAG, String.valueOf(latitudVaria) + " " + String.valueOf(longitudVaria));
		}
	}
	
	@Override
	public void onConnected(Bundle connectionHint) {
		// Updates delivered with REQUEST arrive in onLocationChanged.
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
		// Both the success and error paths call this, so it dismisses only a dialog that is
		// showing.
		if (pDialog.isShowing())
			pDialog.dismiss();
	}
	
	private Runnable consultaSolicitudes = new Runnable() {
		@Override
		public void run() {
			// A coordinate equal to 0.0 means no fix yet, e.g. latitude -12.05 with longitude 0.0
			// still skips the request and shows the toast.
			if(latitudVaria != 0.0 && longitudVaria != 0.0){
				new consultarSolicitud().execute("");
			}else{
				Toast.makeText(getApplicationContext(), R.string.msj_buscando_ubicacion, Toast.LENGTH_LONG).show();
			}
			// Removing before reposting leaves at most one pending instance, and the repost
			// happens whether or not a request was sent, so polling runs until onDestroy.
			mHandler.removeCallbacks(consultaSolicitudes);
			mHandler.postDelayed(this, INTERVAL);
		}

	};

	/**
	 * The network call runs on a worker thread, and the JSON handling runs on the UI thread in
	 * onPostExecute, with the body passed through the response field.
	 */
	private class consultarSolicitud extends AsyncTask<String, Void, String> {
		private String response;

		@Override
		protected String doInBackground(String... params) {
			response = consultarSolicitudWS();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			String success;
			try {
				// A null response after a failed HTTP call is ignored, and the next tick retries.
				if (response != null) {
					jsonObjectResponseSolicitud = new JSONObject(response);
					Log.d(TAG, response);
					success = jsonObjectResponseSolicitud.getString(TAG_SUCCESS);
					// success is compared as text; values other than "true" or "false" do nothing.
					if (success.equals("true")) {
						
						int reserva = jsonObjectResponseSolicitud.getInt(TAG_RESERVA);
						String idServicio = jsonObjectResponseSolicitud.getString(TAG_IDSERVICIO);

						Intent i = new Intent(getApplicationContext(), Mapa_Entrante.class);
						// Starting an activity from the application context needs
						// FLAG_ACTIVITY_NEW_TASK.
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						i.putExtra(TAG_RESERVA, reserva);
						i.putExtra(TAG_IDSERVICIO, idServicio);
						getApplicationContext().startActivity(i);
						// Finishing leads to onDestroy, which stops polling so no second
						// Mapa_Entrante is launched.
						Mapa_Espera.this.finish();
						
						Log.d(TAG, "Solicitud existente");

					} else if (success.equals("false")) {
						
						Log.d(TAG, "Solicitud no existente");

					}
				}
			} catch (JSONException e) {
			}
		}
	}
	
	/**
	 * Runs on the AsyncTask's worker thread and sends the coordinates as text, e.g. -12.0464
	 * becomes "-12.0464"; it returns null when the call throws.
	 */
	private String consultarSolicitudWS() {
		String url = Constantes.CONSULTA_SOLICITUD;
		String response = null;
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
	
	private void desactivarDisponibilidad() {
		// Without a connection no request is sent, and the dialog from Dialogs.dialogoSalir is
		// shown instead.
		if (hasInternetConnection()) {
			pDialog.setMessage(getResources().getString(R.string.msj_cambiando_disponibilidad));
			showProgressDialog();
			StringRequest stringRequest = new StringRequest(Request.Method.POST, Constantes.CONSULTA_DESACTIVAR_TAXISTA, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					try {
						jsonObjectResponse = new JSONObject(response);
						Log.d(TAG, response);
						if (jsonObjectResponse.getString(TAG_SUCCESS).equals("true")) {

							Intent i = new Intent(Mapa_Espera.this, MenuTaxista.class);
							startActivity(i);
							Log.d(TAG, "Disponibilidad desactivada");
							finish();
							
						} else {
							String mensaje = jsonObjectResponse.getString(TAG_MENSAJE);
							showToastString(mensaje);
							Log.d(TAG, "Disponibilidad no desactivada");
						}
					} catch (JSONException e) {
						// A malformed body or a missing key ends here with the generic
						// connection-error toast.
						showToast(R.string.msj_error_conexion);
					}
					// Runs after every branch, including a parse failure, so the non-cancelable
					// dialog never stays up.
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
					params.put("latitud", String.valueOf(latitudVaria));
					params.put("longitud", String.valueOf(longitudVaria));
					return params;
				}
			};
			// The timeout is TIMEOUT seconds in ms with one retry and multiplier 1, which doubles
			// the retry's timeout, e.g. 10 s gives 10000 ms then 20000 ms.
			stringRequest.setRetryPolicy(new DefaultRetryPolicy(Constantes.TIMEOUT * 1000, 1, 1f));
			stringRequest.setShouldCache(false);
			queue.add(stringRequest);
		} else {
			AlertDialog.Builder alerta = new Dialogs().dialogoSalir(this);
			alerta.show();
		}
		
	}

	/*
	 * Localizacion
	 */
	private void localizar(){
		// Runs only while a coordinate is still 0.0, so a live fix is never replaced by an older
		// cached one.
		if (latitudVaria == 0.0 || longitudVaria == 0.0) {

			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setAltitudeRequired(true);
			// With enabledOnly true, getBestProvider returns null if no enabled provider fits the
			// fine-accuracy, altitude criteria, and the guard then skips getLastKnownLocation.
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
	    // Consumes the first back press, so the screen is left only through the button or an
	    // incoming request; repeated events from a held key go to super.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
	        return true;
	    } else {
	        return super.onKeyDown(keyCode, event);
	    }
	}
}
