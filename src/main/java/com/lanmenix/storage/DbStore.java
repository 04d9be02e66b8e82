/*
 * Package-private singleton for single-column lookups and row upserts on the app's SQLite
 * database; every call opens its own connection through DbOpenHelper and closes it before
 * returning.
 */
package com.lanmenix.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanmenix.util.DbOpenHelper;

class DbStore {

    private DbStore() {

    }

    private SQLiteDatabase openDatabase(Context c, boolean writable) {
        DbOpenHelper h = new DbOpenHelper(c);
        return writable ? h.getWritableDatabase() : h.getReadableDatabase();
    }

    /**
     * fields[0] is the column matched against value and fields[1] the column returned; gives the
     * first matching row's value, or null when no row matches or the column is absent.
     */
    String queryField(Context c, String tableName, String[] fields, String value) {
        SQLiteDatabase db = openDatabase(c, false);
        Cursor cs = db.query(tableName, new String[]{fields[1]}, fields[0] + "=?", new String[]{value}, null, null, null);
        int i = cs.getColumnIndex(fields[1]);
        String ret = null;
        int n = cs.getCount();
        if (i != -1 && n != 0 && cs.moveToFirst())
            ret = cs.getString(i);

        cs.close();
        db.close();
        return ret;
    }

    void saveValues(Context c, String tableName, String fields[], String values[]) {
        SQLiteDatabase db = openDatabase(c, true);
        ContentValues cv = new ContentValues();

        for (int i = 0; i < fields.length; ++i)
            cv.put(fields[i], values[i]);

        // replace inserts a new row or, on a unique-key conflict, deletes the old row and inserts
        // this one; fields and values pair by index, so values needs at least as many entries as
        // fields.
        db.replace(tableName, null, cv);
        db.close();
    }

    /**
     * The holder class defers creating the instance until getInstance first runs, and JVM class
     * initialization creates it only once.
     */
    private static class InstanceHolder {

        private static final DbStore INSTANCE = new DbStore();

    }

    static DbStore getInstance() {
        return InstanceHolder.INSTANCE;
    }
}
