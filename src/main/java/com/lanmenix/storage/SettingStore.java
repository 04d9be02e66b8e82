package com.lanmenix.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App settings such as the server address ("Flag") and the login status.
 */
public class SettingStore {

    private final SharedPreferences preferences;

    public SettingStore(Context context) {
        preferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
