/*
 * Static map from each Connection to its UdpRelayThread, shared by DnsRelay, DatagramForwarder and
 * the relays. Each removal here closes the relay before dropping its entry, and a relay's receive
 * loop stops once its entry is gone.
 */
package com.norbenix.packet;

import com.norbenix.util.Connection;

import java.util.Enumeration;
import java.util.Hashtable;

public final class SessionTable {
    public static Hashtable sessions = new Hashtable();

    public static UdpRelayThread getSession(Connection connection) {
        return (UdpRelayThread) sessions.get(connection);
    }

    public static void removeExpired() {
        long currentTimeMillis = System.currentTimeMillis();
        Enumeration elements = sessions.elements();
        while (elements.hasMoreElements()) {
            UdpRelayThread relay = (UdpRelayThread) elements.nextElement();
            // A relay with no send or receive in the last 30 seconds is closed and removed under
            // the key its getEndpoint returns.
            if (relay != null && relay.isExpired(currentTimeMillis)) {
                relay.close("UDP_Map.expired");
                sessions.remove(relay.getEndpoint());
            }
        }
    }

    public static void putSession(Connection connection, UdpRelayThread relay) {
        sessions.put(connection, relay);
    }

    public static void closeAll() {
        Enumeration elements = sessions.elements();
        while (elements.hasMoreElements()) {
            UdpRelayThread relay = (UdpRelayThread) elements.nextElement();
            if (relay != null) {
                relay.close("UDP_Map.removeAll");
            }
        }
        sessions.clear();
    }

    public static void removeSession(Connection connection) {
        // A connection with no entry is ignored.
        UdpRelayThread session = getSession(connection);
        if (session != null) {
            session.close("UDP_Map.remove");
            sessions.remove(connection);
        }
    }

    public static int size() {
        return sessions != null ? sessions.size() : 0;
    }
}
