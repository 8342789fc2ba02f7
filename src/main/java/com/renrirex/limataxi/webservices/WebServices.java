package com.renrirex.limataxi.webservices;

import com.renrirex.limataxi.util.Constantes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;

public final class WebServices {

	private static final String CHARSET_POR_DEFECTO = "UTF-8";

	private WebServices() {}

	/**
	 * Envía los parámetros por POST, codificados como formulario, y devuelve
	 * el cuerpo de la respuesta. Se rinde a los Constantes.TIMEOUT segundos.
	 * 
	 * @param charset codificación del formulario; null para UTF-8
	 */
	public static String Servicio_http(final String url,
			final List<NameValuePair> params, final String charset)
			throws IOException {
		final String codificacion = charset != null ? charset : CHARSET_POR_DEFECTO;

		StringBuilder cuerpo = new StringBuilder();
		for (NameValuePair par : params) {
			if (cuerpo.length() > 0) {
				cuerpo.append('&');
			}
			cuerpo.append(URLEncoder.encode(par.getName(), codificacion))
					.append('=')
					.append(URLEncoder.encode(par.getValue(), codificacion));
		}
		byte[] datos = cuerpo.toString().getBytes(codificacion);

		int timeout = (int) TimeUnit.SECONDS.toMillis(Constantes.TIMEOUT);
		HttpURLConnection conexion = (HttpURLConnection) new URL(url).openConnection();
		try {
			conexion.setConnectTimeout(timeout);
			conexion.setReadTimeout(timeout);
			conexion.setRequestMethod("POST");
			conexion.setDoOutput(true);
			conexion.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=" + codificacion);
			conexion.setFixedLengthStreamingMode(datos.length);
			OutputStream salida = conexion.getOutputStream();
			try {
				salida.write(datos);
			} finally {
				salida.close();
			}

			InputStream entrada = conexion.getInputStream();
			try {
				ByteArrayOutputStream respuesta = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int leidos;
				while ((leidos = entrada.read(buffer)) != -1) {
					respuesta.write(buffer, 0, leidos);
				}
				return respuesta.toString(CHARSET_POR_DEFECTO);
			} finally {
				entrada.close();
			}
		} finally {
			conexion.disconnect();
		}
	}

}
