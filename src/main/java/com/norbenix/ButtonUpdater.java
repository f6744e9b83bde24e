/*
 * Repaints the main activity's status line, start/stop button and counter views from the service's
 * shared static state. State 0 gets the stopped layout with the play icon. State 8 shows the
 * client name and makes the byte, time and level views visible. Any other nonzero state shows a
 * message with the modem channel and local IP. The run method reposts updateButtonsTask one second
 * later in a finally block, so the refresh loop survives an exception thrown by any view update.
 */
package com.norbenix;

import android.view.View;

import com.norbenix.bluetooth.ModemEmulator;
import com.norbenix.packet.IpcpHandler;
import com.norbenix.util.LogLevel;
import com.norbenix.util.NetUtil;

import java.text.MessageFormat;

final class ButtonUpdater implements Runnable {

	ButtonUpdater(BlueDUNActivity activity) { this.activity = activity; }

	final BlueDUNActivity activity;

	@Override
    public final void run() {
		try
		{
			if (BlueDUNService.state == 0)
			{
				activity.statusView.setText(BlueDUNService.resources.getString(R.string.OFF_MSG));
				activity.connCountView.setVisibility(View.VISIBLE);
				activity.byteCountView.setVisibility(View.GONE);
				activity.timeCountView.setVisibility(View.GONE);
				activity.leftLevelDrawable.setVisibility(View.GONE);
				activity.rightLevelDrawable.setVisibility(View.GONE);
				activity.bluetoothButton.setText(BlueDUNService.resources.getString(R.string.startService));
				activity.bluetoothButton.setCompoundDrawables(activity.playDrawable, null, null, null);
				// The queued statusText is shown once and then emptied, so a message set elsewhere
				// appears on only one refresh of the stopped layout.
				activity.connCountView.setText(activity.statusText);
				activity.statusText = "";
			}
			else
			{
				activity.bluetoothButton.setText(BlueDUNService.resources.getString(R.string.stopService));
				if (BlueDUNService.state != 8)
				{
					int readAddress;
					// A zero or negative NetUtil.localIp counts as unset and falls back to
					// IpcpHandler.localIpAddress.
					if (NetUtil.localIp > 0) readAddress = NetUtil.localIp;
					else readAddress = IpcpHandler.localIpAddress;
					String buttonMessage;
					// getChannel throws if ModemEmulator.instance is null; the fallback formats
					// the same message with channel "0" so the IP is still shown.
					try {
						buttonMessage = MessageFormat.format(BlueDUNService.resources.getString(R.string.BLUETOOTH_ON_MSG), ModemEmulator.instance.getChannel(), NetUtil.formatIpAddress(readAddress));
					} catch (Exception e) {
						buttonMessage = MessageFormat.format(BlueDUNService.resources.getString(R.string.BLUETOOTH_ON_MSG), "0", NetUtil.formatIpAddress(readAddress));
					}

					// While a TestThread holds connectTask, its latest alertMessage replaces the
					// channel and IP text.
					activity.statusView.setText((BlueDUNActivity.connectTask != null) ? activity.alertMessage :  buttonMessage);
					activity.connCountView.setVisibility(View.VISIBLE);
					activity.byteCountView.setVisibility(View.GONE);
					activity.timeCountView.setVisibility(View.GONE);
					activity.leftLevelDrawable.setVisibility(View.GONE);
					activity.rightLevelDrawable.setVisibility(View.GONE);
					activity.bluetoothButton.setCompoundDrawables(activity.pausedDrawable, null, null, null);
					// updateStatus is called only in this branch, after the views are set.
					activity.updateStatus();
				}
				else
				{
					activity.statusView.setText(MessageFormat.format(BlueDUNService.resources.getString(R.string.CONNECTED_MSG), ModemEmulator.clientName));
					activity.connCountView.setVisibility(View.VISIBLE);
					activity.byteCountView.setVisibility(View.VISIBLE);
					activity.timeCountView.setVisibility(View.VISIBLE);
					activity.leftLevelDrawable.setVisibility(View.VISIBLE);
					activity.rightLevelDrawable.setVisibility(View.VISIBLE);
					activity.bluetoothButton.setCompoundDrawables(activity.stopDrawable, null, null, null);
				}
			}
		}
		catch (Exception e)
		{
			if (NetUtil.logTestResults) NetUtil.log("BlueDUN_Activity - updateButtons: " + e.getMessage(), LogLevel.ERROR);
		}
		finally
		{
			activity.handler.postDelayed(activity.updateButtonsTask, 1000L);
		}
	}

}
