/*
 * Builds dialogs and toasts for a given Context; dialogoSalir only configures the builder, so the
 * caller must still create or show it.
 */
package com.renrirex.limataxi.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

import com.renrirex.limataxi.taxista.R;

public class Dialogs {

	public AlertDialog.Builder dialogoSalir(final Context activity) {

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.dia_salir_titulo);
		builder.setMessage(R.string.dia_salir_mensaje);
		// Both buttons start a system settings screen from the passed Context, Wi-Fi here and data
		// roaming for the negative button; the dialog itself changes no setting.
		builder.setPositiveButton(R.string.dia_salir_wifi,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(
								Settings.ACTION_WIFI_SETTINGS));
					}
				});
		builder.setNegativeButton(R.string.dia_salir_datosmoviles,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(
								Settings.ACTION_DATA_ROAMING_SETTINGS));
					}
				});
		return builder;

	}

	/**
	 * message is a string resource id, shown for the short duration.
	 */
	protected void showToast(final Context activity, final int message) {
		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
	}
}
