/*
 * Opens the settings screen from the diary's drawer, taps preferences in the PreferenceFragment's
 * list the way a user would, and checks that the values read elsewhere through SyncSettings,
 * ErrorReporter and CalendarViewModel follow each change. openSettings takes the intent the diary
 * started for a result and builds the settings activity from it. click finds a preference's row in
 * the list, performs the item click and settles pending work. The first test also passes the
 * settings result back to the diary and checks that a sync starts there.
 */
package com.syrato.diary.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.syrato.diary.DiaryActivity;
import com.syrato.diary.R;
import com.syrato.diary.StartTest;

import java.util.Calendar;

import app.cache.check.ErrorReporter;
import com.syrato.libcalendar.CalendarViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 21: the drawer's Settings entry opens the settings screen, which shows every preference the
 * code reads, and each change reaches the code that reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<DiarySettingsActivity> openSettings(ActivityController<DiaryActivity> diary) {
        ShadowActivity.IntentForResult request = shadowOf(diary.get()).getNextStartedActivityForResult();
        // The diary must start settings for a result with request code 4; the same intent is later
        // handed back with the result.
        assertEquals(4, request.requestCode);
        assertEquals(DiarySettingsActivity.class.getName(), request.intent.getComponent().getClassName());
        // Moves the diary to the background while settings is on top; restart().resume() brings it
        // back later.
        diary.pause().stop();
        return Robolectric.buildActivity(DiarySettingsActivity.class, request.intent).setup();
    }

    private static PreferenceFragment fragment(ActivityController<DiarySettingsActivity> settings) {
        // Looked up by tag, so it returns null if the fragment was added under another tag, and
        // later calls on it would then throw.
        return (PreferenceFragment) settings.get().getFragmentManager().findFragmentByTag("com.syrato.settings_fragment");
    }

    /** Clicks the preference in the screen's list, as the user taps it. */
    private static void click(PreferenceFragment fragment, String key) throws Exception {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        Preference preference = fragment.findPreference(key);
        for (int i = 0; i < list.getCount(); i++) {
            // Compared by identity, because the list's items are the Preference objects
            // themselves; the match gives the row position that performItemClick needs.
            if (list.getItemAtPosition(i) == preference) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                StartTest.settle();
                return;
            }
        }
        // Reached only when no row in the list holds the preference.
        fail(key + " is not on the settings screen");
    }

    @Test
    public void everyChangeReachesTheCodeThatReadsIt() throws Exception {
        ActivityController<DiaryActivity> diary = StartTest.openDiary();
        StartTest.clickDrawerEntry(diary.get(), R.id.menu_settings);
        // Signs an account in before the settings screen is built; the other test skips this step
        // and finds "sync now" disabled.
        GoogleSignIn.getSignedInAccountFromIntent(GoogleSignIn.createResultIntent(null, "reader@example.com"));
        ActivityController<DiarySettingsActivity> settings = openSettings(diary);
        PreferenceFragment screen = fragment(settings);

        String autoSync = app.getString(R.string.pref_key_sync_automatically);
        String reporting = app.getString(R.string.pref_key_error_reporting);
        String firstDay = app.getString(com.syrato.libcalendar.ResourceIdGroupB.firstDayOfWeekKey);
        assertTrue(screen.findPreference(autoSync) instanceof CheckBoxPreference);
        assertTrue(screen.findPreference(reporting) instanceof CheckBoxPreference);
        assertTrue(screen.findPreference(firstDay) instanceof ListPreference);
        Preference sync = screen.findPreference(app.getString(R.string.pref_key_sync));
        assertTrue(sync instanceof SyncDialogPreference);
        assertTrue(sync.isEnabled());
        // No sync has run yet, so the summary reports never.
        assertEquals("Last sync: never", screen.findPreference(autoSync).getSummary().toString());

        // Automatic sync starts out on, and one click on its checkbox turns it off.
        assertTrue(SyncSettings.isAutoSyncEnabled(app));
        click(screen, autoSync);
        assertFalse(SyncSettings.isAutoSyncEnabled(app));

        click(screen, reporting);
        // With reporting now off, a report leaves no "message" entry in the error_reporter
        // preferences.
        ErrorReporter.report("201801011200");
        assertFalse(app.getSharedPreferences("error_reporter", 0).contains("message"));

        assertEquals(Calendar.SUNDAY, CalendarViewModel.getFirstDayOfWeek(app));
        click(screen, firstDay);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        StartTest.settle();
        assertEquals(Calendar.MONDAY, CalendarViewModel.getFirstDayOfWeek(app));
        assertEquals("Monday", screen.findPreference(firstDay).getSummary().toString());

        // "sync now" closes the settings; back in the diary the request starts a sync, though
        // automatic sync is off
        click(screen, app.getString(R.string.pref_key_sync));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartTest.settle();
        assertTrue(settings.get().isFinishing());
        ShadowActivity result = shadowOf(settings.get());
        // Hands the settings activity's result code and intent to the diary as the result of the
        // original request.
        shadowOf(diary.get()).receiveResult(settings.getIntent(), result.getResultCode(), result.getResultIntent());
        diary.restart().resume();
        StartTest.settle();
        // Both sync views show, although automatic sync is off.
        assertEquals(View.VISIBLE, diary.get().findViewById(R.id.sync_progress_container).getVisibility());
        assertEquals(View.VISIBLE, diary.get().findViewById(R.id.sync_status_container).getVisibility());
        // Returns false here, so no sync request is left for a later call.
        assertFalse(SyncSettings.consumeSyncRequest(app));
    }

    @Test
    public void syncNowIsOffWhileNoAccountIsSignedIn() throws Exception {
        ActivityController<DiaryActivity> diary = StartTest.openDiary();
        StartTest.clickDrawerEntry(diary.get(), R.id.menu_settings);
        PreferenceFragment screen = fragment(openSettings(diary));
        Preference sync = screen.findPreference(app.getString(R.string.pref_key_sync));
        assertFalse(sync.isEnabled());
        // The summary says no account is signed in.
        assertEquals(app.getString(R.string.sync_status_not_signed_in), sync.getSummary().toString());
    }
}
