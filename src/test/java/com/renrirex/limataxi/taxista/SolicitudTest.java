package com.renrirex.limataxi.taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.TextView;

import com.renrirex.limataxi.util.SPCliente;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import servicio.ServicioWeb;

public class SolicitudTest extends PruebaConServicio {

	@Test
	public void unaSolicitudPendienteLlegaAlConductorQueEspera() throws Exception {
		Mapa_Entrante entrante = solicitudEntrante();

		assertEquals(app.getString(R.string.lbl_servicio_entrante),
				((TextView) entrante.findViewById(R.id.lblServicioEntrando)).getText().toString());
		assertEquals("1", entrante.getIntent().getStringExtra("idServicio"));
		assertSame(servicio.solicitud("1"), servicio.conductor("1").ofrecida);
		// the back key does nothing here
		assertEquals(true, entrante.onKeyDown(KeyEvent.KEYCODE_BACK,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(entrante.isFinishing());
	}

	@Test
	public void unaReservaSeAnunciaComoReserva() throws Exception {
		servicio.cancelar("1");

		Mapa_Entrante entrante = solicitudEntrante();

		assertEquals(app.getString(R.string.lbl_reserva_entrante),
				((TextView) entrante.findViewById(R.id.lblServicioEntrando)).getText().toString());
	}

	@Test
	public void aceptarlaGuardaSusDetallesYAbreElCliente() throws Exception {
		conCliente();

		assertEquals(ServicioWeb.ACEPTADA, servicio.solicitud("1").estado);
		assertEquals("1", SPCliente.getIdServicio(app));
		assertEquals("Av. Javier Prado Este 4200, Surco", SPCliente.getOrigen(app));
		assertEquals("912345678", SPCliente.getCelular(app));
		assertEquals("2", SPCliente.getTipoCliente(app));
	}

	@Test
	public void respuestasIlegiblesAlAceptarAvisanYNoBloquean() throws Exception {
		Mapa_Entrante entrante = solicitudEntrante();

		servicio.averiar("ws_cond_aceptarSolicitudServicio.php");
		pulsar(entrante, R.id.btnAceptarSolicitud);
		esperarAvisoDeError();

		ShadowToast.reset();
		servicio.averiar("ws_cond_detalleServicio.php");
		pulsar(entrante, R.id.btnAceptarSolicitud);
		esperarAvisoDeError();
		assertEquals(ServicioWeb.ACEPTADA, servicio.solicitud("1").estado);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void siElPasajeroCancelaAntesNoSeAcepta() throws Exception {
		Mapa_Entrante entrante = solicitudEntrante();
		servicio.cancelar("1");

		pulsar(entrante, R.id.btnAceptarSolicitud);

		esperar(() -> "La solicitud ya no está disponible".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void sinRespuestaEn80SegundosVuelveAPendienteYAEsperar() throws Exception {
		solicitudEntrante();

		pasan(80);
		siguiente(Mapa_Espera.class);

		assertEquals(ServicioWeb.PENDIENTE, servicio.solicitud("1").estado);
		assertNull(servicio.conductor("1").ofrecida);
	}

	@Test
	public void siElPasajeroCancelaVuelveAEsperar() throws Exception {
		solicitudEntrante();
		servicio.cancelar("1");

		pasan(5);
		siguiente(Mapa_Espera.class);

		assertEquals("Cliente canceló el servicio", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void dejarDeEstarDisponibleVuelveAlMenu() throws Exception {
		Mapa_Espera espera = esperandoSolicitud(-12.09, -77.03);

		pulsar(espera, R.id.btnDesactivar);
		siguiente(MenuTaxista.class);

		assertFalse(servicio.conductor("1").disponible);
	}
}
