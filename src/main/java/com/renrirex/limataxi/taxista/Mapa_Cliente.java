/*
 * Shows the driver the trip details of the assigned client, read from SPCliente preferences, and
 * keeps two Handler loops running on the main thread. Every 15 s the driver's coordinates are
 * posted to the server in an AsyncTask. Every 5 s the server is asked, with the service id,
 * whether the client cancelled, and the activity jumps to Mapa_Espera when it answers success.
 * Coordinates arrive through onLocationChanged into the inherited latitudVaria/longitudVaria, and
 * a zero in either one means "no fix yet". The buttons send an SMS, call the client, open Waze, or
 * start the service through Volley, which leads to Mapa_Finalizar.
 */
package com.renrirex.limataxi.taxista;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.renrirex.limataxi.util.DialogoEnviarSMS;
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

public class Mapa_Cliente extends BaseActivityServicios {
    /**
     * Computed per instance from the runtime class, so it is also the log tag inside the inner
     * listeners and tasks.
     */
    private final String TAG = this.getClass().getSimpleName();

    // Lista de Widgets
    private LinearLayout relativeEmpresaPasajeroCliente;
    /**
     * All of these are filled from SPCliente in cargarDatosWidgets, never from a server reply.
     */
    private TextView txtEmpresaPasajeroCliente, txtNombre, txtOrigen,
            txtDestino, txtReferenciaOrigen, txtReferenciaDestino, txtTarifa;
    /**
     * Looked up in onCreate before their listeners are attached, so the layout must contain every
     * id used there.
     */
    private Button btnEnviarSMS, btnLlamar, btnWaze, btnIniciarServicio;

    /**
     * One dialog is shared by the three Volley calls, and its message is swapped before each use.
     * It is not cancelable, so every response path must end in hideProgressDialog or the screen
     * stays blocked.
     */
    private ProgressDialog pDialog;
    /**
     * Created in onCreate and stopped in onDestroy; all three POST requests go through it.
     */
    private RequestQueue queue;
    // Tiempo entre cada actualizacion de posicion del conductor en el servidor
    private static final int INTERVAL = 15000;
    /**
     * Cancellation is polled every 5000 ms, three times as often as the position is uploaded
     * (15000 ms).
     */
    private static final int INTERVAL_CANCELADO = 5000;
    /**
     * Keys read from every JSON reply: "success" decides the branch, and "mensaje" carries the
     * server's text for the driver on failure.
     */
    private static final String TAG_SUCCESS = "success", TAG_MENSAJE = "mensaje";
    // Lista de JSONObject
    private JSONObject jsonObjectResponsePosicion = null;
    /**
     * Each reply is parsed into its own field and is read only inside the callback that sets it.
     */
    private JSONObject jsonObjectResponseIniciar = null;
    private JSONObject jsonObjectResponse = null;
    private JSONObject jsonObjectResponseDetalleServicio = null;

    /**
     * Created with the activity on the main thread, so both runnables run on the UI thread and can
     * show Toasts and start AsyncTasks directly.
     */
    private Handler mHandler = new Handler();
    // Lista de Strings
    private String idConductor;

    /**
     * Binds the widgets and reads the driver id before the timers are armed, because
     * enviarPosicion needs idConductor.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.servicio_cliente);
        // Volley delivers responses on the main thread, so the listeners below may touch views and
        // the dialog.
        queue = Volley.newRequestQueue(this);
        Log.d(TAG, "onCreate");
        pDialog = new ProgressDialog(this);
        pDialog.setMessage("...");
        pDialog.setCancelable(false);
        relativeEmpresaPasajeroCliente = (LinearLayout) findViewById(R.id.relativeEmpresaPasajeroCliente);
        txtNombre = (TextView) findViewById(R.id.txtNombre);
        txtOrigen = (TextView) findViewById(R.id.txtOrigen);
        txtDestino = (TextView) findViewById(R.id.txtDestino);
        txtReferenciaOrigen = (TextView) findViewById(R.id.txtReferenciaOrigen);
        txtReferenciaDestino = (TextView) findViewById(R.id.txtReferenciaDestino);
        txtTarifa = (TextView) findViewById(R.id.txtTarifa);
        txtEmpresaPasajeroCliente = (TextView) findViewById(R.id.txtEmpresaPasajeroCliente);
        btnEnviarSMS = (Button) findViewById(R.id.btnEnviarSMS);
        btnLlamar = (Button) findViewById(R.id.btnLlamar);
        btnWaze = (Button) findViewById(R.id.btnWaze);
        btnIniciarServicio = (Button) findViewById(R.id.btnIniciarServicio);
        // Called before any data loads, so the screen setup from the base class happens once per
        // creation.
        unLockScreenCPU();
        // Must run before the runnables first fire; both are delayed, so idConductor is set by
        // then.
        cargarDatosSP();
        cargarDatosWidgets();
        // The first upload happens 15 s after creation and the first cancellation check after 5 s.
        // Each runnable then reposts itself.
        mHandler.postDelayed(actualizacionposicion, INTERVAL);
        mHandler.postDelayed(tiempocancelado, INTERVAL_CANCELADO);
        btnEnviarSMS.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The transparent window background leaves only the dialog's own layout visible.
                DialogoEnviarSMS enviarMensaje = new DialogoEnviarSMS(Mapa_Cliente.this, Mapa_Cliente.this);
                enviarMensaje.getWindow().setBackgroundDrawable(
                        new ColorDrawable(Color.TRANSPARENT));
                enviarMensaje.show();
                Log.d(TAG, "Opciones de SMS...");
            }
        });
        btnLlamar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_CALL dials straight away instead of opening the dialer, using the
                // client's stored phone number.
                Intent intencion = new Intent(Intent.ACTION_CALL);
                intencion.setData(Uri.parse("tel:" + SPCliente.getCelular(getApplicationContext())));
                startActivity(intencion);
                Log.d(TAG, "Llamando a cliente...");
            }
        });
        btnWaze.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String uri = "waze://?ll="
                            + SPCliente.getOrigenLat(getApplicationContext())
                            + ","
                            + SPCliente.getOrigenLon(getApplicationContext())
                            + "&navigate=yes";
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(uri));
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    // Reached only when no installed app handles the waze: scheme; it opens the
                    // store page for Waze and tells the driver why.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "market://details?id=com.waze"));
                    startActivity(intent);
                    Toast.makeText(getApplicationContext(),
                            R.string.msj_no_tiene_waze, Toast.LENGTH_LONG).show();
                }
            }
        });
        btnIniciarServicio.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // State code 5 goes to the server as estadoSolicitud; on success this screen is
                // replaced by Mapa_Finalizar.
                cambiarEstadoSolicitud(5);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // The location client reconnects on every resume. localizar then fills still-zero
        // coordinates from the last known fix, so the first upload has something to send.
        setUpLocationClientIfNeeded();
        mLocationClient.connect();
        localizar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Rereads SPCliente so values written while the activity was stopped show on return.
        cargarDatosWidgets();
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
        // Both loops must be removed here; otherwise the Handler keeps running them against a
        // destroyed activity, and the finish() calls elsewhere rely on this to stop the position
        // loop.
        mHandler.removeCallbacks(actualizacionposicion);
        mHandler.removeCallbacks(tiempocancelado);
        // The location client can be null when onResume never ran, so it is checked before
        // disconnecting.
        if (mLocationClient != null)
            mLocationClient.disconnect();
        // Stops dispatching any request still queued, so no callback reaches a finished activity's
        // views.
        queue.stop();
        super.onDestroy();
    }

    // Cargar lista de informacion de las preferencias compartidas
    private void cargarDatosSP() {
        // Read once per creation; every upload and state change sends this value.
        idConductor = SPTaxista.getIdConductor(this);
    }

    // Detectar el cambio de coordenadas en la ubicacion
    @Override
    public void onLocationChanged(Location location) {
        // Null updates are ignored. Otherwise the shared coordinates are overwritten and picked up
        // by the next upload or POST.
        if (location != null) {
            latitudVaria = location.getLatitude();
            longitudVaria = location.getLongitude();
            Log.d(TAG,
                    latitudVaria + " " + longitudVaria);
        }
    }

    // Seguir buscando coordenadas en la ubicacion
    @Override
    public void onConnected(Bundle bundle) {
        // Starts periodic updates using the inherited REQUEST settings, with this activity as
        // listener.
        mLocationClient.requestLocationUpdates(REQUEST, this);
    }

    // Se desconecto el buscador de coordenadas
    @Override
    public void onDisconnected() {
    }

    /**
     * Called by Location Services if the connection to the location client
     * drops because of an error.
     */
    // Se produce un error en la busqueda de coordenadas
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    private void showProgressDialog() {
        pDialog.show();
    }

    private void hideProgressDialog() {
        // The isShowing guard allows the hide call on paths where the dialog may already be
        // dismissed, such as a failure after a chained request.
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    // Cargar widgets
    private void cargarDatosWidgets() {
        // Client type "2" shows the extra row with company name, " / ", then passenger name; any
        // other value hides the row entirely.
        if (SPCliente.getTipoCliente(getApplicationContext()).equals("2")) {
            relativeEmpresaPasajeroCliente.setVisibility(View.VISIBLE);
            txtEmpresaPasajeroCliente.setText(SPCliente
                    .getEmpresa(getApplicationContext())
                    + " / "
                    + SPCliente.getPasajero(getApplicationContext()));
        } else {
            relativeEmpresaPasajeroCliente.setVisibility(View.GONE);
        }
        txtNombre.setText(SPCliente.getClienteFullname(getApplicationContext()));
        txtOrigen.setText(SPCliente.getOrigen(getApplicationContext()));
        txtDestino.setText(SPCliente.getDestino(getApplicationContext()));
        txtReferenciaOrigen.setText(SPCliente
                .getOrigenRef(getApplicationContext()));
        txtReferenciaDestino.setText(SPCliente
                .getDestinoRef(getApplicationContext()));
        // The stored fare is shown with the "S/. " prefix, so "15.00" displays as "S/. 15.00".
        txtTarifa.setText("S/. "
                + SPCliente.getTarifa(getApplicationContext()));
    }

    // Enviar SMS
    public void enviarSMS(int mensaje) {
        // Maps the option code to a template: 0 to opcion4, 5 to opcion1, 10 to opcion2, 15 to
        // opcion3. Any other code leaves the body empty but still opens the composer.
        String cuerpo_mensaje = "";
        switch (mensaje) {
            case 0:
                cuerpo_mensaje = getResources().getString(R.string.txtMensajeOpcion4);
                break;
            case 5:
                cuerpo_mensaje = getResources().getString(R.string.txtMensajeOpcion1);
                break;
            case 10:
                cuerpo_mensaje = getResources().getString(R.string.txtMensajeOpcion2);
                break;
            case 15:
                cuerpo_mensaje = getResources().getString(R.string.txtMensajeOpcion3);
                break;
        }
        // Opens the messaging app with the client's number in "address" and the chosen text in
        // "sms_body", so the driver only has to press send.
        Intent intentEnviarSMS = new Intent(Intent.ACTION_VIEW);
        intentEnviarSMS.putExtra("address",
                SPCliente.getCelular(getApplicationContext()));
        intentEnviarSMS.putExtra("sms_body", cuerpo_mensaje);
        intentEnviarSMS.setType("vnd.android-dir/mms-sms");
        startActivity(intentEnviarSMS);
    }

    // Tarea en segundo plano para actualizar la posicion del Conductor en el
    // servidor
    private Runnable actualizacionposicion = new Runnable() {
        @Override
        public void run() {
            // Zero in either coordinate counts as no fix: the upload is skipped and the driver is
            // told the location is still being searched. The loop keeps going either way.
            if (latitudVaria != 0 && longitudVaria != 0)
                new actualizarPosicion().execute("");
            else
                Toast.makeText(getApplicationContext(),
                        R.string.msj_buscando_ubicacion, Toast.LENGTH_LONG).show();
            // Removing before reposting keeps at most one pending copy of this runnable in the
            // Handler queue.
            mHandler.removeCallbacks(actualizacionposicion);
            mHandler.postDelayed(this, INTERVAL);
        }
    };

    // Consulta periodica de si el cliente cancelo el servicio
    private Runnable tiempocancelado = new Runnable() {
        @Override
        public void run() {

            // A new task is started on every tick and never tracked, so with a slow server several
            // checks can be in flight at once.
            new consultarSiClienteCancelo().execute(SPCliente
                    .getIdServicio(getApplicationContext()));
            // The same remove-then-post pattern as the position loop keeps a single 5-second
            // schedule.
            mHandler.removeCallbacks(tiempocancelado);
            mHandler.postDelayed(this, INTERVAL_CANCELADO);
        }
    };

    // Clase encargada de enviar posicion al WebService
    private class actualizarPosicion extends AsyncTask<String, Void, String> {
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask orders the two, so the
         * value is visible on the main thread.
         */
        private String response;

        @Override
        protected String doInBackground(String... params) {
            // The reply travels through the field rather than the return value, which is always
            // null.
            response = enviarPosicion();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // A null response (network failure) and a non-JSON reply are both dropped
                // silently; the next tick simply tries again.
                if (response != null) {
                    jsonObjectResponsePosicion = new JSONObject(response);
                    Log.d(TAG, response);
                    String resultado = jsonObjectResponsePosicion.getString(TAG_SUCCESS);
                    if (resultado.equals("true")) {
                        Log.d(TAG, "Posicion actualizada");
                    } else if (resultado.equals("false")) {
                        Log.d(TAG, "Posicion no actualizada");
                    }
                }
            } catch (JSONException jsonException) {
            }
        }
    }

    // Enviar posicion al WebService
    private String enviarPosicion() {
        // Runs on the background thread and reads the coordinates at that moment. Protocol or IO
        // errors are printed and leave the result null.
        String response = null;
        List<NameValuePair> parametros = new ArrayList<>(3);
        parametros.add(new BasicNameValuePair("idConductor", idConductor));
        parametros.add(new BasicNameValuePair("latitud", latitudVaria + ""));
        parametros.add(new BasicNameValuePair("longitud", longitudVaria + ""));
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

    // Buscar posicion si es que los datos de la posicion estan en cero
    private void localizar() {
        // Only runs when either coordinate is still zero. It takes the best enabled provider for
        // fine accuracy with altitude and reads its last known fix only, without requesting a new
        // one.
        if (latitudVaria == 0 || longitudVaria == 0) {
            LocationManager manager = (LocationManager) this
                    .getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setAltitudeRequired(true);
            String proveedor = manager.getBestProvider(criteria, true);
            // getBestProvider with enabled-only returns null when no provider is on, and then the
            // coordinates stay zero.
            Location location = proveedor != null ? manager.getLastKnownLocation(proveedor) : null;
            if (location != null) {
                latitudVaria = location.getLatitude();
                longitudVaria = location.getLongitude();
                Log.d(TAG, "Posicion encontrada");
            } else {
                Log.d(TAG, "Posicion no encontrada");
            }
        }
    }

    /**
     * Posts the driver id, current coordinates and the requested state. On "success" true it moves
     * to Mapa_Finalizar and finishes; otherwise it shows the server's "mensaje". The dialog is
     * hidden on every path, and with no connection only the exit dialog appears.
     */
    public void cambiarEstadoSolicitud(final int estadosolicitud) {
        if (hasInternetConnection()) {
            pDialog.setMessage(getResources().getString(R.string.msj_iniciando_servicio));
            showProgressDialog();
            StringRequest postRequest = new StringRequest(Request.Method.POST, Constantes.CAMBIAR_ESTADO_SOLICITUD,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                // A reply that is not valid JSON, or lacks a key, ends in the
                                // generic connection-error toast.
                                jsonObjectResponseIniciar = new JSONObject(response);
                                if (jsonObjectResponseIniciar.getString(TAG_SUCCESS).equals("true")) {
                                    startActivity(new Intent(getApplicationContext(), Mapa_Finalizar.class));
                                    finish();
                                    Log.d(TAG, "Servicio iniciado");
                                } else {
                                    String msj = jsonObjectResponseIniciar.getString(TAG_MENSAJE);
                                    showToastString(msj);
                                    Log.d(TAG, "Servicio no iniciado");
                                }
                                Log.d(TAG, response);
                            } catch (JSONException jsonException) {
                                showToast(R.string.msj_error_conexion);
                            }
                            hideProgressDialog();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            hideProgressDialog();
                            showToast(R.string.msj_error_conexion);
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("idConductor", idConductor);
                    params.put("latitud", latitudVaria + "");
                    params.put("longitud", longitudVaria + "");
                    params.put("estadoSolicitud", estadosolicitud + "");
                    return params;
                }
            };
            // TIMEOUT is in seconds and is converted to milliseconds here; with a value of 10 each
            // attempt waits 10000 ms, using Volley's default retry count and backoff.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(Constantes.TIMEOUT * 1000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // Caching is off so a state change always reaches the server.
            postRequest.setShouldCache(false);
            queue.add(postRequest);
        } else {
            AlertDialog.Builder dialogsinconexion = new Dialogs()
                    .dialogoSalir(this);
            dialogsinconexion.show();
        }
    }

    /**
     * Posts the driver id and coordinates to the SI_CANCELO endpoint. On success it leaves the
     * progress dialog open and chains into consultarDetallesServicio, which hides it. Every other
     * path hides it here.
     */
    public void cancelarSolicitud() {
        if (hasInternetConnection()) {
            pDialog.setMessage(getResources().getString(R.string.msj_cancelar));
            showProgressDialog();
            StringRequest postRequest = new StringRequest(Request.Method.POST, Constantes.SI_CANCELO,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                jsonObjectResponse = new JSONObject(response);
                                if (jsonObjectResponse.getString(TAG_SUCCESS).equals("true")) {
                                    // The dialog stays visible across this chained request; only
                                    // the message changes.
                                    consultarDetallesServicio();
                                    Log.d(TAG, "Solicitud cancelada");
                                } else {
                                    hideProgressDialog();
                                    String msj = jsonObjectResponse.getString(TAG_MENSAJE);
                                    showToastString(msj);
                                    Log.d(TAG, "Solicitud no cancelada");
                                }
                                Log.d(TAG, response);
                            } catch (JSONException jsonException) {
                                hideProgressDialog();
                                showToast(R.string.msj_error_conexion);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            hideProgressDialog();
                            showToast(R.string.msj_error_conexion);
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("idConductor", idConductor);
                    params.put("latitud", latitudVaria + "");
                    params.put("longitud", longitudVaria + "");
                    return params;
                }
            };
            postRequest.setRetryPolicy(new DefaultRetryPolicy(Constantes.TIMEOUT * 1000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            postRequest.setShouldCache(false);
            queue.add(postRequest);
        } else {
            AlertDialog.Builder dialogsinconexion = new Dialogs()
                    .dialogoSalir(this);
            dialogsinconexion.show();
        }
    }

    /**
     * Does not show the dialog itself; it relies on cancelarSolicitud having shown it and only
     * changes its message. On success it starts a fresh Mapa_Cliente and finishes this one, so
     * onCreate runs again, rereading SPCliente and re-arming both timers.
     */
    private void consultarDetallesServicio() {
        if (hasInternetConnection()) {
            pDialog.setMessage(getResources().getString(R.string.msj_detalles_servicio));
            StringRequest postRequest = new StringRequest(Request.Method.POST, Constantes.CONSULTAR_DETALLE_SERVICIO,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                jsonObjectResponseDetalleServicio = new JSONObject(response);
                                if (jsonObjectResponseDetalleServicio.getString(TAG_SUCCESS).equals("true")) {
                                    startActivity(new Intent(getApplicationContext(), Mapa_Cliente.class));
                                    finish();
                                    Log.d(TAG, "Detalles consultados");
                                } else {
                                    String msj = jsonObjectResponseDetalleServicio.getString(TAG_MENSAJE);
                                    showToastString(msj);
                                    Log.d(TAG, "Detalles no consultados");
                                }
                                // Hidden after either branch, so a failure message from the server
                                // also releases the screen.
                                hideProgressDialog();
                            } catch (JSONException jsonException) {
                                hideProgressDialog();
                                showToast(R.string.msj_error_conexion);
                            }
                            Log.d(TAG, response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            hideProgressDialog();
                            showToast(R.string.msj_error_conexion);
                        }
                    }

            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("idConductor", idConductor);
                    return params;
                }
            };
            postRequest.setRetryPolicy(new DefaultRetryPolicy(Constantes.TIMEOUT * 1000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            postRequest.setShouldCache(false);
            queue.add(postRequest);
        } else {
            AlertDialog.Builder dialogsinconexion = new Dialogs()
                    .dialogoSalir(this);
            dialogsinconexion.show();
        }
    }

    // Bloquea el boton atras
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event is consumed, so the driver cannot leave an active service
        // with back. Repeated events from a held key fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Polls the SI_CANCELO endpoint with the service id in the background; the raw reply string is
     * handed to onPostExecute as result.
     */
    public class consultarSiClienteCancelo extends
            AsyncTask<String, Void, String> {
        String idServicio;
        Boolean success;

        @Override
        protected String doInBackground(String... params) {
            String resultado = null;
            // execute is always called with exactly one argument, the service id, so params[0]
            // exists.
            idServicio = params[0];

            List<NameValuePair> parametros = new ArrayList<NameValuePair>(1);
            parametros.add(new BasicNameValuePair("idServicio", idServicio));
            try {
                // Every network exception is printed and leaves resultado null, which
                // onPostExecute skips.
                resultado = WebServices
                        .Servicio_http(
                                Constantes.SI_CANCELO,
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
            return resultado;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (result != null) {
                    JSONObject jsonObject = new JSONObject(result);
                    // getBoolean accepts a JSON boolean or the strings "true"/"false". A missing
                    // key throws JSONException, which is only printed.
                    success = jsonObject.getBoolean("success");
                    if (success) {
                        Log.d("App", "Cliente canceló el servicio");
                        Toast.makeText(Mapa_Cliente.this, "Cliente canceló el servicio", Toast.LENGTH_LONG).show();
                        // Stops this loop before leaving. The position loop is removed in
                        // onDestroy, which follows finish(); a false answer keeps polling.
                        mHandler.removeCallbacks(tiempocancelado);
                        startActivity(new Intent(Mapa_Cliente.this, Mapa_Espera.class));
                        finish();
                    }
                }
            } catch (JSONException e){
                e.printStackTrace();
            }
        }
    }
}
