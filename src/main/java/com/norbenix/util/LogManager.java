/*
 * A process-wide singleton filters lines by a level and appends them with a timestamp to a log
 * file under the external storage root; the level is WARN until setLevel changes it.
 */
package com.norbenix.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes the debug log lines at or above the level set to a file in the app folder on external
 * storage.
 */
public final class LogManager {
    public static String logFileName = "bluedun.log";
    private static LogManager instance = null;
    private LogLevel level = LogLevel.WARN;

    private LogManager() {
    }

    public static synchronized LogManager getInstance(Context context) {
        if (instance == null) {
            instance = new LogManager();
        }
        return instance;
    }

    public final void setLevel(LogLevel level) {
        this.level = level;
    }

    public final boolean isEnabled(LogLevel logLevel) {
        // With level WARN, ERROR compares as 1 and passes while INFO compares as -1 and is
        // dropped.
        return logLevel.compareTo(level) >= 0;
    }

    public final synchronized void write(LogLevel logLevel, String message) {
        if (!isEnabled(logLevel)) return;
        // The folder is resolved and created on every write, so it is made again if it has gone.
        File appDir = new File(Environment.getExternalStorageDirectory(), "com.norbenix");
        appDir.mkdirs();
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        try (FileWriter out = new FileWriter(new File(appDir, logFileName), true)) {
            // Each line reads timestamp, level name, message; the writer is opened in append mode,
            // so earlier lines stay.
            out.write(date + " " + logLevel + " " + message + "\n");
        } catch (Exception e) {
        }
    }
}
