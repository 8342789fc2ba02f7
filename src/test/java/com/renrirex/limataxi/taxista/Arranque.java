package com.renrirex.limataxi.taxista;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The app started in its host here, Robolectric, from the launcher activity that the manifest
 * names, against the web service at limataxi.dominio. Given limataxi.usuario and limataxi.clave,
 * it logs in from there. It prints what each screen shows. Run by name only (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void arrancar() throws Exception {
		Activity pantalla = abrir(app.getPackageManager()
				.getLaunchIntentForPackage(app.getPackageName()));
		mostrar(pantalla);
		String usuario = System.getProperty("limataxi.usuario");
		if (usuario != null) {
			PruebaConServicio.escribir(pantalla, R.id.txtUsuario, usuario);
			PruebaConServicio.escribir(pantalla, R.id.txtClave, System.getProperty("limataxi.clave"));
			PruebaConServicio.pulsar(pantalla, R.id.btnLogin);
		}
		PruebaConServicio.esperar(() -> ShadowToast.getTextOfLatestToast() != null
				|| shadowOf(app).peekNextStartedActivity() != null || usuario == null);
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("Aviso: " + ShadowToast.getTextOfLatestToast());
		}
		Intent siguiente = shadowOf(app).getNextStartedActivity();
		if (siguiente != null) {
			pantalla = abrir(siguiente);
			Thread.sleep(1000); // its first requests
			PruebaConServicio.esperar(() -> true);
			mostrar(pantalla);
		}
	}

	private Activity abrir(Intent intent) throws ClassNotFoundException {
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup().get();
	}

	private static void mostrar(Activity pantalla) {
		System.out.println("Pantalla: " + pantalla.getClass().getSimpleName());
		mostrar(pantalla.getWindow().getDecorView());
	}

	private static void mostrar(View vista) {
		if (vista instanceof TextView && vista.isShown()) {
			TextView texto = (TextView) vista;
			System.out.println("  " + (texto.length() > 0 ? texto.getText() : texto.getHint()));
		} else if (vista instanceof RatingBar) {
			System.out.println("  calificación: " + ((RatingBar) vista).getRating());
		} else if (vista instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
				mostrar(((ViewGroup) vista).getChildAt(i));
			}
		}
	}
}
