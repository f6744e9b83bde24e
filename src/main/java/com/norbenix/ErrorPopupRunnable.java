/*
 * Shows the activity's pending alertMessage in a dialog, using the POPMSG_TITLE string when
 * alertTitle is empty. If alertPending is set it also stops BlueDUNService. onAlertShown is called
 * on both the success and the failure path, so the activity's alert bookkeeping finishes even when
 * the dialog cannot be shown.
 */
package com.norbenix;

import android.app.AlertDialog;
import android.content.Intent;

import com.norbenix.util.LogLevel;
import com.norbenix.util.NetUtil;

final class ErrorPopupRunnable implements Runnable {

	ErrorPopupRunnable(BlueDUNActivity activity) { this.activity = activity; }

	final BlueDUNActivity activity;

	@Override
    public final void run() {
		try
		{
			if (activity.alertTitle.length() == 0) activity.alertTitle = BlueDUNService.resources.getString(R.string.POPMSG_TITLE);
			new AlertDialog.Builder(BlueDUNActivity.instance).setMessage(activity.alertMessage).setTitle(activity.alertTitle).setPositiveButton("OK", null).show();
			if (activity.alertPending)
			{
				if (NetUtil.logTestResults) NetUtil.log("Stop service after error", LogLevel.WARN);
				Intent intent = new Intent(BlueDUNActivity.instance, BlueDUNService.class);
    			activity.stopService(intent);
			}
			BlueDUNActivity.onAlertShown(activity);
		}
		catch (Exception e) {
			if (NetUtil.logTestResults) NetUtil.log("Alert not shown: " + e.getMessage(), LogLevel.ERROR);
			BlueDUNActivity.onAlertShown(activity);
		}
	}

}
