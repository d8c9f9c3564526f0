/*
 * Typed get and put calls over one private SharedPreferences file. The constructor assigns a
 * static field, so every instance reads and writes the same file, and no method works before the
 * first instance is built. Each put, remove and clear uses apply, which updates the in-memory
 * values at once and writes to disk in the background.
 */
package torvito.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * Shared preferences util for better management on shared preferences
 */

public class SharedPreferencesUtil {

    /**
     * Shared by all instances and reassigned by each constructor call; null until the first
     * instance exists.
     */
    private static SharedPreferences pref;

    /**
     * All instances read and write the same private "MOOCASH" file.
     */
    public SharedPreferencesUtil(Context context) {
        pref = context.getSharedPreferences("MOOCASH", Context.MODE_PRIVATE);
    }

    public void putLong(String key, long value) {
        pref.edit().putLong(key, value).apply();
    }

    public void putInt(String key, int value) {
        pref.edit().putInt(key, value).apply();
    }

    public void putString(String key, String value) {
        pref.edit().putString(key, value).apply();
    }

    public void putStringSet(String key, Set<String> value) {
        pref.edit().putStringSet(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        pref.edit().putBoolean(key, value).apply();
    }

    public long getLong(String key, long defaultValue) {
        return pref.getLong(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return pref.getInt(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return pref.getBoolean(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return pref.getString(key, defaultValue);
    }

    public Set<String> getStringSet(String key, Set<String> defaultValue) {
        return pref.getStringSet(key, defaultValue);
    }

    public void clear() {
        // Removes every key in the file, including keys that other code wrote to it directly.
        pref.edit().clear().apply();
    }

    public void remove(String key) {
        pref.edit().remove(key).apply();
    }
}
