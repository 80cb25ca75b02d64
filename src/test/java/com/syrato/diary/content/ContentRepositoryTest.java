/*
 * Runs one scenario against a freshly registered DiaryPagesProvider. A page is inserted straight
 * through the resolver, then a page and a content item are inserted, updated and deleted through
 * ContentRepository. After each step the sync-table row behind the returned node URI is read, and
 * its name, parent, linked table, timestamp and deleted flag are checked. The repository is
 * created only after the direct insert, so the first check covers a row that existed before the
 * sync tree was built.
 */
package com.syrato.diary.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import app.cache.check.CompactDate;
import app.cache.provider.ProviderUris;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/**
 * Job 32 through ContentRepository: every edit of pages and content leaves its node in the sync
 * table, which mirrors the tables from a root with "backgrounds" and "pages".
 */
@RunWith(RobolectricTestRunner.class)
public class ContentRepositoryTest {

    /**
     * Same authority as DiaryPagesProviderTest, so both register the provider the same way.
     */
    private static final String AUTHORITY = DiaryPagesProviderTest.AUTHORITY;
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    private DiaryPagesProvider provider;

    @Before
    public void register() {
        // The file provider comes from the manifest; this one is shut down after the test.
        provider = Robolectric.setupContentProvider(DiaryPagesProvider.class, AUTHORITY);
    }

    @After
    public void shutdown() {
        provider.shutdown();
    }

    /**
     * Copies every column of the first row at the URI into ContentValues. Callers pass node or
     * content URIs that each address a single row.
     */
    private ContentValues syncRow(Uri node) {
        try (Cursor c = resolver.query(node, null, null, null, null)) {
            c.moveToFirst();
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, values);
            return values;
        }
    }

    /**
     * Zeroing the timestamp lets the next step prove that an edit wrote a new, positive one.
     */
    private void resetTimestamp(Uri node) {
        ContentValues values = new ContentValues();
        values.put("timestamp", 0L);
        resolver.update(node, values, null, null);
    }

    @Test
    public void editsLeaveTheirRowsInTheSyncTable() {
        ContentValues earlier = new ContentValues();
        earlier.put("date", 20240101);
        // Inserted straight through the resolver, so the repository has not seen this page yet.
        long earlierId = ProviderUris.getId(resolver.insert(DiaryPagesProvider.getPagesUri(), earlier));

        ContentRepository repository = new ContentRepository(context);
        try {
            // a page already in the table gets its node when the tree is first built
            Uri earlierNode = repository.getSyncDatabase().findByContent("pages", earlierId);
            // The parent of an existing page's node is the pages node, which the new page's node
            // must share.
            Uri pagesNode = repository.getSyncDatabase().getParent(earlierNode);
            assertEquals("20240101", syncRow(earlierNode).getAsString("name"));
            assertEquals("pages", syncRow(pagesNode).getAsString("name"));

            Uri pageNode = repository.insertPage(new DiaryPage(null, new CompactDate(2024, 1, 2), null));
            // insertPage returns the sync node; resolveUri turns it into the pages-table URI,
            // whose id is the page's row id.
            long pageId = ProviderUris.getId(repository.resolveUri(pageNode));
            ContentValues pageRow = syncRow(pageNode);
            assertEquals("20240102", pageRow.getAsString("name"));
            assertEquals(ProviderUris.getId(pagesNode), (long) pageRow.getAsLong("parent_id"));
            assertEquals("pages", pageRow.getAsString("content_table"));

            ContentItem item = new ContentItem(null, pageId, 1, "hello", new Date(1500000000000L));
            Uri itemNode = repository.insertContentItem(item, null);
            ContentValues itemRow = syncRow(itemNode);
            // An item node is named after the item's time in milliseconds plus .html, here
            // 1500000000000.html.
            assertEquals("1500000000000.html", itemRow.getAsString("name"));
            assertEquals(ProviderUris.getId(pageNode), (long) itemRow.getAsLong("parent_id"));
            assertEquals("content", itemRow.getAsString("content_table"));
            long itemId = itemRow.getAsLong("content_id");
            assertEquals("hello", syncRow(DiaryPagesProvider.getContentUri(itemId)).getAsString("data"));

            // an update stamps the item's node and its ancestors
            resetTimestamp(itemNode);
            resetTimestamp(pageNode);
            // Sets the content row id so that updateContentItem can find the row to change.
            item.id = itemId;
            item.setData("changed");
            repository.updateContentItem(item);
            assertEquals("changed", syncRow(DiaryPagesProvider.getContentUri(itemId)).getAsString("data"));
            // A signum of 1 means both timestamps are positive again after being zeroed, so the
            // item node and its page ancestor were both stamped.
            assertEquals(1, Long.signum(syncRow(itemNode).getAsLong("timestamp")));
            assertEquals(1, Long.signum(syncRow(pageNode).getAsLong("timestamp")));

            // a delete keeps the node, marked deleted, and removes the row it linked
            repository.deleteContentItem(item);
            itemRow = syncRow(itemNode);
            // The node stays with deleted set to 1 and no linked table, while the content row
            // itself is gone.
            assertEquals(1, (int) itemRow.getAsInteger("deleted"));
            assertNull(itemRow.getAsString("content_table"));
            try (Cursor c = resolver.query(DiaryPagesProvider.getContentUri(itemId), null, null, null, null)) {
                assertEquals(0, c.getCount());
            }
        } finally {
            // Closed in finally so that a failed assertion does not leave the repository open.
            repository.close();
        }
    }
}
