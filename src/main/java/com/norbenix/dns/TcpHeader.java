/*
 * Parses a TCP header, including its options, from a byte array at a given offset, and serializes
 * it back with a recomputed data offset and padding. parse reads the 20 fixed bytes, then uses
 * dataOffset to size the option area and splits that area into TcpOption entries. toBytes adds up
 * the option lengths, pads the total to a 4-byte boundary, and writes the fixed fields followed by
 * the options. Multi-byte fields pass through NetUtil conversions in both directions, and toString
 * applies them once more for display.
 */
package com.norbenix.dns;

import com.norbenix.util.NetUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class TcpHeader {
    public  int srcPort;          //16
    public  int dstPort;          //16
    public  int seqNumber;      //32
    public  int ackNumber;      //32
    public  int dataOffset;        //4
    public  int reserved;          //3
    public  int ns;                   //1
    public  int cwr;                 //1
    public  int ece;                   //1
    public  int urg;                   //1
    public  int ack;                 //1
    public  int psh;                  //1
    public  int rst;                  //1
    public  int syn;                 //1
    public  int fin;                 //1
    public  int window;          //16
    public  int checksum;      //16
    public  int urgentPointer;  //16

    /**
     * Raw list of TcpOption entries. It stays null when parse finds no options, and toBytes treats
     * null as no options.
     */
    public  List options;

    public static TcpHeader parse(final byte[] bytes, final int offset) {
        final TcpHeader header = new TcpHeader();
        try {
            final DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bytes));
            // skip may move fewer bytes than asked and its result is ignored, so a short input
            // only makes the later reads fail.
            if (offset > 0) {
                //noinspection ResultOfMethodCallIgnored
                stream.skip(offset);
            }

            header.srcPort = NetUtil.swapShort(stream.readUnsignedShort());
            header.dstPort = NetUtil.swapShort(stream.readUnsignedShort());
            header.seqNumber = NetUtil.swapEndian(stream.readInt());
            header.ackNumber = NetUtil.swapEndian(stream.readInt());
            // Byte 12 holds dataOffset in its high nibble and the NS flag in bit 0; the bits
            // between are not read, and reserved is set to 0.
            int b = stream.readUnsignedByte();
            header.dataOffset = (b >> 4);
            header.reserved = 0;
            header.ns = b & 0x01;
            b = stream.readUnsignedByte();
            header.cwr = (b & 0x80) >> 7;
            header.ece = (b & 0x40) >> 6;
            header.urg = (b & 0x20) >> 5;
            header.ack = (b & 0x10) >> 4;
            header.psh = (b & 0x08) >> 3;
            header.rst = (b & 0x04) >> 2;
            header.syn = (b & 0x02) >> 1;
            header.fin = (b & 0x01);
            header.window = NetUtil.swapShort(stream.readUnsignedShort());
            header.checksum = NetUtil.swapShort(stream.readUnsignedShort());
            header.urgentPointer = NetUtil.swapShort(stream.readUnsignedShort());

            // dataOffset counts 32-bit words, so 8 gives 32 bytes and therefore 12 option bytes;
            // values under 5 give no options.
            final int optionsLength = Math.max(0, header.dataOffset * 4 - 20);
            final byte[] optionBytes = new byte[optionsLength];
            // Reading past the end throws EOFException, which the outer catch swallows, so the
            // header comes back with its options unparsed.
            for (int i = 0; i < optionBytes.length; i++) {
                optionBytes[i] = stream.readByte();
            }

            int lengthLeft = optionBytes.length;
            int idx = 0;
            while (lengthLeft > 0) {
                try {
                    final TcpOption option = new TcpOption();
                    option.type = optionBytes[idx + 0];
                    // Type 1 is a single byte with no length or data. Every other type, 0
                    // included, reads a length byte that counts the type and length bytes, e.g. 02
                    // 04 05 B4 gives type 2, length 4 and two data bytes.
                    if (option.type != 1) {
                        option.length = optionBytes[idx + 1];
                        option.data = new byte[option.length - 2];
                        NetUtil.copyBytes(option.data, 0, optionBytes, idx + 2, option.length - 2);
                    } else {
                        option.length = 1;
                    }
                    // A zero or negative length would never advance idx, so the loop stops here
                    // instead.
                    if (option.length > 0) {
                        if (header.options == null) {
                            header.options = new ArrayList();
                        }
                        header.options.add(option);
                        lengthLeft -= option.length;
                        idx += option.length;
                    } else {
                        break;
                    }
                } catch (Exception e) {
                    break;
                }
            }
        } catch (IOException ignored) {
        }
        return header;
    }

    public final byte[] toBytes() {
        byte[] bytes;
        try {
            // 20 bytes for the fixed part plus each option's own length.
            int length = 20;
            int mod = 0;
            if (this.options != null) {
                for (int i = 0; i < this.options.size(); i++) {
                    length += ((TcpOption) this.options.get(i)).length;
                }
            }

            // pad the header to a multiple of 4 bytes
            if ((mod = length % 4) != 0) {
                // E.g. options totalling 3 bytes give 23, so mod becomes 1 and length becomes 24.
                mod = 4 - mod;
                length += mod;
            }

            // Overwrites the stored dataOffset with a value that matches the options actually
            // written, e.g. 24 bytes give 6.
            this.dataOffset = length / 4;
            final ByteArrayOutputStream baos = new ByteArrayOutputStream(length);
            final DataOutputStream stream = new DataOutputStream(baos);
            stream.writeShort((short) NetUtil.swapShort(srcPort));
            stream.writeShort((short) NetUtil.swapShort(dstPort));
            stream.writeInt(NetUtil.swapEndian(seqNumber));
            stream.writeInt(NetUtil.swapEndian(ackNumber));
            // NS goes in bit 0 and the data offset in the high nibble.
            stream.writeByte((byte) (ns + (this.dataOffset << 4)));
            stream.writeByte((byte) ((cwr << 7) + (ece << 6) + (urg << 5) + (ack << 4) + (psh << 3) + (rst << 2) + (syn << 1) + fin));
            stream.writeShort((short) NetUtil.swapShort(window));
            stream.writeShort((short) NetUtil.swapShort(checksum));
            stream.writeShort((short) NetUtil.swapShort(urgentPointer));

            if (options != null) {
                for (int j = 0; j < options.size(); j++) {
                    final TcpOption option = (TcpOption) options.get(j);
                    // An option of length 1 writes only its type byte; longer ones write the type,
                    // the length and length minus 2 data bytes.
                    final byte[] optionBytes = new byte[option.length];
                    optionBytes[0] = option.type;

                    if (option.length > 1) {
                        optionBytes[1] = option.length;
                        NetUtil.copyBytes(optionBytes, 2, option.data, 0, option.length - 2);
                    }
                    stream.write(optionBytes);
                }

                // Pads with bytes of value 1 up to the 4-byte boundary. With no options the length
                // stays 20, so no padding is needed.
                for (int j = 0; j < mod; j++) {
                    stream.write(1);
                }
            }
            bytes = baos.toByteArray();
        } catch (IOException ignored) {
            // An I/O failure yields an empty array rather than null.
            bytes = new byte[0];
        }
        return bytes;
    }

    @Override
    public final String toString() {
        return "Src.Port=" + NetUtil.swapShort(srcPort) + ", Dest.Port=" + NetUtil.swapShort(dstPort) +
            ", SEQ=" + NetUtil.swapEndian(seqNumber) + ", ACK=" + NetUtil.swapEndian(ackNumber) +
            ", DTO=" + dataOffset + ", WIN=" + NetUtil.swapShort(window) +
            " Flags[URG=" + urg + ";ACK=" + ack + ";PSH=" + psh + ";RST=" + rst + ";SYN=" + syn + ";FIN=" + fin + "]";
    }
}
