/*
 * Presents an incoming service or reservation to the driver and decides what happens next:
 * onCreate loads the driver id and service id, clears the stored client data, rings, and starts
 * two timers on the shared main-thread handler. One timer fires after 80 seconds and posts a state
 * change; the other polls every 5 seconds through an AsyncTask to see whether the client
 * cancelled. Tapping the accept button posts an acceptance, then fetches the trip details, stores
 * them in SPCliente and opens Mapa_Cliente. A timeout or a client cancellation instead returns to
 * Mapa_Espera. Every POST sends the coordinates kept in latitudVaria/longitudVaria, which
 * onLocationChanged, localizar or a fixed fallback fill in.
 */
package com.renrirex.limataxi.taxista;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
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
import com.renrirex.limataxi.util.SPCliente;
import com.renrirex.limataxi.util.SPTaxista;
import com.renrirex.limataxi.webservices.WebServices;
import com.google.android.gms.common.ConnectionResult;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * latitudVaria, longitudVaria, mLocationClient and REQUEST are not declared here, so they come
 * from BaseActivityServicios and are shared with its location handling.
 */
public class Mapa_Entrante extends BaseActivityServicios {

    /**
     * JSON keys read from the server responses. A missing key makes getString throw JSONException,
     * which each handler turns into a connection-error toast.
     */
    private static final String TAG_SUCCESS = "success";
    private static final String TAG_MENSAJE = "mensaje";

    private static final String TAG_EMPRESA = "empresa";
    private static final String TAG_PASAJERO = "pasajero";

    private static final String TAG_ORIGEN_NOMBRE = "origen";
    private static final String TAG_ORIGEN_LAT = "latOrigen";
    private static final String TAG_ORIGEN_LON = "lonOrigen";
    private static final String TAG_ORIGEN_REFERENCIA = "refOrigen";
    private static final String TAG_DESTINO_NOMBRE = "destino";
    private static final String TAG_DESTINO_REFERENCIA = "refDestino";

    private static final String TAG_TIPO = "tipo";
    private static final String TAG_COSTO = "costo";

    private static final String TAG_CORREO = "clienteCorreo";
    private static final String TAG_NOMBRES = "clienteNombres";
    private static final String TAG_APELLIDOS = "clienteApellidos";
    private static final String TAG_CELULAR = "clienteCelular";
    private static final String TAG_TIPO_CLIENTE = "tipoCliente";

    private static final String TAG_ID_SERVICIO = "idServicio";

    /**
     * Acceptance window in milliseconds: 80000 ms is 80 seconds before tiempoaceptacion posts
     * state 3.
     */
    private static final int TIMEOUT = 80000;
    /**
     * Cancellation poll period in milliseconds. Within the 80 second window this gives at most
     * 80000 / 5000 = 16 polls.
     */
    private static final int INTERVAL_CANCELADO = 5000;

    private String idConductor, idServicio;
    /**
     * Read from the "reserva" extra. A value of 1 selects the reservation label, and any other
     * value, including the default 0 when the extra is absent, selects the service label.
     */
    private int reserva;

    private Ringtone ringtone;
    private Uri notification;

    private ProgressDialog pDialog;
    private RequestQueue queue;
    /**
     * Shared by the accept, cancel and state-change handlers, so it always holds the last of those
     * responses. Detail responses use their own field.
     */
    private JSONObject jsonObjectResponse = null;
    private JSONObject jsonObjectResponseDetalleServicio = null;
    /**
     * Created during field initialisation on the UI thread, so both timer runnables run on the
     * main looper. That is also the thread from which AsyncTask.execute must be called.
     */
    private Handler mHandler = new Handler();

    private Button btnAceptarSolicitud;
    private TextView lblServicioEntrando;

    private final String TAG = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.servicio_entrante);
        // Owned by this activity and stopped in onDestroy, so requests still queued after the
        // screen closes are not dispatched.
        queue = Volley.newRequestQueue(this);

        Log.d(TAG, "onCreate");

        pDialog = new ProgressDialog(this);
        pDialog.setMessage("...");
        // Not cancelable, so the driver cannot dismiss the dialog while a request is in flight.
        // Only the response and error handlers hide it.
        pDialog.setCancelable(false);

        btnAceptarSolicitud = (Button) findViewById(R.id.btnAceptarSolicitud);
        lblServicioEntrando = (TextView) findViewById(R.id.lblServicioEntrando);

        unLockScreenCPU();
        // The stored client data is cleared on arrival. It is written again only by
        // guardarSPCliente after a successful acceptance and detail query, so data from an earlier
        // trip cannot reach Mapa_Cliente.
        cargarDatosyBorrarSPCliente();

        sonarRingtone();

        // Both timers start together: the first cancellation poll runs at 5 s, and the acceptance
        // deadline at 80 s unless the activity is destroyed first.
        mHandler.postDelayed(tiempoaceptacion, TIMEOUT);
        mHandler.postDelayed(tiempocancelado, INTERVAL_CANCELADO);

        btnAceptarSolicitud.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                aceptarSolicitud();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // The client connects on every resume, and onConnected then requests location updates that
        // feed onLocationChanged.
        setUpLocationClientIfNeeded();
        mLocationClient.connect();
        // Runs right after connect so the coordinates have a value before the first fix arrives.
        // It does nothing once both are non-zero.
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
        // Removing both runnables stops the poll and the deadline from firing against a finished
        // activity. This matters most for tiempocancelado, which reposts itself indefinitely.
        mHandler.removeCallbacks(tiempoaceptacion);
        mHandler.removeCallbacks(tiempocancelado);
        // The ringtone is always assigned in onCreate, so it is not null here. It is stopped only
        // if still playing.
        if (ringtone.isPlaying()) {
            ringtone.stop();
        }
        if (mLocationClient != null) {
            mLocationClient.disconnect();
        }
        // Stops dispatch for the whole queue, including a pending accept or detail request.
        queue.stop();
        super.onDestroy();
    }

    private void cargarDatosyBorrarSPCliente() {
        idConductor = SPTaxista.getIdConductor(this);
        reserva = getIntent().getIntExtra("reserva", 0);
        // Used only as the parameter of the cancellation poll. Acceptance and the state change
        // identify the driver instead.
        idServicio = getIntent().getStringExtra("idServicio");

        cambiarTipoServicio(reserva);
        SPCliente.deleteSharedPreferences(getApplicationContext());
    }

    private void cambiarTipoServicio(int res) {
        if (res == 1) {
            lblServicioEntrando.setText(R.string.lbl_reserva_entrante);
        } else {
            lblServicioEntrando.setText(R.string.lbl_servicio_entrante);
        }
    }

    private void sonarRingtone() {
        // aqui se reproduce el sonido
        notification = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_ALL);
        ringtone = RingtoneManager.getRingtone(getApplicationContext(),
                notification);
        // The Ringtone is freshly created, so the check normally passes and playback starts once
        // per activity creation.
        if (!ringtone.isPlaying()) {
            ringtone.play();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // A null location leaves the previous coordinates untouched, so the POST parameters keep
        // their last known values.
        if (location != null) {
            latitudVaria = location.getLatitude();
            longitudVaria = location.getLongitude();
            Log.d(TAG, latitudVaria + " " + longitudVaria);
        }

    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Updates start only after the client reports a connection. Requesting them earlier would
        // not be accepted by an unconnected client.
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
        // Guarding with isShowing lets several handlers call this on the same path without
        // dismissing an already hidden dialog.
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    // consulta periodicamente si el cliente cancelo el servicio
    private Runnable tiempocancelado = new Runnable() {
        public void run() {
            // Each tick starts a new AsyncTask instance, because an AsyncTask can execute only
            // once.
            new consultarSiClienteCancelo().execute(idServicio);
            // Removing any pending copy before reposting keeps exactly one poll scheduled, so
            // repeated runs do not stack extra 5-second callbacks.
            mHandler.removeCallbacks(tiempocancelado);
            mHandler.postDelayed(this, INTERVAL_CANCELADO);
        }
    };

    // al agotarse el tiempo de aceptacion se cambia el estado de la solicitud
    private Runnable tiempoaceptacion = new Runnable() {
        public void run() {
            // Fires once after TIMEOUT and posts estadoSolicitud 3 with the driver's current
            // coordinates. On success the driver is sent back to Mapa_Espera.
            cambiarEstadoSolicitud(3);
            mHandler.removeCallbacks(tiempoaceptacion);
        }
    };

    /**
     * Posts the driver id, current coordinates and the given state. The progress dialog shows the
     * time-out message because tiempoaceptacion is the only shown caller.
     */
    public void cambiarEstadoSolicitud(final int estado) {
        if (hasInternetConnection()) {
            pDialog.setMessage(getResources().getString(R.string.msj_tiempo_agotado));

            showProgressDialog();

            StringRequest stringRequest = new StringRequest(Request.Method.POST,
                    Constantes.CAMBIAR_ESTADO_SOLICITUD,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                jsonObjectResponse = new JSONObject(response);
                                // Android's org.json getString coerces a boolean, so both a JSON
                                // true and the string "true" count as success.
                                boolean success = jsonObjectResponse.getString(TAG_SUCCESS).equals("true");

                                if (success) {
                                    // Success leaves this screen for Mapa_Espera and finishes it.
                                    // onDestroy then stops the ringtone and both timers.
                                    Intent notifyEstado = new Intent(getApplicationContext(), Mapa_Espera.class);
                                    startActivity(notifyEstado);
                                    finish();
                                    Log.d(TAG, "Solicitud rechazada");
                                } else {
                                    // A false result shows the server's message but keeps this
                                    // screen open. The deadline has already fired, so it is not
                                    // retried.
                                    String mensaje = jsonObjectResponse.getString(TAG_MENSAJE);
                                    showToastString(mensaje);

                                    Log.d(TAG, "Solicitud no rechazada");
                                }

                                Log.d(TAG, response);

                            } catch (JSONException ignored) {
                                showToast(R.string.msj_error_conexion);
                            }

                            hideProgressDialog();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    hideProgressDialog();
                    showToast(R.string.msj_error_conexion);
                }

            }) {

                // Volley calls getParams when it builds the request body, so the coordinates are
                // read at send time rather than when this method ran.
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();

                    params.put("idConductor", idConductor);
                    params.put("latitud", String.valueOf(latitudVaria));
                    params.put("longitud", String.valueOf(longitudVaria));
                    // The state is sent as its decimal string; for example, 3 becomes "3".
                    params.put("estadoSolicitud", String.valueOf(estado));

                    return params;
                }

            };

            // DefaultRetryPolicy expects milliseconds, so Constantes.TIMEOUT is treated as seconds
            // and multiplied by 1000.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    Constantes.TIMEOUT * 1000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // Caching is disabled so every call reaches the server instead of reusing an earlier
            // response.
            stringRequest.setShouldCache(false);

            queue.add(stringRequest);
        } else {
            // Without a connection no request is queued. Only the dialog from Dialogs.dialogoSalir
            // is shown.
            AlertDialog.Builder builder = new Dialogs().dialogoSalir(this);
            builder.show();
        }

    }

    /**
     * Posts the driver id and coordinates to the accept endpoint. On success it chains into
     * consultarDetallesServicio while leaving the progress dialog open.
     */
    public void aceptarSolicitud() {
        if (hasInternetConnection()) {
            pDialog.setMessage(getResources().getString(R.string.msj_aceptando_servicio));

            showProgressDialog();

            StringRequest stringRequest = new StringRequest(Request.Method.POST,
                    Constantes.ACEPTAR_SOLICITUD,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                jsonObjectResponse = new JSONObject(response);
                                boolean success = jsonObjectResponse.getString(TAG_SUCCESS).equals("true");

                                if (success) {
                                    // The dialog is deliberately left showing here;
                                    // consultarDetallesServicio changes its message and hides it
                                    // when its own response arrives.
                                    consultarDetallesServicio();
                                    Log.d(TAG, "Solicitud aceptada");
                                } else {
                                    // Every non-chaining exit hides the dialog itself, because the
                                    // non-cancelable dialog would otherwise stay on screen.
                                    hideProgressDialog();

                                    String mensaje = jsonObjectResponse.getString(TAG_MENSAJE);
                                    showToastString(mensaje);

                                    Log.d(TAG, "Solicitud no aceptada");
                                }

                                Log.d(TAG, response);

                            } catch (JSONException ignored) {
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

                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();

                    params.put("idConductor", idConductor);
                    params.put("latitud", String.valueOf(latitudVaria));
                    params.put("longitud", String.valueOf(longitudVaria));

                    return params;
                }

            };

            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    Constantes.TIMEOUT * 1000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            stringRequest.setShouldCache(false);

            queue.add(stringRequest);
        } else {
            AlertDialog.Builder builder = new Dialogs().dialogoSalir(this);
            builder.show();
        }
    }

    /**
     * Same request shape as aceptarSolicitud, sent to the SI_CANCELO endpoint. On success it also
     * hands the still-open dialog to consultarDetallesServicio.
     */
    public void cancelarSolicitud() {
        if (hasInternetConnection()) {
            pDialog.setMessage(getResources().getString(R.string.msj_cancelar));

            showProgressDialog();

            StringRequest stringRequest = new StringRequest(Request.Method.POST,
                    Constantes.SI_CANCELO,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                jsonObjectResponse = new JSONObject(response);
                                boolean success = jsonObjectResponse.getString(TAG_SUCCESS).equals("true");

                                if (success) {
                                    consultarDetallesServicio();
                                    Log.d(TAG, "Solicitud cancelada");
                                } else {
                                    hideProgressDialog();

                                    String mensaje = jsonObjectResponse.getString(TAG_MENSAJE);
                                    showToastString(mensaje);

                                    Log.d(TAG, "Solicitud no cancelada");
                                }

                                Log.d(TAG, response);

                            } catch (JSONException ignored) {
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

                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();

                    params.put("idConductor", idConductor);
                    params.put("latitud", String.valueOf(latitudVaria));
                    params.put("longitud", String.valueOf(longitudVaria));

                    return params;
                }

            };

            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    Constantes.TIMEOUT * 1000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            stringRequest.setShouldCache(false);

            queue.add(stringRequest);
        } else {
            AlertDialog.Builder builder = new Dialogs().dialogoSalir(this);
            builder.show();
        }
    }

    /**
     * Does not show the dialog itself; it relies on the caller having already shown it and only
     * updates its message. The server is identified by the driver id alone.
     */
    private void consultarDetallesServicio() {
        if (hasInternetConnection()) {
            pDialog.setMessage(getResources().getString(R.string.msj_detalles_servicio));

            StringRequest stringRequest = new StringRequest(Request.Method.POST,
                    Constantes.CONSULTAR_DETALLE_SERVICIO,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                jsonObjectResponseDetalleServicio = new JSONObject(response);
                                // The success flag is compared as a string, so a boolean true is
                                // accepted through getString coercion.
                                String success = jsonObjectResponseDetalleServicio.getString(TAG_SUCCESS);

                                if (success.equals("true")) {
                                    String empresa = jsonObjectResponseDetalleServicio.getString(TAG_EMPRESA);
                                    String cliente = jsonObjectResponseDetalleServicio.getString(TAG_PASAJERO);

                                    String origen = jsonObjectResponseDetalleServicio.getString(TAG_ORIGEN_NOMBRE);
                                    String origenLat = jsonObjectResponseDetalleServicio.getString(TAG_ORIGEN_LAT);
                                    String origenLon = jsonObjectResponseDetalleServicio.getString(TAG_ORIGEN_LON);
                                    String origenRef = jsonObjectResponseDetalleServicio.getString(TAG_ORIGEN_REFERENCIA);

                                    String destino = jsonObjectResponseDetalleServicio.getString(TAG_DESTINO_NOMBRE);
                                    String destinoRef = jsonObjectResponseDetalleServicio.getString(TAG_DESTINO_REFERENCIA);

                                    String tipo = jsonObjectResponseDetalleServicio.getString(TAG_TIPO);
                                    String costo = jsonObjectResponseDetalleServicio.getString(TAG_COSTO);

                                    String correo = jsonObjectResponseDetalleServicio.getString(TAG_CORREO);
                                    String nombres = jsonObjectResponseDetalleServicio.getString(TAG_NOMBRES);
                                    String apellidos = jsonObjectResponseDetalleServicio.getString(TAG_APELLIDOS);
                                    String celular = jsonObjectResponseDetalleServicio.getString(TAG_CELULAR);
                                    String tipoCliente = jsonObjectResponseDetalleServicio.getString(TAG_TIPO_CLIENTE);

                                    // This local shadows the idServicio field, so the value saved
                                    // to SPCliente is the one returned by the server, not the
                                    // intent extra.
                                    String idServicio = jsonObjectResponseDetalleServicio.getString(TAG_ID_SERVICIO);

                                    // All fields are read before anything is saved. A missing key
                                    // throws before guardarSPCliente runs, so SPCliente is never
                                    // left partly filled by this response.
                                    guardarSPCliente(empresa, cliente, origen, origenLat, origenLon, origenRef,
                                            destino, destinoRef, tipo, costo,
                                            correo, nombres, apellidos, celular, tipoCliente, idServicio);

                                    // Mapa_Cliente is started only after the client data is
                                    // stored, because the next screen reads it from SPCliente.
                                    Intent notifyDetalles = new Intent(getApplicationContext(), Mapa_Cliente.class);
                                    startActivity(notifyDetalles);
                                    finish();
                                    Log.d(TAG, "Detalles consultados");
                                } else {
                                    String mensaje = jsonObjectResponseDetalleServicio.getString(TAG_MENSAJE);
                                    showToastString(mensaje);

                                    Log.d(TAG, "Detalles no consultados");
                                }

                                // Reached both after finish() and after a failure message, so the
                                // dialog is dismissed on every path that parsed the JSON.
                                hideProgressDialog();
                            } catch (JSONException ignored) {
                                hideProgressDialog();
                                showToast(R.string.msj_error_conexion);
                            }

                            Log.d(TAG, response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    hideProgressDialog();
                    showToast(R.string.msj_error_conexion);
                }
            }) {

                // Only the driver id is sent. The server must locate the accepted service from it.
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();

                    params.put("idConductor", idConductor);

                    return params;
                }

            };

            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    Constantes.TIMEOUT * 1000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            stringRequest.setShouldCache(false);

            queue.add(stringRequest);
        } else {
            AlertDialog.Builder builder = new Dialogs().dialogoSalir(this);
            builder.show();
        }
    }

    /**
     * Writes each detail value under its own SPCliente setter. Values are stored exactly as the
     * server returned them, with coordinates and cost kept as strings.
     */
    private void guardarSPCliente(String empresa, String pasajero,
                                  String origen, String origenLat, String origenLon, String origenRef,
                                  String destino, String destinoRef,
                                  String tipo, String costo,
                                  String correo, String nombres, String apellidos, String celular, String tipoCliente,
                                  String idServicio) {

        SPCliente.setEmpresa(this, empresa);
        SPCliente.setPasajero(this, pasajero);

        SPCliente.setOrigen(this, origen);
        SPCliente.setOrigenLat(this, origenLat);
        SPCliente.setOrigenLon(this, origenLon);
        SPCliente.setOrigenRef(this, origenRef);

        SPCliente.setDestino(this, destino);
        SPCliente.setDestinoRef(this, destinoRef);

        SPCliente.setTipoServicio(this, tipo);
        SPCliente.setTarifa(this, costo);

        SPCliente.setCorreo(this, correo);
        SPCliente.setNombres(this, nombres);
        SPCliente.setApellidos(this, apellidos);
        SPCliente.setCelular(this, celular);
        SPCliente.setTipoCliente(this, tipoCliente);

        SPCliente.setIdServicio(this, idServicio);
    }

    private void localizar() {
        // A zero in either coordinate is treated as having no position, so a last-known fix is
        // looked up only when needed.
        if (latitudVaria == 0 || longitudVaria == 0) {
            LocationManager locManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setAltitudeRequired(true);
            // Passing true restricts the choice to enabled providers. The result is null when none
            // match the fine-accuracy, altitude-required criteria.
            String proveedor = locManager.getBestProvider(criteria, true);
            // A null provider skips the lookup, which lands in the fallback branch below.
            Location location = proveedor != null ? locManager.getLastKnownLocation(proveedor) : null;
            if (location != null) {
                latitudVaria = location.getLatitude();
                longitudVaria = location.getLongitude();
                Log.d(TAG, "Posicion encontrada");
            } else {
                // With no last-known fix, a fixed coordinate pair is used so the POST parameters
                // never carry zeros. The pair is replaced as soon as onLocationChanged delivers a
                // real fix.
                latitudVaria = -12.0123456789;
                longitudVaria = -77.0987654321;
                Log.d(TAG, "Posicion no encontrada");
            }
        }
    }

    /**
     * Polls the SI_CANCELO endpoint with the service id on a background thread. The result is
     * handled on the UI thread, where it may end this screen.
     */
    public class consultarSiClienteCancelo extends AsyncTask<String, Void, String> {

        Boolean success;
        String idServicio;

        @Override
        protected String doInBackground(String... params) {
            String resultado = null;
            // The service id is passed in by tiempocancelado as the single execute argument.
            idServicio = params[0];

            List<NameValuePair> parametros = new ArrayList<NameValuePair>(1);
            parametros.add(new BasicNameValuePair("idServicio", idServicio));

            try {
                resultado = WebServices
                        .Servicio_http(Constantes.SI_CANCELO,
                                parametros, null);
                Log.d("App", "Resultado WS cancelar: " + resultado);
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
            } catch (ConnectTimeoutException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Any timeout or I/O failure leaves this null. onPostExecute then does nothing and the
            // next poll tries again.
            return resultado;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                JSONObject json;
                try {
                    json = new JSONObject(result);

                    // getBoolean also accepts the string "true". A missing key throws and is only
                    // logged, so polling continues.
                    success = json.getBoolean("success");
                    if (success) {
                        Log.d("App", "Cliente canceló el servicio");
                        Toast.makeText(Mapa_Entrante.this,
                                "Cliente canceló el servicio", Toast.LENGTH_LONG)
                                .show();

                        // Removing the pending poll stops further checks before leaving. The
                        // acceptance deadline is removed later in onDestroy.
                        mHandler.removeCallbacks(tiempocancelado);

                        Intent espera = new Intent(Mapa_Entrante.this,
                                Mapa_Espera.class);
                        startActivity(espera);
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press is consumed, so the driver cannot leave the request by pressing
        // back. Key repeats and all other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
