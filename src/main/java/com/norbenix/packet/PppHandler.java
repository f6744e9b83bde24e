/*
 * Implements PPP's byte-stream framing and part of its negotiation on top of ModemEmulator.
 * processIncoming is the receive path: it joins carried-over bytes with new input, cuts frames at
 * 0x7E flags, unescapes them, checks the FCS, strips the address/control and protocol fields and
 * hands the payload to LcpHandler, IpcpHandler or IpLayer. It answers PAP requests and unknown
 * protocols itself. sendFrame is the transmit path, and processIncoming also uses it for its own
 * replies: it adds the header, protocol field and FCS, then escapes and flags the frame.
 * handleConfigRequest, buildConfigFrame and buildReply build control packets with a 4-byte header,
 * and sendFrame reads the static LcpHandler negotiation flags and escape map, which later
 * negotiation may change.
 */
package com.norbenix.packet;

import com.norbenix.BlueDUNService;
import com.norbenix.bluetooth.ModemEmulator;
import com.norbenix.dns.IcmpHeader;
import com.norbenix.dns.IpOption;
import com.norbenix.util.LogLevel;
import com.norbenix.util.NetUtil;
import com.norbenix.util.OptionList;
import com.norbenix.util.PacketBuffer;
import com.norbenix.util.Settings2;

/**
 * The only per-instance state is the receive carry-over and the state number; everything else is
 * static, so all instances share negotiation results.
 */
public final class PppHandler
{
    /**
     * Starts at 0 and is changed only through setState; processIncoming moves it from 1 to 2 on
     * the first IPCP packet.
     */
    private int state;
    /**
     * Static and read by the static sendFrame. When true, IP frames keep the FF 03 pair and have
     * every byte below 0x20 escaped.
     */
    private static boolean escapeIpFrames = false;
    /**
     * Bytes from the previous processIncoming call that did not yet form a complete frame; length
     * 0 means none.
     */
    private PacketBuffer leftover;

    public PppHandler()
    {
        state = 0;
        leftover = new PacketBuffer();
        leftover.data = null;
        leftover.length = 0;
        // Reloaded by every constructor, so the last handler built sets this value for all
        // sendFrame calls.
        escapeIpFrames = Settings2.getBoolean("EscapeIPFrames", false);
    }

    /**
     * Sorts the request's options into rejected (type unknown), naked (known type, different
     * value) and accepted, then writes one reply into response and returns its type: 4 reject, 3
     * nak or 2 ack. When onList is given, it afterwards marks exactly the known options the peer
     * named.
     */
    public static int handleConfigRequest(PacketBuffer packet, byte options[][], boolean onList[], int numKnownOpts, PacketBuffer response)
    {
        IcmpHeader frameHdr = IcmpHeader.parse(packet.data);
        if(NetUtil.logTestResults)
            NetUtil.assertCondition(frameHdr.type == 1, "PPP_Handler: not configuration request");
        OptionList	rejectList  = new OptionList(),
                nakList     = new OptionList();
        // The header's length field is in network order and counts the 4 header bytes. It is
        // clamped to the bytes received, e.g. declared 20 with packet.length 12 leaves 8 option
        // bytes.
        int left = NetUtil.swapShort(frameHdr.checksum) - 4, curIndex = 4;
        if (left > packet.length - 4)
        {
            left = packet.length - 4;
        }
        if (onList != null) 
        {
            for (int i = 0; i < onList.length; i++)
            {
                onList[i] = false;
            }
        }
        while (left > 0)
        {
            boolean found = false;
            byte tmp[] = packet.data;
            // The option length sits in the option's second byte; if that byte is missing the
            // length counts as 0. A length under 2 or past the remaining bytes ends parsing, and
            // the assertion below reports the unparsed rest.
            int optLen = (curIndex + 1 < packet.length) ? (tmp[curIndex+1] & 0xFF) : 0;
            if (optLen < 2 || optLen > left)
            {
                break;
            }
            IpOption curOption = new IpOption();
            curOption.type = tmp[curIndex+0];
            curOption.length = tmp[curIndex+1];
            curOption.data = new byte[optLen-2];
            NetUtil.copyBytes(curOption.data, 0, tmp, curIndex+2, optLen-2);
            // Every known option whose type matches is visited, so duplicate types in options all
            // set found and onList.
            for (int i = 0;i < numKnownOpts; i++)
            {
                IpOption tmpOpt = IpOption.parse(options[i]);
                if(curOption.type == tmpOpt.type)
                {
                    found = true;
                    // An option equal to the known one over the received length is accepted as is.
                    if(NetUtil.compareBytes(curOption.toBytes(), tmpOpt.toBytes(), curOption.length) != 0)
                    {
                        // For the type-2, length-6 option the peer's map is adopted rather than
                        // naked. It is byte-swapped into LcpHandler.asyncControlMap, which
                        // isCharEscaped reads, and stored into options[i].
                        if(tmpOpt.type == 2 && tmpOpt.length == 6)
                        {
                            LcpHandler.asyncControlMap = NetUtil.swapEndian(NetUtil.readIntLE(curOption.data));
                            String s = "";
                            // Lists which of bytes 0 to 31 the new map escapes, for the log only;
                            // e.g. map 0x000A0000 lists 0x11 and 0x13.
                            for (int j = 0; j < 32; j++) 
                            {
                                if (isCharEscaped((byte)j)) 
                                {
                                    s += ("0x" + NetUtil.toHex((byte)j) + " ");
                                }
                            }
                            options[i] = curOption.toBytes();
                            if (NetUtil.logTestResults) 
                            {
                                NetUtil.log("Async. Control Char Map changed: " + s, LogLevel.INFO);
                            }
                        }
                        else
                        {
                            if(NetUtil.logTestResults)
                                NetUtil.log("Option [code=" + curOption.type + "] not valid", LogLevel.INFO);
                            // The nak carries this side's own option value, proposing it back to
                            // the peer.
                            nakList.add(tmpOpt.toBytes(), tmpOpt.length);
                        }
                    }
                    if (onList != null) 
                    {
                        onList[i] = true;
                    }
                }
            }
            // Unknown types are echoed back verbatim in the reject list; with numKnownOpts 0 every
            // option ends up here.
            if(!found)
            {
                if(NetUtil.logTestResults)
                    NetUtil.log("Option [code=" + curOption.type + "] not supported", LogLevel.INFO);
                rejectList.add(curOption.toBytes(), curOption.length);
            }
            left -= optLen;
            curIndex += optLen;
        }
        if(NetUtil.logTestResults)
            NetUtil.assertCondition(left == 0, "PPP_Handler: left not zero = " + left);
        // Big enough for the reject list, the nak list or the echoed request, and never below 256.
        response.data = new byte[Math.max(256, Math.max(packet.length, Math.max(rejectList.length, nakList.length) + 4))];
        IcmpHeader respHdr = new IcmpHeader();
        respHdr.code = frameHdr.code;
        // Rejects take precedence: when both lists are filled, only the rejects are sent. Example:
        // declared length 10 with [type 1, len 4, matching] [type 7, len 2, unknown] gives type 4,
        // length 6, body = the 2 bytes of option 7.
        if (rejectList.length > 0)
        {
            respHdr.type = 4;
            respHdr.checksum = NetUtil.swapShort(rejectList.length + 4);
            NetUtil.copyBytes(response.data, 4, rejectList.data, 0, rejectList.length);
        } 
        else if (nakList.length > 0)
        {
            respHdr.type = 3;
            respHdr.checksum = NetUtil.swapShort(nakList.length + 4);
            NetUtil.copyBytes(response.data, 4, nakList.data, 0, nakList.length);
        }
        else //nothing to reject or nak: acknowledge the request as received
        {
            // The ack repeats the request's options and length unchanged.
            respHdr.type = 2;
            respHdr.checksum = NetUtil.swapShort(packet.length);
            NetUtil.copyBytes(response.data, 4, packet.data, 4, packet.length-4);
        }
        NetUtil.copyBytes(response.data, 0, respHdr.toBytes(), 0, 4);
        // The length is read back from the header just written, so response.length always matches
        // the length field.
        response.length = NetUtil.swapShort(respHdr.checksum);
        return respHdr.type;
    }

    /**
     * Writes a type-1 request whose second header byte is responseType, followed by each option
     * flagged in onList in index order. The enabled options must total at most 252 bytes to fit
     * the 256-byte buffer. Example: enabled options of 4 and 6 bytes give length 14.
     */
    public static void buildConfigFrame(byte responseType, byte options[][], boolean onList[], int numKnownOpts, PacketBuffer targetBuf) 
    {
        targetBuf.data = new byte[256];
        int len = 0;
        int locOffset = 4;
        for (int i = 0; i < numKnownOpts; i++) 
        {
            if (onList[i]) 
            {
                IpOption tmpOpt = IpOption.parse(options[i]);
                NetUtil.copyBytes(targetBuf.data, locOffset, tmpOpt.toBytes(), 0, tmpOpt.length);
                locOffset += tmpOpt.length;
                len += tmpOpt.length;
            }
        }
        // The 4 header bytes are counted in the length.
        len += 4;
        targetBuf.length = len;
        IcmpHeader respHdr = new IcmpHeader();
        respHdr.type = 1;
        respHdr.code = responseType;
        respHdr.checksum = NetUtil.swapShort(targetBuf.length);
        NetUtil.copyBytes(targetBuf.data, 0, respHdr.toBytes(), 0, 4);
    }
    
    /**
     * Builds a reply that copies only the request's second header byte. Type 10 takes the
     * request's declared length, and its bytes after the 4-byte header stay zero; every other type
     * is just the 4-byte header.
     */
    public static void buildReply(PacketBuffer packet, PacketBuffer out, byte type)
    {
        IcmpHeader header = IcmpHeader.parse(packet.data);
        int outLen = 4;
        if (type == 10)
        {
            outLen = NetUtil.swapShort(header.checksum);
        }
        out.length = outLen;
        out.data = new byte[out.length];
        NetUtil.clearBytes(out.data);
        IcmpHeader outHeader = new IcmpHeader();
        outHeader.type = type;
        outHeader.code = header.code;
        outHeader.checksum = NetUtil.swapShort(out.length);
        NetUtil.copyBytes(out.data, 0, outHeader.toBytes(), 0, 4);
    }
    
    /**
     * Tests bit ch of the escape map; callers pass only bytes 0x00 to 0x1F. Example: 0x11 with map
     * 0x000A0000 hits bit 17 and returns true.
     */
    private static boolean isCharEscaped(byte ch)
    {
        return ((LcpHandler.asyncControlMap >> ch) & 1) == 1;
    }

    /**
     * The frame argument selects the protocol field: 1 is C021, 3 is 8021, 4 is IP (0x21), 5 is
     * C223, 6 is C023, and 7 or more is written as is. The escaped, flagged result goes to
     * ModemEmulator.sendPacket.
     */
    public static boolean sendFrame(PacketBuffer packet, int frame)
    {
        // The 16 spare bytes hold up to 4 header bytes (FF 03 and the protocol) plus the 2 FCS
        // bytes.
        PacketBuffer tempBuf = new PacketBuffer(packet.length + 16);        
        int curIndex = 0;

        // FF 03 is dropped only after remoteOptionAcked, and never for LCP or while escapeIpFrames
        // is on.
        if (!(LcpHandler.remoteOptionAcked) || frame == 1 || escapeIpFrames)
        {
            tempBuf.data[0] = (byte)0xFF;
            tempBuf.data[1] = 0x03;
            curIndex = 2;
        }
        if (frame == 1) 
        {
            tempBuf.putShort(curIndex, 0xC021);
            curIndex += 2;
        } 
        else if (frame == 3) 
        {
            tempBuf.putShort(curIndex, 0x8021);
            curIndex += 2;
        }
        else if (frame == 5) 
        {
            tempBuf.putShort(curIndex, 0xC223);
            curIndex += 2;
        } 
        else if (frame == 6) 
        {
            tempBuf.putShort(curIndex, 0xC023);
            curIndex += 2;
        } 
        else if (frame == 4) 
        {
            // After localOptionAcked the IP protocol is sent as the single byte 0x21; before that
            // it is 00 21.
            if (LcpHandler.localOptionAcked)
            {
                tempBuf.data[tempBuf.offset+curIndex] = 0x21;
                curIndex += 1;
            } 
            else 
            {
                tempBuf.putShort(curIndex, 0x21);
                curIndex += 2;
            }
        } 
        else 
        {
            // A raw 16-bit protocol number is written here; processIncoming uses this to answer an
            // unknown protocol under its own number.
            if (NetUtil.logTestResults)
            {
                NetUtil.assertCondition(frame >= 7, "PPP_Handler: buiding invalid frametype");
            }
            tempBuf.putShort(curIndex, frame);
            curIndex += 2;
        }
        tempBuf.length = packet.length + curIndex;
        NetUtil.copyBytes(tempBuf.data, curIndex, packet.data, 0, packet.length);        
        // The FCS covers the header, protocol and payload, not the flags, and is appended low byte
        // first.
        int realFcs = computeFcs(tempBuf);
        tempBuf.data[tempBuf.length+tempBuf.offset] = (byte)(realFcs & 0xff);
        tempBuf.data[tempBuf.length+tempBuf.offset+1] = (byte)((realFcs >> 8) & 0xff);
        tempBuf.length += 2;
        PacketBuffer escHead = new PacketBuffer();
        // At worst every byte doubles: (payload + 4 + 2) * 2 plus 2 flags is 2 * length + 14,
        // within the 2 * length + 128 allocated.
        int headLen = (packet.length * 2) + 128;
        escHead.data = new byte[headLen];
        escHead.data[0] = 0x7E;
        escHead.offset = 1;
        curIndex = 1;
        // IP frames without the setting escape only the control bytes the map selects; all other
        // frames escape every byte below 0x20.
        int needEscape = (frame == 4 && !escapeIpFrames)? 0 : 1;
        for (int i = 0; i < tempBuf.length; i++)
        {
            // Adding 0x20 to a byte below 0x20 equals toggling bit 0x20, e.g. 0x11 becomes 7D 31,
            // which unescape reverses.
            if ((tempBuf.data[i] & 0xFF) < 0x20)
            {
                if (needEscape != 0 || isCharEscaped(tempBuf.data[i]))
                {
                    escHead.data[curIndex] = 0x7D;
                    curIndex++;
                    escHead.data[curIndex] = (byte)((tempBuf.data[i] & 0xFF) + 0x20);
                }
                else
                    escHead.data[curIndex] = tempBuf.data[i];
            }
            else if (tempBuf.data[i] == 0x7E)
            {
                escHead.data[curIndex] = 0x7D;
                curIndex++;
                escHead.data[curIndex] = 0x5E;
            }
            else if (tempBuf.data[i] == 0x7D)
            {
                escHead.data[curIndex] = 0x7D;
                curIndex++;
                escHead.data[curIndex] = 0x5D;
            }
            else
            {
                escHead.data[curIndex] = tempBuf.data[i];
            }
            curIndex++;
        }
        // curIndex started at 1 after the opening flag, so curIndex - 1 bytes were written; adding
        // both flags puts the closing flag at index curIndex. Example: 10 escaped bytes leave
        // curIndex 11, length 12, closing flag at 11.
        escHead.length = curIndex - 1;
        escHead.offset = 0;
        escHead.length += 2;
        escHead.data[escHead.length-1] = 0x7E;
        
        if (NetUtil.logTestResults)
        {
            NetUtil.log("Sending Packet (" + (tempBuf.length+2) + "): " + "7E " + NetUtil.bytesToHex(tempBuf.data, tempBuf.length) + "7E", LogLevel.INFO);
            NetUtil.log("Sending EsPack (" + escHead.length + "): " + NetUtil.bytesToHex(escHead.data, escHead.length), LogLevel.DEBUG);
        }
        // The result is always true.
        ModemEmulator.sendPacket(escHead);
        return true;
    }

    /**
     * Table-driven FCS over buf.length bytes: start at 0xFFFF, fold in each byte through the
     * table, then complement. The send and receive paths both use it, so received frames verify
     * only if the peer computes the same value.
     */
    private static int computeFcs(PacketBuffer buf)
    {
        int len = buf.length;
        int index = 0;
        int fcs = 0xffff;
        while(len > 0)
        {
            fcs = crcTable[((fcs ^ buf.getUnsignedByte(index)) & 0xff)] ^ (fcs >> 8);
            len--;
            index++;
        }
        return 0xffff ^ (fcs & 0xffff);
    }

    /**
     * Always returns 0. Frames are dispatched as they are found, and bytes that cannot form a
     * frame yet are kept in leftover for the next call.
     */
    public final int processIncoming(PacketBuffer packet) {
        int limit;
        PacketBuffer escapedFrame;
        PacketBuffer joined = new PacketBuffer(leftover.length + packet.length);
        int chunkStart = 0;
        if (leftover.length > 0) {
            NetUtil.copyBytes(joined.data, 0, leftover.data, 0, leftover.length);
            leftover.data = null;
        }
        // leftover.length still holds the old count here, so the new bytes land right after the
        // carried ones.
        NetUtil.copyBytes(joined.data, leftover.length, packet.data, 0, packet.length);
        leftover.data = null;
        leftover.length = 0;
        int nBytes = joined.length;
        byte data[] = joined.data;
        do {
            // Once fewer than 10 unconsumed bytes remain, parsing stops and the tail is saved
            // below, so a complete short frame at the end waits for more input.
            if (nBytes < 10) break;
            int probe = chunkStart;
            // Skips the opening flags (126 = 0x7E), then scans to the next flag. chunkStart stays
            // on the first opening flag, so the copied frame still starts with a flag.
            while (nBytes > 0 && data[probe] == 126) {
                probe++;
                nBytes--;
            }
            while (nBytes > 0 && data[probe] != 126) {
                probe++;
                nBytes--;
            }
            // No closing flag was found: everything from chunkStart is kept. Because nBytes is now
            // at most 0, the save after the loop cannot overwrite it.
            if (nBytes <= 0){
                // incomplete frame: keep it for the next call
                leftover = new PacketBuffer(joined.length - chunkStart);
                NetUtil.copyBytes(leftover.data, 0, joined.data, chunkStart, leftover.length);
                chunkStart = probe;
                break;
            }
            // limit is one past the closing flag, and the decrement counts that flag as consumed.
            limit = probe + 1;
            --nBytes;
            escapedFrame = new PacketBuffer(limit - chunkStart);
            NetUtil.copyBytes(escapedFrame.data, 0, data, chunkStart, limit - chunkStart);
            if (NetUtil.logTestResults) {
                NetUtil.log("Received EsPack (" + escapedFrame.length + "): " + NetUtil.bytesToHex(escapedFrame.data, escapedFrame.length), LogLevel.DEBUG);
            }
            // Unescaping never lengthens the data, so the escaped length is enough.
            PacketBuffer frame = new PacketBuffer(escapedFrame.length + 10);
            unescape(escapedFrame, frame);
            // Fewer than 4 bytes cannot hold both FCS bytes and a flag; the chunk is skipped.
            if (frame.length < 4) {
                chunkStart = limit;
                continue;
            }
            PacketBuffer payload = new PacketBuffer();
            if (NetUtil.logTestResults) {
                NetUtil.log("Received Packet (" + frame.length + "): " + NetUtil.bytesToHex(frame.data, frame.length), LogLevel.INFO);
            }
            PacketBuffer content = new PacketBuffer();
            int receivedFcs;
            int computedFcs;
            // There are four layouts, depending on whether a leading flag remains and whether FF
            // 03 is present. The trailing flag and the 2 FCS bytes are always excluded, and FF 03
            // is checked by the FCS before being skipped. Example: 7E FF 03 C0 21 + n data + 2 FCS
            // + 7E has length n + 8; the FCS covers n + 4 bytes, which becomes n + 2 after FF 03
            // and n after the protocol.
            if (frame.getUnsignedByte(0) == 126 && frame.getUnsignedByte(1) == 255 && frame.getUnsignedByte(2) == 3) {
                content.offset = 1;
                content.length = frame.length - 4;
                content.data = frame.data;
                computedFcs = computeFcs(content);
                // The received FCS is read from just after the covered bytes.
                receivedFcs = content.readChecksum(content.length);
                content.offset += 2;
                content.length -= 2;
            } else if (frame.getUnsignedByte(0) == 255) {
                content.offset = 0;
                content.length = frame.length - 3;
                content.data = frame.data;
                computedFcs = computeFcs(content);
                receivedFcs = content.readChecksum(content.length);
                content.offset += 2;
                content.length -= 2;
            } else if (frame.getUnsignedByte(0) == 126 && frame.getUnsignedByte(1) != 255) {
                content.offset = 1;
                content.length = frame.length - 4;
                content.data = frame.data;
                computedFcs = computeFcs(content);
                receivedFcs = content.readChecksum(content.length);
            } else {
                content.offset = 0;
                content.length = frame.length - 3;
                content.data = frame.data;
                computedFcs = computeFcs(content);
                receivedFcs = content.readChecksum(content.length);
            }
            int nFrameType;
            // A bad FCS sets type 0, so the frame is dropped after its payload is copied.
            if (receivedFcs != computedFcs) {
                nFrameType = 0;
                if (NetUtil.logTestResults) {
                    NetUtil.log("Invalid checksum: received=" + receivedFcs + " ; computed=" + computedFcs, LogLevel.WARN);
                }
            } else {
                // Protocol numbers map to the same frame types sendFrame takes. IP may arrive as
                // 00 21 or as the single byte 21.
                if (content.readShort() == 0xC021) {
                    if (NetUtil.logTestResults) {
                        NetUtil.log("LCP frame type received", LogLevel.INFO);
                    }
                    nFrameType = 1;
                    content.offset += 2;
                    content.length -= 2;
                } else if (content.readShort() == 0xC223) {
                    if (NetUtil.logTestResults) {
                        NetUtil.log("CHAP MD5 frame type received", LogLevel.INFO);
                    }
                    nFrameType = 5;
                    content.offset += 2;
                    content.length -= 2;
                } else if (content.readShort() == 0xC023) {
                    if (NetUtil.logTestResults) {
                        NetUtil.log("PAP frame type received", LogLevel.INFO);
                    }
                    nFrameType = 6;
                    content.offset += 2;
                    content.length -= 2;
                } else if (content.readShort() == 0x8021) {
                    if (NetUtil.logTestResults) {
                        NetUtil.log("NCP-IPCP frame type received", LogLevel.INFO);
                    }
                    nFrameType = 3;
                    content.offset += 2;
                    content.length -= 2;
                } else if (content.readShort() == 33) {
                    if (NetUtil.logTestResults) {
                       NetUtil.log("IP frame type received", LogLevel.DEBUG);
                    }
                    nFrameType = 4;
                    content.offset += 2;
                    content.length -= 2;
                } else if (content.getUnsignedByte(0) == 33) {
                    if (NetUtil.logTestResults) {
                        NetUtil.log("IP frame type received", LogLevel.DEBUG);
                    }
                    nFrameType = 4;
                    content.offset++;
                    content.length--;
                } else {
                    // An unrecognized protocol keeps its raw 16-bit value as the frame type and is
                    // answered below.
                    nFrameType = content.readShort();
                    if (NetUtil.logTestResults) {
                        NetUtil.log("Invalid frame type received = " + nFrameType, LogLevel.WARN);
                    }
                    content.offset += 2;
                    content.length -= 2;
                }
            }
            // Content too short for the fields skipped leaves a negative length; the frame is
            // treated as invalid.
            if (content.length < 0) {
                nFrameType = 0;
                content.length = 0;
            }
            payload.length = content.length;
            payload.data = new byte[content.length];
            NetUtil.copyBytes(payload.data, 0, content.data, content.offset, content.length);
            if (nFrameType != 0) {
                if (nFrameType < 7) {
                    switch(nFrameType)
                    {
                    case 1:
                        LcpHandler.handleLcpPacket(payload);
                        break;

                    case 3:
                        // BlueDUNService state becomes 7 on IPCP traffic and 8 on IP traffic.
                        BlueDUNService.instance.setState((byte) 7);
                        IpcpHandler.handleNcpPacket(payload);
                        // Only the first IPCP packet with state 1 triggers setState(2), which
                        // sends this side's IPCP request; after that state is no longer 1.
                        if(state == 1)
                        {
                            setState(2);
                        }
                        break;

                    case 4:
                        BlueDUNService.instance.setState((byte) 8);
                        IpLayer.receive(payload);
                        break;
                    // Type-5 payloads are accepted without a reply.
                    case 5:
                        break;
                    case 6:
                        // Any PAP packet with code 1 and at least two bytes gets an ack; its
                        // remaining bytes are not read.
                        if(payload.length >= 2 && payload.data[0] == 1)
                        {
                            // Five-byte reply: code 2, the request's identifier, and 5 in the low
                            // byte of the length field.
                            PacketBuffer authChunkOut = new PacketBuffer(5);
                            authChunkOut.data[0] = 2; //ACK
                            authChunkOut.data[1] = payload.data[1];
                            authChunkOut.data[3] = 5;
                            if (NetUtil.logTestResults) {
                                NetUtil.log("PAP Request [1] received , id=" + NetUtil.toHex(payload.data[1]), LogLevel.INFO);
                            }
                            sendFrame(authChunkOut, 6);
                            break;
                        }
                        break;

                    default:
                        break;
                    }
                } else if (payload.length >= 4) {
                    // unknown protocol: answer with a reject, terminate ack, echo reply or code reject
                    IcmpHeader pktHead = IcmpHeader.parse(payload.data);
                    PacketBuffer outPkt = new PacketBuffer();
                    if(pktHead.type == 1)
                    {
                        // With no known options, every option is rejected; a request without
                        // options is acked.
                        int outType = handleConfigRequest(payload, null, null, 0, outPkt);
                        if(NetUtil.logTestResults)
                            NetUtil.log("Sending reject packet for unknown PPP frame, id=" + NetUtil.toHex(pktHead.code) + ", responseType=" + outType, LogLevel.INFO);
                    } 
                    else if(pktHead.type == 5)
                    {
                        buildReply(payload, outPkt, (byte)6);
                        if(NetUtil.logTestResults)
                            NetUtil.log("Sending [6] terminate ack packet for unknown PPP frame, id=" + NetUtil.toHex(pktHead.code), LogLevel.INFO);
                    } 
                    else if(pktHead.type == 9)
                    {
                        buildReply(payload, outPkt, (byte)10);
                        if(NetUtil.logTestResults)
                            NetUtil.log("Sending [10] echo reply packet for unknown PPP frame, id=" + NetUtil.toHex(pktHead.code), LogLevel.INFO);
                    } 
                    else 
                    {
                        if(NetUtil.logTestResults)
                            NetUtil.log("Invalid frametype with invalid code=" + pktHead.type, LogLevel.WARN);
                        buildReply(payload, outPkt, (byte)7);
                        if(NetUtil.logTestResults)
                            NetUtil.log("Sending [7] code reject packet for unknown PPP frame, id=" + NetUtil.toHex(pktHead.code), LogLevel.INFO);
                    }
                    // The reply goes out under the same protocol number through the raw-number
                    // branch of sendFrame.
                    sendFrame(outPkt, nFrameType);
                }
            }
            // The next search starts just after the closing flag.
            chunkStart = limit;
        }
        while(true);
        // A short tail is saved only when the incomplete-frame branch has not already saved one.
        if(nBytes > 0 && nBytes < 10)
        {
            leftover = new PacketBuffer(nBytes);
            NetUtil.copyBytes(leftover.data, 0, joined.data, chunkStart, nBytes);
        }

        return 0;
    }

    /**
     * Entering state 2 sends the initial IPCP request; any other value is only stored.
     */
    public final void setState(int modState)
    {
        state = modState;
        if(state == 2)
        {
            IpcpHandler.sendInitialRequest();
        }
    }

    /**
     * 0x7D (125) marks an escaped byte, and the next byte has bit 0x20 restored. For 0x5D and
     * 0x5E, OR and XOR both give 0x7D and 0x7E. Flags are copied through, and the output is never
     * longer than the input.
     */
    private static void unescape(PacketBuffer src, PacketBuffer dest) {
        int srcIndex = 0, destIndex = 0;
        while (srcIndex < src.length) {
            if (src.data[srcIndex] == 125) {
                srcIndex++;
                if (src.data[srcIndex] == 93 || src.data[srcIndex] == 94) {
                    dest.data[destIndex] = (byte)(src.data[srcIndex] | 0x20);
                } else {
                    dest.data[destIndex] = (byte)(src.data[srcIndex] ^ 0x20);
                }
            } else {
                dest.data[destIndex] = src.data[srcIndex];
            }
            ++srcIndex;
            ++destIndex;
        }
        dest.length = destIndex;
    }

    // PPP FCS-16 lookup table
    private static int[] crcTable = new int[] { 0, 4489, 8978, 12955, 17956, 22445, 25910, 29887, 35912, 40385, 44890, 48851, 51820, 56293, 59774, 63735, 4225, 264, 13203, 8730, 22181, 18220, 30135, 25662, 40137, 36160, 49115, 44626, 56045, 52068, 63999, 59510, 8450, 12427, 528, 5017, 26406, 30383, 17460, 21949, 44362, 48323, 36440, 40913, 60270, 64231, 51324, 55797, 12675, 8202, 4753, 792, 30631, 26158, 21685, 17724, 48587, 44098, 40665, 36688, 64495, 60006, 55549, 51572, 16900, 21389, 24854, 28831, 1056, 5545, 10034, 14011, 52812, 57285, 60766, 64727, 34920, 39393, 43898, 47859, 21125, 17164, 29079, 24606, 5281, 1320, 14259, 9786, 57037, 53060, 64991, 60502, 39145, 35168, 48123, 43634, 25350, 29327, 16404, 20893, 9506, 13483, 1584, 6073, 61262, 65223, 52316, 56789, 43370, 47331, 35448, 39921, 29575, 25102, 20629, 16668, 13731, 9258, 5809, 1848, 65487, 60998, 56541, 52564, 47595, 43106, 39673, 35696, 33800, 38273, 42778, 46739, 49708, 54181, 57662, 61623, 2112, 6601, 11090, 15067, 20068, 24557, 28022, 31999, 38025, 34048, 47003, 42514, 53933, 49956, 61887, 57398, 6337, 2376, 15315, 10842, 24293, 20332, 32247, 27774, 42250, 46211, 34328, 38801, 58158, 62119, 49212, 53685, 10562, 14539, 2640, 7129, 28518, 32495, 19572, 24061, 46475, 41986, 38553, 34576, 62383, 57894, 53437, 49460, 14787, 10314, 6865, 2904, 32743, 28270, 23797, 19836, 50700, 55173, 58654, 62615, 32808, 37281, 41786, 45747, 19012, 23501, 26966, 30943, 3168, 7657, 12146, 16123, 54925, 50948, 62879, 58390, 37033, 33056, 46011, 41522, 23237, 19276, 31191, 26718, 7393, 3432, 16371, 11898, 59150, 63111, 50204, 54677, 41258, 45219, 33336, 37809, 27462, 31439, 18516, 23005, 11618, 15595, 3696, 8185, 63375, 58886, 54429, 50452, 45483, 40994, 37561, 33584, 31687, 27214, 22741, 18780, 15843, 11370, 7921, 3960 };

}
