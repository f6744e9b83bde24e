/*
 * Parses the fixed 20-byte IPv4 header from a byte array into public fields and serializes those
 * fields back into 20 bytes. Multi-byte fields pass through NetUtil.swapShort or swapEndian both
 * when read and when written, and toString applies them once more for display. Options are neither
 * read nor written. fragOffset and fragEnd are derived only during parsing.
 */
package com.norbenix.dns;

import com.norbenix.util.NetUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Ipv4Header {
    public  int version;            //4
    public  int ihl;                    //4
    public  int tos;                    //8
    public  int totalLength;            //16
    public  int id;                    //16
    public  int reserved;            //1 , must be 0
    public  int df;                    //1 , Don't Fragment
    public  int mf;                    //1 , More Fragment
    public  int fragOffsetHigh;      //5
    public  int fragOffsetLow;       //8
    public  int ttl;                    //8
    public  int protocol;            //8
    public  int checksum;            //16
    public  int srcAddr;
    public  int dstAddr;

    /**
     * Derived in fromBytes from the two fragment offset parts; toBytes ignores both.
     */
    public  int fragOffset;
    public  int fragEnd;

    public Ipv4Header() {

    }

    /**
     * Copies every field, including the derived fragOffset and fragEnd.
     */
    public Ipv4Header(final Ipv4Header header) {
        this.version = header.version;
        this.ihl = header.ihl;
        this.tos = header.tos;
        this.totalLength = header.totalLength;
        this.id = header.id;
        this.reserved = header.reserved;
        this.df = header.df;
        this.mf = header.mf;
        this.fragOffsetHigh = header.fragOffsetHigh;
        this.fragOffsetLow = header.fragOffsetLow;
        this.ttl = header.ttl;
        this.protocol = header.protocol;
        this.checksum = header.checksum;
        this.srcAddr = header.srcAddr;
        this.dstAddr = header.dstAddr;
        this.fragOffset = header.fragOffset;
        this.fragEnd = header.fragEnd;
    }

    public static Ipv4Header fromBytes(final byte[] bytes) {
        final Ipv4Header header = new Ipv4Header();
        // Input shorter than 20 bytes ends in an EOFException that is swallowed, so the fields not
        // yet read stay 0.
        try {
            final DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bytes));
            // The first byte holds the version in its high nibble and the IHL in its low nibble,
            // e.g. 0x45 gives version 4 and IHL 5.
            int v = stream.readUnsignedByte();
            header.version = v >> 4;
            header.ihl = v & 0x0F;
            header.tos = stream.readUnsignedByte();
            header.totalLength = NetUtil.swapShort(stream.readUnsignedShort());
            header.id = NetUtil.swapShort(stream.readUnsignedShort());
            int b = stream.readUnsignedByte();
            // The reserved bit is not read; it is always set to 0.
            header.reserved = 0;
            header.df = (b & 0x40) >> 6;
            header.mf = (b & 0x20) >> 5;
            // The low five bits of the flags byte are the high part of the 13-bit fragment offset.
            header.fragOffsetHigh = b & 0x1F;
            header.fragOffsetLow = stream.readUnsignedByte();
            header.ttl = stream.readUnsignedByte();
            header.protocol = stream.readUnsignedByte();
            header.checksum = NetUtil.swapShort(stream.readUnsignedShort());
            header.srcAddr = NetUtil.swapEndian(stream.readInt());
            header.dstAddr = NetUtil.swapEndian(stream.readInt());
            // The offset counts 8-byte units, and fragEnd adds the 20-byte header, e.g. high 0 and
            // low 185 give fragOffset 185 and fragEnd 1500.
            header.fragOffset = (header.fragOffsetHigh << 8) + header.fragOffsetLow;
            header.fragEnd = header.fragOffset * 8 + 20;
        } catch (IOException ignored) {
        }

        return header;
    }

    public final byte[] toBytes() {
        byte[] bytes = null;
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream(20);
            final DataOutputStream os = new DataOutputStream(baos);
            // Always writes exactly 20 bytes, whatever ihl says. Only the casts limit fields to
            // their widths, so an ihl above 15 spills into the version bits.
            os.writeByte((byte) ((version << 4) + ihl));
            os.writeByte((byte) tos);
            os.writeShort((short) NetUtil.swapShort(totalLength));
            os.writeShort((short) NetUtil.swapShort(id));
            // Rebuilds the flags byte from df, mf and fragOffsetHigh; the reserved bit is always
            // written as 0.
            os.writeByte((byte) ((df << 6) + (mf << 5) + fragOffsetHigh));
            os.writeByte((byte) fragOffsetLow);
            os.writeByte((byte) ttl);
            os.writeByte((byte) protocol);
            os.writeShort((short) NetUtil.swapShort(checksum));
            os.writeInt(NetUtil.swapEndian(srcAddr));
            os.writeInt(NetUtil.swapEndian(dstAddr));
            bytes = baos.toByteArray();
        } catch (IOException ignored) {
        }
        // This is null only if an IOException occurred inside the try block.
        return bytes;
    }

    @Override
    public final String toString() {
        // Length, ID and addresses go through the NetUtil conversion again for display, and the
        // addresses are also shown through formatIpAddress.
        return "Ver=" + version + ", IHL=" + ihl + ", TOS=" + tos +
            ", Length=" + NetUtil.swapShort(totalLength) +
            ", ID=" + NetUtil.toHexString(NetUtil.swapShort(id)) +
            ", TTL=" + ttl +
            ", Protocol=" + NetUtil.getProtocolName(protocol) +
            ", Src.Addr=" + NetUtil.toHexString(NetUtil.swapEndian(srcAddr)) +
            "[" + NetUtil.formatIpAddress(srcAddr) + "]" +
            ", Dest.Addr=" + NetUtil.toHexString(NetUtil.swapEndian(dstAddr)) +
            "[" + NetUtil.formatIpAddress(dstAddr) + "]" +
            " Flags[DF=" + df + ";MF=" + mf + ";FragOffset=" + fragOffset + "]";
    }
}
