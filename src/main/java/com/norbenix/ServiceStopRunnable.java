/*
 * Runs only while BlueDUNActivity.instance exists. It refreshes the activity's counts, then
 * cancels the service when state is 0, or otherwise posts pendingNotifyTask one second later.
 */
package com.norbenix;

final class ServiceStopRunnable implements Runnable {

	ServiceStopRunnable(BlueDUNService service) { this.service = service; }

	final BlueDUNService service;

	@Override
    public final void run() {
		if (BlueDUNActivity.instance != null) {
            BlueDUNActivity.instance.refreshCounts();
            if (BlueDUNService.state == 0) BlueDUNService.cancel(service);
            else service.handler.postDelayed(service.pendingNotifyTask, 1000);
        }
    }

}
