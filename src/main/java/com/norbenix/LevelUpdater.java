/*
 * Once-per-second meter refresh that turns IpLayer's byte counters into throughput. The left level
 * drawable shows inbound traffic and the right one outbound, each scaled against a running peak.
 * Every tenth run both peaks are halved, so the scale recovers after a burst. The task reposts
 * updateTask in finally, so it keeps running after errors.
 */
package com.norbenix;

import com.norbenix.packet.IpLayer;
import com.norbenix.util.LogLevel;
import com.norbenix.util.NetUtil;

final class LevelUpdater implements Runnable {

	LevelUpdater(BlueDUNActivity activity) { this.activity = activity; }

	final BlueDUNActivity activity;

	@Override
    public final void run() {
		try
		{
			activity.rateDecayTicks++;
			if (activity.rateDecayTicks == 10)
			{
				IpLayer.maxRateOut /= 2.0F;
				IpLayer.maxRateIn /= 2.0F;
				activity.rateDecayTicks = 0;
			}

			// Bytes since the last tick times 8 over 1000 gives kbps for a one-second interval,
			// e.g. 2500 bytes gives 20.0 kbps. The peak is raised to at least f before dividing,
			// so the level passed to setLevels is at most 1.
			float f = (IpLayer.bytesIn - IpLayer.lastBytesIn) * 8 / 1000.0F;
			IpLayer.lastBytesIn = IpLayer.bytesIn;
			IpLayer.maxRateIn = Math.max(IpLayer.maxRateIn, f);
			activity.leftLevelDrawable.setLevels(f / IpLayer.maxRateIn, String.format("%.1f", f) + " kbps", String.format("%.1f", IpLayer.maxRateIn) + " kbps");

			f = (IpLayer.bytesOut - IpLayer.lastBytesOut) * 8 / 1000.0F;
			IpLayer.lastBytesOut = IpLayer.bytesOut;
			IpLayer.maxRateOut = Math.max(IpLayer.maxRateOut, f);
			activity.rightLevelDrawable.setLevels(f / IpLayer.maxRateOut, String.format("%.1f", f) + " kbps", String.format("%.1f", IpLayer.maxRateOut) + " kbps");

		}
		catch (Exception e)
		{
			if (NetUtil.logTestResults) NetUtil.log("BlueDUN_Activity - updateLevels: " + e.getMessage(), LogLevel.ERROR);
		}
		finally
		{
			activity.handler.postDelayed(activity.updateTask, 1000L);
		}
	}

}
