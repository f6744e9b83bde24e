/*
 * Moves data from one TCP connection's socket to the Bluetooth client, running only while
 * BlueDUNService.state is 8. Each pass looks up the connection's TcpConnectionItem and handles its
 * timers first: it deletes the item 5 s after it starts closing, deletes it if state 2 lasts over
 * 12 s from connectTime, and calls retransmitPending after 5 s without activity. Then it reads
 * from the socket into a reused buffer and passes the bytes on through relayFromServer. When the
 * client's window is too small, it waits on this object with readerWaiting set, so another thread
 * has to call notify to resume it.
 */
package com.norbenix.bluetooth;

import android.os.Looper;

import com.norbenix.BlueDUNService;
import com.norbenix.packet.TcpConnectionItem;
import com.norbenix.packet.TcpConnectionMap;
import com.norbenix.util.Connection;
import com.norbenix.util.LogLevel;
import com.norbenix.util.NetUtil;
import com.norbenix.util.PacketBuffer;

import java.io.InputStream;
import java.net.SocketTimeoutException;

/**
 * Thread that reads data from a TCP connection
 *
 */
public final class ConnectionReadThread extends Thread {
	private Connection connection = null;

	/**
	 * Creates a new TCP read thread for a connection
	 * 
	 * @param c a Connection
	 */
	public ConnectionReadThread(Connection c) {
		connection = c;
	}

	/**
	 * The TCP read thread
	 */
	@Override
	public final void run() {
		TcpConnectionItem item;
		PacketBuffer packet;
		InputStream stream;
		int count;

		try {
			Looper.prepare();
			// One buffer is reused for every read, so a single relay carries at most 1400 bytes.
			packet = new PacketBuffer(1400);
			item = null;

			// The loop runs only while the service is in state 8 and a connection map exists.
			while (BlueDUNService.state == 8) {
				if (ModemEmulator.getConnectionMap() == null) {
					break;
				}
				item = TcpConnectionMap.getConnection(connection);
				if (item == null) {
					break;
				}
				// link is closed, wait 5 sec and delete connection
				if (item.closing) {
					// stateChangeTime gives a closing item 5000 ms before it is removed from the
					// map.
					if ((System.currentTimeMillis() - item.stateChangeTime) > 5000) {
						if (NetUtil.logTestResults) {
							item.logMessage("server socket closed, delete", LogLevel.ERROR);
						}
						// removal is synchronized on the connection map
						synchronized (ModemEmulator.getConnectionMap()) {
							TcpConnectionMap.removeConnection(connection);
							return;
						}
					}
					continue;
				}
				if ((System.currentTimeMillis() - item.lastActivityTime) > 5000) {
					if (NetUtil.logTestResults) {
						item.logMessage("client aknowledge timeout; retransmission", LogLevel.WARN);
					}
					item.retransmitPending();
				}
				if (item.state == 2) {
					if ((System.currentTimeMillis() - item.connectTime) > 12000) {
						if (NetUtil.logTestResults) {
							item.logMessage("server socket timeout, delete", LogLevel.WARN);
						}
						// removal is synchronized on the connection map
						synchronized (ModemEmulator.getConnectionMap()) {
							TcpConnectionMap.removeConnection(connection);
							return;
						}
					}
					continue;
				}
				stream = item.inputStream;
				if (stream == null) {
					if (NetUtil.logTestResults) {
						item.logMessage("server socket stream is null, delete", LogLevel.WARN);
					}
					// removal is synchronized on the connection map
					synchronized (ModemEmulator.getConnectionMap()) {
						TcpConnectionMap.removeConnection(connection);
						return;
					}
				}
				try {
					if (NetUtil.logTestResults) {
						item.logMessage("waiting for data from remote socket", LogLevel.WARN);
					}
					count = stream.read(packet.data);
					// A return of -1 means the server closed the socket; item.close marks the
					// item, and this thread ends.
					if (count == -1) {
						item.close("server close socket");
						return;
					}
					if (count > 0) {
						if (NetUtil.logTestResults) {
							item.logMessage("socket data available=" + count, LogLevel.INFO);
						}
						// If this reports 1000 free and 1400 bytes were read, the loop waits until
						// the window grows to at least 1400.
						int freeSpace = NetUtil.difference(item.windowEnd, item.nextSeq);
						while (true) {
							if (freeSpace >= count) {
								packet.length = count;
								item.relayFromServer(packet);
								break;
							}
							if (NetUtil.logTestResults) {
								item.logMessage("client buffer free space=" + freeSpace + ",wait", LogLevel.INFO);
							}
							synchronized (this) {
								item.readerWaiting = true;
								wait();
								// After waking, the free space is worked out again, and a closing
								// connection ends the thread instead of relaying.
								item.readerWaiting = false;
							}
							freeSpace = NetUtil.difference(item.windowEnd, item.nextSeq);
							if (NetUtil.logTestResults) {
								item.logMessage("client buffer free space=" + freeSpace + ",unlocked", LogLevel.INFO);
							}
							if (item.closing) {
								return;
							}
						}
					} else if (NetUtil.logTestResults) {
						item.logMessage("read error, count=" + count, LogLevel.WARN);
					}
				} catch (SocketTimeoutException e) {
				} catch (Exception ex) {
					if (NetUtil.logTestResults) {
						item.logMessage("read error: " + ex.getMessage(), LogLevel.ERROR);
					}
					// mark the connection closed
					item.close("sockReadThread");
				}
			}
			if (NetUtil.logTestResults) {
				NetUtil.log("TCP_Read_Thread exit", LogLevel.INFO);
			}
		} catch (Exception ex) {
			if (NetUtil.logTestResults) {
				NetUtil.log("TCP_Read_Thread error: " + ex.getMessage(), LogLevel.ERROR);
			}
		}
	}
}
