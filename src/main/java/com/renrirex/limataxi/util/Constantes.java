/*
 * Builds every web service URL from one base address, read once from the limataxi.dominio system
 * property with a fixed default, by appending the ws/ folder and then each script name.
 */
package com.renrirex.limataxi.util;

public class Constantes {

	/**
	 * Read when the class is first loaded, so setting the property later changes none of the URLs
	 * below.
	 */
	public static final String DOMINIO = System.getProperty("limataxi.dominio",
			"https://ws-host.example/limataxi/");
	/**
	 * Each script name is appended with no separator, so DOMINIO must end in a slash or every URL
	 * runs the last folder and the file name together.
	 */
	public static final String SERVICIO = DOMINIO + "ws/";

	public static final String CONSULTA_SOLICITUD = SERVICIO
			+ "ws_cond_consultarSiHaySolicitud.php";

	public static final String VALIDAR_SESION_TAXISTA = SERVICIO
			+ "ws_cond_verificarSesion.php";

	public static final String INICIAR_SESION_TAXISTA = SERVICIO
			+ "ws_cond_login.php";

	public static final String CONSULTAR_DETALLE_SERVICIO = SERVICIO
			+ "ws_cond_detalleServicio.php";

	public static final String ACTUALIZAR_POSICION = SERVICIO
			+ "ws_cond_actualizarCoords.php";

	public static final String CAMBIAR_ESTADO_SOLICITUD = SERVICIO
			+ "ws_cond_cambiarEstadoSolicitudServicio.php";

	public static final String ACEPTAR_SOLICITUD = SERVICIO
			+ "ws_cond_aceptarSolicitudServicio.php";

	public static final String CERRAR_SESION_TAXISTA = SERVICIO
			+ "ws_cond_cerrarSesion.php";

	public static final String CONSULTA_ACTIVAR_TAXISTA = SERVICIO
			+ "ws_cond_cambiarEstadoActivo.php";

	public static final String CONSULTA_DESACTIVAR_TAXISTA = SERVICIO
			+ "ws_cond_cambiarEstadoNoDisponible.php";

	public static final String REGISTRAR_TIPO_PAGO = SERVICIO
			+ "ws_cond_registrarPago.php";

	public static final String CONSULTAR_PUNTUACION = SERVICIO
			+ "ws_cond_obtenerCalificacion.php";

	public static final String ENVIAR_ALERTA = SERVICIO
			+ "ws_cond_enviarAlerta.php";

	public static final String SI_CANCELO = SERVICIO
			+ "ws_cond_consultarSiCancelo.php";

	/**
	 * Plain number with no unit attached here.
	 */
	public static final int TIMEOUT = 45;

}
