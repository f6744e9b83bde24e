package com.norbenix;

final class ServiceStopRunnable implements Runnable {

	ServiceStopRunnable(BlueDUNService bluednservice) { service = bluednservice; }

	final BlueDUNService service;

	@Override
    public final void run() {
		if (BlueDUNActivity.instance != null) {
            BlueDUNActivity.instance.refreshButtons();
            if (BlueDUNService.state == 0) BlueDUNService.cancel(service);
            else service.handler.postDelayed(service.pendingNotifyTask, 1000);
        }
    }

}
