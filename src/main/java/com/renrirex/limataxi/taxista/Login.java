/*
 * Signs a taxi driver in. When a session id is already stored, onCreate goes straight to
 * MenuTaxista; otherwise the screen waits for the login button. A click checks connectivity, trims
 * both fields, requires both to be non-empty and the user to match an email pattern, then POSTs
 * them with Volley. On a success reply the session id, driver id, token and names are saved
 * through SPTaxista before MenuTaxista starts and this screen finishes; on a failure reply the
 * server's message is toasted. A non-cancelable progress dialog covers the request and is
 * dismissed by both listeners.
 */
package com.renrirex.limataxi.taxista;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends BaseActivity
{
	private static final String TAG_SUCCESS      = "success";
	private static final String TAG_MENSAJE      = "mensaje";
	private static final String TAG_ID_SESION    = "idSesion";
	private static final String TAG_ID_CONDUCTOR = "idConductor";
	private static final String TAG_TOKEN        = "token";
	private static final String TAG_NOMBRES      = "nombres";
	private static final String TAG_APELLIDOS    = "apellidos";
	private JSONObject jsonObjectResponse        = null;

	/**
	 * Taken from the runtime class, so it reads "Login" unless the class is subclassed.
	 */
	private final String TAG = getClass().getSimpleName();
	private ProgressDialog pDialog;
	private RequestQueue queue;
	private Button btnLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		// One queue per activity instance; onDestroy stops it.
		queue = Volley.newRequestQueue(this);

		pDialog = new ProgressDialog(this);
		pDialog.setMessage(getResources().getString(R.string.msj_verificando_datos));
		// Not cancelable, so the user cannot dismiss it while the request is in flight; only
		// hideProgressDialog closes it.
		pDialog.setCancelable(false);

		btnLogin = (Button) findViewById(R.id.btnLogin);  

		// finish() inside this check does not end onCreate, so the connectivity check and listener
		// setup below still run.
		hayPersistenciaDatos();

		if(! hasInternetConnection()){
			AlertDialog.Builder alert = new Dialogs().dialogoSalir(this);
			alert.show();
		}

		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clickLoginButton();
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		queue.stop();
		super.onDestroy();
	}

	private void hayPersistenciaDatos() {
		// Any non-null stored session id counts as logged in.
		if(SPTaxista.getIdSesion(Login.this) != null) {
			startActivity(new Intent(Login.this, MenuTaxista.class));
			finish();
		}
	}

	private void clickLoginButton()	{
		if(! hasInternetConnection()) {
			AlertDialog.Builder alert = new Dialogs().dialogoSalir(this);
			alert.show();
		}
		else {
			EditText idusuario = (EditText) findViewById(R.id.txtUsuario);
			EditText idpass    = (EditText) findViewById(R.id.txtClave);
			String usuario     = idusuario.getText().toString().trim();
			String password    = idpass.getText().toString().trim();

			// Checked after trimming, so a field holding only spaces counts as empty.
			boolean camposRellenos = usuario.length() > 0 && password.length() > 0;

			if(camposRellenos){
				boolean emailValido = Patterns.EMAIL_ADDRESS.matcher(usuario).matches();
				if(emailValido){
					jsonLogin(usuario,password);
				}
				else{
					showToast(R.string.msg_email_incorrecto);
				}
			}
			else{
				showToast(R.string.msg_credenciales);
			}
		}
	}

	private void setupTaxistaSharedPreferences(String idSesion, String idConductor,String token, String nombres, String apellidos) {
		SPTaxista.setIdSesion(Login.this,idSesion);
		SPTaxista.setIdConductor(Login.this, idConductor);
		SPTaxista.setToken(Login.this, token);
		SPTaxista.setNombres(Login.this, nombres);
		SPTaxista.setApellidos(Login.this, apellidos);
	}

	/**
	 * Runs only after clickLoginButton's connectivity and field checks pass.
	 */
	private void jsonLogin(final String usuario,final String password) 
	{
		hideSoftKeyboard();
		showProgressDialog();

		StringRequest request = 
				new StringRequest
				(Request.Method.POST, Constantes.INICIAR_SESION_TAXISTA,
						new Response.Listener<String>() 
				{
					@Override
					public void onResponse(String response) 
					{	    	
						try
						{
							jsonObjectResponse = new JSONObject(response);

							if(jsonObjectResponse.getString(TAG_SUCCESS).equals("true"))
							{
								// If any of these keys is missing, getString throws JSONException
								// before anything is saved, and the catch shows the connection
								// error instead.
								String idSesion    = jsonObjectResponse.getString(TAG_ID_SESION);
								String idConductor = jsonObjectResponse.getString(TAG_ID_CONDUCTOR);
								String token       = jsonObjectResponse.getString(TAG_TOKEN);
								String nombres     = jsonObjectResponse.getString(TAG_NOMBRES);
								String apellidos   = jsonObjectResponse.getString(TAG_APELLIDOS);

								// Saved before leaving so that a later launch of Login finds
								// idSesion and skips straight to the menu.
								setupTaxistaSharedPreferences(idSesion, idConductor, token, nombres, apellidos);

								startActivity(new Intent(Login.this, MenuTaxista.class));
								finish();

								Log.d(TAG,"Acceso Correcto");
							}
							else
							{
								String mensaje = jsonObjectResponse.getString(TAG_MENSAJE);
								showToastString(mensaje);
								Log.d(TAG,"Acceso Fallido");
							}
						}
						catch (JSONException e) {
							showToast(R.string.msj_error_conexion);
						}
						// Reached after both the success and the failure branch and after a caught
						// JSONException.
						hideProgressDialog();
					}
				}, 
				new Response.ErrorListener() 
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						// Covers network failures and timeouts once Volley's retries are used up.
						hideProgressDialog();
						showToast(R.string.msj_error_conexion);
					}
				})
				{
			@Override
			protected Map<String, String> getParams()
			{
				// Sent as form fields carrying the trimmed values from clickLoginButton.
				Map<String,String> params = new HashMap<String, String>();
				params.put("usuario",usuario);
				params.put("password",password);

				return params;
			}
				};

				// Constantes.TIMEOUT is in seconds and becomes the initial timeout in ms, with one
				// retry. Volley grows the timeout by itself times the multiplier, so with TIMEOUT
				// at 30 the first attempt waits 30000 ms and the retry 60000 ms.
				request.setRetryPolicy(new DefaultRetryPolicy(Constantes.TIMEOUT * 1000, 1, 1f));
				request.setShouldCache(false);

				queue.add(request);
	}

	private void showProgressDialog() {
		pDialog.show();
	}

	private void hideProgressDialog()
	{
		// The guard keeps dismiss from running when the dialog is not shown.
		if(pDialog.isShowing()){
			pDialog.dismiss();
		}
	}

	private void hideSoftKeyboard()
	{
		// The window token comes from the focused view, so nothing is done when no view has focus.
		if(getCurrentFocus()!=null)
		{
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}
}
