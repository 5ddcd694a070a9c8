/*
 * Static getters and setters over the app's default shared preferences, using the context held by
 * AppData.
 */
package me.imid.common.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import me.imid.common.data.AppData;

/**
 * Reads and writes the default shared preferences of the application context. Writes are
 * committed at once.
 */
public class PreferenceUtils {

    /**
     * Looked up on every call rather than cached, so the class holds no state of its own.
     */
    private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(AppData.getContext());
    }

    public static String getPrefString(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    public static void setPrefString(String key, String value) {
        // commit writes synchronously and blocks the calling thread until the value is on disk.
        getPreferences().edit().putString(key, value).commit();
    }

    public static boolean getPrefBoolean(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    public static void setPrefBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).commit();
    }

    public static void removePreference(String key) {
        // Removing a key that is not stored changes nothing, and later reads return the caller's
        // default.
        getPreferences().edit().remove(key).commit();
    }
}
