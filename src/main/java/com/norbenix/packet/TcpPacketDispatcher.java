/*
 * Receives the TCP segments the client sends over the PPP link, and holds the checksum routine
 * used for segments going the other way. dispatchPacket checks the header length, builds the
 * connection key from the server address and both ports, and routes the segment. A bare SYN
 * creates and registers a TcpConnectionItem or triggers a retransmission, and SYN+ACK is only
 * logged. Any other segment goes to the matching item under the map's lock.
 */
package com.norbenix.packet;

import com.norbenix.bluetooth.ModemEmulator;
import com.norbenix.dns.TcpHeader;
import com.norbenix.dns.TcpPseudoHeader;
import com.norbenix.util.Connection;
import com.norbenix.util.LogLevel;
import com.norbenix.util.NetUtil;
import com.norbenix.util.PacketBuffer;

public final class TcpPacketDispatcher
{
    /**
     * Sums the segment and the 12-byte pseudo header as big-endian 16-bit words in one's
     * complement, then returns the complement. It reads from index 0 regardless of packet.offset,
     * and it reads byte i+1 even for the last word, so an odd-length segment needs a zero pad byte
     * in its array.
     */
    public static int computeChecksum(PacketBuffer packet, int srcAddr, int dstAddr)
    {
        TcpPseudoHeader hdr = new TcpPseudoHeader();
        hdr.srcAddr = srcAddr;
        hdr.dstAddr = dstAddr;
        hdr.reserved = 0;
        hdr.protocol = 6;
        hdr.length = NetUtil.swapShort(packet.length);
        int value = 0;
        for (int i = 0; i < packet.length; i += 2)
        {
            int msb = (packet.data[i] & 255) << 8;
            int lsb = packet.data[i + 1] & 255;
            value += msb + lsb;
        }
        byte[] pseudo = hdr.toBytes();
        for (int i = 0; i < 12; i += 2)
        {
            int msb = (pseudo[i] & 255) << 8;
            int lsb = pseudo[i + 1] & 255;
            value += msb + lsb;
        }
        // Carries are folded back until the sum fits in 16 bits. For example, 0x1A3F2 becomes
        // 0xA3F2 + 0x1 = 0xA3F3, and the result is 0x5C0C.
        while (value >>> 16 > 0)
        {
            value = (value >>> 16) + (value & 65535);
        }
        return (~value & 65535);
    }

    /**
     * Returns false only when there is no connection map. Dropped or unknown segments still return
     * true. ipId is used only for logging.
     */
    public static boolean dispatchPacket(int ipId, PacketBuffer packet, int serverAddress)
    {
        TcpConnectionMap map = ModemEmulator.getConnectionMap();
        if (map != null)
        {
            TcpHeader hdr = TcpHeader.parse(packet.data, packet.offset);
            if (NetUtil.logTestResults)
            {
                NetUtil.log("->TCP: IPID=" + NetUtil.toHexString(ipId) + " " + hdr.toString(), LogLevel.INFO);
            }
            // dataOffset counts 32-bit words, so a value of 5 means a 20-byte header. A header
            // shorter than 20 bytes or longer than the packet is dropped.
            int headerLength = 4 * hdr.dataOffset;
            if (headerLength < 20 || headerLength > packet.length)
            {
                if (NetUtil.logTestResults)
                {
                    NetUtil.log("TCP packet dropped: header length " + headerLength + " does not fit packet length " + packet.length, LogLevel.WARN);
                }
                return true;
            }
            // The payload shares the packet's array; only its offset and length differ.
            PacketBuffer payload = new PacketBuffer();
            payload.data = packet.data;
            payload.offset = packet.offset + headerLength;
            payload.length = packet.length - headerLength;
            // Ports stay in network order as parsed, so the key matches the one the item uses in
            // its own headers.
            Connection cid = new Connection();
            cid.serverAddress = serverAddress;
            cid.clientPort = hdr.srcPort;
            cid.serverPort = hdr.dstPort;
            if (hdr.syn != 0)
            {
                if (hdr.ack != 0)
                {
                    if (NetUtil.logTestResults)
                    {
                        NetUtil.log("TCP connection item=" + NetUtil.swapShort(cid.clientPort) + ": start acknowledge", LogLevel.INFO);
                    }
                }
                else
                // sync
                {
                    // The new item's fields are filled in before addConnection, because that call
                    // starts the thread whose SYN-ACK reads localSeq. windowEnd starts from our
                    // initialSeq here, and the first ACK recomputes it from the ack number.
                    synchronized (map)
                    {
                        TcpConnectionItem item = TcpConnectionMap.getConnection(cid);
                        if (item == null)
                        {
                            item = new TcpConnectionItem(cid);
                            item.remoteStartSeq = NetUtil.swapEndian(hdr.seqNumber);
                            item.localSeq = item.remoteStartSeq;
                            item.windowEnd = item.initialSeq + NetUtil.swapShort(hdr.window);
                            item.options = hdr.options;
                            TcpConnectionMap.addConnection(cid, item);
                        }
                        else
                        {
                            // A repeated SYN for a known connection only refreshes activity and
                            // resends the oldest pending segment.
                            item.lastActivityTime = System.currentTimeMillis();
                            if (NetUtil.logTestResults)
                            {
                                if (item.state == 0)
                                {
                                    NetUtil.log("Found TCP connection item=" + NetUtil.swapShort(cid.clientPort) + ": in thread queue", LogLevel.INFO);
                                }
                                else if (item.state == 1)
                                {
                                    NetUtil.log("Found TCP connection item=" + NetUtil.swapShort(cid.clientPort) + ": pending", LogLevel.INFO);
                                }
                                else
                                {
                                    NetUtil.log("Found TCP connection item=" + NetUtil.swapShort(cid.clientPort) + ": already connected but still reconnect requested", LogLevel.INFO);
                                }
                            }
                            item.retransmitPending();
                        }
                    }
                }
            }
            else
            // data or reset
            {
                synchronized (map)
                {
                    TcpConnectionItem item = TcpConnectionMap.getConnection(cid);
                    if (item != null)
                    {
                        item.lastActivityTime = System.currentTimeMillis();
                        // A segment with FIN or RST goes to onClientControl; any other goes to
                        // onClientSegment.
                        if (hdr.fin == 0 && hdr.rst == 0)
                        {
                            item.onClientSegment(hdr, payload);
                        }
                        else
                        {
                            item.onClientControl(hdr, payload);
                        }
                    }
                    else
                    {
                        if (NetUtil.logTestResults)
                        {
                            NetUtil.log("TCP connection item=" + NetUtil.swapShort(cid.clientPort) + " does not exist!", LogLevel.WARN);
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }

}
