/*
 * Base activity that gives subclasses a connectivity check through the system ConnectivityManager,
 * plus short toasts from either a string resource id or literal text.
 */
package com.renrirex.limataxi.taxista;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.renrirex.limataxi.util.ConnectionUtil;

public abstract class BaseActivity extends FragmentActivity {
	
	protected boolean hasInternetConnection() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		return ConnectionUtil.isOnline(cm);
	}
	
	protected void showToast(int textId) {
		Toast.makeText(this, textId, Toast.LENGTH_SHORT).show();
	}
	
	protected void showToastString(String text){
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
	
}
