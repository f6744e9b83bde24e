/*
 * Robolectric tests for files in the app folder on a temporary external storage root: a picked
 * picture travels from the Images provider through SetPreferences into a copy that the main screen
 * shows cropped to its size, and NetUtil.log lines reach the log file or standard output by level,
 * after which the mail preference either sends the log file or shows a toast that there is none.
 */
package com.norbenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.provider.MediaStore;

import com.norbenix.layout.SetPreferences;
import com.norbenix.util.LogLevel;
import com.norbenix.util.LogManager;
import com.norbenix.util.NetUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;

/** The background picture and the debug log, both in the app folder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilesTest {
    /**
     * The app folder under the fresh storage root, where the tests look for files.
     */
    private File appDir;

    /** Answers a picked image's content URI with its file, as the media store does. */
    public static class Images extends ContentProvider {
        /**
         * Path of the real image file that each query answers with.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Every query, whatever the URI or projection, gets one row with the file path in the
            // DATA column.
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            c.addRow(new Object[] {path});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void storage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each test gets a new temporary root, so no log or picture carries over.
        File root = Files.createTempDirectory("sdcard").toFile();
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        appDir = new File(root, "com.norbenix");
    }

    @After
    public void reset() {
        // Static logging switches and the activity instance outlive a test, so they are reset
        // here.
        NetUtil.logTestResults = false;
        NetUtil.redirectLog = false;
        BlueDUNActivity.instance = null;
    }

    @Test
    public void pickedPictureIsCroppedToTheScreenAndShown() throws Exception {
        File picture = File.createTempFile("picked", ".png");
        // A 900 by 1200 picture written as a real PNG file for the provider to point at.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(900, 1200, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(image, "png", picture);
        Images.path = picture.getPath();
        // The authority matches the content URI handed to onActivityResult below.
        Robolectric.setupContentProvider(Images.class, "com.norbenix.test.images");
        DialUpClient.setPref("BackGround", true);
        // The main activity is built first, and its background is checked at the end without
        // rebuilding it.
        BlueDUNActivity main = Robolectric.buildActivity(BlueDUNActivity.class).setup().get();

        SetPreferences prefs = Robolectric.buildActivity(SetPreferences.class).setup().get();
        Preference pick = prefs.findPreference("BackGroundFileP");
        // The click is invoked through the listener directly, as a tap on the preference would.
        pick.getOnPreferenceClickListener().onPreferenceClick(pick);
        Intent asked = shadowOf(prefs).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, asked.getAction());
        // The picker's answer is fed back by hand with request code 1 and the provider's URI.
        prefs.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.norbenix.test.images/1")));

        File copy = new File(appDir, BlueDUNActivity.portraitBackgroundFile);
        assertTrue(copy.exists());
        android.util.DisplayMetrics screen = main.getResources().getDisplayMetrics();
        android.graphics.Bitmap shown = ((BitmapDrawable) main.findViewById(R.id.MainLayoutP).getBackground()).getBitmap();
        // The shown bitmap is one pixel narrower and shorter than the screen's metrics.
        assertEquals(screen.widthPixels - 1, shown.getWidth());
        assertEquals(screen.heightPixels - 1, shown.getHeight());
    }

    @Test
    public void logLinesAtOrAboveTheLevelGoToTheLogFileAndAreMailed() throws Exception {
        DialUpClient.setPref("DebugLogger", true);
        DialUpClient.setPref("DebugLevel", "WARN");
        // loadPreferences applies the logger settings just stored before any line is logged.
        BlueDUNService.loadPreferences();
        NetUtil.log("a warning that is long enough to pass the size the mailer asks of a log file ........", LogLevel.WARN);
        NetUtil.log("some information", LogLevel.INFO);
        String log = new String(Files.readAllBytes(new File(appDir, LogManager.logFileName).toPath()));
        assertTrue(log.contains("WARN a warning"));
        // INFO is below WARN, so that line never reaches the file.
        assertFalse(log.contains("some information"));

        SetPreferences prefs = Robolectric.buildActivity(SetPreferences.class).setup().get();
        Preference mail = prefs.findPreference("DebugMail");
        mail.getOnPreferenceClickListener().onPreferenceClick(mail);
        Intent sent = shadowOf(prefs).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        // The mail goes to the app's contact address, with the log file as its first attachment.
        assertEquals(BlueDUNActivity.contactEmail, sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        ArrayList<Uri> files = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.fromFile(new File(appDir, LogManager.logFileName)), files.get(0));
    }

    @Test
    public void withoutAFileTheLogGoesToStandardOutputAndMailingFindsNothing() {
        DialUpClient.setPref("DebugLogger", true);
        // File logging is off, so log lines go to standard output instead.
        DialUpClient.setPref("FileDebugLogger", false);
        DialUpClient.setPref("DebugLevel", "INFO");
        BlueDUNService.loadPreferences();
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // System.out is swapped for a buffer and restored in finally, so a failing log call cannot
        // leave it redirected.
        System.setOut(new PrintStream(captured));
        try {
            NetUtil.log("shown", LogLevel.INFO);
            NetUtil.log("hidden", LogLevel.DEBUG);
        } finally {
            System.setOut(out);
        }
        // Only the INFO line is printed, with the -BDUN- prefix and a newline; DEBUG is below
        // INFO.
        assertEquals("-BDUN- shown\n", captured.toString());

        SetPreferences prefs = Robolectric.buildActivity(SetPreferences.class).setup().get();
        Preference mail = prefs.findPreference("DebugMail");
        mail.getOnPreferenceClickListener().onPreferenceClick(mail);
        // Idled so that anything the click posted has run before the toast is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // With file logging off and a fresh storage root, there is no log file to send.
        assertEquals(prefs.getString(R.string.NOLOGFILES_MSG), ShadowToast.getTextOfLatestToast());
    }
}
