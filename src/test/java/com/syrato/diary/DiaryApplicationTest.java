package com.syrato.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;

import app.cache.check.ErrorReporter;
import app.cache.check.Preconditions;

import com.syrato.dialogs.DialogTheme;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the application the manifest names starts in release mode with reporting and the dialog theme. */
@RunWith(RobolectricTestRunner.class)
public class DiaryApplicationTest {

    @Test
    public void startArmsErrorReportingOnceAndSetsTheDialogTheme() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof DiaryApplication);

        // release mode, for good: logged exceptions are reported
        assertFalse(Preconditions.isDebugMode());
        // Debug mode can no longer be switched on: the call throws, so release mode holds for the
        // rest of the process.
        assertThrows(UnsupportedOperationException.class, () -> Preconditions.setDebugMode(Boolean.TRUE));

        // the reporter is installed, and only once (the failed check is not reported: opted out)
        String key = app.getString(R.string.pref_key_error_reporting);
        // commit, not apply, so the opt-out is written before init reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, false).commit();
        // A second init fails with AssertionError, which shows the reporter was already installed
        // at start.
        assertThrows(AssertionError.class, () -> ErrorReporter.init(app, key));

        // The builder's context carries the dialog theme, whose resource id must be the app's
        // AlertDialog style.
        ContextThemeWrapper dialogContext = (ContextThemeWrapper) DialogTheme.newBuilder(app).getContext();
        assertEquals(R.style.AlertDialog, dialogContext.getThemeResId());
    }
}
