/*
 * Collects error messages and sends them as form POSTs to a reporting server. report stores the
 * newest message in a private preferences file and hands it to a single background thread. That
 * thread first retries reports queued in an SQLite table, then uploads the new one, queuing it if
 * either step fails, and finally clears the preferences copy. init must run exactly once before
 * report. On start it resends any message still left in the preferences file, which happens when
 * the process ends before the background work clears it.
 */
package app.cache.check;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.util.Base64;

import app.cache.crypto.CryptoUtils;
import app.cache.provider.RecordBase;
import app.cache.io.StreamUtils;
import app.cache.schema.CreateTableStatement;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ErrorReporter {

    /**
     * Raising this runs onUpgrade, which drops the table and with it every queued report.
     */
    private static final int DB_VERSION = 2;
    /**
     * One thread keeps uploads and database writes in submission order and off the calling thread.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    private static class ErrorsDbHelper extends SQLiteOpenHelper {

        ErrorsDbHelper(Context context) {
            super(context, "com.example.util.ErrorReporter.db", null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(new CreateTableStatement(new ErrorsTable()).toString());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Queued reports are discarded rather than migrated; the table is rebuilt from
            // ErrorsTable.
            db.execSQL("DROP TABLE errors");
            onCreate(db);
        }
    }

    /**
     * Set once by install; report and sendInBackground read it, and install refuses a second one.
     */
    private static ErrorReporter instance;
    /**
     * Holds the application context weakly; each user returns quietly once it has been cleared.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Key of a boolean in the default shared preferences that turns reporting off when false; a
     * missing key means reporting is on.
     */
    private final String prefKey;

    private static byte[] keyBytes() {
        // placeholder for the 16-byte key that decrypts the upload password
        return new byte[16];
    }

    private static String deviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    ErrorReporter(Context context, String prefKey) {
        contextRef = new WeakReference<>(context.getApplicationContext());
        this.prefKey = prefKey;
        Preconditions.requireTrue(prefKey != null);
    }

    public static void init(Context context, String prefKey) {
        ErrorReporter instance = new ErrorReporter(context, prefKey);
        install(context, instance);
    }

    /**
     * Package-visible so a prepared instance can be installed directly; the requireTrue check
     * fails on a second call.
     */
    static void install(Context context, ErrorReporter instance) {
        Preconditions.requireTrue(ErrorReporter.instance == null);
        ErrorReporter.instance = instance;
        final SharedPreferences prefs = context.getSharedPreferences("error_reporter", Context.MODE_PRIVATE);
        // A leftover "message" means the last report never reached the clear in persistReport. It
        // is sent again with its saved time, tagged with the current app version.
        if (prefs.contains("message")) {
            instance.sendInBackground(new ErrorReport(ErrorReporter.instance.appVersion(context),
                    Build.VERSION.RELEASE, new Date(prefs.getLong("time", 0L)), prefs.getString("message", "")));
        }
    }

    private void sendInBackground(final ErrorReport report) {
        instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                instance.persistReport(report);
            }
        });
    }

    /**
     * Throws IllegalStateException before init. Returns without saving when the context is gone or
     * the user has switched reporting off.
     */
    public static void report(String message) {
        if (instance == null)
            throw new IllegalStateException();
        Context context = instance.contextRef.get();
        if (context == null)
            return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!prefs.getBoolean(instance.prefKey, true))
            return;

        ErrorReport report = new ErrorReport(instance.appVersion(context),
                Build.VERSION.RELEASE, new Date(), message);
        // Saved synchronously before queuing, so the message survives if the process dies before
        // the background thread finishes.
        saveLastReport(context, report.message, report.timestamp.getTime());
        instance.sendInBackground(report);
    }

    /**
     * Runs on the executor thread.
     */
    private void persistReport(ErrorReport report) {
        Context context = contextRef.get();
        if (context == null)
            return;
        ErrorsDbHelper dbHelper = new ErrorsDbHelper(context);
        try {
            // The short-circuit order matters. When a queued report fails to send, the new one is
            // not tried and goes straight into the table; otherwise it is uploaded and stored only
            // if that upload fails.
            if (!sendStoredReports(context, dbHelper) || !upload(context, report))
                dbHelper.getWritableDatabase().insert(ErrorsTable.NAME, null, report.toValues());
            // By now the report is either uploaded or queued in the table, so the preferences copy
            // is no longer needed.
            context.getSharedPreferences("error_reporter", Context.MODE_PRIVATE).edit().clear().apply();
        } finally {
            dbHelper.close();
        }
    }

    @SuppressLint("ApplySharedPref")
    private static void saveLastReport(Context context, String message, long time) {
        context.getSharedPreferences("error_reporter", Context.MODE_PRIVATE)
                .edit().putString("message", message).putLong("time", time).commit();
    }

    /**
     * Uploads queued reports and deletes the ones it handled, returning false on the first failed
     * upload or on any database error. Rows from another app version are never sent but still
     * count as handled and are deleted. For example, rows A (current version, sent), B (older
     * version) and C (current version, send fails) leave only C in the table and return false.
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    private boolean sendStoredReports(Context context, ErrorsDbHelper dbHelper) {
        try {
            Cursor cursor = null;
            boolean result = true;
            HashSet<Long> uploaded = new HashSet<>();
            try {
                String appVersion = appVersion(context);
                cursor = dbHelper.getReadableDatabase().query(ErrorsTable.NAME, null, null, null, null, null, null);
                ErrorReport report;
                while (cursor.moveToNext()) {
                    ContentValues values = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, values);
                    report = new ErrorReport(values);
                    if (Objects2.isEqual(report.packageVersion, appVersion) && !upload(context, report)) {
                        result = false;
                        break;
                    } else {
                        uploaded.add(report.id);
                    }
                }
            } catch (Throwable ignored) {
                // a failed read ends the scan; reports collected so far are still deleted
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            // Deletes row by row by _ID. A failure here is caught below and returned as false,
            // leaving the remaining rows queued.
            Iterator<Long> i = uploaded.iterator();
            while (i.hasNext()) {
                long reportId = i.next();
                dbHelper.getWritableDatabase().delete(ErrorsTable.NAME, BaseColumns._ID + " = ?",
                        new String[]{Long.toString(reportId)});
            }
            return result;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Returns the installed versionName, or null when the package lookup fails.
     */
    String appVersion(Context context) {
        String pkgVersion;
        try {
            pkgVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            pkgVersion = null;
        }
        return pkgVersion;
    }

    /**
     * Returns true only when the server answers HTTP 200; any exception while building or sending
     * the request yields false.
     */
    boolean upload(Context context, ErrorReport report) {
        boolean result;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            OutputStreamWriter writer = new OutputStreamWriter(baos);
            try {
                writer.write("package_name=");
                writer.write(URLEncoder.encode(context.getPackageName(), "utf-8"));
                writer.write("&package_version=");
                writer.write(URLEncoder.encode(report.packageVersion, "utf-8"));
                writer.write("&device=");
                writer.write(URLEncoder.encode(deviceModel(), "utf-8"));
                writer.write("&android_version=");
                writer.write(URLEncoder.encode(report.androidVersion, "utf-8"));
                writer.write("&timestamp=");
                // Timestamps are formatted in US medium date-time style, so the server sees one
                // format whatever the device locale.
                writer.write(URLEncoder.encode(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.US)
                        .format(report.timestamp), "utf-8"));
                writer.write("&message=");
                writer.write(URLEncoder.encode(report.message, "utf-8"));
            } finally {
                // Closing the writer flushes its buffered characters into baos, which must happen
                // before toByteArray reads the bytes.
                StreamUtils.closeQuietly(writer);
            }
            byte[] b = baos.toByteArray();
            HttpURLConnection connection = (HttpURLConnection) new URL("https://reports.example/error_reporter/report.php")
                    .openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // The body is fully built before connecting, so its exact length can be sent.
                connection.setRequestProperty("Content-Length", Integer.toString(b.length));
                // Basic authentication with user "android" and a password that CryptoUtils
                // decrypts using keyBytes.
                connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(("android:"
                        + new String(CryptoUtils.decrypt("wt9KHFLqayuhI2Hn".getBytes(), keyBytes()))).getBytes(), Base64.DEFAULT));
                OutputStream out = new BufferedOutputStream(connection.getOutputStream());
                try {
                    out.write(b);
                } finally {
                    StreamUtils.closeQuietly(out);
                }
                result = connection.getResponseCode() == 200;
            } finally {
                connection.disconnect();
            }
        } catch (Throwable t) {
            result = false;
        }
        return result;
    }

    /**
     * Round-trips through ContentValues for the errors table; the RecordBase base handles the
     * _ID column.
     */
    static class ErrorReport extends RecordBase {

        /**
         * Version name of the app that produced the report; queued rows whose value differs from
         * the running version are deleted without upload.
         */
        final String packageVersion;
        final String androidVersion;
        final Date timestamp;
        final String message;

        /**
         * Rebuilds a queued report from a table row read through the cursor.
         */
        ErrorReport(ContentValues values) {
            super(values);
            packageVersion = getString(values, ErrorsTable.PACKAGE_VERSION);
            androidVersion = getString(values, ErrorsTable.ANDROID_VERSION);
            timestamp = getDate(values, ErrorsTable.TIMESTAMP);
            message = getString(values, ErrorsTable.MESSAGE);
        }

        ErrorReport(String packageVersion, String androidVersion, Date timestamp, String message) {
            this.packageVersion = packageVersion;
            this.androidVersion = androidVersion;
            this.timestamp = timestamp;
            this.message = message;
        }

        /**
         * Writes the four fields under the ErrorsTable column names, after the base class has
         * written its own.
         */
        @Override
        public void writeToValues(ContentValues values) {
            super.writeToValues(values);
            putString(values, ErrorsTable.PACKAGE_VERSION, packageVersion);
            putString(values, ErrorsTable.ANDROID_VERSION, androidVersion);
            putDate(values, ErrorsTable.TIMESTAMP, timestamp);
            putString(values, ErrorsTable.MESSAGE, message);
        }
    }
}
