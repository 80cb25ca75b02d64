/*
 * Reads sync settings from the default SharedPreferences. consumeSyncRequest is a one-shot read: a
 * true flag is removed as it is returned, so the next call gives false until the flag is set
 * again. isAutoSyncEnabled falls back to a boolean resource when its key has never been written.
 */
package com.syrato.diary.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.syrato.diary.R;

public class SyncSettings {

    public static boolean consumeSyncRequest(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.pref_key_sync_request);
        boolean result = preferences.getBoolean(key, false);
        if (result) {
            preferences.edit().remove(key).apply();
        }
        return result;
    }

    public static boolean isAutoSyncEnabled(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.pref_key_sync_automatically);
        boolean defaultValue = context.getResources().getBoolean(R.bool.pref_default_sync_automatically);
        return preferences.getBoolean(key, defaultValue);
    }
}
