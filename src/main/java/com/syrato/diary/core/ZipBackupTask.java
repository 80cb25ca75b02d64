/*
 * Writes a zip backup of the diary to a target uri. It first adds every content row with data,
 * placed in one folder per page date, then adds every non-predefined background file under
 * backgrounds/. compute opens DiaryDatabase with itself as the connection user and runs
 * writeContent and then writeBackgrounds. It closes the zip for a true result only when both steps
 * return true. Progress runs from 0 to 50 during content and from 50 to 100 during backgrounds.
 * Cancellation is checked before each row and ends with false, while an IOException on a single
 * entry marks failure but lets the remaining entries continue.
 */
package com.syrato.diary.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import app.cache.check.Preconditions;
import app.cache.io.StreamUtils;
import app.cache.schema.ManagedDatabaseHelper;
import app.task.ObservableTask;

import com.syrato.diary.background.BackgroundManager;
import com.syrato.diary.content.ContentFileProvider;
import com.syrato.diary.schema.DiaryDatabase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipBackupTask extends ObservableTask<Integer, Boolean>
        implements ManagedDatabaseHelper.ConnectionUser {
    private final WeakReference<Context> contextRef;
    private final Uri targetUri;
    /**
     * Set in compute's finally block; isInUse reports its negation to the database helper.
     */
    private boolean completed;

    ZipBackupTask(Context context, Uri targetUri) {
        this.contextRef = new WeakReference<Context>(context.getApplicationContext());
        this.targetUri = targetUri;
    }

    /**
     * Closes only the input. The output is the shared zip stream, which must stay open for the
     * entries that follow.
     */
    public static void copyStream(OutputStream out, InputStream in) throws IOException {
        try {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                if (count > 0) {
                    out.write(buffer, 0, count);
                }
            }
        } finally {
            StreamUtils.closeQuietly(in);
        }
    }

    private boolean writeBackgrounds(Context context, SQLiteDatabase db, ZipOutputStream out) {
        if (isCancelled()) return false;

        boolean success = true;
        File dir = BackgroundManager.getProviderDirectory(context);
        // Rows with predefined equal to 1 are left out, so only the other backgrounds' files are
        // copied.
        Cursor backgrounds = db.query("backgrounds", new String[]{"name"},
                "predefined != 1", null, null, null, null, null);
        try {
            final int total = backgrounds.getCount();
            InputStream in;
            while (true) {
                if (!backgrounds.moveToNext()) return success;
                if (isCancelled()) return false;
                try {
                    String name = backgrounds.getString(0);
                    String entryName = "backgrounds/" + name;
                    out.putNextEntry(new ZipEntry(entryName));
                    in = new FileInputStream(new File(dir, name));
                    copyStream(out, in);
                    out.closeEntry();
                } catch (IOException ex) {
                    // A failed file makes the final result false, but the loop goes on to the next
                    // background.
                    success = false;
                }
                // Positions start at 0. For example, with 4 rows the successive values are 50, 62,
                // 75 and 87 after integer division. total is never 0 here because a row was just
                // read.
                publishProgress(50 + (50 * backgrounds.getPosition() / total));
            }
        } finally {
            backgrounds.close();
        }
    }

    private boolean writeContent(SQLiteDatabase db, ZipOutputStream out) {
        if (isCancelled()) return false;
        boolean success = true;
        Cursor cursor = db.query(
                "content INNER JOIN pages ON content.pageid = pages._id",
                new String[]{
                        "pages.date",
                        "content.type",
                        "content.time",
                        "content.data"}, null, null,
                null, null, null, null);

        try {

            InputStream in;
            String name;
            int colPageDate = cursor.getColumnIndex("pages.date");
            int colType = cursor.getColumnIndex("content.type");
            int colTime = cursor.getColumnIndex("content.time");
            int colData = cursor.getColumnIndex("content.data");

            final int total = cursor.getCount();
            // A counter that starts at the loop's start time and goes up by one for each text
            // without a stored time, so those files get consecutive distinct names.
            long time = System.currentTimeMillis();
            while (true) {
                if (!cursor.moveToNext()) {
                    return success;
                }
                if (isCancelled()) return false;
                // Rows with null data are skipped without a progress update.
                if (cursor.isNull(colData)) {
                    continue;
                }
                try {
                    switch (cursor.getInt(colType)) {
                        case 1:
                            // Text without a stored time is named after a running timestamp
                            if (cursor.isNull(colTime)) {
                                name = String.valueOf(time++) + ".txt";
                            } else {
                                name = String.valueOf(cursor.getLong(colTime)) + ".txt";
                            }
                            // String.getBytes uses the platform default charset, which is UTF-8 on
                            // Android.
                            byte[] bytes = cursor.getString(colData).getBytes();
                            in = new ByteArrayInputStream(bytes);
                            break;
                        case 2:
                            Context context = contextRef.get();
                            if (context == null) return false;
                            File file = ContentFileProvider.getOwnImageFile(context, cursor.getString(colData));
                            name = file.getName();
                            in = new FileInputStream(file);
                            break;
                        default:
                            Preconditions.unreachable();
                            return false;
                    }
                    // Formatting with Locale.US keeps the folder name in ASCII digits whatever the
                    // device locale is; for example, page date 17 and time 12345 give the entry
                    // 17/12345.txt.
                    String date = String.format(Locale.US, "%d",
                            cursor.getInt(colPageDate));

                    String entryName = date + '/' + name;
                    out.putNextEntry(new ZipEntry(entryName));
                    copyStream(out, in);
                    out.closeEntry();
                } catch (IOException ex) {
                    success = false;
                }
                // For example, with 10 rows the row at position 4 publishes 50 * 4 / 10 = 20.
                publishProgress(50 * cursor.getPosition() / total);
            }
        } finally {
            cursor.close();
        }
    }

    @Override
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    protected Boolean compute(Void... params) {
        Context context = contextRef.get();
        if (context == null) return false;
        publishProgress(0);
        if (isCancelled()) return false;
        DiaryDatabase db = null;
        ZipOutputStream out = null;
        try {
            db = DiaryDatabase.getInstance(context, this);
            // An IOException from opening the target uri is caught below and returns false.
            out = new ZipOutputStream(context.getContentResolver().openOutputStream(targetUri));
            SQLiteDatabase database = db.getReadableDatabase();
            // Short-circuit evaluation means backgrounds are written only after content succeeded.
            if (writeContent(database, out) && writeBackgrounds(context, database, out)) {
                // Closing writes the zip's directory, so a failure there fails the backup.
                out.close();
                return true;
            }
        } catch (IOException ex) {
            return false;
        } finally {
            // This is set before the database closes, so isInUse reports false once the task has
            // finished.
            completed = true;
            if (db != null) {
                db.close();
            }
            StreamUtils.closeQuietly(out);
        }
        // Reached when either step returned false because of cancellation, a missing context or an
        // entry failure; the zip is then closed quietly in the finally block.
        return false;
    }

    @Override
    public boolean isInUse() {
        return !completed;
    }
}
