/*
 * Moves IPv4 datagrams between the link and the transport handlers. receive validates a frame,
 * counts its bytes and forms a payload view past the header over the same array. Whole datagrams
 * go straight to dispatch. Fragments gather per identifier in the static fragments table, each new
 * entry given a 60-second FragmentExpiry, and a completed set is assembled and dispatched.
 * dispatch routes by protocol number to the TCP dispatcher, the DNS relay or a new PingProbe
 * thread. buildPacket works outbound, putting a fresh 20-byte header in front of a payload. The
 * counters and the fragments table are static and shared by all callers.
 */
package com.norbenix.packet;

import com.norbenix.dns.Ipv4Header;
import com.norbenix.util.FragmentBuffer;
import com.norbenix.util.LogLevel;
import com.norbenix.util.NetUtil;
import com.norbenix.util.PacketBuffer;
import java.util.Hashtable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * IP layer handler for inbound and outbound IPv4 packet processing.
 *
 * Handles fragment reassembly, IP header construction, checksum
 * computation, and dispatches inbound payloads to the appropriate
 * transport-layer handler (ICMP, TCP, UDP).
 */
public final class IpLayer {

    /** Auto-incrementing IP identification field (starts at 43776). */
    private static int identifierCounter = 43776;

    /** Total bytes of IP packets built by {@link #buildPacket}. */
    public static int bytesOut = 0;

    /** Outbound packet counter. */
    public static int packetsOut = 0;

    /** Total bytes of IP packets passed to {@link #receive}. */
    public static int bytesIn = 0;

    /** Inbound packet counter. */
    public static int packetsIn = 0;

    /** Current inbound throughput rate. */
    public static float rateIn = 0;

    /** Current outbound throughput rate. */
    public static float rateOut = 0;

    /** Byte counts at the last level update, and the highest rates seen (kbps). */
    public static int lastBytesIn = 0;
    public static int lastBytesOut = 0;
    public static float maxRateIn = 0;
    public static float maxRateOut = 0;

    /** Bytes of UDP replies relayed to the client. */
    public static int bytesTransferred = 0;

    /** Fragment buffers keyed by IP identification value. */
    static Hashtable fragments = new Hashtable();

    /** Shared scheduler for fragment-expiry cleanup timers. */
    private static ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor();

    /**
     * Computes the one's-complement internet checksum over the given data.
     *
     * @param data   Byte array containing the header (checksum field zeroed).
     * @param length Number of bytes to sum (typically the full header length).
     * @return 16-bit unsigned checksum value.
     */
    public static int checksum(byte[] data, int length) {
        // Adds up 16-bit big-endian words in a 32-bit int over the byte count the caller gives,
        // which may be odd.
        int sum = 0;
        for (int i = 0; i < length; i += 2) {
            /* An odd last byte is summed as the high byte of a zero-padded word */
            int word = ((data[i] & 0xFF) << 8) + (i + 1 < length ? data[i + 1] & 0xFF : 0);
            sum += word;
        }
        // Folds carries back into the low 16 bits twice, because the first fold can itself carry:
        // 0xFFFF + 0x0001 = 0x10000 folds to 0x0001, and the complement then gives 0xFFFE.
        sum = (sum >> 16) + (sum & 0xFFFF);
        sum += sum >> 16;
        // Example: bytes 45 00 00 1C give 0x4500 + 0x001C = 0x451C, so the result is 0xBAE3; the
        // mask drops the high bits that ~ sets in the int.
        sum = ~sum;
        return sum & 0xFFFF;
    }

    /**
     * Processes an inbound IP frame. Handles both whole datagrams and
     * fragmented packets. Complete datagrams are dispatched to the
     * transport-layer with correct un-fragmented offsets.
     *
     * @param packet IP datagram buffer.
     * @return the transport handler's result, or {@code true} while
     *         fragments are still missing.
     */
    public static boolean receive(PacketBuffer packet) {
        // Starts true so that a fragment which does not complete its datagram reports success.
        boolean result = true;
        // Rejects frames shorter than the 20-byte minimum header, or claiming more bytes than the
        // array holds, before any header field is read.
        if (packet.data == null || packet.length < 20
                || packet.length > packet.data.length) {
            if (NetUtil.logTestResults)
                NetUtil.log("IP: packet too short: " + packet.length, LogLevel.WARN);
            return false;
        }
        Ipv4Header ip = Ipv4Header.fromBytes(packet.data);

        if (NetUtil.logTestResults)
            NetUtil.log("->IP: " + ip.toString(), LogLevel.INFO);

        // ihl counts 32-bit words, so 5 means 20 bytes; the whole header, options included, must
        // fit inside the frame.
        if (ip.ihl < 5 || ip.ihl * 4 > packet.length) {
            if (NetUtil.logTestResults)
                NetUtil.log("IP: invalid header length: " + ip.ihl, LogLevel.WARN);
            return false;
        }

        // The identifier is byte-swapped, as buildPacket does for outbound ids, and boxed so it
        // can key the fragments table.
        Integer ipId = NetUtil.swapShort(ip.id);
        // Counted per frame before dispatch, so each fragment adds its own length and dropped or
        // unsupported datagrams still count.
        bytesIn += packet.length;

        /* Strip the IP header to isolate the transport-layer payload */
        PacketBuffer payload = new PacketBuffer();
        // The payload shares the inbound array instead of copying it: with ihl 5 and a 60-byte
        // frame it covers offset 20, length 40, so handlers must honour the offset.
        payload.length = packet.length - ip.ihl * 4;
        payload.offset = ip.ihl * 4;
        payload.data = packet.data;

        /* Check for fragmentation */
        if (ip.fragOffset == 0 && ip.mf == 0) {
            /* Whole datagram -- dispatch directly */
            result = dispatch(ip, payload);
        } else {
            /* Fragmented -- store for reassembly */
            FragmentBuffer fb = (FragmentBuffer) fragments.get(ipId);
            // Only the first fragment seen for an identifier creates the buffer and schedules its
            // expiry, so a set that never completes is dropped 60 seconds after that fragment.
            if (fb == null) {
                fb = new FragmentBuffer(ipId);
                fragments.put(ipId, fb);
                FragmentExpiry expiry = new FragmentExpiry(ipId);
                scheduler.schedule(expiry, 60, TimeUnit.SECONDS);
            }
            fb.addFragment(ip, payload);

            // The entry is removed once complete, so later fragments that reuse the identifier
            // start a new buffer.
            if (fb.isComplete()) {
                PacketBuffer reassembled = fb.assemble();
                fragments.remove(fb.getKey());
                if (NetUtil.logTestResults)
                    NetUtil.log("Reassembled: " +
                            NetUtil.bytesToHexRange(reassembled.data,
                                    reassembled.offset, reassembled.length),
                            LogLevel.INFO);
                // Routing uses the header of the fragment that completed the set; protocol and
                // addresses are the same in every fragment of one datagram.
                result = dispatch(ip, reassembled);
            }
        }
        return result;
    }

    /**
     * Constructs a complete IPv4 header + payload for transmission
     * toward the device.
     *
     * @param dst      Destination packet buffer (allocated by caller).
     * @param payload The transport-layer payload to embed in the datagram.
     * @param srcAddr  Source IPv4 address.
     * @param dstAddr  Destination IPv4 address.
     * @param proto    IP protocol number.
     * @return {@code true} on success.
     */
    public static boolean buildPacket(PacketBuffer dst, PacketBuffer payload,
            int srcAddr, int dstAddr, int proto) {
        // Incremented before use, so the first datagram sent carries identifier 43777.
        identifierCounter++;

        // The header is always 20 bytes with no options, and the caller's dst.data is replaced by
        // a new array sized exactly for header plus payload.
        dst.length = payload.length + 20;
        dst.data   = new byte[dst.length];

        Ipv4Header ip = new Ipv4Header();
        ip.version    = 4;
        // Only TCP gets type-of-service 16; other protocols keep the header's default.
        if (proto == 6)                                        /* TCP */
            ip.tos    = 16;
        ip.ihl        = 5;                                     /* 20-byte header */
        ip.totalLength = NetUtil.swapShort(dst.length);
        ip.id          = NetUtil.swapShort(identifierCounter);
        ip.df         = 1;                                     /* Don't Fragment */
        ip.ttl        = 64;
        ip.protocol   = proto;
        ip.dstAddr    = dstAddr;
        ip.srcAddr    = srcAddr;
        // The checksum is computed over the header serialized before the checksum field is
        // assigned; toBytes is called again afterwards so the copied header carries it.
        ip.checksum   = NetUtil.swapShort((short) checksum(ip.toBytes(), 20));

        NetUtil.copyBytes(dst.data, 0, ip.toBytes(), 0, 20);
        NetUtil.copyBytes(dst.data, 20,
                payload.data, payload.offset, payload.length);

        // Swapping totalLength back gives dst.length, so a 40-byte payload adds 60 bytes.
        bytesOut += NetUtil.swapShort(ip.totalLength);

        if (NetUtil.logTestResults)
            NetUtil.log("<-IP: " + ip.toString(), LogLevel.INFO);
        return true;
    }

    /**
     * Dispatches a reassembled (or un-fragmented) payload to the appropriate
     * transport-layer handler based on the IP protocol field.
     *
     * @param ip      Parsed IPv4 header.
     * @param payload Transport-layer payload bytes.
     * @return the transport handler's result, {@code false} for
     *         unsupported protocols.
     */
    private static boolean dispatch(Ipv4Header ip, PacketBuffer payload) {
        boolean result = false;
        int dstAddr = ip.dstAddr;
        int srcAddr = ip.srcAddr;
        // TCP receives the byte-swapped identifier, while PingProbe below receives ip.id as stored
        // in the header.
        Integer ipId = NetUtil.swapShort(ip.id);

        switch (ip.protocol) {
            case 6: /* TCP */
                if (NetUtil.logTestResults)
                    NetUtil.log("IP: TCP protocol packet received", LogLevel.DEBUG);
                result = TcpPacketDispatcher.dispatchPacket(
                        ipId.intValue(), payload, dstAddr);
                break;

            case 17: /* UDP */
                if (NetUtil.logTestResults)
                    NetUtil.log("IP: UDP protocol packet received", LogLevel.DEBUG);
                result = DnsRelay.handleInbound(ip.protocol,
                        payload, srcAddr, dstAddr);
                break;

            case 1: /* ICMP */
                if (NetUtil.logTestResults)
                    NetUtil.log("IP: ICMP protocol packet received", LogLevel.DEBUG);
                // The probe runs on its own thread, so true is returned before any reply is sent.
                PingProbe probe = new PingProbe(payload, ip.id, dstAddr);
                probe.start();
                result = true;
                break;

            // Unknown protocols return false, which receive passes back to its caller.
            default:
                if (NetUtil.logTestResults)
                    NetUtil.log("Not supported protocol: " + ip.protocol, LogLevel.WARN);
                break;
        }
        return result;
    }
}
