/*
 * Exposes the app's default SharedPreferences through a ContentProvider. A query returns one row
 * of the requested keys, update writes typed values, and delete removes named keys. The uri and
 * selection string are ignored throughout, so every call works on the whole preferences file;
 * delete takes its keys from selectionArgs.
 */
package com.syrato.settings;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.Map;

import app.cache.check.Preconditions;

@SuppressLint("Registered")
public class SettingsProvider extends ContentProvider {

    private SharedPreferences prefs;

    @Override
    public boolean onCreate() {
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // A null projection gives no column names, so null is returned instead of a cursor.
        MatrixCursor cur = null;
        if (projection != null) {
            cur = new MatrixCursor(projection);
            final Map<String, ?> map = prefs.getAll();
            final Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // Keys not in the preferences give a null cell. For example, a projection of theme
                // and sound with only sound=true stored yields the row null, 1.
                Object value = map.get(projection[i]);
                if (value instanceof Boolean) {
                    // booleans are exposed as 1 or 0
                    value = value.equals(Boolean.TRUE) ? 1 : 0;
                }
                row[i] = value;
            }
            cur.addRow(row);
        }

        return cur;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final SharedPreferences.Editor e = prefs.edit();
        // Only String, Boolean, Integer and Long values are handled; any other type, such as a
        // Float, reaches Preconditions.unreachable.
        for (Map.Entry<String, Object> entry : values.valueSet()) {
            final Object value = entry.getValue();
            if (value instanceof String) {
                e.putString(entry.getKey(), (String) value);
            } else if (value instanceof Boolean) {
                e.putBoolean(entry.getKey(), (Boolean) value);
            } else if (value instanceof Integer) {
                e.putInt(entry.getKey(), (Integer) value);
            } else if (value instanceof Long) {
                e.putLong(entry.getKey(), (Long) value);
            } else {
                Preconditions.unreachable();
                throw null;
            }
        }
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        e.apply();
        // The count is the number of values passed in, not the number that actually differed from
        // before.
        return values.size();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final SharedPreferences.Editor e = prefs.edit();
        int count = 0;
        for (String key : selectionArgs) {
            // Only keys that are present are counted, so deleting a and b when only a exists
            // returns 1.
            if (prefs.contains(key)) {
                e.remove(key);
                count++;
            }
        }
        e.apply();
        return count;
    }


}
