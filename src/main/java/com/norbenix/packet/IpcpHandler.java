/*
 * Negotiates IPv4 settings with the peer through IPCP. A static initializer builds the option list
 * offered in answer to the peer's requests: an IP-Address option carrying localIpAddress and two
 * fixed options of types 0x81 and 0x83. sendInitialRequest proposes only the address option.
 * handleNcpPacket answers Configure-Requests through PppHandler.handleConfigRequest, using that
 * list and the shared optionAcked array, and acknowledges Terminate-Requests. It reports true when
 * a Configure-Ack carries requestId. Every IPCP frame goes out through PppHandler.sendFrame with
 * the argument 3.
 */
package com.norbenix.packet;

import com.norbenix.dns.IcmpHeader;
import com.norbenix.util.LogLevel;
import com.norbenix.util.NetUtil;
import com.norbenix.util.PacketBuffer;

/**
 * Handler for IPCP (IP Control Protocol) packets in the PPP session.
 *
 * Manages IPv4 address negotiation between the local client and the
 * remote peer: sends the initial Config Request, processes peer's
 * Config Request/ACK, and replies to Terminate Requests.
 */
public final class IpcpHandler {

    /** Request ID used in NCP Config Request packets. */
    private static byte requestId = 0x1C;

    /** Local IP address. */
    public static int localIpAddress = 0x640AA8C0;

    /** Number of supported NCP options. */
    private static byte optionCount = 3;

    /** Pre-built NCP configuration option TLV list. */
    private static byte[][] configOptions = new byte[optionCount][];

    /** Per-option acknowledgement state. */
    private static boolean[] optionAcked;

    /** Build configuration option list. */
    static {
        // Option layout is type 3 and length 6, which is two header bytes plus four address bytes,
        // then localIpAddress written little-endian at offset 2.
        byte[] ipAddress = new byte[6];
        ipAddress[0] = 0x03;
        ipAddress[1] = 0x06;
        NetUtil.writeIntLE(ipAddress, 2, localIpAddress);
        configOptions[0] = ipAddress;

        byte[] dns1 = new byte[]{(byte) 0x81, 0x06, 0x08, 0x08, 0x08, 0x08};
        configOptions[1] = dns1;

        byte[] dns2 = new byte[]{(byte) 0x83, 0x06, 0x04, 0x04, 0x04, 0x04};
        configOptions[2] = dns2;

        // One flag per entry of configOptions, in the same order; the array itself is handed to
        // PppHandler on every peer request.
        optionAcked = new boolean[optionCount];
        for (int i = 0; i < optionAcked.length; i++) optionAcked[i] = false;
    }

    /**
     * Sends the initial NCP Config Request to the remote peer
     * proposing the local IP address.
     */
    public static void sendInitialRequest() {
        // A separate one-element list is built so the first request proposes only the address and
        // not the two other options in configOptions.
        byte[][] options = new byte[1][];
        byte[] ipAddress = new byte[6];
        ipAddress[0] = 0x03;                                  /* IP-Address option */
        ipAddress[1] = 0x06;
        NetUtil.writeIntLE(ipAddress, 2, localIpAddress);
        options[0] = ipAddress;

        PacketBuffer configPacket = new PacketBuffer();
        // The one-element flag array set to true matches the single option in options.
        PppHandler.buildConfigFrame(requestId, options,
                new boolean[]{true}, options.length, configPacket);
        PppHandler.sendFrame(configPacket, 3);

        if (NetUtil.logTestResults)
            NetUtil.log("PPP: initial NCP Config Request sent", LogLevel.INFO);
    }

    /**
     * Processes an inbound NCP-IPCP packet from the PPP layer.
     *
     * @param packet The IPCP frame payload (code + options).
     * @return {@code true} if our own Config Request was acknowledged.
     */
    public static boolean handleNcpPacket(PacketBuffer packet) {
        boolean result = false;
        // Reads the frame's first four bytes in ICMP-header layout: type holds the PPP code and
        // code holds the identifier, as the log lines show.
        IcmpHeader common = IcmpHeader.parse(packet.data);

        if (common.type == 1) {
            /* Answer the peer's Config Request against our option list */
            PacketBuffer replyBuf = new PacketBuffer();
            // A reply is sent whatever responseCode is; the code is only logged here.
            int responseCode = PppHandler.handleConfigRequest(packet, configOptions,
                    optionAcked, configOptions.length, replyBuf);
            if (NetUtil.logTestResults)
                NetUtil.log("NCP-IPCP Config Request [1] received, id="
                        + NetUtil.toHex(common.code) + " responseType="
                        + responseCode, LogLevel.INFO);
            PppHandler.sendFrame(replyBuf, 3);
        } else if (common.type == 5) {
            // Code 5 is answered with code 6, built from the same frame by buildReply.
            PacketBuffer replyBuf = new PacketBuffer();
            PppHandler.buildReply(packet, replyBuf, (byte) 6);
            if (NetUtil.logTestResults)
                NetUtil.log("NCP-IPCP: Terminate Request [5] received, id="
                        + NetUtil.toHex(common.code) + " responseType=6", LogLevel.INFO);
            PppHandler.sendFrame(replyBuf, 3);
        } else if (common.type == 2) {
            // requestId is never reassigned in this class, so every request sent and every Ack
            // accepted uses 0x1C.
            if (common.code == requestId) {
                if (NetUtil.logTestResults)
                    NetUtil.log("NCP-IPCP: Config Request ACK [2] received for our request\n",
                            LogLevel.INFO);
                result = true;
            } else {
                if (NetUtil.logTestResults)
                    NetUtil.log("NCP ack unknown id=" + NetUtil.toHex(common.code),
                            LogLevel.WARN);
                result = false;
            }
        } else {
            if (NetUtil.logTestResults)
                NetUtil.log("NCP-IPCP unknown code=" + (int) common.type, LogLevel.WARN);
            result = false;
        }
        return result;
    }
}
