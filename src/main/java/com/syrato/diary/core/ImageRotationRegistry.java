/*
 * Keeps per-image rotations in a legacy SharedPreferences store and migrates them out one entry
 * per background run. Each run bakes one entry's rotation into the page's image file, clears the
 * bitmap cache, deletes the key and posts to migrationSignal. A main-thread observer of that
 * signal schedules the next run while legacyEntriesPresent is true. The run that finds the store
 * empty sets it false, ending the chain, and getRotation returns 0 while it stays false.
 */
package com.syrato.diary.core;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.WorkerThread;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.syrato.diary.DiaryApplication;
import com.syrato.diary.content.ContentFileProvider;
import com.syrato.diary.content.ContentItem;
import com.syrato.diary.content.ContentRepository;
import com.syrato.diary.content.DiaryPagesProvider;
import com.syrato.diary.page.image.ImageExportResult;
import com.syrato.diary.page.image.ImageExportTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Set;

import static app.cache.check.Preconditions.requireNonNull;
import static app.cache.io.StreamUtils.closeCursor;

public class ImageRotationRegistry {

    /**
     * Null until start sets up a migration; it doubles as start's run-once flag, and scheduled
     * runs stop if the application has been collected.
     */
    private WeakReference<DiaryApplication> appRef;
    private MutableLiveData<Void> migrationSignal;
    /**
     * Null means not yet read from the store; volatile because the worker thread clears it while
     * other threads read it.
     */
    private volatile Boolean legacyEntriesPresent;

    private void scheduleLegacyMigration() {
        DiaryApplication app = appRef.get();
        if (app == null) {
            return;
        }

        app.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                migrateLegacyEntry();
            }
        });
    }

    @WorkerThread
    private void migrateLegacyEntry() {
        DiaryApplication application = appRef.get();
        if (application == null) {
            return;
        }

        SharedPreferences prefs = getLegacyPreferences(application);

        // Only the first key is handled per run; later keys wait for the next run.
        Set<String> keySet = prefs.getAll().keySet();
        if (keySet.isEmpty()) {
            legacyEntriesPresent = false;
            return;
        }

        String key = keySet.iterator().next();

        ContentItem pageItem = null;
        try {
            ContentResolver resolver = application.getContentResolver();
            // Keys are ids written by setRotation; a key that fails to parse still reaches the
            // finally block and is removed.
            Uri itemUri = DiaryPagesProvider.getContentUri(Long.parseLong(key));
            Cursor c = requireNonNull(resolver.query(itemUri, null, null, null, null));
            try {
                if (c.moveToFirst()) {
                    ContentValues values = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(c, values);
                    pageItem = new ContentItem(values);
                    File file = ContentFileProvider.getOwnImageFile(application, pageItem.getData());
                    int rotation = prefs.getInt(key, 0);

                    MutableLiveData<ImageExportResult> signal = new MutableLiveData<>();
                    // Source and destination are the same file, so the turned image replaces the
                    // original; run is called directly, on this worker thread.
                    ImageExportTask task = new ImageExportTask(application, file, file, rotation, false, signal);
                    task.run();
                    // Bitmaps cached from the file before the turn would show it unturned.
                    ImageManager.getInstance(application).getCache().clearCache();
                }
            }
            finally {
                closeCursor(c);
            }
        } finally {
            // Runs even when the query or export throws, so a failing entry is dropped instead of
            // retried, and the signal still leads to the next run.
            prefs.edit().remove(key).apply();
            //noinspection ConstantConditions
            migrationSignal.postValue(null);

            if (pageItem != null) {
                ContentRepository repository = new ContentRepository(application);
                boolean syncData = false;
                try {
                    // A missing sync entry surfaces as a NullPointerException, from a null id or
                    // from findByContent; only items that have one are updated.
                    repository.getSyncDatabase().findByContent("content", requireNonNull(pageItem.id));
                    syncData = true;
                } catch (NullPointerException e) {
                    // no sync entry, skip
                }
                if (syncData) {
                    repository.updateContentItem(pageItem);
                }
            }
        }
    }

    private SharedPreferences getLegacyPreferences(Context context) {
        return context.getSharedPreferences("legacy_image_rotation_registry", Context.MODE_PRIVATE);
    }

    public int getRotation(Context context, long imageId) {
        if (legacyEntriesPresent == null) {
            // Read from the store once; afterwards only setRotation and the migration change it.
            legacyEntriesPresent = !getLegacyPreferences(context).getAll().isEmpty();
        }

        if (!legacyEntriesPresent) {
            return 0;
        }

        SharedPreferences prefs = getLegacyPreferences(context);
        return prefs.getInt(Long.toString(imageId), 0);
    }

    public void setRotation(Context context, long imageId, int rotation) {
        SharedPreferences prefs = getLegacyPreferences(context);
        prefs.edit().putInt(Long.toString(imageId), rotation).apply();
        legacyEntriesPresent = true;
    }

    public void start(Context context) {
        // Setup runs at most once; a call that finds no entries leaves appRef null, so a later
        // call may still set up.
        if (appRef != null) {
            return;
        }

        if (legacyEntriesPresent == null) {
            legacyEntriesPresent = !getLegacyPreferences(context).getAll().isEmpty();
        }

        if (!legacyEntriesPresent) {
            return;
        }

        appRef = new WeakReference<>((DiaryApplication) context.getApplicationContext());
        migrationSignal = new MutableLiveData<>();
        final Observer<Void> watcher = new Observer<Void>() {
            @Override
            public void onChanged(Void value) {
                // postValue may merge several posts into one callback; each callback schedules one
                // run.
                if (legacyEntriesPresent) {
                    scheduleLegacyMigration();
                }
            }
        };
        // An upgrade may run on any thread that opens the database; LiveData is watched on the
        // main thread, before the first run's postValue reaches it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                migrationSignal.observeForever(watcher);
            }
        });

        scheduleLegacyMigration();
    }

}
