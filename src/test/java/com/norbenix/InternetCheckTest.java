package com.norbenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norbenix.packet.SessionTable;
import com.norbenix.packet.UdpRelayThread;
import com.norbenix.util.Connection;
import com.norbenix.util.NetUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** The rules the start and the UDP relay rest on: the internet test and relay expiry. */
@RunWith(RobolectricTestRunner.class)
public class InternetCheckTest {

    private String checkAgainst(String reply) throws Exception {
        try (ServerSocket server = new ServerSocket(80, 5, InetAddress.getByName("127.0.0.1"))) {
            Thread t = new Thread(() -> {
                try (Socket s = server.accept()) {
                    s.getInputStream().read(new byte[256]);
                    s.getOutputStream().write(reply.getBytes(StandardCharsets.US_ASCII));
                } catch (Exception e) {
                }
            });
            t.start();
            String result = NetUtil.checkInternet("127.0.0.1");
            t.join();
            return result;
        }
    }

    private String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void checkInternetBranches() throws Exception {
        assertEquals("", checkAgainst("HTTP/1.0 404 Not Found\r\n\r\n"));
        assertEquals(0x0100007F, NetUtil.localIp);
        assertEquals(string(R.string.internet_read_error) + " 201", checkAgainst("JUNK"));
        assertEquals(string(R.string.internet_read_error) + " 200", checkAgainst("H"));
        assertTrue(NetUtil.checkInternet("127.0.0.1").startsWith(string(R.string.internet_error) + " 501"));
        assertEquals(string(R.string.internet_connection_failed), NetUtil.checkInternet("no-such-host.invalid"));
        assertEquals(0, NetUtil.localIp);
    }

    @Test
    public void idleUdpRelaysExpire() {
        Connection idle = new Connection();
        idle.localPort = 1;
        Connection busy = new Connection();
        busy.localPort = 2;
        UdpRelayThread old = new UdpRelayThread(idle);
        old.lastActivity = System.currentTimeMillis() - 30001;
        UdpRelayThread recent = new UdpRelayThread(busy);
        recent.lastActivity = System.currentTimeMillis();
        SessionTable.putSession(idle, old);
        SessionTable.putSession(busy, recent);
        SessionTable.removeExpired();
        assertEquals(null, SessionTable.getSession(idle));
        assertEquals(recent, SessionTable.getSession(busy));
        SessionTable.closeAll();
    }
}
