/*
 * Starts the service, connects a DialUpClient to it and sends AT commands, reading each reply up
 * to an expected tail. Known queries get fixed replies, unknown AT commands get OK, and text
 * without AT gets ERROR unless the ModemCompatibility pref is on. ATD*99# answers CONNECT and
 * moves the service to state 6. The client is stopped after every test.
 */
package com.norbenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The modem answers the computer's AT commands on the accepted Bluetooth socket. */
@RunWith(RobolectricTestRunner.class)
public class ModemTest {
    private final DialUpClient client = new DialUpClient();

    @After
    public void tearDown() {
        client.stop();
    }

    /**
     * Earlier output is cleared first, so the returned text holds only this command's reply,
     * through expected.
     */
    private String answer(String command, String expected) throws Exception {
        client.clearReceived();
        client.writeAt(command);
        return client.readUntil(expected);
    }

    @Test
    public void atCommandsGetTheirRepliesAndAtdConnects() throws Exception {
        client.startService();
        client.connect();
        assertTrue(answer("ATI\r", "OK\r\n").contains("Model: Android Phone"));
        answer("AT+CGMI\r", "GOOGLE MODEM\r\nOK\r\n");
        answer("AT+CPIN?\r", "+CPIN: READY\r\nOK\r\n");
        answer("AT+COPS?\r", "+COPS: 0,0,");
        assertEquals("\r\nOK\r\n", answer("AT+XYZZY\r", "OK\r\n"));
        assertEquals("\r\nERROR\r\n", answer("HELLO\r", "ERROR\r\n"));
        assertEquals("\r\nOK\r\n", answer("ATH\r", "OK\r\n"));
        answer("ATD*99#\r", "\r\nCONNECT\r\n");
        DialUpClient.waitFor("PPP", () -> BlueDUNService.state == 6);
    }

    @Test
    public void commandSplitOverTwoWritesIsAnsweredOnceComplete() throws Exception {
        client.startService();
        client.connect();
        // Half a command with no carriage return must draw no reply within the pause; the rest
        // then completes it and gets the full answer.
        client.writeAt("AT+CG");
        Thread.sleep(300);
        client.clearReceived();
        String before = client.readUntil("");
        assertFalse(before.contains("OK"));
        assertEquals("\r\nGOOGLE MODEM\r\nOK\r\n", answer("MI\r", "OK\r\n"));
    }

    @Test
    public void compatibilityModeAnswersOkToGarbage() throws Exception {
        DialUpClient.setPref("ModemCompatibility", true);
        client.startService();
        client.connect();
        assertEquals("\r\nOK\r\n", answer("HELLO\r", "OK\r\n"));
        // In this mode, garbage before AT is skipped, so ATI is still answered.
        assertTrue(answer("xxATI\r", "OK\r\n").contains("Manufacturer"));
    }
}
