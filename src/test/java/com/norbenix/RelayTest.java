/*
 * After dialing and finishing PPP negotiation, sends IPv4 packets from the computer's address and
 * checks that the phone relays them to real loopback sockets and carries the answers back. A UDP
 * echo socket on an ephemeral port records each sender's port and bounces every datagram, which
 * shows whether one relay socket or several were used. Replies are read as ByteBuffers at fixed
 * IPv4 offsets with a 20-byte IP header and, for TCP, a 20-byte TCP header. The echo thread ends
 * when tearDown closes its socket and receive throws.
 */
package com.norbenix;

import static com.norbenix.DialUpClient.ACK;
import static com.norbenix.DialUpClient.FIN;
import static com.norbenix.DialUpClient.RST;
import static com.norbenix.DialUpClient.SYN;
import static com.norbenix.DialUpClient.bytes;
import static com.norbenix.DialUpClient.tcp;
import static com.norbenix.DialUpClient.udp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norbenix.packet.IpLayer;
import com.norbenix.packet.SessionTable;
import com.norbenix.packet.TcpConnectionMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The computer's TCP, UDP and ICMP traffic reaches real sockets on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class RelayTest {
    private final DialUpClient client = new DialUpClient();
    private DatagramSocket echo;
    /**
     * The echo thread writes this list and the tests read it, hence a concurrent list.
     */
    private final List<Integer> senders = new CopyOnWriteArrayList<>();
    private Thread echoThread;

    @Before
    public void connect() throws Exception {
        client.startService();
        client.connect();
        client.dialAndNegotiate();
        client.clearReceived();
        echo = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        echoThread = new Thread(() -> {
            try {
                while (true) {
                    DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
                    echo.receive(p);
                    senders.add(p.getPort());
                    echo.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
                }
            } catch (Exception e) {
            }
        });
        echoThread.start();
    }

    @After
    public void tearDown() {
        echo.close();
        client.stop();
    }

    /**
     * Offsets follow the IPv4 header: byte 9 is the protocol (17 is UDP), and 12 and 16 hold the
     * addresses. The UDP ports are at 20 and 22, and the payload follows the 8-byte UDP header at
     * 28.
     */
    private void assertUdpEcho(ByteBuffer ip, int clientPort, byte[] data) {
        assertEquals(17, ip.get(9));
        assertArrayEquals(DialUpClient.LOCALHOST, java.util.Arrays.copyOfRange(ip.array(), 12, 16));
        assertArrayEquals(DialUpClient.CLIENT, java.util.Arrays.copyOfRange(ip.array(), 16, 20));
        assertEquals(echo.getLocalPort(), ip.getShort(20) & 0xFFFF);
        assertEquals(clientPort, ip.getShort(22) & 0xFFFF);
        assertTrue("UDP checksum", DialUpClient.transportChecksumOk(ip));
        assertArrayEquals(data, java.util.Arrays.copyOfRange(ip.array(), 28, ip.array().length));
    }

    @Test
    public void udpDatagramIsRelayedAndAnswered() throws Exception {
        byte[] data = "ping over udp".getBytes(StandardCharsets.US_ASCII);
        client.sendIp(17, udp(40001, echo.getLocalPort(), data));
        assertUdpEcho(client.nextIp(), 40001, data);
        // A relayed datagram moves the service to state 8 and opens exactly one relay session.
        assertEquals(8, BlueDUNService.state);
        assertEquals(1, SessionTable.size());
    }

    @Test
    public void datagramsOfOneFlowShareOneRelay() throws Exception {
        byte[] data = bytes('u');
        // Two datagrams of one flow are sent with different IP ids. The echo socket must see the
        // same sender port both times, and the table must still hold one session.
        for (int id : new int[] {0x5D00, 0x5D01}) {
            client.write(DialUpClient.frame(0x21, DialUpClient.ip(17, DialUpClient.CLIENT, DialUpClient.LOCALHOST,
                    udp(51713, echo.getLocalPort(), data), id, 0, false)));
            assertUdpEcho(client.nextIp(), 51713, data);
        }
        assertEquals(1, SessionTable.size());
        assertEquals(senders.get(0), senders.get(1));
    }

    @Test
    public void fragmentedDatagramIsReassembledInEitherOrder() throws Exception {
        byte[] data = "0123456789abcdefghij".getBytes(StandardCharsets.US_ASCII);
        byte[] whole = udp(40002, echo.getLocalPort(), data);
        // The UDP segment is 28 bytes: 8 header and 20 data. The first fragment carries 16 bytes
        // with more-fragments set, and the second has offset 2 in 8-byte units, 2 × 8 = 16. The
        // 0x777 pair arrives last part first and the 0x778 pair in order.
        byte[] first = java.util.Arrays.copyOfRange(whole, 0, 16);
        byte[] second = java.util.Arrays.copyOfRange(whole, 16, whole.length);
        client.write(DialUpClient.frame(0x21, DialUpClient.ip(17, DialUpClient.CLIENT, DialUpClient.LOCALHOST, second, 0x777, 2, false)));
        client.write(DialUpClient.frame(0x21, DialUpClient.ip(17, DialUpClient.CLIENT, DialUpClient.LOCALHOST, first, 0x777, 0, true)));
        assertUdpEcho(client.nextIp(), 40002, data);
        client.write(DialUpClient.frame(0x21, DialUpClient.ip(17, DialUpClient.CLIENT, DialUpClient.LOCALHOST, first, 0x778, 0, true)));
        client.write(DialUpClient.frame(0x21, DialUpClient.ip(17, DialUpClient.CLIENT, DialUpClient.LOCALHOST, second, 0x778, 2, false)));
        assertUdpEcho(client.nextIp(), 40002, data);
    }

    @Test
    public void netbiosDatagramsAreDropped() throws Exception {
        // Port 137 traffic is dropped without a session, so only the echo datagram is answered and
        // one session exists.
        client.sendIp(17, udp(40003, 137, bytes(1, 2, 3)));
        client.sendIp(17, udp(40003, echo.getLocalPort(), bytes(4)));
        client.nextIp();
        assertEquals(1, SessionTable.size());
    }

    @Test
    public void tcpConnectionCarriesDataBothWaysAndEnds() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            int port = server.getLocalPort();
            // A SYN with sequence 1000 makes the phone connect out, then answer SYN|ACK
            // acknowledging 1001. Flags are read from byte 33 (20 + 13) and masked to the six bits
            // from FIN to URG.
            client.sendIp(6, tcp(40010, port, 1000, 0, SYN, new byte[0]));
            Socket accepted = server.accept();
            ByteBuffer synAck = client.nextIp();
            assertTrue("TCP checksum", DialUpClient.transportChecksumOk(synAck));
            assertEquals(SYN | ACK, synAck.get(33) & 0x3F);
            assertEquals(1001, synAck.getInt(28));
            long serverSeq = synAck.getInt(24) & 0xFFFFFFFFL;
            // A repeated SYN is answered with the same server sequence rather than a new one.
            client.sendIp(6, tcp(40010, port, 1000, 0, SYN, new byte[0]));
            assertEquals(serverSeq, client.nextIp().getInt(24) & 0xFFFFFFFFL);
            client.sendIp(6, tcp(40010, port, 1001, serverSeq + 1, ACK, new byte[0]));

            // Five bytes from sequence 1001 reach the server socket and are acknowledged with 1001
            // + 5 = 1006.
            client.sendIp(6, tcp(40010, port, 1001, serverSeq + 1, ACK, "hello".getBytes(StandardCharsets.US_ASCII)));
            InputStream in = accepted.getInputStream();
            byte[] got = new byte[5];
            assertEquals(5, in.readNBytes(got, 0, 5));
            assertEquals("hello", new String(got, StandardCharsets.US_ASCII));
            ByteBuffer ack = client.nextIp();
            assertEquals(1006, ack.getInt(28));

            accepted.getOutputStream().write("world".getBytes(StandardCharsets.US_ASCII));
            // Server data starts at serverSeq + 1 because the SYN used one number, and the payload
            // begins at byte 40, after both headers.
            ByteBuffer data = client.nextIp();
            assertEquals(serverSeq + 1, data.getInt(24) & 0xFFFFFFFFL);
            assertEquals("world", new String(data.array(), 40, 5, StandardCharsets.US_ASCII));
            assertTrue("TCP checksum", DialUpClient.transportChecksumOk(data));

            accepted.close();
            // Closing the server socket sends FIN|ACK at serverSeq + 6: one for the SYN and five
            // for world. Acknowledging the FIN at serverSeq + 7 draws RST|ACK, and the connection
            // is removed.
            ByteBuffer fin = client.nextIp();
            assertEquals(FIN | ACK, fin.get(33) & 0x3F);
            assertEquals(serverSeq + 6, fin.getInt(24) & 0xFFFFFFFFL);
            client.sendIp(6, tcp(40010, port, 1006, serverSeq + 7, ACK, new byte[0]));
            assertEquals(RST | ACK, client.nextIp().get(33) & 0x3F);
            assertEquals(0, TcpConnectionMap.connectionCount());
        }
    }

    @Test
    public void tcpSynToAClosedPortIsReset() throws Exception {
        int port;
        // The port is bound and then released, so nothing listens on it. The SYN is reset with
        // RST|ACK acknowledging 3001, and no connection is kept.
        try (ServerSocket closed = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }
        client.sendIp(6, tcp(40012, port, 3000, 0, SYN, new byte[0]));
        ByteBuffer reset = client.nextIp();
        assertEquals(RST | ACK, reset.get(33) & 0x3F);
        assertEquals(3001, reset.getInt(28));
        assertEquals(0, TcpConnectionMap.connectionCount());
    }

    @Test
    public void tcpResetFromTheComputerClosesTheServerSide() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            int port = server.getLocalPort();
            client.sendIp(6, tcp(40011, port, 5000, 0, SYN, new byte[0]));
            Socket accepted = server.accept();
            long serverSeq = client.nextIp().getInt(24) & 0xFFFFFFFFL;
            // A reset from the computer closes the outbound socket, so the server reads end of
            // stream. Removal from the map is polled for with waitFor.
            client.sendIp(6, tcp(40011, port, 5001, serverSeq + 1, RST | ACK, new byte[0]));
            assertEquals(-1, accepted.getInputStream().read());
            DialUpClient.waitFor("the connection removed", () -> TcpConnectionMap.connectionCount() == 0);
        }
    }

    @Test
    public void icmpEchoIsAnsweredWhenTheTargetTakesConnections() throws Exception {
        // A listener on port 80 of the target stays open throughout, the condition the test name
        // sets for an answer. The request is type 8 with id 0x1234, sequence 1 and 13 data bytes,
        // and the reply must be type 0 from LOCALHOST with the same id.
        try (ServerSocket web = new ServerSocket(80, 5, InetAddress.getByName("127.0.0.1"))) {
            byte[] request = bytes(8, 0, 0, 0, 0x12, 0x34, 0, 1, 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm');
            client.sendIp(1, request);
            ByteBuffer reply = client.nextIp();
            assertEquals(1, reply.get(9));
            assertArrayEquals(DialUpClient.LOCALHOST, java.util.Arrays.copyOfRange(reply.array(), 12, 16));
            assertEquals(0, reply.get(20));
            assertEquals(0x1234, reply.getShort(24));
            // 21 bytes: the odd last byte counts as the high byte of a zero-padded word (RFC 1071)
            assertEquals(0xFFFF, DialUpClient.sum16(reply.array(), 20, request.length, 0));
        }
    }

    @Test
    public void ipHeaderChecksumAddsTheCarryOfItsFold() {
        // This header's words sum to 0x1FFFF, whose fold 0x10000 carries once more (RFC 791).
        byte[] header = DialUpClient.ip(17, DialUpClient.LOCALHOST, DialUpClient.CLIENT, new byte[0], 0x30CD, 0, false);
        // The expected value is the checksum DialUpClient.ip wrote; the field is then zeroed and
        // recomputed. For the stated sum of 0x1FFFF, a single fold leaves 0x0000 and a checksum of
        // 0xFFFF, while folding again gives 0x0001 and the expected 0xFFFE.
        int expected = ((header[10] & 0xFF) << 8) | (header[11] & 0xFF);
        header[10] = header[11] = 0;
        assertEquals(expected, IpLayer.checksum(header, 20));
    }
}
