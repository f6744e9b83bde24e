/*
 * Entry activity that builds mChecker in onCreate from the device's ANDROID_ID, the package name,
 * SALT and LICENSE_KEY, then hands it a LicenseCallback. Two of the callback's outcomes start
 * BlueDUNActivity and finish this activity. The third shows the only dialog, which offers Buy App
 * or Exit. onDestroy calls mChecker.a() after the activity is torn down, so mChecker must have
 * been set by onCreate.
 */
package com.norbenix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import com.a.a.a.a.t;

/**
 * 
 * This activity does nothing but check for a license, and pass to the main application.
 *
 */
public class LicenseCheck extends Activity{
	private com.a.a.a.a.i mChecker;
	private com.a.a.a.a.m mLicenseCallback;
	/* LVL public key */
	private static final String LICENSE_KEY = "YOUR_BASE64_PUBLIC_KEY";
	// Generate your own 20 random bytes, and put them here.
	private static final byte[] SALT = new byte[20];


	/**
	 * Used by the error callback to report the code before moving on.
	 */
	public final void showToast(String text){
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Unique identifier of the device
		String mUID = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
		mLicenseCallback = new LicenseCallback();
		mChecker = new com.a.a.a.a.i(this, new t(this,
				new com.a.a.a.a.a_2(
						SALT, getPackageName(), mUID)), LICENSE_KEY);
		mChecker.a(mLicenseCallback);
		
		}
	/**
	 * The id is ignored, so the same non-cancelable dialog is always built; this matches the
	 * single showDialog(0) call in b().
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// We have only one dialog.
		return new AlertDialog.Builder(this)
		.setTitle("Application Not Licensed")
		.setCancelable(false)
		.setMessage("This application is not licensed. Please purchase it from Google Play")
		.setPositiveButton("Buy App", new BuyAppClickListener(this))
		.setNegativeButton("Exit", new ExitClickListener(this))
		.create();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mChecker.a();
	}
	/**
	 * Launch the main activity upon successful verification.
	 */
	private class LicenseCallback implements com.a.a.a.a.m {
		@Override
		public final void a() {
			// Each callback returns early once the activity is finishing, so it neither starts a
			// second activity nor shows a dialog on a closing window.
			if(isFinishing())return;
			startActivity(new Intent(LicenseCheck.this, BlueDUNActivity.class));
			finish();
		}

		@Override
		public final void a(int errorCode) {
			if(isFinishing()) return;
			// The error outcome still continues to the main activity after a toast such as "Error:
			// 3".
			showToast("Error: "+errorCode);
			startActivity(new Intent(LicenseCheck.this, BlueDUNActivity.class));
			finish();
		}

		@Override
		public final void b() {
			if(isFinishing()) return;
			showDialog(0); // There's only one dialog.
		}
	}

}
