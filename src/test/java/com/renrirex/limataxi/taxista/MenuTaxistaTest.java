package com.renrirex.limataxi.taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.RatingBar;
import android.widget.TextView;

import com.renrirex.limataxi.util.SPTaxista;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import servicio.ServicioWeb;

public class MenuTaxistaTest extends PruebaConServicio {

	@Test
	public void muestraLaBienvenidaYLaCalificacionDelServicio() throws Exception {
		MenuTaxista menu = iniciarSesion();

		assertEquals("Bienvenido Juan Pérez Rojas",
				((TextView) menu.findViewById(R.id.lblNombresApellidos)).getText().toString());
		RatingBar calificacion = (RatingBar) menu.findViewById(R.id.rtgBarConductor);
		esperar(() -> calificacion.getRating() == 4.5f);
	}

	@Test
	public void quedaDisponibleEnLaPosicionDelDispositivo() throws Exception {
		MenuTaxista menu = iniciarSesion();
		reportarPosicion(-12.1, -77.03);

		pulsar(menu, R.id.btnCambiarDisponibilidad);
		siguiente(Mapa_Espera.class);

		ServicioWeb.Conductor conductor = servicio.conductor("1");
		assertTrue(conductor.disponible);
		assertEquals(-12.1, conductor.latitud, 0);
		assertEquals(-77.03, conductor.longitud, 0);
	}

	@Test
	public void cerrarSesionLaCierraEnElServicioYVuelveAlLogin() throws Exception {
		MenuTaxista menu = iniciarSesion();
		String idSesion = SPTaxista.getIdSesion(app);

		pulsar(menu, R.id.btnCerrarSesion);
		siguiente(Login.class);

		assertFalse(servicio.sesion(idSesion).abierta);
		assertNull(SPTaxista.getIdSesion(app));
		assertEquals(app.getString(R.string.msj_sesion_eliminada),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unaSesionQueElServicioNoConoceVuelveAlLogin() throws Exception {
		iniciarSesion();
		SPTaxista.setToken(app, "otro");

		abrirLauncher();
		siguiente(MenuTaxista.class);
		siguiente(Login.class);

		assertNull(SPTaxista.getIdSesion(app));
		assertEquals(app.getString(R.string.msj_sesion_no_encontrada),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unaRespuestaIlegibleAlValidarLaSesionAvisaYNoBloquea() throws Exception {
		servicio.averiar("ws_cond_verificarSesion.php");

		MenuTaxista menu = iniciarSesion();

		esperarAvisoDeError();
		assertFalse(menu.isFinishing());
	}

	@Test
	public void sinConexionOfreceAbrirElWifiOLosDatos() throws Exception {
		MenuTaxista menu = iniciarSesion();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);

		pulsar(menu, R.id.btnCambiarDisponibilidad);
		AlertDialog dialogo = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(app.getString(R.string.dia_salir_titulo),
				shadowOf(dialogo).getTitle().toString());
		dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_WIFI_SETTINGS,
				shadowOf(app).getNextStartedActivity().getAction());
		dialogo.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS,
				shadowOf(app).getNextStartedActivity().getAction());
		assertFalse(servicio.conductor("1").disponible);
	}
}
