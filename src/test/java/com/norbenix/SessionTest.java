/*
 * Robolectric tests of a live session. Before each test DialUpClient starts the service and
 * connects; after each it is stopped. Tests then dial and negotiate, and send IP packets or LCP
 * (0xC021) frames through the client. They check the connected screen and the kbps gauges, and the
 * four ways a session ends: the stop button, a terminate request from the computer, the client
 * closing its side, and Reconnect. Real UDP and TCP sockets on the loopback address receive the
 * forwarded traffic.
 */
package com.norbenix;

import static com.norbenix.DialUpClient.bytes;
import static com.norbenix.DialUpClient.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.norbenix.bluetooth.ModemEmulator;
import com.norbenix.layout.EclipseLevelDrawable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The connected display, and the ways a session ends. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * JUnit builds a new test instance for each test, so every test gets its own client.
     */
    private final DialUpClient client = new DialUpClient();

    @Before
    public void connect() throws Exception {
        client.startService();
        client.connect();
    }

    @After
    public void tearDown() {
        client.stop();
    }

    private String text(int id) {
        return ((TextView) client.activity.findViewById(id)).getText().toString();
    }

    @Test
    public void connectedDisplayFollowsTheTraffic() throws Exception {
        client.dialAndNegotiate();
        // Port 0 makes the system pick free ports, which are read back with getLocalPort.
        try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
             ServerSocket tcp = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            // A SYN is sent to the TCP listener, and accept() returning proves the connection
            // reached it. receive() then blocks until the 100-byte datagram arrives.
            client.sendIp(6, DialUpClient.tcp(40020, tcp.getLocalPort(), 1, 0, DialUpClient.SYN, new byte[0]));
            tcp.accept();
            client.sendIp(17, DialUpClient.udp(40021, udp.getLocalPort(), new byte[100]));
            udp.receive(new DatagramPacket(new byte[200], 200));
            // With one connection of each kind open, the count line reads "1 TCP, 1 UDP". An RST
            // then closes the TCP one, and the test waits until TcpConnectionMap holds no
            // connections.
            DialUpClient.waitFor("the connected screen", () -> text(R.id.txtConCount).equals("Connections: 1 TCP, 1 UDP"));
            client.sendIp(6, DialUpClient.tcp(40020, tcp.getLocalPort(), 1, 0, DialUpClient.RST, new byte[0]));
            DialUpClient.waitFor("the reset", () -> com.norbenix.packet.TcpConnectionMap.connectionCount() == 0);
        }
        assertEquals("Connected to PC", text(R.id.txtStatus));
        assertTrue(text(R.id.txtByteCount), text(R.id.txtByteCount).matches("Sent: \\d+ bytes - Received: \\d+ bytes"));
        assertTrue(text(R.id.txtTimeCount).startsWith("Connected for "));
        EclipseLevelDrawable sent = (EclipseLevelDrawable) client.activity.findViewById(R.id.bar_level_drawable_viewS);
        assertEquals(View.VISIBLE, sent.getVisibility());
        // bottomLabel is private and is read by reflection. The test waits until it leaves "0.0
        // kbps", which shows the sent traffic has been measured.
        Field max = EclipseLevelDrawable.class.getDeclaredField("bottomLabel");
        max.setAccessible(true);
        DialUpClient.waitFor("the meter", () -> {
            try {
                return !"0.0 kbps".equals(max.get(sent));
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        });
        assertTrue(((String) max.get(sent)).endsWith(" kbps"));
    }

    /** Each kbps label, as the gauge draws it, lies within the gauge's width and above its bottom. */
    private static void assertLabelsInside(BlueDUNActivity activity, int id) {
        EclipseLevelDrawable gauge = (EclipseLevelDrawable) activity.findViewById(id);
        // The width stays 0 until layout has run, so the check waits for it.
        DialUpClient.waitFor("the meters", () -> gauge.getWidth() > 0);
        // Both labels get a wide sample text at half level.
        gauge.setLevels(0.5, "888.8 kbps", "888.8 kbps");
        List<float[]> labels = new ArrayList<>();
        // This Canvas records each drawText call instead of drawing it. It stores left and right
        // edges as x ± half the measured width, so a 60-pixel text at x=50 spans 20 to 80. The top
        // is the baseline plus ascent (ascent is negative), and the bottom is the baseline.
        gauge.draw(new Canvas(Bitmap.createBitmap(gauge.getWidth(), gauge.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                float half = paint.measureText(text) / 2;
                labels.add(new float[] {x - half, x + half, y + paint.ascent(), y});
            }
        });
        // Exactly two labels must be drawn, and each box must lie within 0 to width and 0 to
        // height.
        assertEquals(2, labels.size());
        for (float[] label : labels) {
            assertTrue(label[0] >= 0 && label[1] <= gauge.getWidth() && label[2] >= 0 && label[3] <= gauge.getHeight());
        }
    }

    /**
     * Native graphics mode makes measureText and ascent come from real font metrics, which the
     * bounds check depends on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void meterLabelsStayInsideTheirGaugesInBothOrientations() throws Exception {
        client.dialAndNegotiate();
        client.sendIp(17, DialUpClient.udp(40030, 9, new byte[1])); // the first datagram brings state 8
        assertLabelsInside(client.activity, R.id.bar_level_drawable_viewS);
        assertLabelsInside(client.activity, R.id.bar_level_drawable_viewR);
        // Adding the land qualifier makes the next activity built load the landscape layout. Its
        // gauges are then checked the same way.
        RuntimeEnvironment.setQualifiers("+land");
        BlueDUNActivity landscape = Robolectric.buildActivity(BlueDUNActivity.class).setup().get();
        assertLabelsInside(landscape, R.id.bar_level_drawable_viewS);
        assertLabelsInside(landscape, R.id.bar_level_drawable_viewR);
    }

    @Test
    public void stopButtonSendsTerminateAndStopsTheService() throws Exception {
        client.dialAndNegotiate();
        // While connected, this button sends an LCP Terminate-Request (code 5) and records a stop
        // of BlueDUNService.
        client.activity.findViewById(R.id.btnBluetooth).performClick();
        assertEquals(5, client.next(0xC021).code());
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(BlueDUNService.class.getName(), stopped.getComponent().getClassName());
        // onDestroy is called directly because the recorded stop does not destroy the service
        // here. Two seconds of looper time then let posted work run before the state and the
        // OFF_MSG status are checked.
        client.service.onDestroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, BlueDUNService.state);
        assertEquals(client.activity.getString(R.string.OFF_MSG), text(R.id.txtStatus));
    }

    @Test
    public void terminateFromTheComputerIsAckedAndEndsTheSession() throws Exception {
        client.dialAndNegotiate();
        // An LCP Terminate-Request with identifier 9 and length 4, header only. The reply must be
        // a Terminate-Ack (code 6) echoing identifier 9 in info[1].
        client.write(frame(0xC021, bytes(5, 9, 0, 4)));
        DialUpClient.Frame ack = client.next(0xC021);
        assertEquals(6, ack.code());
        assertEquals(9, ack.info[1]);
        // Joining the modem thread, for up to 5 seconds, makes sure the session has ended before
        // ModemEmulator.instance and the state are checked.
        client.modem.join(5000);
        assertEquals(null, ModemEmulator.instance);
        assertEquals(0, BlueDUNService.state);
    }

    @Test
    public void clientThatLeavesMakesTheServerListenAgain() throws Exception {
        // The first server socket is kept so the test can show that a new one is made after the
        // client closes its side.
        Object first = client.serverSocket;
        client.toPhone.close();
        client.listening();
        assertNotSame(first, client.serverSocket);
        // The client connects again, and the AT/OK exchange shows the new socket serves a fresh
        // session.
        client.connect();
        client.writeAt("AT\r");
        client.readUntil("OK");
    }

    @Test
    public void reconnectRestartsTheServiceAfterASessionEnds() throws Exception {
        DialUpClient.setPref("Reconnect", true);
        client.dialAndNegotiate();
        client.write(frame(0xC021, bytes(5, 9, 0, 4)));
        client.modem.join(5000);
        // Starts recorded earlier are cleared, so the service start found after one second of
        // looper time can only come from Reconnect after the terminated session.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
