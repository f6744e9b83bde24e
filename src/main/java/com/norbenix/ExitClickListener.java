package com.norbenix;

import android.content.DialogInterface;

final class ExitClickListener implements DialogInterface.OnClickListener {
	final LicenseCheck activity;
    ExitClickListener(LicenseCheck dunactivity) { activity = dunactivity; }
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
