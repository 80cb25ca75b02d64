/*
 * Saves a diary content item in the background, creating or finding its page first when needed.
 * compute swaps in the new item data; when the item exists and nothing changed, it only sends a
 * change notification for the item's URI. Otherwise it gets a page id from insertOrFindPage, then
 * updates the item or inserts it with the content of sourceUri through a ContentRepository. A
 * source that cannot be opened becomes the task's result, and assertion failures are rethrown
 * logged with tags.
 */
package com.syrato.diary.core;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.provider.BaseColumns;

import app.cache.provider.ProviderUris;
import app.task.ObservableTask;

import com.syrato.diary.content.ContentFileProvider;
import com.syrato.diary.content.ContentItem;
import com.syrato.diary.content.ContentRepository;
import com.syrato.diary.content.DiaryPage;
import com.syrato.diary.content.DiaryPagesProvider;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Date;

import static app.cache.check.Preconditions.ignore;
import static app.cache.check.Preconditions.requireNonNull;
import static app.cache.check.Preconditions.requireTrue;
import static app.cache.check.Preconditions.rethrowLogged;
import static app.cache.check.Preconditions.throwLogged;
import static app.cache.io.StreamUtils.closeCursor;
import static app.cache.io.StreamUtils.closeQuietly;

class SavePageTask extends ObservableTask<Void, Exception> {

    /**
     * Captured at construction because insertOrFindPage may clear the page's background id; the
     * logged message reports both values.
     */
    private final Long backgroundId;

    private final DiaryPage page;
    private final ContentItem item;
    private final String itemData;
    private final Uri sourceUri;

    /**
     * Held weakly; compute saves nothing if it has been collected.
     */
    private final WeakReference<Context> contextRef;

    SavePageTask(Context context, DiaryPage page, ContentItem item, String itemData, Uri sourceUri) {
        this.contextRef = new WeakReference<>(context.getApplicationContext());

        this.page = page;
        this.item = item;
        this.itemData = itemData;
        this.sourceUri = sourceUri;

        this.backgroundId = page.getBackgroundId();
    }

    private long insertOrFindPage(ContentResolver resolver, ContentRepository repository) {
        try {
            return requireNonNull(ProviderUris.parseId(repository.resolveUri(repository.insertPage(page))));
        }
        catch (SQLiteConstraintException e) {
            // a page for this date already exists
            Cursor c = requireNonNull(resolver.query(DiaryPagesProvider.getPagesUri(),
                    new String[]{BaseColumns._ID}, "date=?",
                    new String[]{Integer.toString(page.getDate().toInt())}, null));
            try {
                // The date lookup must find a row before its id is returned.
                requireTrue(c.moveToFirst());
                return requireNonNull(c.getLong(0));
            }
            finally {
                closeCursor(c);
            }
        }
        catch (NullPointerException e) {
            // Row count for the page's background, null when it has none; this count and the sync
            // lookup below only enrich the logged error.
            Integer c = null;
            if (page.getBackgroundId() != null) {
                Cursor cursor = requireNonNull(resolver.query(
                        ProviderUris.itemUri("com.syrato.diary.content.diarypagesprovider", "backgrounds", page.getBackgroundId()),
                        new String[]{BaseColumns._ID}, null, null, null));
                try {
                    c = cursor.getCount();
                } finally {
                    closeCursor(cursor);
                }
                // A count of 0 means the background is gone; the retry runs with a null background
                // id, so it cannot take this branch again and recursion stops after one level.
                if (c == 0) {
                    // the background no longer exists, retry without it
                    page.setBackgroundId(null);
                    return insertOrFindPage(resolver, repository);
                }
            }

            Uri si = null;
            // With the background present, its sync URI is fetched for the message; a failure
            // there is rethrown under its own tag.
            if (c != null && c == 1) {
                try {
                    si = repository.getSyncDatabase().findByContent("backgrounds", page.getBackgroundId());
                } catch (Throwable th) {
                    throw rethrowLogged(th, "201710241917:1");
                }
            }

            throw throwLogged(e, "201710241917:2 ibi=" + backgroundId + " pbi=" + page.getBackgroundId() + " c=" + c + " si=" + si);
        }
    }

    @Override
    protected Exception compute(Void... params) {
        Context context = contextRef.get();
        if (context == null) {
            return null;
        }

        boolean fileChanged = false;

        try {
            // New item data replaces the stored data; the old image file is removed only for type
            // 2 items, and the delete result is not acted on.
            if (item.getData() == null || !item.getData().equals(itemData)) {
                // Null stored data counts as changed even when itemData is null too, so such items
                // always take the save path.
                if (item.getType() == 2 && item.getData() != null) {
                    boolean deleted = ContentFileProvider.getOwnImageFile(context, item.getData()).delete();
                    ignore(deleted);
                }
                item.setData(itemData);
                fileChanged = true;
            }

            ContentResolver resolver = context.getContentResolver();
            // An existing item with unchanged data is not written; only a change notification goes
            // out.
            if (item.id != null && !fileChanged) {
                resolver.notifyChange(DiaryPagesProvider.getContentUri(item.id), null);
            } else {
                ContentRepository repository = new ContentRepository(context);

                try {
                    if (page.id == null) {
                        try {
                            item.setPageId(insertOrFindPage(resolver, repository));
                        } catch (AssertionError e) {
                            throw throwLogged(e, "201710080957:1");
                        }
                    }

                    if (item.id != null) {
                        repository.updateContentItem(item);
                    } else {
                        // New items get the current time and the source content as initial data,
                        // or null data when no sourceUri was given.
                        item.setTime(new Date());
                        InputStream data;
                        try {
                            data = (sourceUri == null) ? null : resolver.openInputStream(sourceUri);
                        }
                        catch (SecurityException | FileNotFoundException e) {
                            // An unreadable or forbidden source is returned, not thrown; the
                            // finally still closes the repository.
                            return e;
                        }
                        repository.insertContentItem(item, data);
                    }
                } finally {
                    closeQuietly(repository);
                }
            }
        } catch (AssertionError e) {
            // Assertion failures elsewhere in the save are logged under a second tag.
            throw throwLogged(e, "201710080957:2");
        }

        // Null means saved or no context; an Exception means the source could not be opened.
        return null;
    }

}
