/*
 * Drives BlueDUNWidget and the app's broadcast receivers through Robolectric. STATE broadcasts set
 * the widget icons, and a widget tap sends a MANAGE broadcast whose state depends on the current
 * one. MANAGE starts or stops the service, and Bluetooth adapter changes do the same. The service,
 * modem emulator and widget state live in static fields, so @After disconnects the emulator,
 * clears the fields and broadcasts state 0, which lets the next widget start from the off icons.
 * The helpers idle the main looper after sending, so receivers have run before the asserts.
 */
package com.norbenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.norbenix.bluetooth.ModemEmulator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** The widget, the MANAGE broadcast and Bluetooth turning on and off. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void reset() {
        if (ModemEmulator.instance != null) ModemEmulator.instance.disconnect("test end", false);
        ModemEmulator.instance = null;
        BlueDUNService.instance = null;
        BlueDUNService.state = 0;
        BlueDUNService.stopRequested = false;
        state((byte) 0);
    }

    /**
     * The state travels as a byte extra, and idling the main looper delivers it to the receivers
     * before this returns.
     */
    private void state(byte value) {
        app.sendBroadcast(new Intent("com.norbenix.intent.STATE").putExtra("state", value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the resource id Robolectric records as the drawable's source, so icons compare as
     * R.drawable ids.
     */
    private int icon(View widget, int id) {
        return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Scans every broadcast sent so far and keeps the last MANAGE one, returning null when there
     * is none; tap waits on that.
     */
    private Intent lastManage() {
        Intent last = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.norbenix.intent.MANAGE".equals(i.getAction())) last = i;
        }
        return last;
    }

    /**
     * Stands in for a widget click: a broadcast of the ALTERNATIVE category with custom:0 data,
     * sent to BlueDUNWidget. The MANAGE broadcast it leads to is polled for with waitFor rather
     * than taken after a single idle.
     */
    private void tap() {
        app.sendBroadcast(new Intent().setClass(app, BlueDUNWidget.class).addCategory(Intent.CATEGORY_ALTERNATIVE).setData(Uri.parse("custom:0")));
        DialUpClient.waitFor("the MANAGE broadcast", () -> lastManage() != null);
    }

    @Test
    public void widgetFollowsTheServiceAndTapsStartOrStopIt() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = shadowOf(manager).createWidget(BlueDUNWidget.class, R.layout.widget);
        View widget = shadowOf(manager).getViewFor(id);
        // From state 0 the widget shows the off icons, and a tap asks for state 1.
        assertEquals(R.drawable.appwidget_bt_off, icon(widget, R.id.img_tether));
        assertEquals(R.drawable.appwidget_ind_off_c, icon(widget, R.id.ind_tether));
        tap();
        assertEquals(1, lastManage().getIntExtra("state", -1));

        // After state 8 a new widget is created so its views are drawn from the new state.
        // Broadcasts are cleared so that lastManage sees only the next tap, which now asks for
        // state 3.
        state((byte) 8);
        widget = shadowOf(manager).getViewFor(shadowOf(manager).createWidget(BlueDUNWidget.class, R.layout.widget));
        assertEquals(R.drawable.appwidget_bt_on_con, icon(widget, R.id.img_tether));
        assertEquals(R.drawable.appwidget_ind_on_c, icon(widget, R.id.ind_tether));
        shadowOf(app).clearBroadcastIntents();
        tap();
        assertEquals(3, lastManage().getIntExtra("state", -1));
    }

    @Test
    public void firstWidgetEnablesTheProviderAndTheLastDisablesIt() {
        PackageManager pm = app.getPackageManager();
        // ENABLED turns the widget component on through the package manager, and DISABLED turns it
        // off again.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setClass(app, BlueDUNWidget.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(BlueDUNWidget.widgetComponent));
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, BlueDUNWidget.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(BlueDUNWidget.widgetComponent));
    }

    @Test
    public void widgetStateMapping() {
        // Each row gives a state, the tether icon and the indicator icon it must show. The last
        // row returns to state 0, and the state number goes into each failure message.
        int[][] expected = {{1, R.drawable.appwidget_bt_off, R.drawable.appwidget_ind_mid_c},
                {3, R.drawable.appwidget_bt_on, R.drawable.appwidget_ind_mid_c},
                {6, R.drawable.appwidget_bt_on, R.drawable.appwidget_ind_on_c},
                {9, R.drawable.appwidget_bt_on, R.drawable.appwidget_ind_off_c},
                {0, R.drawable.appwidget_bt_off, R.drawable.appwidget_ind_off_c}};
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        for (int[] row : expected) {
            state((byte) row[0]);
            View widget = shadowOf(manager).getViewFor(shadowOf(manager).createWidget(BlueDUNWidget.class, R.layout.widget));
            assertEquals("state " + row[0], row[1], icon(widget, R.id.img_tether));
            assertEquals("state " + row[0], row[2], icon(widget, R.id.ind_tether));
        }
    }

    private void manage(int state) {
        app.sendBroadcast(new Intent("com.norbenix.intent.MANAGE").putExtra("state", state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An adapter that takes its time to turn on, as a phone's does. */
    @Implements(BluetoothAdapter.class)
    public static class SlowAdapter extends ShadowBluetoothAdapter {
        /**
         * enable() only reaches TURNING_ON and never ON on its own, so the test decides when
         * Bluetooth finishes by setting STATE_ON itself.
         */
        @Implementation
        @Override
        protected boolean enable() {
            setState(BluetoothAdapter.STATE_TURNING_ON);
            return true;
        }
    }

    @Test
    @Config(shadows = SlowAdapter.class)
    public void manageStartTurnsBluetoothOnAndStartsTheServiceOnceItIsOn() {
        // With Bluetooth off, MANAGE 1 must enable the adapter and hold back the service while the
        // adapter is turning on. The service is started only once the adapter reports ON.
        manage(1);
        DialUpClient.waitFor("Bluetooth turning on", () -> BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_TURNING_ON);
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        DialUpClient.waitFor("the service start", () -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(BlueDUNService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void manageStartWithTheServiceRunningStartsTheConnectionThread() {
        // With a service instance present, MANAGE 1 creates the ModemEmulator, and the receiver
        // answers with a MANAGE broadcast carrying 0, sent after the test's own.
        BlueDUNService.instance = Robolectric.buildService(BlueDUNService.class).create().get();
        manage(1);
        assertEquals(0, lastManage().getIntExtra("state", -1));
        assertNotNull(ModemEmulator.instance);
    }

    @Test
    public void manageStopStopsTheService() {
        // MANAGE 2 makes the service stop itself, while MANAGE 3 sets stopRequested and state 9
        // and stops the service from outside.
        BlueDUNService service = Robolectric.buildService(BlueDUNService.class).create().get();
        manage(2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        manage(3);
        assertTrue(BlueDUNService.stopRequested);
        assertEquals(9, BlueDUNService.state);
        assertEquals(BlueDUNService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void bluetoothOffStopsTheServiceAndOnStartsItWithAutostartBT() {
        // With state 3 and the adapter turned off, a STATE_CHANGED broadcast brings the state to 0
        // and stops the service. Both broadcasts here are identical and carry no extras, so each
        // outcome comes from what was set before it.
        Robolectric.buildService(BlueDUNService.class).create().get();
        BlueDUNService.state = 3;
        BluetoothAdapter.getDefaultAdapter().enable();
        BluetoothAdapter.getDefaultAdapter().disable();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, BlueDUNService.state);
        assertNotNull(shadowOf(app).getNextStoppedService());

        // Once the instance is cleared and AutostartBT is on, the same broadcast with the adapter
        // on starts the service.
        BlueDUNService.instance = null;
        DialUpClient.setPref("AutostartBT", true);
        BluetoothAdapter.getDefaultAdapter().enable();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(app).getNextStartedService());
    }
}
