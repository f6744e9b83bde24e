/*
 * Drives a whole dial-up session from the computer's side under Robolectric. startService presses
 * Start, runs the requested service and waits for the modem's listening socket; connect attaches a
 * fake device; then write and frame send bytes to the phone while readUntil, frames and next read
 * back what it wrote, all gathered in one buffer. waitFor advances the main looper alongside real
 * time, and stop resets the static state that tests share.
 */
package com.norbenix;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.norbenix.bluetooth.DunServer;
import com.norbenix.bluetooth.ModemEmulator;
import com.norbenix.packet.SessionTable;
import com.norbenix.packet.TcpConnectionMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The computer's side of a dial-up session in tests: starts the app's service as Android does,
 * connects over Bluetooth and speaks AT commands and PPP frames.
 */
final class DialUpClient {
    static final int CLIENT_IP = 0x640AA8C0; // 192.168.10.100, little-endian as the app keeps it
    BlueDUNActivity activity;
    BlueDUNService service;
    BluetoothServerSocket serverSocket;
    ModemEmulator modem;
    OutputStream toPhone;
    InputStream fromPhone;
    /**
     * Everything the phone has written so far; pump appends to it and only clearReceived empties
     * it.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /**
     * Index into the frames() list of the first frame that next has not handed out yet.
     */
    private int framesRead = 0;

    /**
     * Strings are the fallback type, and commit writes synchronously, so the value is in place
     * before the code under test reads it.
     */
    static void setPref(String key, Object value) {
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) e.putInt(key, (Integer) value);
        else e.putString(key, (String) value);
        e.commit();
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        // Deadline of 15 seconds of real time; each round moves the main looper 50 ms of virtual
        // time forward so posted and delayed tasks run, and sleeps 20 ms so background threads
        // make progress.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Opens the main screen, presses Start and runs the service that it asks for. */
    void startService() throws Exception {
        // Set before the activity starts, so the service does not run the internet test first.
        setPref("SkipInternetTest", true);
        activity = Robolectric.buildActivity(BlueDUNActivity.class).setup().get();
        activity.findViewById(R.id.btnBluetooth).performClick();
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda hand the started intent out.
        waitFor("the service start", () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        // The service is built from the very intent the activity started, then created and given
        // startCommand with flags 0 and start id 1.
        service = Robolectric.buildService(BlueDUNService.class, started[0]).create().startCommand(0, 1).get();
        // State 3 is waiting for a client, as WidgetStateImpl maps it.
        waitFor("listening", () -> BlueDUNService.state == 3 && ModemEmulator.instance != null);
        modem = ModemEmulator.instance;
        listening();
    }

    /** Waits until the modem thread waits for a client, and takes the socket it listens on. */
    void listening() throws Exception {
        Field f = ModemEmulator.class.getDeclaredField("socketManager");
        f.setAccessible(true);
        waitFor("the modem waiting", () -> {
            try {
                DunServer server = (DunServer) f.get(modem);
                return BlueDUNService.state == 3 && server != null && server.isWaiting() && server.serverSocket != null;
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        });
        Thread.sleep(100);
        // This is the socket connect later attaches the fake device to.
        serverSocket = ((DunServer) f.get(modem)).serverSocket;
    }

    /** A computer named PC connects to the listening socket. */
    void connect() throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("PC");
        // Attaching the device to the shadow server socket is what lets its accept return a
        // socket.
        BluetoothSocket socket = ((ShadowBluetoothServerSocket) Shadow.extract(serverSocket)).deviceConnected(device);
        ShadowBluetoothSocket shadow = (ShadowBluetoothSocket) Shadow.extract(socket);
        // The feeder is what the phone reads from its socket and the sink what it writes, so the
        // names follow the phone's side.
        toPhone = shadow.getInputStreamFeeder();
        fromPhone = shadow.getOutputStreamSink();
        // State 4 is client accepted; waiting for responseWriter too means the modem has its
        // writer before the first command is sent.
        waitFor("the client accepted", () -> BlueDUNService.state == 4 && ModemEmulator.instance.responseWriter != null);
    }

    void write(byte[] data) throws Exception {
        toPhone.write(data);
        toPhone.flush();
    }

    void writeAt(String text) throws Exception {
        write(text.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Reads only what is already available, so it never blocks on the phone.
     */
    private void pump() throws Exception {
        while (fromPhone.available() > 0) {
            byte[] b = new byte[fromPhone.available()];
            received.write(b, 0, fromPhone.read(b));
        }
    }

    /** Waits until what the phone wrote so far contains text; returns all of it. */
    String readUntil(String text) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // ISO-8859-1 maps each byte to one character, so PPP bytes mixed into the text never break
        // the search.
        while (!received.toString("ISO-8859-1").contains(text)) {
            if (System.currentTimeMillis() > end) fail("no " + text.trim() + " in " + received.toString("ISO-8859-1"));
            pump();
            Thread.sleep(10);
        }
        return received.toString("ISO-8859-1");
    }

    void clearReceived() throws Exception {
        pump();
        received.reset();
        // Frame indexes restart with the buffer, so the next-frame position is reset too.
        framesRead = 0;
    }

    /** Ends the session: the service stops as it does on the phone. */
    void stop() {
        // Exceptions are swallowed so the static resets below always run; they keep one test's
        // service, modem and sessions from leaking into the next.
        try {
            if (BlueDUNService.instance != null) {
                BlueDUNService.stopRequested = true;
                service.stopSelf();
                service.onDestroy();
            }
            if (ModemEmulator.instance != null) ModemEmulator.instance.disconnect("test end", false);
            if (toPhone != null) toPhone.close();
            if (modem != null) modem.join(5000);
        } catch (Exception e) {
        }
        TcpConnectionMap.closeAll();
        SessionTable.closeAll();
        ModemEmulator.instance = null;
        BlueDUNService.instance = null;
        BlueDUNService.state = 0;
        BlueDUNService.stopRequested = false;
        BlueDUNActivity.instance = null;
        BlueDUNActivity.connectTask = null;
    }

    // ---- PPP framing, written from RFC 1662 ----

    static int fcs(byte[] b, int off, int len) {
        // CRC-16 of RFC 1662: start at 0xFFFF and shift right one bit at a time, folding in the
        // reflected polynomial 0x8408 whenever a 1 drops out.
        int fcs = 0xFFFF;
        for (int i = off; i < off + len; i++) {
            fcs ^= b[i] & 0xFF;
            for (int k = 0; k < 8; k++) fcs = (fcs & 1) != 0 ? (fcs >>> 1) ^ 0x8408 : fcs >>> 1;
        }
        return fcs;
    }

    /** A frame with address, control, two-byte protocol, payload and FCS, every control byte escaped. */
    static byte[] frame(int protocol, byte[] payload) {
        byte[] raw = new byte[payload.length + 6];
        raw[0] = (byte) 0xFF;
        raw[1] = 0x03;
        raw[2] = (byte) (protocol >> 8);
        raw[3] = (byte) protocol;
        System.arraycopy(payload, 0, raw, 4, payload.length);
        // The sender sends the complement, low byte first.
        int f = fcs(raw, 0, raw.length - 2) ^ 0xFFFF;
        raw[raw.length - 2] = (byte) f;
        raw[raw.length - 1] = (byte) (f >> 8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x7E);
        for (byte b : raw) {
            // Every byte below 0x20 is escaped, plus flag and escape bytes: 0x7E goes out as 0x7D
            // 0x5E.
            if ((b & 0xFF) < 0x20 || b == 0x7E || b == 0x7D) {
                out.write(0x7D);
                out.write(b ^ 0x20);
            } else {
                out.write(b);
            }
        }
        out.write(0x7E);
        return out.toByteArray();
    }

    /** A received frame: its protocol and its information field. */
    static final class Frame {
        int protocol;
        byte[] info;

        int code() {
            return info[0] & 0xFF;
        }
    }

    /** Every well-formed frame the phone has sent so far; asserts each FCS. */
    List<Frame> frames() throws Exception {
        pump();
        List<Frame> result = new ArrayList<>();
        // The whole buffer is parsed again on each call, so a frame keeps its index in the list,
        // which next relies on.
        byte[] all = received.toByteArray();
        int start = -1;
        for (int i = 0; i < all.length; i++) {
            if (all[i] != 0x7E) continue;
            // A flag right after a flag closes an empty frame, which is skipped.
            if (start >= 0 && i - start > 1) {
                ByteArrayOutputStream u = new ByteArrayOutputStream();
                for (int j = start + 1; j < i; j++) {
                    if (all[j] == 0x7D) u.write(all[++j] ^ 0x20);
                    else u.write(all[j]);
                }
                byte[] f = u.toByteArray();
                // Run over the frame and its FCS, a good CRC leaves the residue 0xF0B8.
                assertTrue("FCS of a frame from the phone", fcs(f, 0, f.length) == 0xF0B8);
                // Address and control may be left out, so they are skipped only when both are
                // there.
                int p = (f[0] & 0xFF) == 0xFF && f[1] == 0x03 ? 2 : 0;
                Frame fr = new Frame();
                // An odd first byte means a compressed one-byte protocol field, such as 0x21 for
                // IP.
                if ((f[p] & 1) == 1) {
                    fr.protocol = f[p] & 0xFF;
                    p += 1;
                } else {
                    fr.protocol = ((f[p] & 0xFF) << 8) | (f[p + 1] & 0xFF);
                    p += 2;
                }
                // The last two bytes are the FCS and are not part of the information field.
                fr.info = java.util.Arrays.copyOfRange(f, p, f.length - 2);
                result.add(fr);
            }
            start = i;
        }
        return result;
    }

    /** Waits for the next frame of a protocol that the phone sends. */
    Frame next(int protocol) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            List<Frame> all = frames();
            for (int i = framesRead; i < all.size(); i++) {
                if (all.get(i).protocol == protocol) {
                    // The position moves past every frame before the match, so skipped frames of
                    // other protocols are never returned later.
                    framesRead = i + 1;
                    return all.get(i);
                }
            }
            if (System.currentTimeMillis() > end) fail("no frame of protocol " + Integer.toHexString(protocol));
            Thread.sleep(10);
        }
    }

    /**
     * Each int is cut to its low byte, so values such as 192 can be written without casts.
     */
    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) values[i];
        return b;
    }

    /** Dials and negotiates LCP and IPCP up to an IP link. */
    void dialAndNegotiate() throws Exception {
        // Once CONNECT comes back the link carries PPP frames.
        writeAt("ATD*99#\r");
        readUntil("CONNECT");
        // LCP Configure-Request, identifier 1, length 4, with no options.
        write(frame(0xC021, bytes(1, 1, 0, 4)));
        // Two LCP frames from the phone are awaited, whatever their codes.
        next(0xC021);
        next(0xC021);
        // IPCP Configure-Request, identifier 1, length 10, carrying option 3, the IP address, of
        // length 6 with 192.168.10.100.
        write(frame(0x8021, bytes(1, 1, 0, 10, 3, 6, 192, 168, 10, 100)));
        next(0x8021);
    }

    // ---- IPv4, UDP and TCP, written from RFC 791, 768 and 793 ----

    static final byte[] CLIENT = bytes(192, 168, 10, 100);
    static final byte[] LOCALHOST = bytes(127, 0, 0, 1);

    /**
     * Ones' complement sum of 16-bit words, an odd last byte padded with zero and carries folded
     * back in; the sum argument lets a pseudo-header be summed first.
     */
    static int sum16(byte[] b, int off, int len, int sum) {
        for (int i = 0; i < len; i += 2) sum += ((b[off + i] & 0xFF) << 8) | (i + 1 < len ? b[off + i + 1] & 0xFF : 0);
        while ((sum >>> 16) != 0) sum = (sum & 0xFFFF) + (sum >>> 16);
        return sum;
    }

    /** An IPv4 datagram; offset in 8-byte units. */
    static byte[] ip(int proto, byte[] src, byte[] dst, byte[] payload, int id, int offset, boolean more) {
        byte[] p = new byte[20 + payload.length];
        // Version 4 with a header of five 32-bit words, so no options.
        p[0] = 0x45;
        p[2] = (byte) (p.length >> 8);
        p[3] = (byte) p.length;
        p[4] = (byte) (id >> 8);
        p[5] = (byte) id;
        // The more-fragments bit is 0x20 of byte 6, beside the top bits of the 13-bit offset.
        p[6] = (byte) ((more ? 0x20 : 0) | (offset >> 8));
        p[7] = (byte) offset;
        p[8] = 64;
        p[9] = (byte) proto;
        System.arraycopy(src, 0, p, 12, 4);
        System.arraycopy(dst, 0, p, 16, 4);
        // Bytes 10 and 11 are still 0 here, so the sum covers the header with an empty checksum
        // field; the payload is copied only after.
        int c = ~sum16(p, 0, 20, 0) & 0xFFFF;
        p[10] = (byte) (c >> 8);
        p[11] = (byte) c;
        System.arraycopy(payload, 0, p, 20, payload.length);
        return p;
    }

    /**
     * The UDP checksum stays 0, which RFC 768 reads as no checksum.
     */
    static byte[] udp(int srcPort, int dstPort, byte[] data) {
        byte[] u = new byte[8 + data.length];
        u[0] = (byte) (srcPort >> 8);
        u[1] = (byte) srcPort;
        u[2] = (byte) (dstPort >> 8);
        u[3] = (byte) dstPort;
        u[4] = (byte) (u.length >> 8);
        u[5] = (byte) u.length;
        System.arraycopy(data, 0, u, 8, data.length);
        return u;
    }

    static final int SYN = 2, RST = 4, PSH = 8, ACK = 16, FIN = 1;

    static byte[] tcp(int srcPort, int dstPort, long seq, long ack, int flags, byte[] data) {
        byte[] t = new byte[20 + data.length];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(t);
        // Sequence and acknowledgement numbers are cut to their low 32 bits.
        b.putShort((short) srcPort).putShort((short) dstPort).putInt((int) seq).putInt((int) ack);
        // 0x50 is a data offset of five words, so no options; the window is 8192.
        b.put((byte) 0x50).put((byte) flags).putShort((short) 8192);
        System.arraycopy(data, 0, t, 20, data.length);
        return t;
    }

    /** Sends an IP datagram from the computer to 127.0.0.1. */
    void sendIp(int proto, byte[] payload) throws Exception {
        // Fixed identifier 0x1234, offset 0 and no more-fragments bit, so each datagram goes out
        // whole.
        write(frame(0x0021, ip(proto, CLIENT, LOCALHOST, payload, 0x1234, 0, false)));
    }

    /** The next IP datagram that the phone sends; asserts its header checksum. */
    java.nio.ByteBuffer nextIp() throws Exception {
        byte[] p = next(0x21).info;
        // Summed over a header that holds its own checksum, a valid header gives 0xFFFF.
        assertTrue("IP header checksum", sum16(p, 0, 20, 0) == 0xFFFF);
        return java.nio.ByteBuffer.wrap(p);
    }

    /** Whether the transport checksum of a received datagram verifies with its pseudo-header. */
    static boolean transportChecksumOk(java.nio.ByteBuffer ip) {
        byte[] p = ip.array();
        // This takes the header to be 20 bytes, as nextIp does.
        int len = p.length - 20;
        byte[] pseudo = new byte[12];
        // Pseudo-header: source and destination addresses, a zero byte, the protocol and the
        // transport length.
        System.arraycopy(p, 12, pseudo, 0, 8);
        pseudo[9] = p[9];
        pseudo[10] = (byte) (len >> 8);
        pseudo[11] = (byte) len;
        // The pseudo-header sum seeds the sum of the segment, so both are checked as one.
        return sum16(p, 20, len, sum16(pseudo, 0, 12, 0)) == 0xFFFF;
    }
}
