package app.cache.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Job 35: a logged exception whose upload fails is kept in the errors table. ErrorReporter may be
 * installed once per process and debug mode, once off, stays off, so this class has one test and
 * its own sandbox (class loader): the instrumented package gives it a configuration no other test
 * shares.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "app.cache.check")
public class ErrorReporterTest {

    @Test
    public void aLoggedExceptionIsStoredWhenItsUploadFails() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // init may run once per process, which is why this class has a single test.
        ErrorReporter.init(app, "pref_key_error_reporting");
        // Turned off before the failing check, and it cannot be turned back on in this sandbox.
        Preconditions.setDebugMode(false);

        try {
            // The stored message must start with this text followed by a newline, as asserted
            // below.
            Preconditions.requireTrueWithInfo(false, "201801011200");
        } catch (AssertionError expected) {
            // logged, then thrown
        }

        // The report waits in the preferences until the background upload has failed and the
        // report has been stored.
        SharedPreferences pending = app.getSharedPreferences("error_reporter", Context.MODE_PRIVATE);
        // Polls for up to 500 × 20 ms = 10 s for the pending report to leave the preferences.
        for (int i = 0; i < 500 && pending.contains("message"); i++) {
            Thread.sleep(20);
        }
        assertFalse(pending.contains("message"));

        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                app.getDatabasePath("com.example.util.ErrorReporter.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.query("errors", new String[]{"message", "android_version"}, null, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertTrue(c.getString(0).startsWith("201801011200\n"));
            assertTrue(c.getString(0).contains("AssertionError"));
            // android_version holds Build.VERSION.RELEASE of the platform the report was made on.
            assertEquals(android.os.Build.VERSION.RELEASE, c.getString(1));
        } finally {
            db.close();
        }
    }
}
