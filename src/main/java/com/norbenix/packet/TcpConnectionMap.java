/*
 * Holds the live TCP relay items in one static Hashtable keyed by Connection, which the dispatcher
 * and the items themselves share. addConnection registers an item and starts its thread.
 * removeConnection closes an item before dropping it, and closeAll closes every item and then
 * empties the table. The add and remove paths also log the client ports, in host order, of the
 * connections present.
 */
package com.norbenix.packet;

import com.norbenix.util.Connection;
import com.norbenix.util.LogLevel;
import com.norbenix.util.NetUtil;

import java.util.Enumeration;
import java.util.Hashtable;

public final class TcpConnectionMap
{
    public static Hashtable connections;

    static
    {
        TcpConnectionMap.connections = new Hashtable();
    }

    /**
     * Returns null when no item is registered for the key.
     */
    public static TcpConnectionItem getConnection(Connection connectionId)
    {
        return (TcpConnectionItem)TcpConnectionMap.connections.get(connectionId);
    }

    /**
     * Closes each item first, then clears the whole table in one step.
     */
    public static void closeAll()
    {
        Enumeration elem = TcpConnectionMap.connections.elements();
        while (elem.hasMoreElements())
        {
            TcpConnectionItem item = (TcpConnectionItem)elem.nextElement();
            if (item != null)
            {
                item.close("TCP_Map.removeAll");
            }
        }
        TcpConnectionMap.connections.clear();
    }

    /**
     * The item is put into the table before its thread starts, so run finds it when it calls
     * removeConnection after a failed connect.
     */
    public static void addConnection(Connection connection, TcpConnectionItem item)
    {
        String message = "TCP - Adding connection ID: ";

        Enumeration keys = TcpConnectionMap.connections.keys();
        while (keys.hasMoreElements())
        {
            Connection key = (Connection)keys.nextElement();
            message = message + NetUtil.swapShort(key.clientPort) + ",";
        }
        if (NetUtil.logTestResults)
        {
            NetUtil.log(message + "+" + NetUtil.swapShort(connection.clientPort), LogLevel.INFO);
        }
        TcpConnectionMap.connections.put(connection, item);
        item.start();
    }

    public static int connectionCount()
    {
        return TcpConnectionMap.connections != null ? TcpConnectionMap.connections.size() : 0;
    }

    /**
     * Unknown keys are ignored. close runs before removal, so an item's final FIN or RST is sent
     * while it is still listed.
     */
    public static void removeConnection(Connection connection)
    {
        TcpConnectionItem item = (TcpConnectionItem)TcpConnectionMap.connections.get(connection);
        if (item != null)
        {
            item.close("TCP_Map.remove");
            TcpConnectionMap.connections.remove(connection);
            String message = "TCP - Removing connection ID: ";

            Enumeration keys = TcpConnectionMap.connections.keys();
            while (keys.hasMoreElements())
            {
                Connection key = (Connection)keys.nextElement();
                message = message + NetUtil.swapShort(key.clientPort) + ",";
            }
            if (NetUtil.logTestResults)
            {
                NetUtil.log(message + "-" + NetUtil.swapShort(connection.clientPort), LogLevel.INFO);
            }
        }
    }

}
