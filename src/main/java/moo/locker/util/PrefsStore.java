package moo.locker.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {

    /**
     * Static, so each new instance rebinds the shared field, and every instance reads the same
     * file.
     */
    private static SharedPreferences prefs;

    public PrefsStore(Context context) {
        prefs = context.getSharedPreferences("MOOLOCKER", Context.MODE_PRIVATE);
    }

    public void putInt3(String key, int value) {
        // apply writes to disk asynchronously, but the getters see the new value immediately.
        prefs.edit().putInt(key, value).apply();
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

}
