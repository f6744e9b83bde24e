/*
 * Runs the Link Control Protocol side of the PPP session. handleLcpPacket reads the code of each
 * inbound frame. It answers Configure-Requests through PppHandler.handleConfigRequest with the
 * static option list and optionAcked array, answers Terminate-Requests with an Ack followed by a
 * modem disconnect, and answers Echo-Requests with Echo-Replies. After Acking the peer's request
 * it sends its own Configure-Request, and when the matching Ack arrives it copies the flags for
 * options 7 and 8 into localOptionAcked and remoteOptionAcked. sendTerminateRequest starts a
 * teardown from this side. All frames go out with the argument 1.
 */
package com.norbenix.packet;

import com.norbenix.bluetooth.ModemEmulator;
import com.norbenix.dns.IcmpHeader;
import com.norbenix.util.LogLevel;
import com.norbenix.util.NetUtil;
import com.norbenix.util.PacketBuffer;

/**
 * Handler for LCP (Link Control Protocol) frames.
 *
 * Manages session-level negotiation: echo, termination, and initial
 * configuration of the ACCM, protocol field compression and
 * address/control field compression options.
 */
public final class LcpHandler {

    /** Request identifier used in outbound LCP Request packets. */
    private static byte requestId = 0x1C;

    /** Number of negotiated LCP options. */
    private static byte optionCount = 3;

    /** Acknowledged state of option 7 (protocol field compression). */
    public static boolean localOptionAcked = true;

    /** Acknowledged state of option 8 (address/control field compression). */
    public static boolean remoteOptionAcked = true;

    /** Async control character map the peer asked for; a set bit n escapes character n. */
    public static int asyncControlMap = 0;

    /** Pre-built configuration option TLV list for initial LCP request. */
    private static byte[][] configOptions = new byte[optionCount][];

    /** Per-option acknowledgement state for LCP negotiation. */
    private static boolean[] optionAcked;

    /** Build configuration option list. */
    static {
        // Option 2 with length 6 carries a four-byte map of zeros; options 7 and 8 are two-byte
        // entries with no data.
        configOptions[0] = new byte[]{0x02, 0x06, 0x00, 0x00, 0x00, 0x00};

        configOptions[1] = new byte[]{0x07, 0x02};

        configOptions[2] = new byte[]{0x08, 0x02};

        // Flags line up with configOptions by index; handleLcpPacket reads indices 1 and 2 as
        // options 7 and 8.
        optionAcked = new boolean[optionCount];
        for (int i = 0; i < optionAcked.length; i++) optionAcked[i] = false;
    }

    /**
     * Sends an LCP Terminate Request (code 5).
     */
    public static void sendTerminateRequest() {
        // A four-byte frame made of code, identifier and a two-byte length, with no data.
        PacketBuffer lcpPacket = new PacketBuffer(4);
        IcmpHeader icmp = new IcmpHeader();
        icmp.type = 5;
        icmp.code = requestId;
        // The ICMP checksum slot sits where LCP keeps its length, so it holds the frame length 4,
        // byte-swapped.
        icmp.checksum = NetUtil.swapShort(4);
        NetUtil.copyBytes(lcpPacket.data, 0, icmp.toBytes(), 0, 4);
        PppHandler.sendFrame(lcpPacket, 1);
        if (NetUtil.logTestResults)
            NetUtil.log("PPP: LCP Terminate Request sent", LogLevel.INFO);
    }

    /**
     * Processes an inbound LCP packet from the PPP layer.
     *
     * @param packet The LCP frame payload (code + options).
     * @return {@code true} if our own Config Request was acknowledged.
     */
    public static boolean handleLcpPacket(PacketBuffer packet) {
        boolean result = false;
        // type is the LCP code and code is the identifier, as in the IPCP handler.
        IcmpHeader common = IcmpHeader.parse(packet.data);

        if (common.type == 1) {
            PacketBuffer replyBuf = new PacketBuffer();
            // optionCount bounds the list here, and it equals configOptions.length, which is 3.
            int responseCode = PppHandler.handleConfigRequest(packet, configOptions,
                    optionAcked, optionCount, replyBuf);
            if (NetUtil.logTestResults)
                NetUtil.log("LCP Config Request [1] received, id="
                        + NetUtil.toHex(common.code) + " responseType="
                        + responseCode, LogLevel.INFO);
            PppHandler.sendFrame(replyBuf, 1);

            // Only a full Ack (code 2) of the peer's request triggers this side's
            // Configure-Request; after a Nak or Reject nothing more is sent until the peer asks
            // again.
            if (responseCode == 2) {
                PacketBuffer configPacket = new PacketBuffer();
                PppHandler.buildConfigFrame(requestId, configOptions,
                        optionAcked, optionCount, configPacket);
                PppHandler.sendFrame(configPacket, 1);
                if (NetUtil.logTestResults)
                    NetUtil.log("PPP: initial LCP Config Request sent", LogLevel.INFO);
            }
        } else if (common.type == 5) {
            PacketBuffer replyBuf = new PacketBuffer();
            // Answers with Terminate-Ack (code 6) before the link is torn down.
            PppHandler.buildReply(packet, replyBuf, (byte) 6);
            if (NetUtil.logTestResults)
                NetUtil.log("LCP Terminate Request [5] received, id="
                        + NetUtil.toHex(common.code) + " responseType=6", LogLevel.INFO);
            PppHandler.sendFrame(replyBuf, 1);
            // Gives the writer time to send the ack before the link state drops, as
            // BlueDUNService.stopConnection does for its request.
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            // An interrupted sleep is ignored and the disconnect still follows; with no emulator
            // instance, only the Ack is sent.
            if (ModemEmulator.instance != null)
                ModemEmulator.instance.disconnect("LCP Terminated Request", false);
        } else if (common.type == 9) {
            PacketBuffer replyBuf = new PacketBuffer();
            // Echo-Request (9) is answered with Echo-Reply (10), built from the same frame.
            PppHandler.buildReply(packet, replyBuf, (byte) 10);
            if (NetUtil.logTestResults)
                NetUtil.log("LCP Echo Request received, id="
                        + NetUtil.toHex(common.code) + " responseType=10", LogLevel.INFO);
            PppHandler.sendFrame(replyBuf, 1);
        } else if (common.type == 2) {
            if (common.code == requestId) {
                if (NetUtil.logTestResults)
                    NetUtil.log("LCP Config Request ACK [2] received for our request",
                            LogLevel.INFO);
                // Indices 1 and 2 follow configOptions order, so reordering the static block would
                // mix up these flags; both fields stay true until this Ack arrives.
                localOptionAcked = optionAcked[1];
                remoteOptionAcked = optionAcked[2];
                result = true;
            } else {
                if (NetUtil.logTestResults)
                    NetUtil.log("LCP ack unknown id=" + NetUtil.toHex(common.code),
                            LogLevel.WARN);
                result = false;
            }
        } else {
            if (NetUtil.logTestResults)
                NetUtil.log("LCP unknown code=" + (int) common.type, LogLevel.WARN);
            result = false;
        }
        return result;
    }
}
