/*
 * Settings screen built from R.xml.settings. Once its fragment is ready, it refreshes two sync
 * entries: the sync entry is enabled only while a Google account is signed in, and the
 * automatic-sync entry's summary shows when the last sync succeeded.
 */
package com.syrato.diary.settings;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.format.DateUtils;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.syrato.diary.R;
import com.syrato.diary.sync.SyncController;
import com.syrato.settings.SettingsActivity;

public class DiarySettingsActivity extends SettingsActivity {

    public static Intent createIntent(Context context) {
        return createIntent(context, DiarySettingsActivity.class, R.xml.settings);
    }

    @Override
    public void onFragmentReady(PreferenceFragment fragment) {
        super.onFragmentReady(fragment);
        Preference syncPreference = fragment.findPreference(getString(R.string.pref_key_sync));
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        if (account != null) {
            syncPreference.setEnabled(true);
            // A null summary removes the not-signed-in text when an account is present.
            syncPreference.setSummary(null);
        } else {
            syncPreference.setEnabled(false);
            syncPreference.setSummary(R.string.sync_status_not_signed_in);
        }
        long syncSuccessTime = SyncController.getSyncSuccessTime(this);
        // A stored time of 0 means no sync has succeeded yet and shows the never text; any other
        // value is shown as a date and time in the device's format.
        String syncText = syncSuccessTime != 0 ?
                DateUtils.formatDateTime(this, syncSuccessTime, DateUtils.FORMAT_SHOW_DATE |
                        DateUtils.FORMAT_SHOW_TIME) : getString(R.string.sync_status_last_sync_never);
        Preference syncAutomaticallyPreference = fragment.findPreference(getString(R.string.pref_key_sync_automatically));
        syncAutomaticallyPreference.setSummary(getString(R.string.sync_status_last_sync, syncText));
    }

}
