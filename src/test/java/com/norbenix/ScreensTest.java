/*
 * Robolectric tests of the main BlueDUNActivity screen. Each test opens a fresh activity through
 * open() and drives it by clicks, key events or DialUpClient.setPref. It then checks colors,
 * dialogs and the services started or stopped. BlueDUNActivity and BlueDUNService keep static
 * fields that outlive a single test, so reset() clears them after every test. The private helpers
 * read the status text color, the layout background color and, by reflection, one entry of a
 * gauge's private shades array.
 */
package com.norbenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.norbenix.layout.EclipseLevelDrawable;
import com.norbenix.layout.SetPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;


/** The main screen, its dialogs and its settings. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Set only by open(), so it stays null in tests that never open the main screen; reset()
     * checks for that before touching it.
     */
    private BlueDUNActivity activity;

    private BlueDUNActivity open() {
        // setup() takes the activity through create, start and resume. Idling the main looper
        // afterwards runs whatever those steps posted, so the screen is complete before a test
        // reads it.
        activity = Robolectric.buildActivity(BlueDUNActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @After
    public void reset() {
        // Only the activity this test opened has its flag cleared. The static fields below are
        // shared by every test in the run, and without this reset one test's connection or stop
        // request would carry into the next.
        if (activity != null) activity.exitOnDestroy = false;
        BlueDUNActivity.instance = null;
        BlueDUNActivity.connectTask = null;
        BlueDUNService.instance = null;
        BlueDUNService.state = 0;
        BlueDUNService.stopRequested = false;
    }

    private int textColor() {
        return ((TextView) activity.findViewById(R.id.txtStatus)).getCurrentTextColor();
    }

    private int background() {
        return ((ColorDrawable) activity.findViewById(R.id.MainLayoutP).getBackground()).getColor();
    }

    /**
     * Returns entry 14 of the private shades array of the view with the given id. Any reflection
     * failure, such as a renamed field, is rethrown unchecked so the test fails instead of passing
     * silently.
     */
    private int shade(int id) {
        try {
            java.lang.reflect.Field f = EclipseLevelDrawable.class.getDeclaredField("shades");
            f.setAccessible(true);
            return ((int[]) f.get(activity.findViewById(id)))[14];
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void colorsFollowTheSettingsAtOnce() {
        // The left color is stored before the screen opens, so the first checks cover the colors
        // read at start: white text on black by default. The later setPref calls are made with the
        // screen already open, and the checks right after them show the screen updates without
        // being reopened.
        DialUpClient.setPref("LeftLevelColor", Color.GREEN);
        open();
        assertEquals(Color.WHITE, textColor());
        assertEquals(Color.BLACK, background());
        assertEquals(Color.GREEN, shade(R.id.bar_level_drawable_viewS));
        // With BlackColor on, the status and settings texts turn black and the background turns
        // white.
        DialUpClient.setPref("BlackColor", true);
        assertEquals(Color.BLACK, textColor());
        assertEquals(Color.BLACK, ((TextView) activity.findViewById(R.id.txtPrefs)).getCurrentTextColor());
        assertEquals(Color.WHITE, background());
        DialUpClient.setPref("RightLevelColor", Color.YELLOW);
        assertEquals(Color.YELLOW, shade(R.id.bar_level_drawable_viewR));
    }

    @Test
    public void levelColorsFromTheSeekBarsDrawOpaque() throws ReflectiveOperationException {
        // The values carry no alpha byte, as the seek bars give them. The gauge must make them
        // opaque, so 0x00FF00 comes back as 0xFF00FF00 and 0x222222 becomes the right gauge's
        // fallbackColor 0xFF222222.
        DialUpClient.setPref("LeftLevelColor", 0x00FF00);
        DialUpClient.setPref("BgLevelColor", 0x222222);
        open();
        assertEquals(0xFF00FF00, shade(R.id.bar_level_drawable_viewS));
        java.lang.reflect.Field fallback = EclipseLevelDrawable.class.getDeclaredField("fallbackColor");
        fallback.setAccessible(true);
        assertEquals(0xFF222222, fallback.get(activity.findViewById(R.id.bar_level_drawable_viewR)));
    }

    @Test
    public void settingsOpenFromButtonTextAndMenuKey() {
        open();
        // Each of the three openers must start SetPreferences. getNextStartedActivity takes the
        // intent off the queue, so each pass sees only the start caused by its own opener.
        for (Runnable opener : new Runnable[] {
                () -> activity.findViewById(R.id.btnPrefs).performClick(),
                () -> activity.findViewById(R.id.txtPrefs).performClick(),
                () -> activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))}) {
            opener.run();
            assertEquals(SetPreferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void settingsScreenHoldsEveryKey() {
        // SetPreferences is built on its own, without the main screen.
        SetPreferences prefs = Robolectric.buildActivity(SetPreferences.class).setup().get();
        for (String key : new String[] {"Autostart", "AutostartBT", "Reconnect", "Discoverable", "SkipInternetTest",
                "BTInsecureSocket", "TurnOffBT", "ModemCompatibility", "EscapeIPFrames", "BackGround", "BlackColor",
                "DebugLogger", "FileDebugLogger", "BT_Channel", "DebugLevel", "LeftLevelColor", "RightLevelColor",
                "BgLevelColor", "BackGroundFileP", "BackGroundFileL", "DebugMail"}) {
            // The key is passed as the failure message, so a failure names the missing preference.
            assertNotNull(key, prefs.findPreference(key));
        }
        // These two must also be enabled, not merely present.
        assertTrue(prefs.findPreference("Autostart").isEnabled());
        assertTrue(prefs.findPreference("BackGroundFileL").isEnabled());
    }

    @Test
    public void aboutDialogShowsNameEmailAndLink() {
        open();
        activity.findViewById(R.id.txtAbout).performClick();
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals("BlueDUN - Version 1.0", shadowOf(about).getTitle().toString());
        String text = ((TextView) about.findViewById(R.id.AboutText)).getText().toString();
        assertTrue(text.contains(BlueDUNActivity.aboutName) && text.contains(BlueDUNActivity.contactEmail));
        assertEquals(BlueDUNActivity.websiteUrl, ((TextView) about.findViewById(R.id.LinkText)).getText().toString());
        // The trial line must be GONE, so it takes no space in the dialog.
        assertEquals(View.GONE, about.findViewById(R.id.AboutTrial).getVisibility());
        about.findViewById(R.id.OKButton).performClick();
        assertFalse(about.isShowing());
    }

    @Test
    public void exitAsksAndNoStays() {
        open();
        activity.findViewById(R.id.btnExit).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.QUIT_MSG), shadowOf(dialog).getMessage().toString());
        // Pressing No must leave the activity running with exitOnDestroy still false. The looper
        // is idled first so that anything the click posted has run before the checks.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertFalse(activity.exitOnDestroy);
    }

    @Test
    public void exitYesStopsTheServiceAndCloses() {
        open();
        // A created service is set as the instance, so Yes has a service to stop. txtExit is
        // clicked here instead of btnExit to show that the text opens the same question.
        BlueDUNService.instance = Robolectric.buildService(BlueDUNService.class).create().get();
        activity.findViewById(R.id.txtExit).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Yes records a stop of BlueDUNService, sets stopRequested and exitOnDestroy, and finishes
        // the activity.
        assertEquals(BlueDUNService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(BlueDUNService.stopRequested);
        assertTrue(activity.exitOnDestroy);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void autostartStartsTheServiceWhenTheScreenOpens() {
        // Autostart is stored before the screen opens, so the start is triggered by opening the
        // screen. The start is waited for rather than checked at once, since it may come after
        // open() returns.
        DialUpClient.setPref("Autostart", true);
        DialUpClient.setPref("SkipInternetTest", true);
        DialUpClient.setPref("Discoverable", false);
        open();
        DialUpClient.waitFor("the service start", () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null);
    }

    @Test
    public void alertsShowOneAtATime() {
        open();
        // Both alerts are requested before the looper runs. After idling, the latest dialog is
        // still the first one, so the second does not replace it. Its empty title is replaced by
        // the POPMSG_TITLE string.
        activity.showAlert("", "first");
        activity.showAlert("", "second");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("first", shadowOf(shown).getMessage().toString());
        assertEquals(activity.getString(R.string.POPMSG_TITLE), shadowOf(shown).getTitle().toString());
        // A third alert, requested after the looper has run, becomes the latest dialog and keeps
        // the title it was given.
        activity.showAlert("Title", "third");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("third", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("Title", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
