/*
 * Appends option bytes to a buffer that at least doubles when full: with 64 bytes, 60 used and 10
 * more, it grows to 128.
 */
package com.norbenix.util;

/**
 * Growable list of option bytes.
 */
public final class OptionList {
    public byte[] data = new byte[64];
    public int length = 0;

    public final void add(byte[] b, int len) {
        if (length + len > data.length) {
            data = java.util.Arrays.copyOf(data, Math.max(data.length * 2, length + len));
        }
        NetUtil.copyBytes(data, length, b, 0, len);
        length += len;
    }
}
