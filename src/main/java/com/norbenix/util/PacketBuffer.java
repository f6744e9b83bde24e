/*
 * Reads and writes go through offset, so index 0 is the first byte of the held data rather than of
 * the array.
 */
package com.norbenix.util;

/**
 * A byte array with the offset and length of the data it holds.
 */
public final class PacketBuffer {
    public byte[] data;
    public int offset = 0;
    public int length = 0;

    public PacketBuffer() {
        data = new byte[0];
    }

    /**
     * A sized buffer starts full: length equals the array size and offset is 0.
     */
    public PacketBuffer(int size) {
        data = new byte[size];
        length = size;
    }

    public final int getUnsignedByte(int index) {
        return data[offset + index] & 0xFF;
    }

    /** Big-endian 16-bit value at offset. */
    public final int readShort() {
        return (getUnsignedByte(0) << 8) | getUnsignedByte(1);
    }

    /** The PPP FCS at index, low byte first. */
    public final int readChecksum(int index) {
        // Bytes 0x34 then 0x12 give 0x1234, the opposite order to readShort.
        return getUnsignedByte(index) | (getUnsignedByte(index + 1) << 8);
    }

    /** Writes a big-endian 16-bit value at index. */
    public final void putShort(int index, int value) {
        data[offset + index] = (byte) ((value >> 8) & 0xFF);
        data[offset + index + 1] = (byte) (value & 0xFF);
    }
}
