/*
 * Negative-button handler for LicenseCheck's dialog; it just finishes that activity.
 */
package com.norbenix;

import android.content.DialogInterface;

final class ExitClickListener implements DialogInterface.OnClickListener {
	final LicenseCheck activity;
    ExitClickListener(LicenseCheck activity) { this.activity = activity; }
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
