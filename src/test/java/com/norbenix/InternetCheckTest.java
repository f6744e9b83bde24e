package com.norbenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.norbenix.dns.DnsMessage;
import com.norbenix.packet.SessionTable;
import com.norbenix.packet.TcpConnectionItem;
import com.norbenix.packet.TcpConnectionMap;
import com.norbenix.packet.UdpRelayThread;
import com.norbenix.util.Connection;
import com.norbenix.util.NetUtil;
import com.norbenix.util.PacketBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** The rules the start and the relays rest on: the internet test, relay expiry, DNS logging and TCP items. */
@RunWith(RobolectricTestRunner.class)
public class InternetCheckTest {

    /**
     * checkInternet is given only a host, so the server has to sit on port 80. Its thread reads
     * one chunk of the request, sends the canned reply and closes, and join makes sure it has
     * finished before the try block closes the listener.
     */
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
        // Any well-formed status line, even a 404, yields the empty string.
        assertEquals("", checkAgainst("HTTP/1.0 404 Not Found\r\n\r\n"));
        assertEquals(0x0100007F, NetUtil.localIp);
        // Text that is not HTTP gives read error 201, while a reply cut off after one byte gives
        // 200.
        assertEquals(string(R.string.internet_read_error) + " 201", checkAgainst("JUNK"));
        assertEquals(string(R.string.internet_read_error) + " 200", checkAgainst("H"));
        // Nothing listens now, so the refused connection gives error 501 followed by further text,
        // hence startsWith.
        assertTrue(NetUtil.checkInternet("127.0.0.1").startsWith(string(R.string.internet_error) + " 501"));
        // Names under .invalid never resolve, and this path also resets localIp to 0.
        assertEquals(string(R.string.internet_connection_failed), NetUtil.checkInternet("no-such-host.invalid"));
        assertEquals(0, NetUtil.localIp);
        // A server that accepts but stays silent also yields 501. The interrupt ends the holder's
        // sleep, so join returns at once instead of after 20 seconds.
        try (ServerSocket silent = new ServerSocket(80, 5, InetAddress.getByName("127.0.0.1"))) {
            Thread holder = new Thread(() -> {
                try (Socket s = silent.accept()) {
                    Thread.sleep(20000);
                } catch (Exception e) {
                }
            });
            holder.start();
            assertTrue(NetUtil.checkInternet("127.0.0.1").startsWith(string(R.string.internet_error) + " 501"));
            holder.interrupt();
            holder.join();
        }
    }

    private static DnsMessage dns(int... bytes) {
        PacketBuffer buffer = new PacketBuffer(bytes.length);
        for (int i = 0; i < bytes.length; i++) buffer.data[i] = (byte) bytes[i];
        return DnsMessage.parse(buffer);
    }

    @Test
    public void dnsLogParserFollowsLongPointersAndSurvivesCutShortMessages() {
        // Two questions: a.b...c.tail with four 63-byte labels, then a pointer to "tail" at offset 268.
        int[] m = new int[12 + 262 + 4 + 2 + 4];
        m[5] = 2;
        int p = 12;
        for (int label = 0; label < 4; label++) {
            m[p++] = 63;
            for (int i = 0; i < 63; i++) m[p++] = 'a' + label;
        }
        m[p++] = 4;
        for (char c : "tail".toCharArray()) m[p++] = c;
        m[p++] = 0;
        m[p + 1] = 1;
        m[p + 3] = 1;
        p += 4;
        // The top two bits mark a pointer and the other 14 give 0x10C, which is 268. A parser
        // reading only the second byte would land at 12 instead.
        m[p++] = 0xC1;
        m[p++] = 0x0C;
        m[p + 1] = 28;
        m[p + 3] = 1;
        DnsMessage twoQuestions = dns(m);
        assertEquals("tail", twoQuestions.questions[1].name);
        assertEquals(28, twoQuestions.questions[1].type);

        // QDCOUNT 2 with no question following, and a TXT answer whose length runs past the end.
        assertTrue(dns(0, 1, 0x81, 0x80, 0, 2, 0, 1, 0, 0, 0, 0).toString().contains("QDCOUNT=2"));
        // This message has one answer of type 16 that declares 50 data bytes with only two
        // present. The declared length is kept, and toString still completes.
        DnsMessage txt = dns(0, 2, 0x81, 0x80, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 16, 0, 1, 0, 0, 0, 0, 0, 50, 'h', 'i');
        assertEquals(50, txt.answers[0].dataLength);
        assertTrue(txt.toString().contains("ANSWER(1)"));
    }

    @Test
    public void aCollectedConnectionItemLeavesANewerOneAlone() {
        Connection id = new Connection();
        id.clientPort = 7;
        TcpConnectionItem newer = new TcpConnectionItem(id);
        TcpConnectionMap.connections.put(id, newer);
        // This second item shares the key but is never stored, so only collection can reach it.
        // Its cleanup must leave the stored item in place, and the static map is cleared
        // afterwards for later tests.
        new TcpConnectionItem(id);
        for (int i = 0; i < 5; i++) {
            System.gc();
            System.runFinalization();
        }
        assertSame(newer, TcpConnectionMap.getConnection(id));
        TcpConnectionMap.connections.clear();
    }

    @Test
    public void idleUdpRelaysExpire() {
        Connection idle = new Connection();
        idle.localPort = 1;
        Connection busy = new Connection();
        busy.localPort = 2;
        UdpRelayThread old = new UdpRelayThread(idle);
        // 30001 ms of idleness is past the expiry limit, and a fresh timestamp is not.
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
