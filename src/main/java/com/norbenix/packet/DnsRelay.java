/*
 * Carries UDP between the local peer and real sockets. handleInbound takes a datagram sent by the
 * local peer, finds or creates the UdpRelayThread for its Connection of protocol, remote address
 * and both ports in SessionTable, and hands it the payload. Replies come back through sendUdp,
 * which builds a UDP header and checksum, wraps it in IP via IpLayer.buildPacket and passes it to
 * PppHandler.sendFrame.
 */
package com.norbenix.packet;

import com.norbenix.BlueDUNService;
import com.norbenix.bluetooth.ModemEmulator;
import com.norbenix.dns.TcpPseudoHeader;
import com.norbenix.dns.UdpHeader;
import com.norbenix.util.Connection;
import com.norbenix.util.LogLevel;
import com.norbenix.util.NetUtil;
import com.norbenix.util.PacketBuffer;

public final class DnsRelay {
    public static int DNS_PORT = 53;
    public static int[] idHolder = new int[1];

    public static void sendUdp(PacketBuffer payload, int destIp, int destPort, int srcIp, int srcPort) {
        // Nothing is built or sent unless BlueDUNService.state is 8.
        if (BlueDUNService.state == 8) {
            PacketBuffer udpPacket = new PacketBuffer();
            udpPacket.length = payload.length + 8;
            // The array is padded to an even length so the checksum loop can read byte pairs, and
            // a new Java array is zeroed, so the pad byte is 0; a 33-byte payload gives length 41
            // and a 42-byte array.
            udpPacket.data = new byte[udpPacket.length + udpPacket.length % 2];
            NetUtil.clearBytes(udpPacket.data);

            UdpHeader udpHeader = new UdpHeader();
            // The dest arguments fill the source fields and the src arguments the destination
            // fields, so callers pass the remote side first and the local peer second.
            udpHeader.srcPort = destPort;
            udpHeader.dstPort = srcPort;
            udpHeader.length = (short) NetUtil.swapShort(udpPacket.length);

            NetUtil.copyBytes(udpPacket.data, 0, udpHeader.toBytes(), 0, 8);
            NetUtil.copyBytes(udpPacket.data, 8, payload.data, payload.offset, payload.length);

            TcpPseudoHeader pseudo = new TcpPseudoHeader();
            pseudo.srcAddr = destIp;
            pseudo.dstAddr = srcIp;
            pseudo.reserved = 0;
            pseudo.protocol = 17;
            pseudo.length = NetUtil.swapShort(udpPacket.length);

            // one's-complement checksum over the UDP segment and the pseudo header
            int sum = 0;
            for (int i = 0; i < udpPacket.length; i += 2) {
                sum += ((udpPacket.data[i] & 255) << 8) + (udpPacket.data[i + 1] & 255);
            }
            byte[] pseudoBytes = pseudo.toBytes();
            for (int j = 0; j < 12; j += 2) {
                sum += ((pseudoBytes[j] & 255) << 8) + (pseudoBytes[j + 1] & 255);
            }
            // Folds carries back into the low 16 bits, e.g. 0x12345 becomes 0x2346, whose
            // complement 0xDCB9 is written at offset 6, the UDP checksum field.
            while (sum >>> 16 > 0) {
                sum = (sum >>> 16) + (sum & 65535);
            }
            udpPacket.putShort(6, (~sum) & 65535);

            if (NetUtil.logTestResults) {
                NetUtil.log("<-UDP: " + udpHeader.toString(), LogLevel.INFO);
            }

            PacketBuffer ipPacket = new PacketBuffer();
            IpLayer.buildPacket(ipPacket, udpPacket, destIp, srcIp, 17);
            PppHandler.sendFrame(ipPacket, 4);
        }
    }

    public static boolean handleInbound(int protocol, PacketBuffer packetBuffer, int srcIpAddr, int dstIpAddr) {
        // Idle relays are purged on every inbound datagram.
        SessionTable.removeExpired();
        SessionTable table = ModemEmulator.getSessionTable();
        if (table == null) {
            return false;
        }

        PacketBuffer udpPayload = new PacketBuffer();
        // The payload shares the packet's array and starts past the 8-byte UDP header.
        udpPayload.data = packetBuffer.data;

        UdpHeader udpHeader = UdpHeader.parse(packetBuffer.data, packetBuffer.offset);

        if (NetUtil.logTestResults) {
            NetUtil.log("->UDP: " + udpHeader.toString(), LogLevel.INFO);
        }

        udpPayload.offset = packetBuffer.offset + 8;
        udpPayload.length = packetBuffer.length - 8;

        int remotePort = NetUtil.swapShort(udpHeader.dstPort);

        // A destination of -1, all address bits set, is not relayed; only datagrams whose source
        // is IpcpHandler.localIpAddress go on, and those to ports 137, 138 and 139 are dropped.
        if (dstIpAddr != -1) {
            if (srcIpAddr == IpcpHandler.localIpAddress) {
                if (remotePort == 137 || remotePort == 138 || remotePort == 139) {
                    if (NetUtil.logTestResults) {
                        NetUtil.log("UDP: received remote port=" + remotePort, LogLevel.INFO);
                        return false;
                    }
                    return false;
                }
                // Ports stay in the header's stored order, which UdpRelayThread converts with
                // swapShort when binding and sending.
                Connection connection = new Connection();
                connection.protocol = protocol;
                connection.remoteIp = dstIpAddr;
                connection.localPort = udpHeader.srcPort;
                connection.remotePort = udpHeader.dstPort;

                // Lookup and insert run under the table's lock so two callers locking it cannot
                // both create a relay for one connection; returning true tells the caller the
                // datagram was taken.
                synchronized (table) {
                    UdpRelayThread relay = SessionTable.getSession(connection);
                    if (relay == null) {
                        relay = new UdpRelayThread(connection);
                        SessionTable.putSession(connection, relay);
                    }
                    relay.send(udpPayload);
                }
                return true;
            } else if (NetUtil.logTestResults) {
                NetUtil.log("UDP packet has incorrect source: " + NetUtil.formatIpAddress(srcIpAddr), LogLevel.WARN);
            }
        }
        return false;
    }
}
