/*
 * Runs the connectivity check on its own thread before the service starts. It returns at once if
 * another check already holds BlueDUNActivity.connectTask; otherwise it claims it and sets state
 * 1. Unless SkipInternetTest is set, it retries NetUtil.checkInternet every second and publishes
 * each error text as the activity's alertMessage, which ButtonUpdater displays. When the check
 * passes or state leaves 1, it releases connectTask and schedules the service start, unless state
 * has been reset to 0.
 */
package com.norbenix;

import com.norbenix.util.LogLevel;
import com.norbenix.util.NetUtil;
import com.norbenix.util.Settings2;

final class TestThread extends Thread {

	TestThread(final BlueDUNActivity activity) { this.activity = activity; }

	final BlueDUNActivity activity;

	@Override
    public final void run() {
		try {
			if (BlueDUNActivity.connectTask == null) {
				BlueDUNActivity.connectTask = this;
				BlueDUNService.state = 1;
				if (!Settings2.getBoolean("SkipInternetTest", false)) {
                    // Retry while the check reports an error message
                    String message;
                    // An empty message means success. A stop that sets state to 0 ends the loop
                    // even while the check still fails.
                    do {
                        message = NetUtil.checkInternet("www.google.com");
                        if (message.length() > 0) {
                            activity.alertMessage = message;
                            try {
                                // An interrupted sleep is ignored; the loop condition alone
                                // decides whether to retry.
                                Thread.sleep(1000);
                            } catch (Exception e) {
                            }
                        }
                    } while (message.length() > 0 && BlueDUNService.state == 1);
                }
                BlueDUNActivity.connectTask = null;
                if (BlueDUNService.state != 0) activity.scheduleServiceStart("");
            }
        } catch (Exception e) {
            if (NetUtil.logTestResults) NetUtil.log("BlueDUN_Activity - TestThread: " + e.getMessage(), LogLevel.ERROR);
        }
    }

}
