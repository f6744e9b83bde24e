/*
 * Holds the application context in a static field set in onCreate, so the static preference
 * getters work from anywhere once the application has been created.
 */
package com.norbenix.util;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The application: keeps its context for the code that runs outside an activity, and reads the
 * settings that SetPreferences writes.
 */
public class Settings2 extends Application {
    private static Context context = null;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static boolean getBoolean(String key, boolean defValue) {
        // Every call looks up the default shared preferences again, so a value just committed
        // elsewhere is seen.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defValue);
    }

    public static String getString(String key, String defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
    }

    /** Whether the device has a Bluetooth adapter. */
    public static boolean isSupported() {
        // A device without Bluetooth hardware has no default adapter, so null means unsupported.
        return BluetoothAdapter.getDefaultAdapter() != null;
    }
}
