/*
 * Two Robolectric tests of the Start button: with Bluetooth it leads to a discoverable request, an
 * enabled adapter, a socket listening with the dial-up UUID, a waiting status line and an ongoing
 * foreground notification; without Bluetooth it leads to the no-support alert.
 */
package com.norbenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.lang.reflect.Field;
import java.util.UUID;

/** The Start button starts the service, which listens for a dial-up client. */
@RunWith(RobolectricTestRunner.class)
public class DialUpServiceTest {
    /**
     * A fresh client per test, since JUnit builds a new instance for each test method.
     */
    private final DialUpClient client = new DialUpClient();

    @After
    public void tearDown() {
        client.stop();
        // Restored after every test because noBluetoothShowsNoSupportAlert turns support off.
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
    }

    @Test
    public void startButtonListensWithDunUuid() throws Exception {
        client.startService();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // The UUID sits in private fields of the server socket and of its inner socket, read by
        // reflection.
        Field socket = client.serverSocket.getClass().getDeclaredField("mSocket");
        socket.setAccessible(true);
        Object btSocket = socket.get(client.serverSocket);
        Field uuid = btSocket.getClass().getDeclaredField("mUuid");
        uuid.setAccessible(true);
        // This is the Bluetooth base UUID carrying 0x1103, the dial-up networking service class.
        assertEquals(UUID.fromString("00001103-0000-1000-8000-00805F9B34FB"), ((android.os.ParcelUuid) uuid.get(btSocket)).getUuid());
        // Two seconds of virtual time let the activity's posted updates reach the status text.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(client.activity.getString(R.string.statusBTWaitClient),
                ((TextView) client.activity.findViewById(R.id.txtConCount)).getText().toString());
        Notification note = shadowOf(client.service).getLastForegroundNotification();
        assertNotNull(note);
        assertTrue((note.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void noBluetoothShowsNoSupportAlert() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        BlueDUNActivity activity = Robolectric.buildActivity(BlueDUNActivity.class).setup().get();
        activity.findViewById(R.id.btnBluetooth).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.NOSUPPORT_MSG),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
