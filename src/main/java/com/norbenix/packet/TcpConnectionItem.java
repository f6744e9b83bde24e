/*
 * Relays one client TCP connection, which arrives as segments over the PPP link, onto a real
 * socket to the remote server, and plays that server toward the client. The dispatcher fills in
 * the client's sequence and window fields, and the map then starts this thread. run connects the
 * socket, answers with SYN-ACK, starts a ConnectionReadThread and then drains sendQueue into the
 * socket, acknowledging each write. Client segments enter through onClientSegment and
 * onClientControl, and relayFromServer turns server bytes into client segments. Every segment sent
 * to the client passes through queuePacket, which keeps it in pendingPackets until the client
 * acknowledges it, and close ends with a FIN or RST chosen by state.
 */
package com.norbenix.packet;

import com.norbenix.BlueDUNService;
import com.norbenix.dns.TcpHeader;
import com.norbenix.bluetooth.ConnectionReadThread;
import com.norbenix.bluetooth.ModemEmulator;
import com.norbenix.util.Connection;
import com.norbenix.util.LogLevel;
import com.norbenix.util.NetUtil;
import com.norbenix.util.PacketBuffer;
import com.norbenix.util.PacketQueue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public final class TcpConnectionItem extends Thread
{
    /**
     * Set by close, and only while BlueDUNService.state is 8.
     */
    public long stateChangeTime = 0L;
    /**
     * Makes close do its work once.
     */
    public boolean closing = false;
    /**
     * The dispatcher refreshes lastActivityTime on every segment from the client, and
     * retransmitPending refreshes it too.
     */
    public long connectTime = 0L, lastActivityTime = 0L;
    Connection connectionId;
    public PacketQueue sendQueue;
    /**
     * initialSeq is our sequence number for the SYN-ACK. nextSeq is the next sequence number we
     * use toward the client: SYN, FIN and RST each advance it by one, and relayed server data
     * advances it by its length.
     */
    public int initialSeq, nextSeq;
    private Socket socket = null;
    public InputStream inputStream = null;
    private OutputStream outputStream = null;
    public String remoteHost;
    public int remotePort;
    /**
     * The client's sequence number from its SYN; here it is only used to log the total
     * acknowledged.
     */
    public int remoteStartSeq;
    /**
     * Next client byte we expect, sent as our ack number. It starts at the client's initial
     * sequence number, gains one each for SYN and FIN, and gains each payload length once that
     * payload is written to the socket.
     */
    public int localSeq;
    /**
     * End of the client data already queued for the socket; a later segment ending at or before it
     * is dropped as a retransmission.
     */
    public int highestSentSeq;
    /**
     * The client's ack number plus its advertised window; in this class it is only used for
     * logging.
     */
    public int windowEnd;
    public List options;
    public ConnectionReadThread readerThread = null;
    /**
     * State codes are the ones named in setState; 0 means the thread has not started connecting.
     */
    public int state = 0;
    /**
     * When true, a window update notifies readerThread and close interrupts it; this class never
     * sets it.
     */
    public boolean readerWaiting = false;
    /**
     * A FIN arrived while data was still queued, so run finalizes once sendQueue is empty.
     */
    public boolean finalizePending = false;
    // unacknowledged segments sent to the client, keyed by sequence number
    private LinkedHashMap pendingPackets;

    /**
     * Connection ports and addresses are kept in network byte order. remotePort is swapped for the
     * socket, while the raw values go straight into headers.
     */
    public TcpConnectionItem(Connection connection)
    {
        this.sendQueue = new PacketQueue();
        this.pendingPackets = new LinkedHashMap();
        this.connectionId = connection;
        long sysTick = System.currentTimeMillis();
        // Only the low 24 bits of the clock are kept, so initialSeq lies between 0 and 16777215
        // and is never negative.
        this.initialSeq = (int)(0xffffffL & sysTick);
        this.nextSeq = this.initialSeq;
        this.remoteHost = NetUtil.formatIpAddress(this.connectionId.serverAddress);
        this.remotePort = NetUtil.swapShort(this.connectionId.serverPort);
        if (NetUtil.logTestResults)
        {
            this.logMessage("new TCP connection", LogLevel.INFO);
        }
    }

    /**
     * This only logs the name; the rest of the code tests the numeric state.
     */
    private void setState(int newState)
    {
        this.state = newState;
        String stateName = "unknown state";
        switch (newState)
        {
            case 0:
                stateName = "disconnected";
                break;
            case 6:
                stateName = "connection-fail";
                break;
            case 5:
                stateName = "clientgone";
                break;
            case 2:
                stateName = "half-connected";
                break;
            case 1:
                stateName = "connecting";
                break;
            case 3:
                stateName = "connected";
                break;
            case 4:
                stateName = "half-disconnected";
                break;
        }
        if (NetUtil.logTestResults)
        {
            this.logMessage("new state=" + stateName, LogLevel.INFO);
        }
    }

    /**
     * Wraps a finished TCP segment in an IP packet with protocol 6, from the server address to the
     * client's local IP. It stores the packet under its sequence number for retransmitPending and
     * sends it as a PPP frame, and does nothing unless BlueDUNService.state is 8. A later segment
     * with the same sequence number, such as data after an ACK, replaces the stored entry but
     * keeps its place in insertion order.
     */
    private void queuePacket(int seqNumber, PacketBuffer packet)
    {
        if (BlueDUNService.state == 8)
        {
            PacketBuffer buffer = new PacketBuffer();
            IpLayer.buildPacket(buffer, packet, this.connectionId.serverAddress, IpcpHandler.localIpAddress, 6);
            synchronized (this.pendingPackets)
            {
                this.pendingPackets.put(seqNumber, buffer);
            }
            PppHandler.sendFrame(buffer, 4);
        }
    }

    /**
     * Sends a bare 20-byte segment that acks localSeq. With ackReset it is RST+ACK with a zero
     * window; otherwise it is FIN+ACK with window 1540. Both consume one sequence number, so
     * nextSeq moves on after queueing. Locking on this keeps nextSeq and localSeq consistent with
     * the other senders.
     */
    private void sendReset(boolean ackReset)
    {
        synchronized (this)
        {
            if (ackReset)
            {
                if (NetUtil.logTestResults)
                {
                    this.logMessage("send reset ack packet", LogLevel.INFO);
                }
            }
            else if (NetUtil.logTestResults)
            {
                this.logMessage("send finalize ack packet", LogLevel.INFO);
            }
            TcpHeader hdr = new TcpHeader();
            hdr.srcPort = this.connectionId.serverPort;
            hdr.dstPort = this.connectionId.clientPort;
            hdr.seqNumber = NetUtil.swapEndian(this.nextSeq);
            hdr.ackNumber = NetUtil.swapEndian(this.localSeq);
            hdr.ack = 1;
            if (ackReset)
            {
                hdr.rst = 1;
            }
            else
            {
                hdr.fin = 1;
            }
            if (ackReset)
            {
                hdr.window = 0;
            }
            else
            {
                hdr.window = NetUtil.swapShort(1540);
            }
            PacketBuffer buffer = new PacketBuffer();
            buffer.length = 20;
            buffer.data = hdr.toBytes();
            // The checksum is written at byte 16 of the segment, where TCP keeps it.
            int chksum = TcpPacketDispatcher.computeChecksum(buffer, this.connectionId.serverAddress, IpcpHandler.localIpAddress);
            buffer.putShort(16, chksum);
            if (NetUtil.logTestResults)
            {
                NetUtil.log("<-TCP: " + hdr.toString(), LogLevel.INFO);
            }
            this.queuePacket(this.nextSeq, buffer);
            ++this.nextSeq;
        }
    }

    /**
     * Answers the client's SYN once the socket is connected. localSeq starts at the client's
     * initial sequence number, so adding one acknowledges the SYN. highestSentSeq starts at the
     * same point, so the first data is not taken for a retransmission. When run calls this first,
     * nextSeq still equals initialSeq, and nextSeq then moves past the SYN.
     */
    private void sendSyncAck()
    {
        synchronized (this)
        {
            if (NetUtil.logTestResults)
            {
                this.logMessage("send sync ack packet", LogLevel.INFO);
            }
            TcpHeader hdr = new TcpHeader();
            hdr.srcPort = this.connectionId.serverPort;
            hdr.dstPort = this.connectionId.clientPort;
            hdr.seqNumber = NetUtil.swapEndian(this.initialSeq);
            this.localSeq = this.localSeq + 1;
            this.highestSentSeq = this.localSeq;
            hdr.ackNumber = NetUtil.swapEndian(this.localSeq);
            hdr.ack = 1;
            hdr.syn = 1;
            hdr.window = NetUtil.swapShort(1540);
            PacketBuffer packet = new PacketBuffer();
            packet.data = hdr.toBytes();
            packet.length = 4 * hdr.dataOffset;
            int chksum = TcpPacketDispatcher.computeChecksum(packet, this.connectionId.serverAddress, IpcpHandler.localIpAddress);
            packet.putShort(16, chksum);
            if (NetUtil.logTestResults)
            {
                NetUtil.log("<-TCP: " + hdr.toString(), LogLevel.INFO);
            }
            this.queuePacket(this.nextSeq, packet);
            ++this.nextSeq;
        }
    }

    /**
     * Hands client payload to the run loop; the payload shares the incoming packet's array. While
     * the thread is alive, highestSentSeq advances at once, so a resend of these bytes is dropped
     * before they even reach the socket. After the thread ends, nothing is queued and
     * highestSentSeq stays put.
     */
    private void sendPayload(PacketBuffer packet)
    {
        if (NetUtil.logTestResults)
        {
            this.logMessage("send " + packet.length + " bytes to remote server", LogLevel.INFO);
        }
        if (isAlive())
        {
            this.highestSentSeq = this.highestSentSeq + packet.length;
            this.sendQueue.add(packet);
        }
    }

    /**
     * Sends a pure ACK for localSeq. It takes no sequence space, so nextSeq is not advanced, and
     * the next data segment reuses the same pendingPackets key.
     */
    private void sendDataAck()
    {
        synchronized (this)
        {
            if (NetUtil.logTestResults)
            {
                int value = NetUtil.difference(this.localSeq, this.remoteStartSeq);
                this.logMessage("send data ack, total=" + value, LogLevel.INFO);
            }
            TcpHeader hdr = new TcpHeader();
            hdr.srcPort = this.connectionId.serverPort;
            hdr.dstPort = this.connectionId.clientPort;
            hdr.seqNumber = NetUtil.swapEndian(this.nextSeq);
            hdr.ackNumber = NetUtil.swapEndian(this.localSeq);
            hdr.ack = 1;
            hdr.window = NetUtil.swapShort(1540);
            PacketBuffer packet = new PacketBuffer();
            packet.data = hdr.toBytes();
            packet.length = 4 * hdr.dataOffset;
            int chksum = TcpPacketDispatcher.computeChecksum(packet, this.connectionId.serverAddress, IpcpHandler.localIpAddress);
            packet.putShort(16, chksum);
            if (NetUtil.logTestResults)
            {
                NetUtil.log("<-TCP: " + hdr.toString(), LogLevel.INFO);
            }
            this.queuePacket(this.nextSeq, packet);
        }
    }

    /**
     * Resends only the oldest unacknowledged segment, the first key in insertion order, without
     * rebuilding it; with an empty map it only refreshes lastActivityTime. The dispatcher calls
     * this when the client repeats its SYN, so an unacknowledged SYN-ACK goes out again.
     */
    public final void retransmitPending()
    {
        synchronized (this.pendingPackets)
        {
            this.lastActivityTime = System.currentTimeMillis();
            if (this.pendingPackets.size() > 0)
            {
                Iterator keySet = this.pendingPackets.keySet().iterator();
                PppHandler.sendFrame((PacketBuffer) this.pendingPackets.get(keySet.next()), 4);
            }
        }
    }

    /**
     * Turns bytes from the server into one PSH+ACK segment with a fixed 20-byte header, then
     * advances nextSeq by the payload length. windowLeft is only logged: the segment is sent even
     * when it overruns the client's window.
     */
    public final void relayFromServer(PacketBuffer packet)
    {
        synchronized (this)
        {
            int windowLeft = this.windowEnd - (this.nextSeq + packet.length);
            if (NetUtil.logTestResults)
            {
                this.logMessage("received " + packet.length + " bytes from remote server, window left=" + windowLeft, LogLevel.INFO);
            }
            PacketBuffer outPacket = new PacketBuffer();
            outPacket.length = packet.length + 20;
            // The array is padded to an even size and zeroed because computeChecksum reads bytes
            // in pairs. For example, 101 payload bytes give a length of 121 and a 122-byte array
            // whose last byte is 0.
            outPacket.data = new byte[outPacket.length + outPacket.length % 2];
            NetUtil.clearBytes(outPacket.data);
            TcpHeader hdr = new TcpHeader();
            hdr.srcPort = this.connectionId.serverPort;
            hdr.dstPort = this.connectionId.clientPort;
            hdr.seqNumber = NetUtil.swapEndian(this.nextSeq);
            hdr.ackNumber = NetUtil.swapEndian(this.localSeq);
            hdr.ack = 1;
            hdr.psh = 1;
            hdr.window = NetUtil.swapShort(1540);
            byte[] hdrBytes = hdr.toBytes();
            NetUtil.copyBytes(outPacket.data, 0, hdrBytes, 0, 20);
            NetUtil.copyBytes(outPacket.data, 20, packet.data, packet.offset, packet.length);
            int chksum = TcpPacketDispatcher.computeChecksum(outPacket, this.connectionId.serverAddress, IpcpHandler.localIpAddress);
            outPacket.putShort(16, chksum);
            if (NetUtil.logTestResults)
            {
                NetUtil.log("<-TCP: " + hdr.toString(), LogLevel.INFO);
            }
            this.queuePacket(this.nextSeq, outPacket);
            // For example, with nextSeq at 5000 and 300 bytes, this segment carries 5000 and the
            // next one starts at 5300.
            this.nextSeq = this.nextSeq + packet.length;
        }
    }

    /**
     * Handles client segments that have no SYN, FIN or RST. It drops repeated data, clears
     * acknowledged entries from pendingPackets, records the client's window and forwards new
     * payload to the socket queue. The dispatcher calls it while holding the map's lock.
     */
    public final void onClientSegment(TcpHeader hdr, PacketBuffer packet)
    {
        int segmentEnd = NetUtil.swapEndian(hdr.seqNumber) + packet.length;
        // A payload segment that does not end past highestSentSeq carries only bytes already
        // queued. For example, with highestSentSeq at 1100, a 100-byte segment at 1000 ends at
        // 1100 and is dropped, together with its ack. Segments without payload are never dropped
        // here.
        if (packet.length > 0 && NetUtil.difference(segmentEnd, this.highestSentSeq) <= 0)
        {
            if (NetUtil.logTestResults)
            {
                this.logMessage("data dropped; client retransmission", LogLevel.WARN);
            }
        }
        else
        {
            int ackNum = NetUtil.swapEndian(hdr.ackNumber);
            synchronized (this.pendingPackets)
            {
                try
                {
                    // Keys are visited in insertion order, which is the order segments were sent,
                    // and the scan stops at the first key above the ack number.
                    Object[] allKeys = this.pendingPackets.keySet().toArray();
                    for (int i = 0; i < allKeys.length; i++)
                    {
                        Integer entry = (Integer) allKeys[i];
                        if (entry <= ackNum)
                        {
                            this.pendingPackets.remove(entry);
                        }
                        else
                        {
                            break;
                        }
                    }
                }
                catch (Exception ex)
                {
                    this.logMessage("queue error: " + ex.getMessage(), LogLevel.ERROR);
                }
            }
            // In half-disconnected state our FIN is already out, so any client segment ends the
            // item: it is removed from the map and answered with RST+ACK.
            if (this.state == 4)
            {
                synchronized (ModemEmulator.getConnectionMap())
                {
                    TcpConnectionMap.removeConnection(this.connectionId);
                }
                this.sendReset(true);
            }
            else
            {
                // For example, ack 7000 with window 1540 gives windowEnd 8540.
                this.windowEnd = ackNum + NetUtil.swapShort(hdr.window);
                // The reader thread is notified on its own monitor, so a wait on that monitor
                // returns.
                if (this.readerWaiting)
                {
                    synchronized (this.readerThread)
                    {
                        this.readerThread.notify();
                    }
                }
                // The first ACK after our SYN-ACK completes the handshake.
                if (this.state == 2)
                {
                    this.setState(3);
                }
                if (packet.length <= 0)
                {
                    if (NetUtil.logTestResults)
                    {
                        this.logMessage("received data acknowledge without payload data", LogLevel.INFO);
                    }
                }
                else
                {
                    if (NetUtil.logTestResults)
                    {
                        this.logMessage("new data received from client", LogLevel.INFO);
                    }
                    this.sendPayload(packet);
                }
            }
        }
    }

    /**
     * Does its work only once: the closing flag and the check for state 0 turn repeat calls into
     * no-ops, and both removeConnection and run call it. It interrupts this thread, closes the
     * input stream, interrupts the reader, then closes the output stream and the socket, ignoring
     * errors. While BlueDUNService.state is 8, a connected or half-connected item moves to
     * half-disconnected and sends FIN+ACK. A failed connect gets RST+ACK, and other states send
     * nothing.
     */
    public final void close(String reason)
    {
        if (!this.closing && this.state != 0)
        {
            if (NetUtil.logTestResults)
            {
                this.logMessage("connection item closing: " + reason, LogLevel.INFO);
            }
            this.closing = true;
            // The interrupt happens only when the queue reports a waiting taker, which is the run
            // loop blocked in take.
            if (this.sendQueue.isWaiting())
            {
                this.interrupt();
            }
            if (this.inputStream != null)
            {
                try
                {
                    this.inputStream.close();
                }
                catch (IOException ex)
                {
                }
                this.inputStream = null;
            }
            if (this.readerThread != null)
            {
                try
                {
                    if (this.readerWaiting)
                    {
                        this.readerThread.interrupt();
                    }
                }
                catch (Exception ex)
                {
                }
                this.readerThread = null;
            }
            if (this.outputStream != null)
            {
                try
                {
                    this.outputStream.close();
                }
                catch (IOException ex)
                {
                }
                this.outputStream = null;
            }
            if (this.socket != null)
            {
                try
                {
                    this.socket.close();
                }
                catch (IOException ex)
                {
                }
                this.socket = null;
            }
            if (BlueDUNService.state == 8)
            {
                this.stateChangeTime = System.currentTimeMillis();
                if (this.state == 3 || this.state == 2)
                {
                    this.setState(4);
                    this.sendReset(false);
                }
                else if (this.state == 6)
                {
                    this.sendReset(true);
                }
            }
        }
    }

    /**
     * Prefixes each message with the client port in host order and the remote endpoint, so lines
     * from items running at the same time can be told apart.
     */
    public final void logMessage(String msg, LogLevel logLevel)
    {
        int clientPort = NetUtil.swapShort(this.connectionId.clientPort);
        NetUtil.log("TCP item=" + clientPort + " [ ip=" + this.remoteHost + " , port=" + this.remotePort + " ] , " + msg, logLevel);
    }

    /**
     * Handles segments with FIN or RST, and a segment with both takes the FIN path. Without FIN
     * the segment counts as a reset: the item becomes client-gone and is removed, and close then
     * sends nothing. A FIN with no payload and nothing queued is finalized at once. Otherwise its
     * payload is queued and finalizePending makes run finalize after the last write, so the FIN is
     * never acked before its data.
     */
    public final void onClientControl(TcpHeader hdr, PacketBuffer packet)
    {
        if (hdr.fin == 0)
        {
            if (NetUtil.logTestResults)
            {
                this.logMessage("client sent reset", LogLevel.INFO);
            }
            this.setState(5);
            TcpConnectionMap.removeConnection(this.connectionId);
        }
        else if (packet.length <= 0 && this.sendQueue.isEmpty())
        {
            this.finalizeConnection();
        }
        else
        {
            if (packet.length > 0)
            {
                this.sendPayload(packet);
            }
            this.finalizePending = true;
        }
    }

    /**
     * Steps localSeq past the client's FIN and acks it. Unless our own FIN was already sent, it
     * also sends RST+ACK at the same sequence number, whose pendingPackets entry replaces the
     * ACK's. The item then becomes client-gone and is removed, and close sends nothing more in
     * that state.
     */
    public final void finalizeConnection()
    {
        if (NetUtil.logTestResults)
        {
            this.logMessage("client sent finalize", LogLevel.INFO);
        }
        this.localSeq = this.localSeq + 1;
        this.highestSentSeq = this.localSeq;
        this.sendDataAck();
        if (this.state != 4)
        {
            this.sendReset(true);
        }
        this.setState(5);
        TcpConnectionMap.removeConnection(this.connectionId);
    }

    /**
     * Connects to the remote server, then acts as the writer for client data. On a failed connect
     * the state becomes connection-fail, and the close inside removeConnection sends RST+ACK. On
     * success it sends SYN-ACK, starts the reader and loops, writing each queued payload before
     * acknowledging it. For example, localSeq 2001 and a 500-byte write give ack 2501. The loop
     * ends on a null packet, on a service state other than 8, or on an IO error, and close runs
     * last.
     */
    @Override
    public final void run()
    {
        try
        {
            if (BlueDUNService.state == 8)
            {
                this.setState(1);
                boolean connectFailed = false;
                try
                {
                    socket = new Socket(this.remoteHost, this.remotePort);
                    if (NetUtil.logTestResults)
                    {
                        this.logMessage("created new socket", LogLevel.INFO);
                    }
                }
                catch (UnknownHostException uex)
                {
                    connectFailed = true;
                    if (NetUtil.logTestResults)
                    {
                        this.logMessage("fail to resolve host", LogLevel.ERROR);
                    }
                }
                catch (IOException socEx)
                {
                    connectFailed = true;
                    if (NetUtil.logTestResults)
                    {
                        this.logMessage("fail to connect to server: " + socEx.getMessage(), LogLevel.ERROR);
                    }
                }
                if (!connectFailed)
                {
                    // The service state is checked again because connecting can block. If it
                    // changed, no SYN-ACK is sent, and close finds state 1 and sends nothing.
                    if (BlueDUNService.state == 8)
                    {
                        this.connectTime = System.currentTimeMillis();
                        this.lastActivityTime = this.connectTime;
                        this.setState(2);
                        this.sendSyncAck();
                        try
                        {
                            this.inputStream = this.socket.getInputStream();
                            this.outputStream = this.socket.getOutputStream();
                            this.readerThread = new ConnectionReadThread(this.connectionId);
                            this.readerThread.start();
                            while (BlueDUNService.state == 8)
                            {
                                PacketBuffer packet = (PacketBuffer) this.sendQueue.take();
                                if (packet != null && BlueDUNService.state == 8)
                                {
                                    if (NetUtil.logTestResults)
                                    {
                                        this.logMessage("socket writing " + packet.length + " bytes", LogLevel.INFO);
                                    }
                                    this.outputStream.write(packet.data, packet.offset, packet.length);
                                    this.outputStream.flush();
                                    this.localSeq = this.localSeq + packet.length;
                                    this.sendDataAck();
                                    // A FIN that arrived while data was queued is acknowledged
                                    // here, once its last byte has been written.
                                    if (this.sendQueue.isEmpty() && this.finalizePending)
                                    {
                                        this.finalizeConnection();
                                    }
                                }
                                else if (packet == null)
                                {
                                    if (NetUtil.logTestResults)
                                    {
                                        this.logMessage("socket write bucket interrupted", LogLevel.ERROR);
                                    }
                                    break;
                                }
                                else
                                {
                                    if (NetUtil.logTestResults)
                                    {
                                        this.logMessage("BlueDUN socket connection dropped", LogLevel.ERROR);
                                    }
                                    break;
                                }
                            }
                        }
                        catch (IOException ex)
                        {
                            if (NetUtil.logTestResults)
                            {
                                this.logMessage("socket write error: " + ex.getMessage(), LogLevel.ERROR);
                            }
                        }
                    }
                    else if (NetUtil.logTestResults)
                    {
                        this.logMessage("connection dropped before connect returns", LogLevel.WARN);
                    }
                }
                else
                {
                    // The reset that close sends acknowledges the client's SYN.
                    this.localSeq = this.localSeq + 1;
                    this.setState(6);
                    TcpConnectionMap.removeConnection(this.connectionId);
                }
            }
            else
            {
                if (NetUtil.logTestResults)
                {
                    NetUtil.log("fail to connect", LogLevel.ERROR);
                }
                // This is set directly, so no state line is logged. close only sends packets while
                // the service state is 8.
                this.state = 6;
                TcpConnectionMap.removeConnection(this.connectionId);
            }
        }
        catch (Exception ex)
        {
            if (NetUtil.logTestResults)
            {
                this.logMessage("unhandled socket exception: " + ex.getMessage(), LogLevel.ERROR);
            }
        }
        this.close("TCP_ConItem_Thread");
    }

}
