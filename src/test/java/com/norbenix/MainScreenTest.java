/*
 * Opens BlueDUNActivity in portrait and in landscape and checks that each orientation inflates its
 * own root layout with the same controls and the idle texts: the version line, the OFF status and
 * the start-service label. BlueDUNActivity and BlueDUNService keep static instance and state
 * fields, which the @After hook clears so one test's values never reach the next.
 */
package com.norbenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @After
    public void reset() {
        BlueDUNActivity.instance = null;
        BlueDUNService.instance = null;
        BlueDUNService.state = 0;
    }

    private void opensWith(int rootId) {
        BlueDUNActivity activity = Robolectric.buildActivity(BlueDUNActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(rootId));
        for (int id : new int[] {R.id.btnBluetooth, R.id.btnAbout, R.id.btnPrefs, R.id.btnExit, R.id.txtByteCount,
                R.id.txtConCount, R.id.txtTimeCount, R.id.bar_level_drawable_viewS, R.id.bar_level_drawable_viewR}) {
            assertNotNull(activity.findViewById(id));
        }
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.txtVersion)).getText().toString());
        // On a fresh start the status shows OFF_MSG and the button offers to start the service.
        assertEquals(activity.getString(R.string.OFF_MSG), ((TextView) activity.findViewById(R.id.txtStatus)).getText().toString());
        assertEquals(activity.getString(R.string.startService), activity.bluetoothButton.getText().toString());
    }

    @Test
    public void opensInPortrait() {
        opensWith(R.id.MainLayoutP);
    }

    @Test
    public void opensInLandscape() {
        // The +land qualifier makes Robolectric pick landscape resources, so the root must be
        // MainLayoutL rather than MainLayoutP.
        RuntimeEnvironment.setQualifiers("+land");
        opensWith(R.id.MainLayoutL);
    }
}
