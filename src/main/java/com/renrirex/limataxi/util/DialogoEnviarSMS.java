/*
 * Shows a dialog with no title, four radio options and a send button. On send it maps the checked
 * option to 5, 10, 15 or 0, passes that number to the owning Mapa_Cliente through enviarSMS and
 * closes.
 */
package com.renrirex.limataxi.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioGroup;

import com.renrirex.limataxi.taxista.Mapa_Cliente;
import com.renrirex.limataxi.taxista.R;

public class DialogoEnviarSMS extends Dialog {

	Context _context;
	Mapa_Cliente mActivity;

	public DialogoEnviarSMS(Context context, Mapa_Cliente activity) {
		super(context);
		this._context = context;
		mActivity = activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialogo_mensaje_sms);

		this.btnEnviarMensaje = (Button) this
				.findViewById(R.id.btnEnviarMensaje);
		this.radioGroup = (RadioGroup) this.findViewById(R.id.radioGroup);

		btnEnviarMensaje.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Returns -1 when nothing is checked, which matches no case, so tiempo keeps its
				// last value.
				checkRadioButton = radioGroup.getCheckedRadioButtonId();
				switch (checkRadioButton) {
				case R.id.radio0:
					tiempo = 5;
					break;
				case R.id.radio1:
					tiempo = 10;
					break;
				case R.id.radio2:
					tiempo = 15;
					break;
				case R.id.radio3:
					tiempo = 0;
					break;
				}

				// 100 indica que aún no se eligió ninguna opción
				if (tiempo != 100) {
					mActivity.enviarSMS(tiempo);
					dismiss();
				}
			}

		});
	}

	RadioGroup radioGroup;
	Button btnEnviarMensaje;
	int checkRadioButton;
	/**
	 * Starts at 100, so a press with no option checked neither sends nor dismisses; once set, it
	 * stays set for this dialog instance.
	 */
	int tiempo = 100;
}
