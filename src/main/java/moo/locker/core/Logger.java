package moo.locker.core;

import android.util.Log;

public class Logger {

    private static final String TAG = "MooLocker";

    public static void debug(String message) {
        if (AppCore.DEBUG) Log.d(TAG, message);
    }

    public static void log(String message) {
        if (AppCore.DEBUG) Log.v(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
