/*
 * Reads and writes typed values in the private "PREFERENCES" store. Every write uses its own
 * editor and apply(), so it is saved in the background without blocking the caller. String lists
 * are flattened to one string joined by SEPARATOR on write and split back on read.
 */
package com.nortevia.cineathome.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Small wrapper over the SharedPreferences "PREFERENCES" (the same store that SettingsActivity
 * writes and BrowserListAdapter2 reads). Lists are kept as one string joined by SEPARATOR.
 */
public class TinyDB {

    private static final String PREFS_NAME = "PREFERENCES";
    private static final String SEPARATOR = "‚‗‚";

    private final SharedPreferences preferences;

    public TinyDB(Context appContext) {
        preferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Stored text, or "" when the key is absent. */
    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    /** Stored list, or an empty list when the key is absent. */
    public ArrayList<String> getListString(String key) {
        String joined = preferences.getString(key, "");
        // An absent key and a stored empty list both read back as an empty list. A list holding
        // one empty string also comes back empty, because it was saved as "".
        if (joined == null || joined.isEmpty()) {
            return new ArrayList<>();
        }
        // Quoting makes the separator match literally. The -1 limit keeps trailing empty items, so
        // ["a", ""] saved as "a" followed by SEPARATOR reads back as two entries.
        return new ArrayList<>(Arrays.asList(joined.split(Pattern.quote(SEPARATOR), -1)));
    }

    public void putListString(String key, ArrayList<String> stringList) {
        StringBuilder sb = new StringBuilder();
        // The separator goes only between items. An item that itself contains SEPARATOR comes back
        // as several items on the next read.
        for (int i = 0; i < stringList.size(); i++) {
            if (i > 0) sb.append(SEPARATOR);
            sb.append(stringList.get(i));
        }
        preferences.edit().putString(key, sb.toString()).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
