/*
 * Tests DiaryPagesProvider through the application's ContentResolver; the provider is registered
 * under a fixed authority before each test and shut down after it. One test walks a page and a
 * content item through insert, query, update and delete on table and item URIs, then checks which
 * URIs were notified. The other checks that unknown tables and malformed item URIs raise
 * IllegalArgumentException.
 */
package com.syrato.diary.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;

import app.cache.provider.ProviderUris;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

/** Job 29: the pages provider serves each table and row of diary.db by URI. */
@RunWith(RobolectricTestRunner.class)
public class DiaryPagesProviderTest {

    /**
     * Package-visible, so ContentRepositoryTest registers the provider under the same authority.
     */
    static final String AUTHORITY = "com.syrato.diary.content.diarypagesprovider";
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private DiaryPagesProvider provider;

    @Before
    public void register() {
        provider = Robolectric.setupContentProvider(DiaryPagesProvider.class, AUTHORITY);
    }

    @After
    public void shutdown() {
        provider.shutdown();
    }

    /**
     * Asserts exactly one row and returns its single column as text, which also suits aggregates
     * such as count(*).
     */
    private String queryOne(Uri uri, String column, String selection, String... args) {
        try (Cursor c = resolver.query(uri, new String[]{column}, selection, args, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void pagesAndContentByTableAndItemUri() {
        ContentValues page = new ContentValues();
        page.put("date", 20240102);
        Uri pageUri = resolver.insert(DiaryPagesProvider.getPagesUri(), page);
        long pageId = ProviderUris.getId(pageUri);
        // The returned URI is the item form of the pages table, carrying the new row id.
        assertEquals(ProviderUris.itemUri(AUTHORITY, "pages", pageId), pageUri);
        // A second page with the same date breaks a constraint, so each date has at most one page
        // row.
        assertThrows(SQLiteConstraintException.class, () -> resolver.insert(DiaryPagesProvider.getPagesUri(), page));

        ContentValues item = new ContentValues();
        item.put("pageid", pageId);
        item.put("type", 1);
        item.put("data", "a");
        item.put("time", 1L);
        Uri itemUri = resolver.insert(DiaryPagesProvider.getContentsUri(), item);
        assertEquals(DiaryPagesProvider.getContentUri(ProviderUris.getId(itemUri)), itemUri);

        // The range compares int dates: 20240102 lies between 20240101 and 20240132, so exactly
        // one page is counted.
        assertEquals("1", queryOne(DiaryPagesProvider.getPagesUri(), "count(*)", "date BETWEEN ? AND ?",
                "20240101", "20240132"));
        assertEquals("a", queryOne(DiaryPagesProvider.getContentsUri(), "data", "pageid=?", Long.toString(pageId)));

        ContentValues change = new ContentValues();
        change.put("data", "b");
        assertEquals(1, resolver.update(itemUri, change, null, null));
        assertEquals("b", queryOne(itemUri, "data", null));
        // an item URI only reaches its own row
        assertEquals(0, resolver.update(itemUri, change, "data = ?", new String[]{"a"}));

        // a table URI without a selection reaches every row (the pager's bulk page update)
        ContentValues noBackground = new ContentValues();
        noBackground.putNull("backgroundid");
        // Only one page exists, so the update without a selection changes one row.
        assertEquals(1, resolver.update(DiaryPagesProvider.getPagesUri(), noBackground, null, null));

        assertEquals(1, resolver.delete(itemUri, null, null));
        // Deleting the same item again finds no row and returns 0 instead of failing.
        assertEquals(0, resolver.delete(itemUri, null, null));

        List<Uri> notified = new ArrayList<>();
        // The shadow records every notifyChange; both the page URI and the item URI must be among
        // them.
        for (ShadowContentResolver.NotifiedUri n : shadowOf(resolver).getNotifiedUris()) {
            notified.add(n.uri);
        }
        assertTrue(notified.contains(pageUri));
        assertTrue(notified.contains(itemUri));
    }

    @Test
    public void unknownUrisAreRefused() {
        // diary is not one of the provider's tables.
        Uri unknownTable = ProviderUris.tableUri(AUTHORITY, "diary");
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknownTable, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(unknownTable, new ContentValues()));
        // An item URI is refused for insert; inserts go to table URIs.
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(DiaryPagesProvider.getContentUri(1),
                new ContentValues()));
        // An extra path segment after the item id matches no URI pattern.
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(
                Uri.withAppendedPath(DiaryPagesProvider.getContentUri(1), "x"), null, null));
    }
}
