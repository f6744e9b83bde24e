package com.norbenix.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.norbenix.BlueDUNService;
import com.norbenix.util.LogLevel;
import com.norbenix.util.NetUtil;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Thread that accepts connections from a DUN client
 *
 */
final class BtAcceptThread extends Thread {
	private BluetoothSocket socket = null;
	DunServer server = null;

	/**
	 * Create an accept server thread using specified serverSocket
	 * 
	 * @param s
	 *            The socket to wait for client connections
	 */
	public BtAcceptThread(DunServer s) {
		server = s;
	}

	/**
	 * Returns the socket that was accepted from the client
	 * 
	 * @return The socket accepted from the client
	 */
	public final BluetoothSocket getSocket() {
		return socket;
	}

	/**
	 * Returns the input stream for the accepted socket
	 * 
	 * @return InputStream for the accepted socket
	 */
	public final InputStream getInputStream() {
		// Returns null when no socket has been accepted or its stream cannot be obtained.
		InputStream result = null;
		try {
			result = socket.getInputStream();
		} catch (Exception ex) {
		}
		return result;
	}

	/**
	 * Returns the output stream for the accepted socket
	 * 
	 * @return OutputStream for the accepted socket
	 */
	public final OutputStream getOutputStream() {
		OutputStream result = null;
		try {
			result = socket.getOutputStream();
		} catch (Exception ex) {
		}
		return result;
	}

	/**
	 * Closes the socket
	 */
	public final void closeSocket() {
		if (socket != null) {
			try {
				socket.close();
			} catch (Exception ex) {
			}
			socket = null;
		}
		// This wakes DunServer.waitForClient, which then sees no socket and reports no client.
		synchronized (server) {
			if (server.isWaiting()) {
				server.notify();
			}
		}
	}

	/**
	 * Waits for a client connection
	 */
	@Override
	public final void run() {
		String s;

		if (BlueDUNService.instance == null) {
			return;
		}
		if (server.serverSocket == null) {
			return;
		}

		try {
			// State 3 means listening for a client and state 4 means a client is connected.
			BlueDUNService.instance.setState((byte) 3);

			//	Waits for a client connection
			socket = server.serverSocket.accept();
			BlueDUNService.instance.setState((byte) 4);

			// Connection established
			BluetoothDevice client = socket.getRemoteDevice();
			ModemEmulator.clientName = client.getName();

			if (NetUtil.logTestResults) {
				switch (client.getBondState()) {
					case BluetoothDevice.BOND_BONDING:
						s = "pairing";
						break;
					case BluetoothDevice.BOND_BONDED:
						s = "paired";
						break;
					default:
						s = "unpaired";
				}
				s = "BT Client " + client.getName() + " accepted: status=" + s + " channel=" + server.getChannel() + " socket=" + ((socket != null) ? "OK"
						: "Fail");
				NetUtil.log(s, LogLevel.INFO);
			}

			if (socket != null) {
				// Only one client is accepted per listen, so the server socket is closed here;
				// DunServer.restart opens a new one.
				server.serverSocket.close();
			}
		} catch (Exception ex) {
			// With the socket cleared, getSocket() returns null and waitForClient reports no
			// client.
			socket = null;
			if (NetUtil.logTestResults) {
				NetUtil.log("Fail to accept BT client: " + ex.getMessage(), LogLevel.INFO);
			}
		} finally {
			// This runs on success and on failure, so a server blocked in waitForClient is woken
			// either way.
			synchronized (server) {
				if (server.isWaiting()) {
					server.notify();
				}
			}
		}
	}
}
