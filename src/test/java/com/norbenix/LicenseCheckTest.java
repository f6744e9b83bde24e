/*
 * Drives the LicenseCheck activity under Robolectric to the licence-refused dialog and checks what
 * each button does. The negative button only finishes the activity, while the positive one opens
 * the store page for the package and then finishes. The main looper is idled after each step, so
 * posted dialog and click work has run before the asserts.
 */
package com.norbenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckTest {

    /**
     * The activity is handed back through the one-slot array because the method returns the
     * dialog, which is taken as the latest one Robolectric recorded.
     */
    private AlertDialog launch(LicenseCheck[] out) {
        out[0] = Robolectric.buildActivity(LicenseCheck.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void refusedLicenceShowsDialogAndExitCloses() {
        LicenseCheck[] activity = new LicenseCheck[1];
        AlertDialog dialog = launch(activity);
        assertEquals("Application Not Licensed", shadowOf(dialog).getTitle().toString());
        // No other activity is started until a button is pressed.
        assertEquals(null, shadowOf(activity[0]).getNextStartedActivity());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity[0].isFinishing());
    }

    @Test
    public void buyAppOpensStorePage() {
        LicenseCheck[] activity = new LicenseCheck[1];
        AlertDialog dialog = launch(activity);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity[0]).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.norbenix", intent.getDataString());
        assertTrue(activity[0].isFinishing());
    }
}
