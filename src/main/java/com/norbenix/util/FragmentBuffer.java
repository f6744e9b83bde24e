/*
 * Rebuilds a fragmented IP datagram: addFragment writes each piece into a growing array and marks
 * its bytes in a BitSet, isComplete looks for a gap-free run up to the end the last fragment set,
 * and assemble copies that run out.
 */
package com.norbenix.util;

import com.norbenix.dns.Ipv4Header;

import java.util.BitSet;

/**
 * Collects the fragments of one IP datagram, in whatever order they come.
 */
public final class FragmentBuffer {
    private final Integer key;
    private byte[] data = new byte[0];
    private final BitSet present = new BitSet();
    private int totalLength = -1;

    public FragmentBuffer(Integer key) {
        this.key = key;
    }

    public final Integer getKey() {
        return key;
    }

    /** Keeps the payload at the fragment's offset (fragOffset * 8). */
    public final synchronized void addFragment(Ipv4Header ip, PacketBuffer payload) {
        // Offsets count 8-byte units: fragOffset 185 starts at byte 1480, so a 520-byte payload
        // ends at 2000.
        int start = ip.fragOffset * 8;
        int end = start + payload.length;
        if (end > data.length) {
            data = java.util.Arrays.copyOf(data, end);
        }
        NetUtil.copyBytes(data, start, payload.data, payload.offset, payload.length);
        present.set(start, end);
        if (ip.mf == 0) {
            totalLength = end;
        }
    }

    /** True once the last fragment is in and every byte before its end is present. */
    public final synchronized boolean isComplete() {
        // With pieces 0 to 1480 and a last one 1480 to 2000, nextClearBit(0) is 2000, which
        // reaches totalLength; any gap makes it smaller.
        return totalLength >= 0 && present.nextClearBit(0) >= totalLength;
    }

    public final synchronized PacketBuffer assemble() {
        // Call only once isComplete is true: while totalLength is still -1 the new buffer's size
        // would be negative.
        PacketBuffer whole = new PacketBuffer(totalLength);
        NetUtil.copyBytes(whole.data, 0, data, 0, totalLength);
        return whole;
    }
}
