/*
 * Serializes a 12-byte block: source address, destination address, a zero byte, the protocol and a
 * 16-bit length. This matches the layout of the standard TCP pseudo-header used in checksum
 * calculation.
 */
package com.norbenix.dns;

import com.norbenix.util.NetUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class TcpPseudoHeader {
    public  int srcAddr;                 //32
    public  int dstAddr;                 //32
    public  int reserved;                //8
    public  int protocol;                //8
    public  int length;                  //16

    public final byte[] toBytes() {
        byte[] bytes = null;
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream(12);
            final DataOutputStream stream = new DataOutputStream(baos);
            stream.writeInt(NetUtil.swapEndian(this.srcAddr));
            stream.writeInt(NetUtil.swapEndian(this.dstAddr));
            // The reserved field is ignored; this byte is always written as zero.
            stream.writeByte(0);
            // writeByte keeps only the low 8 bits of protocol.
            stream.writeByte(this.protocol);
            stream.writeShort((short) NetUtil.swapShort(this.length));
            bytes = baos.toByteArray();
        } catch (IOException ignored) {
        }
        return bytes;
    }
}
