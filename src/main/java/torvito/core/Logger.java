package torvito.core;

import android.util.Log;

public class Logger {
    private static final String TAG = "torvito";

    public static void log(String message) {
        Log.v(TAG, String.valueOf(message));
    }

    public static void debug(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void info(String message) {
        Log.i(TAG, String.valueOf(message));
    }
}
