/*
 * Runs the phone's PPP side after a dial, writing frames built by DialUpClient.frame and reading
 * replies with DialUpClient.next for a given protocol. Each test starts from a fresh CONNECT with
 * earlier output cleared and stops the client afterwards. The tests cover LCP options and echo,
 * PAP, IPCP address and DNS negotiation, framing across write boundaries, frame checking and
 * unknown protocols.
 */
package com.norbenix;

import static com.norbenix.DialUpClient.bytes;
import static com.norbenix.DialUpClient.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.norbenix.DialUpClient.Frame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The PPP link, LCP, PAP and IPCP, with frames that the test builds itself. */
@RunWith(RobolectricTestRunner.class)
public class PppTest {
    private final DialUpClient client = new DialUpClient();

    @Before
    public void dial() throws Exception {
        client.startService();
        client.connect();
        client.writeAt("ATD*99#\r");
        client.readUntil("CONNECT");
        client.clearReceived();
    }

    @After
    public void tearDown() {
        client.stop();
    }

    @Test
    public void lcpPapAndIpcpNegotiate() throws Exception {
        // ACCM, protocol and address/control field compression are known options: acked, then
        // the phone sends its own request with them.
        byte[] options = bytes(2, 6, 0, 0, 0, 0, 7, 2, 8, 2);
        // This is a Configure-Request with code 1, id 7 and length 14, that is 4 header bytes plus
        // 10 option bytes. The Ack must repeat the id and the options unchanged.
        client.write(frame(0xC021, concat(bytes(1, 7, 0, 14), options)));
        Frame ack = client.next(0xC021);
        assertArrayEquals(concat(bytes(2, 7, 0, 14), options), ack.info);
        Frame request = client.next(0xC021);
        assertEquals(1, request.code());
        assertArrayEquals(options, java.util.Arrays.copyOfRange(request.info, 4, request.info.length));

        // An Echo-Request with id 3 must come back as an Echo-Reply, code 10, with the same id.
        client.write(frame(0xC021, bytes(9, 3, 0, 8, 1, 2, 3, 4)));
        Frame echo = client.next(0xC021);
        assertEquals(10, echo.code());
        assertEquals(3, echo.info[1]);

        // A PAP request with empty peer-id and password is acked with id 5, length 5 and an empty
        // message.
        client.write(frame(0xC023, bytes(1, 5, 0, 6, 0, 0)));
        assertArrayEquals(bytes(2, 5, 0, 5, 0), client.next(0xC023).info);

        client.write(frame(0x8021, bytes(1, 1, 0, 22, 3, 6, 0, 0, 0, 0, 0x81, 6, 0, 0, 0, 0, 0x83, 6, 0, 0, 0, 0)));
        Frame nak = client.next(0x8021);
        assertEquals(3, nak.code());
        assertArrayEquals(bytes(3, 6, 192, 168, 10, 100), java.util.Arrays.copyOfRange(nak.info, 4, 10));
        assertEquals(0x81, nak.info[10] & 0xFF);
        assertEquals(0x83, nak.info[16] & 0xFF);
        assertEquals(1, client.next(0x8021).code());

        // Resending exactly the Nak'ed values under id 2 is acked and brings the service to state
        // 7.
        byte[] agreed = java.util.Arrays.copyOfRange(nak.info, 4, nak.info.length);
        client.write(frame(0x8021, concat(bytes(1, 2, 0, 22), agreed)));
        assertArrayEquals(concat(bytes(2, 2, 0, 22), agreed), client.next(0x8021).info);
        assertEquals(7, BlueDUNService.state);
    }

    @Test
    public void unknownLcpOptionIsRejected() throws Exception {
        // Options 7 and 8 are known and option 1 is not, so the Reject (code 4, length 8) carries
        // only option 1.
        client.write(frame(0xC021, bytes(1, 1, 0, 12, 1, 4, 5, 0xDC, 7, 2, 8, 2)));
        assertArrayEquals(bytes(4, 1, 0, 8, 1, 4, 5, 0xDC), client.next(0xC021).info);
    }

    @Test
    public void ipcpAddressOfferedAgainIsNaked() throws Exception {
        client.write(frame(0x8021, bytes(1, 4, 0, 10, 3, 6, 10, 0, 0, 1)));
        assertArrayEquals(bytes(3, 4, 0, 10, 3, 6, 192, 168, 10, 100), client.next(0x8021).info);
    }

    @Test
    public void frameWithBadFcsIsIgnored() throws Exception {
        byte[] bad = frame(0xC021, bytes(9, 4, 0, 8, 1, 2, 3, 4));
        // Flipping a bit near the tail breaks the frame check, so echo id 4 gets no reply and the
        // first echo read is id 5.
        bad[bad.length - 2] ^= 0x01;
        client.write(bad);
        client.write(frame(0xC021, bytes(9, 5, 0, 8, 1, 2, 3, 4)));
        Frame echo = client.next(0xC021);
        assertEquals(5, echo.info[1]);
    }

    @Test
    public void twoFramesInOneWriteAndAFrameSplitOverTwo() throws Exception {
        byte[] one = frame(0xC021, bytes(9, 6, 0, 8, 1, 2, 3, 4));
        byte[] two = frame(0xC021, bytes(9, 7, 0, 8, 1, 2, 3, 4));
        // The parser must split back-to-back frames and keep a partial frame buffered until the
        // rest arrives after the pause.
        client.write(concat(one, two));
        assertEquals(6, client.next(0xC021).info[1]);
        assertEquals(7, client.next(0xC021).info[1]);
        byte[] three = frame(0xC021, bytes(9, 8, 0, 8, 1, 2, 3, 4));
        client.write(java.util.Arrays.copyOfRange(three, 0, 7));
        Thread.sleep(200);
        client.write(java.util.Arrays.copyOfRange(three, 7, three.length));
        assertEquals(8, client.next(0xC021).info[1]);
    }

    @Test
    public void unknownProtocolIsRejected() throws Exception {
        // A frame under a protocol the phone does not handle is answered under that same protocol
        // with code 4 and the request's id.
        client.write(frame(0x8057, bytes(1, 9, 0, 14, 1, 10, 1, 2, 3, 4, 5, 6, 7, 8)));
        Frame reject = client.next(0x8057);
        assertEquals(4, reject.code());
        assertEquals(9, reject.info[1]);
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
