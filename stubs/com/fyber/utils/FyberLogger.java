// Stand-in for the Fyber SDK's FyberLogger: writes to Logcat.
package com.fyber.utils;

import android.util.Log;

public class FyberLogger {

    public static boolean isLogging() {
        return true;
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void logException(String tag, String message, Exception exception) {
        Log.e(tag, message, exception);
    }
}
