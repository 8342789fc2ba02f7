package com.renrirex.limataxi.taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.renrirex.limataxi.util.SPTaxista;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends PruebaConServicio {

	@Test
	public void elLauncherAbreElLoginYPideCredenciales() throws Exception {
		Activity login = abrirLauncher();

		assertTrue(login instanceof Login);
		assertTrue(login.findViewById(R.id.txtUsuario) instanceof EditText);
		assertTrue(login.findViewById(R.id.txtClave) instanceof EditText);
		pulsar(login, R.id.btnLogin);
		assertEquals(app.getString(R.string.msg_credenciales), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unLoginCorrectoAbreElMenuYElSiguienteArranqueLoSalta() throws Exception {
		iniciarSesion();

		String idSesion = SPTaxista.getIdSesion(app);
		assertTrue(servicio.sesion(idSesion).abierta);
		assertEquals("1", SPTaxista.getIdConductor(app));
		assertEquals("Juan Pérez Rojas", SPTaxista.getConductorFullname(app));

		Activity login = abrirLauncher();
		assertTrue(login.isFinishing());
		assertEquals(MenuTaxista.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void credencialesRechazadasMuestranPorQueYNoSalen() throws Exception {
		Activity login = abrirLauncher();
		escribir(login, R.id.txtUsuario, EMAIL);
		escribir(login, R.id.txtClave, "otra");
		pulsar(login, R.id.btnLogin);
		esperar(() -> "Contraseña incorrecta".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(SPTaxista.getIdSesion(app));

		escribir(login, R.id.txtUsuario, "juan.perez");
		escribir(login, R.id.txtClave, CLAVE);
		pulsar(login, R.id.btnLogin);
		assertEquals(app.getString(R.string.msg_email_incorrecto),
				ShadowToast.getTextOfLatestToast());
		assertNull(servicio.sesion("1"));
	}
}
