/*
 * A singleton over the app's default shared preferences, with typed get, put and remove calls.
 * Each getter returns its default when the key is missing. Each put uses apply, so a read right
 * after sees the new value while the disk write happens in the background.
 */
package com.cytetia.pokertime.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's flags and per-table and per-hand values, kept in the default shared preferences.
 */
public class SharedPrefsHelper {

    private static SharedPrefsHelper instance;
    private final SharedPreferences settings;

    private SharedPrefsHelper(Context context) {
        // The application context is used, so the singleton does not hold on to whichever activity
        // created it.
        settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static synchronized SharedPrefsHelper getInstance(Context context) {
        if (instance == null) {
            instance = new SharedPrefsHelper(context);
        }
        return instance;
    }

    public boolean GetBooleanFromSharedPrefs(String name, boolean defaultValue) {
        return settings.getBoolean(name, defaultValue);
    }

    public void PutBooleanInSharedPrefs(String name, boolean value) {
        settings.edit().putBoolean(name, value).apply();
    }

    public int GetIntFromSharedPrefs(String name, int defaultValue) {
        return settings.getInt(name, defaultValue);
    }

    public void PutIntInSharedPrefs(String name, int value) {
        settings.edit().putInt(name, value).apply();
    }

    public String GetStringFromSharedPrefs(String name, String defaultValue) {
        return settings.getString(name, defaultValue);
    }

    public void PutStringInSharedPrefs(String name, String value) {
        settings.edit().putString(name, value).apply();
    }

    /**
     * After removal, the next Get call returns its default.
     */
    public void ClearValue(String name) {
        settings.edit().remove(name).apply();
    }
}
