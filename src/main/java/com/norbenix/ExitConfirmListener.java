/*
 * Yes-button handler for the exit confirmation. It stops the service only if both the service and
 * the activity instances exist. It then always sets stopRequested and calls prepareExit before
 * finishing the activity.
 */
package com.norbenix;

import android.content.DialogInterface;
import android.content.Intent;

final class ExitConfirmListener implements DialogInterface.OnClickListener {
	
	final MenuClickListener parent;
	
	ExitConfirmListener(MenuClickListener parent) { this.parent = parent; }

	@Override
    public final void onClick(DialogInterface di, int which) {
		if (BlueDUNService.instance != null && BlueDUNActivity.instance != null) {
			Intent stopIntent = new Intent(BlueDUNActivity.instance, BlueDUNService.class);
			parent.activity.stopService(stopIntent);
		}
		BlueDUNService.stopRequested = true;
		BlueDUNActivity.prepareExit(parent.activity);
		parent.activity.finish();
	}

}
