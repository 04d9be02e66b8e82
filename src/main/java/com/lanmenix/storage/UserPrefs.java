/*
 * Thin wrapper over PrefsStore that binds one preference key at construction for getValue and
 * setValue, plus fixed accessors for the userName entry.
 */
package com.lanmenix.storage;

import android.content.Context;

public class UserPrefs {

    private PrefsStore store;
    /**
     * Set only by the two-argument constructor; getValue and setValue pass it on unchanged.
     */
    private String key;

    public UserPrefs(Context context) {
        store = new PrefsStore(context);
    }

    public UserPrefs(Context context, String key) {
        this(context);
        this.key = key;
    }

    public String getValue() {
        return store.getValue(key);
    }

    public void setValue(String value) {
        store.setValue(key, value);
    }

    public String getUserName() {
        return store.getString("userName");
    }

    public void setUserName(String userName) {
        store.putString("userName", userName);
    }
}
