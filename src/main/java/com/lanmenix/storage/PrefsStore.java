package com.lanmenix.storage;

import android.content.Context;

/**
 * Name/value pairs kept in the database through DbStore: server replies (getValue, setValue)
 * and user values (getString, putString).
 */
class PrefsStore {

    private static final String[] FIELDS = {"name", "value"};

    private final Context context;

    PrefsStore(Context context) {
        this.context = context;
    }

    String getValue(String key) {
        return DbStore.getInstance().queryField(context, "reply", FIELDS, key);
    }

    void setValue(String key, String value) {
        DbStore.getInstance().saveValues(context, "reply", FIELDS, new String[]{key, value});
    }

    String getString(String name) {
        return DbStore.getInstance().queryField(context, "user", FIELDS, name);
    }

    void putString(String name, String value) {
        DbStore.getInstance().saveValues(context, "user", FIELDS, new String[]{name, value});
    }
}
