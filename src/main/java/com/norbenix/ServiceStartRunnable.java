/*
 * Defers starting BlueDUNService: when run, it sends startService with an explicit intent built
 * from the stored activity.
 */
package com.norbenix;

import android.content.Intent;

final class ServiceStartRunnable implements Runnable {
	
	final BlueDUNActivity parent;
	
	ServiceStartRunnable(BlueDUNActivity activity) { parent = activity; }

	@Override
    public final void run() {
		Intent intent = new Intent(parent, BlueDUNService.class);
		parent.startService(intent);
	}

}
