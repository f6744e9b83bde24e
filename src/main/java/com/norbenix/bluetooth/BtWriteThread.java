/*
 * Sends queued packets from a PacketQueue to the Bluetooth OutputStream, one at a time, while
 * BlueDUNService.state is at least 4. A failed write puts the packet back at the head of the queue
 * and retries after 100 ms. After more than 50 failures in a row, or an error message that means
 * the link is gone, it asks ModemEmulator to disconnect and stops. close() sets finished,
 * interrupts the thread if it is blocked, and drops the queue so the loop ends.
 */
package com.norbenix.bluetooth;

import com.norbenix.BlueDUNService;
import com.norbenix.util.LogLevel;
import com.norbenix.util.NetUtil;
import com.norbenix.util.PacketBuffer;
import com.norbenix.util.PacketQueue;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Thread that writes data to bluetooth channel
 *
 */
public final class BtWriteThread extends Thread {
	private boolean suspended = false;
	public boolean finished = false;
	private OutputStream output;
	private PacketBuffer currentPacket = null;
	public boolean paused = false;
	public PacketQueue queue = null;
	private boolean waiting = false;

	/**
	 * Creates a write thread
	 * 
	 * @param s
	 *            OutputStream to write to
	 */
	public BtWriteThread(OutputStream s) {
		output = s;
		queue = new PacketQueue();
		paused = false;
		finished = false;
	}

	/**
	 * Closes the write thread
	 */
	public final void close() {
		if (finished) {
			return;
		}
		finished = true;
		// Interrupting is the only way to wake the thread from wait() or from a blocking
		// queue.take(), so that it can see finished.
		if (waiting) {
			interrupt();
		}
		if ((queue != null) && queue.isWaiting()) {
			interrupt();
		}
		queue = null;
	}

	/**
	 * The writing thread
	 */
	@Override
	public final void run() {
		int count = 0;
		boolean error;

		while (true) {
			try {
				if (BlueDUNService.state < 4) {
					break;
				}
				if (paused) {
					synchronized (this) {
						if (suspended) {
							try {
								waiting = true;
								wait();
								waiting = false;
								suspended = false;
							} catch (InterruptedException e) {
								waiting = false;
							}
						}
					}
				}
				if (finished) {
					break;
				}
				// Blocks until a packet is available; a null packet or a missing stream ends the
				// thread.
				currentPacket = (PacketBuffer) queue.take();
				if ((currentPacket == null) || (output == null)) {
					break;
				}
				if (BlueDUNService.state < 4) {
					break;
				}
				output.write(currentPacket.data, 0, currentPacket.length);
				output.flush();
				if (NetUtil.logTestResults) {
					NetUtil.log("Packet sent to BT channel, length=" + currentPacket.length, LogLevel.INFO);
				}
				// Resetting here makes the limit count consecutive failures only.
				count = 0;
			} catch (IOException ex) {
				String msg;
				error = false;
				msg = ex.getMessage();
				if (NetUtil.logTestResults) {
					NetUtil.log("BT Write_Thread error: " + msg, LogLevel.ERROR);
				}
				// These messages mean the socket is gone, so there is no retry and the thread
				// disconnects at once.
				if ((msg.indexOf("socket closed") >= 0) || (msg.indexOf("Connection reset by peer") >= 0)
						|| (msg.indexOf("Software caused connection abort") >= 0)
						|| (msg.indexOf("Transport endpoint is not connected") >= 0)) {
					error = true;
				}
				count++;
				try {
					Thread.sleep(100);
				} catch (Exception e2) {
				}
				// With 100 ms per retry, 51 consecutive failures take about 5.1 s before the
				// thread gives up.
				if ((count > 50) || error) {
					if (ModemEmulator.instance != null) {
						ModemEmulator.instance.disconnect("BTWrite_Thread", !error);
					}
					break;
				}
				// restore packet
				if ((currentPacket != null) && (queue != null)) {
					// Index 0 sends the failed packet again before any newer one, which keeps the
					// order.
					queue.add(0, currentPacket);
				}
				// A close() made during the sleep stays in force.
				if (queue != null) finished = false;
			} catch (Exception ex) {
			}
		}
		close();
	}
}
