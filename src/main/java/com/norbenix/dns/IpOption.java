/*
 * Reads and writes one IP option, laid out as a type byte, then a length byte that counts both of
 * these header bytes, then length minus 2 data bytes.
 */
package com.norbenix.dns;

import com.norbenix.util.NetUtil;

public final class IpOption {
    public byte type;
    public byte length = 0;
    public byte[] data;

    public static IpOption parse(final byte[] bytes) {
        final IpOption option = new IpOption();
        option.type = bytes[0];
        option.length = bytes[1];
        // A length below 2 makes this size negative, so the allocation throws.
        option.data = new byte[option.length - 2];
        NetUtil.copyBytes(option.data, 0, bytes, 2, option.length - 2);
        return option;
    }

    public final byte[] toBytes() {
        final byte[] bytes = new byte[length];
        bytes[0] = type;
        bytes[1] = length;
        NetUtil.copyBytes(bytes, 2, data, 0, length - 2);
        return bytes;
    }
}
