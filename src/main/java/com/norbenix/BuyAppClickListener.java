/*
 * Handles a dialog button by opening the market details page for this app's own package name, then
 * finishing the license check activity that owns the dialog.
 */
package com.norbenix;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class BuyAppClickListener implements DialogInterface.OnClickListener {
	final LicenseCheck activity;
	BuyAppClickListener(LicenseCheck licenseCheck) { activity = licenseCheck; }

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
		activity.finish();
	}
}
