package com.qualavel;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Ints kept in the app's private SharedPreferences file of the given name, so they outlive the
 * process. A key never saved reads 0.
 */
final class SharedPrefs {

    private final SharedPreferences _prefs;

    public SharedPrefs(Context context, String name) {
        _prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public int getInt(String key) {
        return _prefs.getInt(key, 0);
    }

    public void saveInt(String key, int value) {
        _prefs.edit().putInt(key, value).commit();
    }
}
