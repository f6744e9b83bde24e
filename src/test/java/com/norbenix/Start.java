/*
 * Launches LicenseCheck under Robolectric as Android would and idles the main looper. It then
 * prints the title, message and both button labels of the alert shown. main runs this test through
 * JUnitCore and exits with 0 on success, 1 otherwise.
 */
package com.norbenix;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start on its host: launches the launcher activity as Android would and prints what
 * the screen then shows. Run with: mvn -q test-compile exec:java
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launch() {
        Robolectric.buildActivity(LicenseCheck.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is cast to AlertDialog, because the button labels are read through
        // getButton.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        System.out.println("LicenseCheck shows: " + shadowOf(dialog).getTitle());
        System.out.println("  " + shadowOf(dialog).getMessage());
        System.out.println("  [" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "] ["
                + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]");
    }

    public static void main(String[] args) {
        System.exit(new JUnitCore().run(Start.class).wasSuccessful() ? 0 : 1);
    }
}
