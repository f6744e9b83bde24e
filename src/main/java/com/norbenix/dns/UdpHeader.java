/*
 * Reads and writes the 8-byte UDP header of source port, destination port, length and checksum,
 * starting at a given offset within a larger array. Each 16-bit field passes through
 * NetUtil.swapShort when read and again when written, and toString applies it once more for
 * display.
 */
package com.norbenix.dns;

import com.norbenix.util.NetUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class UdpHeader {
    public  int srcPort;
    public  int dstPort;
    public  int length;
    public  int checksum;

    public static UdpHeader parse(final byte[] bytes, final int offset) {
        final UdpHeader header = new UdpHeader();
        try {
            final DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bytes));
            // The return value of skip is ignored. If the input ends early, the EOFException is
            // swallowed and the fields not yet read stay 0.
            if (offset > 0) {
                //noinspection ResultOfMethodCallIgnored
                stream.skip(offset);
            }
            header.srcPort = NetUtil.swapShort(stream.readUnsignedShort());
            header.dstPort = NetUtil.swapShort(stream.readUnsignedShort());
            header.length = NetUtil.swapShort(stream.readUnsignedShort());
            header.checksum = NetUtil.swapShort(stream.readUnsignedShort());
        } catch (IOException ignored) {
        }

        return header;
    }

    public final byte[] toBytes() {
        byte[] bytes;
        try {
            // Always produces 8 bytes; the casts to short keep only the low 16 bits of each field.
            final ByteArrayOutputStream baos = new ByteArrayOutputStream(8);
            final DataOutputStream stream = new DataOutputStream(baos);
            stream.writeShort((short) NetUtil.swapShort(srcPort));
            stream.writeShort((short) NetUtil.swapShort(dstPort));
            stream.writeShort((short) NetUtil.swapShort(length));
            stream.writeShort((short) NetUtil.swapShort(checksum));
            bytes = baos.toByteArray();
        } catch (IOException ignored) {
            // Returns an empty array instead of null on I/O failure.
            bytes = new byte[0];
        }
        return bytes;
    }

    @Override
    public final String toString() {
        return "Src.Port=" + NetUtil.swapShort(srcPort) + ", Dest.Port=" + NetUtil.swapShort(dstPort) +
                ", Lenght=" + NetUtil.swapShort(length);
    }
}
