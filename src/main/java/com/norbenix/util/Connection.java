/*
 * A value key for a relayed flow: equals and hashCode both cover all seven fields, so instances
 * can index hash maps whichever protocol filled them.
 */
package com.norbenix.util;

/**
 * Key of a relayed flow: the TCP code fills serverAddress and the ports, the UDP code protocol,
 * remoteIp and its ports.
 */
public final class Connection {
    public int serverAddress;
    public int clientPort;
    public int serverPort;
    public int protocol;
    public int remoteIp;
    public int localPort;
    public int remotePort;

    @Override
    public final boolean equals(Object o) {
        // Fields a protocol leaves at 0 still take part, so a TCP key matches a UDP key only if
        // every field agrees.
        if (!(o instanceof Connection)) return false;
        Connection c = (Connection) o;
        return serverAddress == c.serverAddress && clientPort == c.clientPort && serverPort == c.serverPort
                && protocol == c.protocol && remoteIp == c.remoteIp && localPort == c.localPort && remotePort == c.remotePort;
    }

    @Override
    public final int hashCode() {
        return java.util.Arrays.hashCode(new int[] {serverAddress, clientPort, serverPort, protocol, remoteIp, localPort, remotePort});
    }
}
