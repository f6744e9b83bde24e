/*
 * Relays one local UDP endpoint to the network. send forwards the local peer's datagrams through a
 * DatagramSocket, opening it on first use and starting the thread after the first successful send;
 * run then receives replies, queues each one and starts a DatagramForwarder thread to return it to
 * the peer. lastActivity, set on each send and receive, feeds idle expiry in SessionTable, while
 * close marks the relay closed and releases the socket, which also ends run.
 */
package com.norbenix.packet;

import android.os.Handler;

import com.norbenix.BlueDUNService;
import com.norbenix.bluetooth.ModemEmulator;
import com.norbenix.dns.DnsMessage;
import com.norbenix.util.Connection;
import com.norbenix.util.LogLevel;
import com.norbenix.util.NetUtil;
import com.norbenix.util.PacketBuffer;
import com.norbenix.util.PacketQueue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

public final class UdpRelayThread extends Thread {
    /**
     * Idle period after which isExpired reports true.
     */
    private static long idleTimeoutMs = 30000;
    public static int sessionCounter = 0;
    public Handler handler = new Handler();
    /**
     * Stays 0 until the first send or receive, so a relay that never sent is expired at the next
     * SessionTable.removeExpired.
     */
    public long lastActivity = 0;
    /**
     * Once set, send returns at once and the receive loop stops at its next check.
     */
    private boolean closed = false;
    Connection endpoint = null;

    DatagramSocket socket = null;
    public PacketQueue packetQueue = new PacketQueue();
    public int retryCount = 0;

    public UdpRelayThread(Connection connection) {
        this.endpoint = connection;
    }

    final void log(String message, LogLevel logLevel) {
        NetUtil.log("UDP item=" + NetUtil.swapShort(endpoint.localPort)
                + " [ ip=" + NetUtil.formatIpAddress(endpoint.remoteIp)
                + " , port=" + NetUtil.swapShort(endpoint.remotePort) + " ] "
                + ", " + message, logLevel);
    }

    public final Connection getEndpoint() {
        return this.endpoint;
    }

    public final void send(final PacketBuffer packetBuffer) {
        if (closed) return;
        Exception failure = null;
        boolean needStart = false;
        try {
            if (socket == null) {
                try {
                    // First tries to bind the same local port the peer sent from, falling back to
                    // any free port if that bind fails.
                    int localPort = NetUtil.swapShort(endpoint.localPort);
                    socket = new DatagramSocket(localPort);
                    // Set only when this call creates the socket, so start runs at most once;
                    // starting a Thread twice throws IllegalThreadStateException.
                    needStart = true;
                } catch (Exception e) {
                    socket = new DatagramSocket();
                    needStart = true;
                }
            }
            socket.setReuseAddress(true);
        } catch (Exception e) {
            try {
                if (NetUtil.logTestResults) {
                    log("create socket error: " + e.getMessage(), LogLevel.ERROR);
                }
                // removeSession closes this relay, so later send calls return at once.
                SessionTable.removeSession(endpoint);
                return;
            } catch (Exception cleanupError) {
                failure = cleanupError;
            }
        }
        if (failure == null) {
            try {
                DatagramPacket datagramPacket = new DatagramPacket(
                        packetBuffer.data,
                        packetBuffer.offset,
                        packetBuffer.length,
                        InetAddress.getByAddress(NetUtil.intToBytes(endpoint.remoteIp)),
                        NetUtil.swapShort(endpoint.remotePort)
                );

                // A datagram to port 53 is decoded only to log it.
                if (datagramPacket.getPort() == DnsRelay.DNS_PORT
                        && NetUtil.logTestResults) {
                    DnsMessage dnsInfo = DnsMessage.parse(packetBuffer);
                    log("request IP to DNS: " + dnsInfo.toString(), LogLevel.INFO);
                }

                socket.send(datagramPacket);
                lastActivity = System.currentTimeMillis();

                if (NetUtil.logTestResults) {
                    log("sent datagram to "
                            + InetAddress.getByAddress(NetUtil.intToBytes(endpoint.remoteIp)).getHostAddress()
                            + ":" + datagramPacket.getPort()
                            + " data=" + NetUtil.bytesToHexRange(datagramPacket.getData(), datagramPacket.getOffset(), datagramPacket.getLength()), LogLevel.INFO);
                }

                // The receive thread starts only after the first datagram has gone out.
                if (needStart) {
                    start();
                }
                return;
            } catch (Exception e) {
                failure = e;
            }
        }
        // reached when sending failed or the socket cleanup itself failed
        try {
            if (NetUtil.logTestResults) {
                log("send datagram error: " + failure.getMessage(), LogLevel.ERROR);
            }
            // The session is dropped only while the service state is still 8.
            if (BlueDUNService.state == 8) {
                SessionTable.removeSession(endpoint);
            }
        } catch (Exception ignored) {
        }
    }

    public final void close(String reason) {
        if (NetUtil.logTestResults) {
            log("connection item closing: " + reason, LogLevel.INFO);
        }
        closed = true;
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    /**
     * Example: with lastActivity 100000, a time of 130001 is expired and 130000 is not.
     */
    public final boolean isExpired(long currentTime) {
        return (currentTime - lastActivity > idleTimeoutMs);
    }

    @Override
    public final void run() {
        try {
            // The loop stops when the service state changes, the session table disappears, this relay
            // leaves the table, or close() is called. Closing the socket also makes a blocked
            // receive() throw, which ends the loop through the outer catch.
            while ((BlueDUNService.state == 8)
                    && ModemEmulator.getSessionTable() != null
                    && SessionTable.getSession(endpoint) != null
                    && !closed) {
                try {
                    // A new buffer each time, because the queued packet is read by another thread
                    // and reusing it would let the next receive overwrite it; longer datagrams are
                    // cut to 1400 bytes.
                    DatagramPacket datagramPacket = new DatagramPacket(new byte[1400], 1400);
                    socket.receive(datagramPacket);
                    lastActivity = System.currentTimeMillis();

                    if (NetUtil.logTestResults) {
                        log("received data len=" + datagramPacket.getLength(), LogLevel.INFO);
                    }
                    // Zero-length datagrams are dropped; each other one gets its own forwarder
                    // thread, which dequeues one packet.
                    if (datagramPacket.getLength() > 0) {
                        packetQueue.add(datagramPacket);
                        new Thread(new DatagramForwarder(this)).start();
                    }
                } catch (SocketTimeoutException e) {
                    // A receive timeout just pauses 100 ms and loops to recheck the conditions.
                    try {
                        Thread.sleep(100);
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Exception e) {
            if (NetUtil.logTestResults) {
                log("read error: " + e.getMessage(), LogLevel.ERROR);
            }
            if (BlueDUNService.state == 8) {
                SessionTable.removeSession(this.endpoint);
            }
        }
    }
}
