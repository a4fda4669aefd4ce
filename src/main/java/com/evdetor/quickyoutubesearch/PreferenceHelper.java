/*
 * Thin static wrappers over the default SharedPreferences for string and boolean values. Each call
 * fetches the preferences anew from the given context, and a key not yet stored yields the
 * caller's default.
 */
package com.evdetor.quickyoutubesearch;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads and writes single values in the app's default preferences.
 */
public class PreferenceHelper {

    public static String getStringPref(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    public static void putStringPref(Context context, String key, String value) {
        // apply writes to disk in the background, so the new value can be read at once from memory
        // but may not be saved yet.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static boolean getBooleanPref(Context context, String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }

    public static void putBooleanPref(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }
}
