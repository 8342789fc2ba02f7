package com.renrirex.limataxi.taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.renrirex.limataxi.util.DialogoEnviarSMS;
import com.renrirex.limataxi.util.SPCliente;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import servicio.ServicioWeb;

public class ViajeTest extends PruebaConServicio {

	private static String texto(android.app.Activity pantalla, int id) {
		return ((TextView) pantalla.findViewById(id)).getText().toString();
	}

	@Test
	public void muestraLaSolicitudAceptada() throws Exception {
		Mapa_Cliente cliente = conCliente();

		assertEquals("Carlos Quispe Huamán", texto(cliente, R.id.txtNombre));
		assertEquals("Av. Javier Prado Este 4200, Surco", texto(cliente, R.id.txtOrigen));
		assertEquals("Edificio azul", texto(cliente, R.id.txtReferenciaOrigen));
		assertEquals("Aeropuerto Jorge Chávez, Callao", texto(cliente, R.id.txtDestino));
		assertEquals("Puerta 2", texto(cliente, R.id.txtReferenciaDestino));
		assertEquals("S/. 45.00", texto(cliente, R.id.txtTarifa));
		assertEquals(View.VISIBLE, cliente.findViewById(R.id.relativeEmpresaPasajeroCliente)
				.getVisibility());
		assertEquals("Minera Andina SAC / Carlos Quispe",
				texto(cliente, R.id.txtEmpresaPasajeroCliente));
	}

	@Test
	public void elSmsElegidoVaAlCelularDelPasajero() throws Exception {
		pulsar(conCliente(), R.id.btnEnviarSMS);
		DialogoEnviarSMS dialogo = (DialogoEnviarSMS) ShadowDialog.getLatestDialog();

		dialogo.findViewById(R.id.btnEnviarMensaje).performClick();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(dialogo.isShowing());

		((RadioButton) dialogo.findViewById(R.id.radio1)).setChecked(true);
		dialogo.findViewById(R.id.btnEnviarMensaje).performClick();
		Intent sms = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("912345678", sms.getStringExtra("address"));
		assertEquals(app.getString(R.string.txtMensajeOpcion2), sms.getStringExtra("sms_body"));
	}

	@Test
	public void llamaAlPasajeroYNavegaConWazeOLaTienda() throws Exception {
		Mapa_Cliente cliente = conCliente();

		pulsar(cliente, R.id.btnLlamar);
		Intent llamada = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, llamada.getAction());
		assertEquals(Uri.parse("tel:912345678"), llamada.getData());

		pulsar(cliente, R.id.btnWaze);
		assertEquals(Uri.parse("waze://?ll=-12.0870,-76.9750&navigate=yes"),
				shadowOf(app).getNextStartedActivity().getData());

		// without Waze, its store page
		Intent tienda = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
		ResolveInfo infoTienda = new ResolveInfo();
		infoTienda.activityInfo = new ActivityInfo();
		infoTienda.activityInfo.packageName = "com.android.vending";
		infoTienda.activityInfo.name = "Tienda";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(tienda, infoTienda);
		shadowOf(app).checkActivities(true);
		pulsar(cliente, R.id.btnWaze);
		assertEquals(tienda.getData(), shadowOf(app).getNextStartedActivity().getData());
		assertEquals(app.getString(R.string.msj_no_tiene_waze), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void siElPasajeroCancelaVuelveAEsperar() throws Exception {
		conCliente();
		servicio.cancelar("1");

		pasan(5);
		siguiente(Mapa_Espera.class);

		assertNull(servicio.conductor("1").servicio);
	}

	@Test
	public void iniciaYFinalizaElViajeEnviandoLaPosicion() throws Exception {
		Mapa_Cliente cliente = conCliente();
		reportarPosicion(-12.2, -77.1);
		pasan(15);
		esperar(() -> servicio.conductor("1").latitud == -12.2);

		pulsar(cliente, R.id.btnIniciarServicio);
		Mapa_Finalizar finalizar = siguiente(Mapa_Finalizar.class);
		assertEquals(ServicioWeb.INICIADA, servicio.solicitud("1").estado);
		reportarPosicion(-12.3, -77.2);
		pasan(15);
		esperar(() -> servicio.conductor("1").latitud == -12.3);

		pulsar(finalizar, R.id.btnFinalizar);
		siguiente(Mapa_TipoPago.class);
		assertEquals(ServicioWeb.FINALIZADA, servicio.solicitud("1").estado);
	}

	@Test
	public void elPagoConValeExigeUnCodigoQueElServicioAcepte() throws Exception {
		pulsar(conCliente(), R.id.btnIniciarServicio);
		pulsar(siguiente(Mapa_Finalizar.class), R.id.btnFinalizar);
		Mapa_TipoPago pago = siguiente(Mapa_TipoPago.class);
		assertTrue(((RadioButton) pago.findViewById(R.id.rdVale)).isChecked());

		pulsar(pago, R.id.btnAceptarPago);
		assertEquals(app.getString(R.string.msj_codigo_vale), ShadowToast.getTextOfLatestToast());

		servicio.averiar("ws_cond_registrarPago.php");
		escribir(pago, R.id.edtVale, "VA-200");
		pulsar(pago, R.id.btnAceptarPago);
		esperarAvisoDeError();
		servicio.averiar(null);

		escribir(pago, R.id.edtVale, "VA-999");
		pulsar(pago, R.id.btnAceptarPago);
		esperar(() -> "Código de vale no válido".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(servicio.solicitud("1").tipoPago);

		escribir(pago, R.id.edtVale, "VA-200");
		pulsar(pago, R.id.btnAceptarPago);
		siguiente(Mapa_Espera.class);
		ServicioWeb.Solicitud solicitud = servicio.solicitud("1");
		assertEquals(Integer.valueOf(1), solicitud.tipoPago);
		assertEquals("VA-200", solicitud.codVale);
		assertEquals(ServicioWeb.CERRADA, solicitud.estado);
		assertNull(SPCliente.getIdServicio(app));
	}

	@Test
	public void unClienteParticularPagaEnEfectivoAlLlegarAlPago() throws Exception {
		servicio.cancelar("1");
		Mapa_Cliente cliente = conCliente();
		assertEquals(View.GONE, cliente.findViewById(R.id.relativeEmpresaPasajeroCliente)
				.getVisibility());

		pulsar(cliente, R.id.btnIniciarServicio);
		pulsar(siguiente(Mapa_Finalizar.class), R.id.btnFinalizar);
		Mapa_TipoPago pago = siguiente(Mapa_TipoPago.class);
		assertEquals(View.GONE, pago.findViewById(R.id.rdVale).getVisibility());
		siguiente(Mapa_Espera.class);

		ServicioWeb.Solicitud solicitud = servicio.solicitud("2");
		assertEquals(Integer.valueOf(0), solicitud.tipoPago);
		assertEquals(ServicioWeb.CERRADA, solicitud.estado);
		assertNull(servicio.conductor("1").servicio);
	}
}
