package com.renrirex.limataxi.taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.widget.EditText;

import com.renrirex.limataxi.util.Constantes;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import servicio.ServicioWeb;

/**
 * The app against the web service's stand-in (stubs/web), on the address that Constantes reads,
 * with the screens opened one after another as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaConServicio {

	protected static final String EMAIL = "juan.perez@limataxi.pe", CLAVE = "clave123";
	private static final Path DATOS = Paths.get("stubs/web/datos.txt");
	protected static ServicioWeb servicio;

	protected final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<? extends Activity> actual;

	@Before
	public void prepararServicioYDispositivo() throws IOException {
		if (servicio == null) {
			servicio = ServicioWeb.iniciar(URI.create(Constantes.DOMINIO).getPort(), DATOS);
		} else {
			servicio.cargar(DATOS);
		}
		// The device's default ringtone, which Mapa_Entrante plays
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALL)),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void cerrarPantalla() {
		if (actual != null && !actual.get().isDestroyed()) {
			actual.pause().stop().destroy();
		}
	}

	/** Runs the main looper until the condition holds: the replies come on real threads. */
	protected static void esperar(BooleanSupplier condicion) {
		long limite = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condicion.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > limite) {
				fail("no llegó a tiempo");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The app tells of a reply that it could not read, and its progress dialog is gone. */
	protected void esperarAvisoDeError() {
		esperar(() -> app.getString(R.string.msj_error_conexion)
				.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Lets the screens' timers run for that many seconds. */
	protected static void pasan(int segundos) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(segundos));
	}

	/** Waits for the screen that the app starts next and opens it, closing the one that finished. */
	protected <T extends Activity> T siguiente(Class<T> pantalla) {
		esperar(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(pantalla.getName(), intent.getComponent().getClassName());
		return abrir(pantalla, intent);
	}

	protected <T extends Activity> T abrir(Class<T> pantalla, Intent intent) {
		if (actual != null && actual.get().isFinishing()) {
			actual.pause().stop().destroy();
		}
		ActivityController<T> controller = Robolectric.buildActivity(pantalla, intent).setup();
		actual = controller;
		return controller.get();
	}

	/** Opens the screen that the manifest names as the launcher. */
	protected Activity abrirLauncher() throws ClassNotFoundException {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return abrir(Class.forName(launcher.getComponent().getClassName())
				.asSubclass(Activity.class), launcher);
	}

	protected static void escribir(Activity pantalla, int id, String texto) {
		((EditText) pantalla.findViewById(id)).setText(texto);
	}

	protected static void pulsar(Activity pantalla, int id) {
		pantalla.findViewById(id).performClick();
	}

	/** A real login from the launcher, which opens the driver's menu. */
	protected MenuTaxista iniciarSesion() throws ClassNotFoundException {
		Activity login = abrirLauncher();
		escribir(login, R.id.txtUsuario, EMAIL);
		escribir(login, R.id.txtClave, CLAVE);
		pulsar(login, R.id.btnLogin);
		return siguiente(MenuTaxista.class);
	}

	/** A location fix that the device reports. */
	protected void reportarPosicion(double latitud, double longitud) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitud);
		fix.setLongitude(longitud);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** From login to waiting for a request, at that position. */
	protected Mapa_Espera esperandoSolicitud(double latitud, double longitud) throws Exception {
		MenuTaxista menu = iniciarSesion();
		reportarPosicion(latitud, longitud);
		pulsar(menu, R.id.btnCambiarDisponibilidad);
		return siguiente(Mapa_Espera.class);
	}

	/** ... until the stand-in's oldest pending request comes in. */
	protected Mapa_Entrante solicitudEntrante() throws Exception {
		esperandoSolicitud(-12.09, -77.03);
		pasan(12);
		return siguiente(Mapa_Entrante.class);
	}

	/** ... and the driver accepts it. */
	protected Mapa_Cliente conCliente() throws Exception {
		pulsar(solicitudEntrante(), R.id.btnAceptarSolicitud);
		return siguiente(Mapa_Cliente.class);
	}
}
