/*
 * Converts the 4-byte ICMP header between a byte array and its type, code and checksum fields.
 */
package com.norbenix.dns;

public final class IcmpHeader {
    public byte type;                //8
    public byte code;                //8
    public int checksum;

    public static IcmpHeader parse(final byte[] bytes) {
        final IcmpHeader header = new IcmpHeader();
        header.type = bytes[0];
        header.code = bytes[1];
        // The checksum is read low byte first, so bytes 0x34, 0x12 give 0x1234, and toBytes writes
        // it back in the same order.
        header.checksum = (bytes[2] & 0xFF) + ((bytes[3] & 0xFF) << 8);
        return header;
    }

    public final byte[] toBytes() {
        return new byte[]{
            type,
            code,
            (byte) (checksum & 0xFF),
            (byte) ((checksum >> 8) & 0xFF)
        };
    }
}
