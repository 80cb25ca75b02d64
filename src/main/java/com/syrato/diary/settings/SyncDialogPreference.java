/*
 * Confirmation dialog preference whose positive button stores a sync-request flag as true and
 * closes the hosting activity; SyncSettings.consumeSyncRequest reads and removes the same key.
 */
package com.syrato.diary.settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.syrato.diary.R;

public class SyncDialogPreference extends DialogPreference {

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SyncDialogPreference(Context context) {
        super(context);
    }

    public SyncDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SyncDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SyncDialogPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // apply() writes to disk in the background while the new value is readable at once;
            // the cast below needs the preference's context to be an Activity, or the click throws
            // ClassCastException.
            getSharedPreferences().edit()
                    .putBoolean(getContext().getString(R.string.pref_key_sync_request), true)
                    .apply();
            ((Activity) getContext()).finish();
        }
    }

}
