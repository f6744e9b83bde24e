/*
 * Answers an ICMP message on a separate thread, so IpLayer.dispatch returns without waiting on the
 * network. The constructor copies the ICMP bytes out of the shared inbound array. run then tests
 * whether the target accepts a TCP connection on port 80 and sends nothing if it does not. When
 * the target is reachable, the copied message is turned into a reply in place and its checksum is
 * recomputed with IpLayer.checksum. IpLayer.buildPacket then wraps it to go from the target back
 * to IpcpHandler.localIpAddress, and PppHandler.sendFrame sends it.
 */
package com.norbenix.packet;

import com.norbenix.bluetooth.ModemEmulator;
import com.norbenix.util.LogLevel;
import com.norbenix.util.NetUtil;
import com.norbenix.util.PacketBuffer;
import com.norbenix.util.PingRequest;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Thread for executing ICMP (ping) probe requests.
 *
 * First checks that the target accepts a TCP connection on port 80, then
 * operates in one of two modes:
 *   1. Reply mode  -- turns the captured inbound ICMP packet into a reply
 *                     and sends it through the PPP channel
 *   2. Probe mode  -- without a captured packet, builds a fresh 32-byte
 *                     request and hands it to the modem emulator
 */
public final class PingProbe extends Thread {

    /** Target IPv4 address the probe should reach. */
    private int targetAddress = 0;

    /** Identifier written into built requests. */
    private int identifier = 0;

    /** IP identification value of the inbound packet. */
    private int ipId = 0;

    /** Running sequence counter for outbound probes. */
    private int counter = 0;

    /** Copy of the inbound ICMP packet. */
    private PacketBuffer packet = null;

    /** Packet id written into built requests. */
    private int packetId = 0;

    /**
     * Constructs a PingProbe from an inbound ICMP packet.
     * The entire packet is deep-copied so the caller may reuse the buffer.
     *
     * @param source  The inbound ICMP packet.
     * @param ipId    IP identification value of the inbound packet.
     * @param dest    Address to probe and to answer from.
     */
    public PingProbe(PacketBuffer source, int ipId, int dest) {
        // The copy is needed because the inbound payload is only a view into the frame array,
        // which the caller may reuse while this thread waits; the copy starts at index 0, so
        // indices 0 and 2 below address the ICMP type and checksum.
        this.packet = new PacketBuffer(source.length);
        NetUtil.copyBytes(this.packet.data, 0,
                          source.data,      source.offset, source.length);
        this.ipId        = ipId;
        this.targetAddress = dest;
    }

    /**
     * Executes the probe logic:
     *  1. Verify the target is reachable.
     *  2. If reachable, either answer the captured packet or build a
     *     brand-new request and send it.
     */
    @Override
    public void run() {
        boolean reachable = false;

        try {
            // The constructor blocks until it connects or fails; any exception, such as a refused
            // connection, leaves reachable false.
            Socket testSock = new Socket(
                    InetAddress.getByAddress(
                            NetUtil.intToBytes(targetAddress)), 80);
            /* Reachability confirmed */
            reachable = true;
            testSock.close();
        } catch (Exception ex) {
            if (NetUtil.logTestResults)
                NetUtil.log("Destination unreachable: " + ex.getMessage(),
                            LogLevel.ERROR);
        }

        // An unreachable target gets no reply at all.
        if (!reachable) return;

        if (packet == null) {
            /* --- Build a brand-new request -------------------------------- */
            PingRequest icmp = new PingRequest();
            icmp.type       = 28;
            icmp.packetId   = packetId;
            icmp.code       = 0;
            icmp.address    = targetAddress;
            icmp.identifier = identifier;
            icmp.sequence   = counter;
            counter++;

            // Eight four-byte little-endian fields at offsets 0 to 28 fill the 32-byte buffer
            // exactly.
            PacketBuffer probe = new PacketBuffer(32);
            byte[] eb = probe.data;
            NetUtil.writeIntLE(eb,  0, icmp.type);
            NetUtil.writeIntLE(eb,  4, icmp.code);
            NetUtil.writeIntLE(eb,  8, icmp.packetId);
            NetUtil.writeIntLE(eb, 12, icmp.sequence);
            NetUtil.writeIntLE(eb, 16, icmp.reserved);
            NetUtil.writeIntLE(eb, 20, icmp.address);
            NetUtil.writeIntLE(eb, 24, icmp.identifier);
            NetUtil.writeIntLE(eb, 28, icmp.payload);

            ModemEmulator.sendPacket(probe);
        } else {
            /* --- Answer the original packet back to the device ------------ */
            /* Zero the type byte and the checksum field in place */
            packet.data[0] = 0;
            // The checksum field must be zero while summing, because the checksum covers itself.
            packet.putShort(2, 0);

            // Summed over the whole ICMP message and not just its header; IpLayer.checksum pads an
            // odd length with a zero byte.
            int csum = IpLayer.checksum(packet.data, packet.length);

            /* Write the computed checksum back */
            packet.putShort(2, csum);

            PacketBuffer ip = new PacketBuffer();
            // Source and destination are reversed from the request, so the reply appears to come
            // from the pinged target and goes to the local address; buildPacket allocates ip.data
            // itself.
            IpLayer.buildPacket(ip, packet, targetAddress,
                    IpcpHandler.localIpAddress, 1);
            PppHandler.sendFrame(ip, 4);
        }
    }
}
