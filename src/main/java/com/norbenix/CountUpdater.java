/*
 * Pushes traffic figures to the main activity: byte totals from IpLayer, time elapsed since
 * BlueDUNService.lastNotifyTime, and TCP connection and session counts. It acts only while the
 * modem emulator exists and the service state is 8. Unlike the button and level updaters it never
 * reschedules itself, so each run is a single refresh.
 */
package com.norbenix;

import com.norbenix.bluetooth.ModemEmulator;
import com.norbenix.packet.IpLayer;
import com.norbenix.packet.SessionTable;
import com.norbenix.packet.TcpConnectionMap;
import com.norbenix.util.LogLevel;
import com.norbenix.util.NetUtil;

final class CountUpdater implements Runnable {

	CountUpdater(BlueDUNActivity activity) { this.activity = activity; }

	final BlueDUNActivity activity;

	@Override
    public final void run() {
		try
		{
			if (ModemEmulator.instance != null && BlueDUNService.state == 8)
			{
				activity.updateByteCount(IpLayer.bytesIn, IpLayer.bytesOut);
				activity.updateConnectionTime(System.currentTimeMillis() - BlueDUNService.lastNotifyTime);
				// Connection and session counts are skipped until the emulator has a
				// responseWriter.
				if (ModemEmulator.instance.responseWriter != null) activity.updateConnections(TcpConnectionMap.connectionCount(), SessionTable.size());
			}
		}
		catch (Exception e)
		{
			if (NetUtil.logTestResults) NetUtil.log("BlueDUN_Activity - updateCounts: " + e.getMessage(), LogLevel.ERROR);
		}
	}

}
